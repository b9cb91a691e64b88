package packer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File system helpers of the packer.
 */
public final class FileTools {
	private FileTools() {
	}

	/**
	 * Creates the directory with its missing parents; an existing directory is kept.
	 */
	public static void createDir(String path) throws IOException {
		Files.createDirectories(Paths.get(path));
	}
}
