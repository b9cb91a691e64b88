package packer;

import java.io.File;

/**
 * Class for common static utility functions and static data
 *
 */
public class Calc {
    // Static variables for filename separator and line separator.
    public static final String FILE_SEP = File.separator;
    public static final String LINE_SEP = System.lineSeparator();
    /*
     * Takes in an array of Strings and concatenates them so that they form a full system path using the
     * concatePaths method.
     */
    public static String fullfile(String... paths) {
        // Pairs are joined from the right end, two at a time, and an odd first path is joined on
        // last. For ("a", "b", "c") this gives "b/c/" first, then "a/b/c/". An empty array returns
        // "".
        int N = paths.length;
        String fullPath = "";
        int n = N - 1;

        while (n > 0) {
            fullPath = concatePaths(paths[n - 1], paths[n]) + fullPath;
            n -= 2;
        }

        if (n == 0) {
            fullPath = concatePaths(paths[0], fullPath);
        }

        return fullPath;
    }

    /*
     * Takes two String paths and sees if they need to be concatenated together with the "/" or "\" (using
     * the FILE_SEP path-separator for the operating system) depending on platform.  It then concatenates the paths
     * accordingly if necessary.
     */
    public static String concatePaths(String path1, String path2) {
        // A leading "." is appended directly, with no separator added.
        if (path2.startsWith(".")) {
            return path1 + path2;
        }

        if (!path1.endsWith(FILE_SEP) && !path2.startsWith(FILE_SEP)) {
            path1 += FILE_SEP;
        }

        if (path2.contains(".")) {
            return path1 + path2;
        }

        if (!path2.endsWith(FILE_SEP)) {
            path2 += FILE_SEP;
        }

        return path1 + path2;
    }
}
