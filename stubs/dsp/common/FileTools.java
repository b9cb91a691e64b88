// Stand-in for the outside DSP common library: file system helpers.
package dsp.common;

import java.io.File;

public class FileTools {

    /** Creates the folder and its missing parents. */
    public static void createDir(String dirPath) {
        new File(dirPath).mkdirs();
    }

    /** The folder that holds the file. */
    public static String getFileDir(String filePath) {
        return new File(filePath).getAbsoluteFile().getParent();
    }
}
