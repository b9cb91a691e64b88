package packer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Checksums of image files; the constant name is the digest algorithm.
 */
public enum Hash {
	MD5;

	/**
	 * Digest of the whole file; a file that cannot be read throws UncheckedIOException.
	 */
	public byte[] checksum(File file) {
		try {
			return MessageDigest.getInstance(name()).digest(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + file, e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower-case hex text, two characters per byte (32 for MD5).
	 */
	public static String toHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}
}
