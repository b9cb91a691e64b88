package packer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Images class is used to describe each of the image elements present in the packer release.  It
 * stores the String path, load address and version of each image element.  This class also has
 * methods to add/delete images to the packer release.
 *
 */
public class Images {

    /**
     * Image class defines the path and metadata for an image in the packer release.
     */
    class Image {
        /**
         * Keys are not checked for uniqueness. With duplicates, getters return the first match,
         * setters update every match, and deleteImage removes only the first.
         */
        String key;
        String path;
        String version;
        String loadAddr;
        String md5;
        /**
         * A size of 0 makes the manifest read the file length instead.
         */
        long size;
    }

    /**
     * ArrayList containing each of the image elements in the packer images release.
     */
    ArrayList<Image> images = new ArrayList<Image>();

    /**
     * Get the full path of any image element within the PackerRelease current list stored in the
     * class.
     *
     * @param element Any image within the PackerRelease
     *
     * @return        Full path to the specified element in the PackerRelease
     */
    public String getPath(String element) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                return img.path;
            }
        }

        // A missing element gives null here, unlike the other getters, which return "".
        return null;
    }


    /**
     * Sets the full path of any image element within the PackageReleases current list stored in the
     * class.
     *
     * @param element Any image within the PackageRelease
     * @param path    Full path to the specified element in the PackageRelease
     */
    public void setPath(String element, String path) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                img.path = path;
            }
        }
    }

    /**
     * Returns all the element paths in the current package release.
     *
     * @return Collection of all element paths in the current package release.
     */
    public Collection<String> getAllElementPaths() {
        Collection<String> allElements = new ArrayList<String>();

        for (Image img : images) {
            allElements.add(img.path);
        }

        return allElements;
    }

    /**
     * Returns true if an Image with the name given by the element parameter exists in the current
     * release. False if not.
     *
     * @param element String name of the element you use to check existence within the release.
     *
     * @return        True if the element exists, false, if it does not.
     */
    public boolean doesElementExist(String element) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the MD5 sum of the specific element whos name is equal to element.
     *
     * @param element Name of the element you wish to get the MD5 checksum for.
     *
     * @return        Checksum of the specified element.
     */
    public String getMD5Sum(String element) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                return img.md5;
            }
        }

        return "";
    }


    /**
     * Returns the size of the specific element whos name is equal to element.
     *
     * @param element Name of the element you wish to get the size for.
     *
     * @return        Size of the specified element.
     */
    public String getImageSize(String element) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                // The size is returned as a decimal string.
                return Long.toString(img.size);
            }
        }

        return "";
    }

    /**
     * Returns the load address for the specified element.
     *
     * @param element name of the element.
     *
     * @return        load address of the specified element.
     */
    public String getImageLoadAddr(String element) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                return img.loadAddr;
            }
        }

        return "";
    }

    /**
     * Set the load address for the specified element.
     *
     * @param element name of the element.
     * @param addr    the load address of the element.
     */
    public void setLoadAddr(String element, String addr) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                img.loadAddr = addr;
            }
        }
    }

    /**
     * Set the version for the specified element.
     *
     * @param element name of the element.
     * @param version version of the element.
     */
    public void setVersion(String element, String version) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                img.version = version;
            }
        }
    }


    /**
     * Set the checksum for the specified element.
     *
     * @param element name of the element
     * @param md5     checksum of the element.
     */
    public void setMD5(String element, String md5) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                img.md5 = md5;
            }
        }
    }


    /**
     * Returns the version for the specified element.
     *
     * @param element name of the element.
     *
     * @return        version of the specified element.
     */
    public String getVersion(String element) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                return img.version;
            }
        }

        return "";
    }

    /**
     * Deletes the first image element whose name is equal to element.
     *
     * @param element Element you wish to delete
     */
    public void deleteImage(String element) {
        for (Image img : images) {
            if (img.key.equals(element)) {
                // Returning right after the remove keeps the for-each from advancing over a
                // modified list, which would throw ConcurrentModificationException.
                images.remove(img);
                return;
            }
        }
    }


    /**
     * Adds an image to the list and sets defaults for the path, version and load address
     *
     * @param element Name of the element you wish to add
     */
    public void addImage(String element) {
        // Empty defaults keep later string concatenation and comparisons free of nulls. Size 0
        // means the manifest measures the file when it is written.
        Image image = new Image();
        image.key = element;
        image.path = "";
        image.version = "";
        image.size = 0;
        image.loadAddr = "";
        image.md5 = "";
        images.add(image);
    }

    /**
     * Adds an image element to the current PackerRelease object, and sets the version and load address.
     *
     * @param element  Name of the element you wish to add.
     * @param path     The full path to this element.
     * @param loadAddr The address this element is meant to be loaded to.
     * @param version  Used to set the version number of this element.
     */
    public void addImage(String element, String path, String version, String loadAddr) {

        // File.length() returns 0 when the path does not exist.
        File f = new File(path);

        Image image = new Image();
        image.key = element;
        image.path = path;
        image.version = version;
        image.loadAddr = loadAddr;
        image.size = f.length();
        // The size and checksum are taken once, here. A file that changes afterwards is not
        // re-measured.
        image.md5 = Hash.toHex(Hash.MD5.checksum(f));
        images.add(image);


    }

    /**
     * Adds an image element to the current PackerRelease object with an empty version and load address.
     *
     * @param element Name of the element you wish to add.
     * @param path    The full path to this element.
     */
    public void addImage(String element, String path) {
        File f = new File(path);

        Image image = new Image();
        image.key = element;
        image.path = path;
        image.version = "";
        image.loadAddr = "";
        image.size = f.length();
        image.md5 = Hash.toHex(Hash.MD5.checksum(f));
        images.add(image);
    }

    /**
     * Returns the number of image objects in the images list
     *
     * @return Number of images in the current images object.
     */
    public int getNumImages() {
        return images.size();
    }

    /**
     * Loops through each of the images currently stored in this PackerRelease and prints out the path of each
     */
    public void printImages() {
        for (Image img : images) {
            System.out.println(img.key + " : " + img.path + " ");
        }
    }
}
