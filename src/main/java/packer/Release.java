package packer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An image-packer release in memory, used to represent a packer output release
 *
 */
public class Release {

	/**
	 * Path to the images on disk
	 */
	private Images images;

	/**
	 * Reads the file fileName and updates the image paths of this release with
	 * the specification found in the file. Exits the process if the file
	 * cannot be read.
	 *
	 * @param fileName A file name that points to the location on disk of a zip
	 * specification. Each line specifies one of the fields to store.
	 */
	public void populateImagePaths(String fileName) {
		// Lines are joined and parsed as a single argument string, so entries may span lines.
		ArrayList<String> args = new ArrayList<String>(0);
		try (
			BufferedReader br = new BufferedReader(new FileReader(fileName))
		) {
			String line;

			while ((line = br.readLine()) != null) {
				args.add(line);
			}
		} catch (IOException e) {
			System.out.println("Could not find specified file :" + fileName);
			// Exit status 255 means the specification file could not be read.
			System.exit(255);
		}

		populateImagePaths(args.toArray(new String[0]));
	}

	/**
	 * Updates the path, load address, version and checksum of each image
	 * element that is named in the specification. Elements that do not exist
	 * in this release are ignored.
	 *
	 * Entries are stored in the form: "--element=path,address,version", where
	 * the version is optional.
	 *
	 * @param args An abstract specification for the files with paths and
	 * addresses to construct each of the individual files.
	 */
	public void populateImagePaths(String[] args) {
		int argsIdx = 0;
		String all_args = "";

		while (argsIdx < args.length) {
			String arg = args[argsIdx++].trim();

			all_args = all_args.concat(arg);
		}

		// Split arguments into tokens using the '--' argument as a means of separating each one
		String[] tokens = all_args.split("--");
		argsIdx = 0;

		// Loop through all the arguments to update the Images map
		for (argsIdx = 1; argsIdx < tokens.length; argsIdx++) {
			// Each entry needs an "=" and at least one ",". Otherwise the indexing below throws
			// ArrayIndexOutOfBoundsException.
			String[] options = tokens[argsIdx].split(",");

			String element = options[0].split("=")[0].trim();

			if (images.doesElementExist(element)) {
				images.setPath(element, options[0].split("=")[1].trim());
				// The load address is stored untrimmed.
				images.setLoadAddr(element, options[1]);

				if (options.length > 2) {
					images.setVersion(element, options[2].trim());
				} else {
					// A missing version clears any earlier version to "".
					images.setVersion(element, "");
				}

				File f = new File(images.getPath(element));
				// The checksum is recomputed from the new path. The stored size is not updated.
				images.setMD5(element, Hash.toHex(Hash.MD5.checksum(f)));
			}
		}

	}

	/**
	 * Returns a collection of all the paths of all the elements within this
	 * PackerRelease.
	 *
	 * @return a collection of all the paths
	 */
	public Collection<String> getAllElementPaths() {
		return images.getAllElementPaths();
	}

	/**
	 * Loops through each element and prints each of the unique path of each of
	 * the real PackerRelease contents.
	 */
	public void printContents() {
		images.printImages();
	}

	/**
	 * Returns the number of images in the PackerRelease.
	 *
	 * @return Numbers of images in the PackerRelease.
	 */
	public int getNumImages() {
		return images.getNumImages();
	}

	/**
	 * Creates a release from the given images
	 *
	 * @param images all the image objects in the release
	 */
	public Release(Images images) {
		this.images = images;
	}

	/**
	 * Gets all the Image objects stored in the Release image
	 *
	 * @return all the image objects
	 */
	public ArrayList<Images.Image> getImages() {
		// The live list is returned, so changes to it change this release.
		return images.images;
	}
}
