package packer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip writer of the packer.
 */
public final class ZipUtils {
	private ZipUtils() {
	}

	/**
	 * Writes the files into a new zip, each as a top-level entry named by its file name only, as the
	 * manifest names them.
	 */
	public static void createZip(String zipPath, Collection<String> files, boolean verbose) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (String path : files) {
				File file = new File(path);
				if (verbose) {
					System.out.println("ZIP: adding " + path);
				}
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}
}
