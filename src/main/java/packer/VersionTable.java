package packer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;

/**
 * Version table writer for packer version table
 *
 */
public class VersionTable {
	/**
	 * Each record is fixed width: 25 + 32 + 25 = 82 bytes. Seven entries plus the "XXX" end marker
	 * give 577 bytes.
	 */
	public static final int LEN_OF_ELEMENT = 25;
	public static final int LEN_OF_MD5SUM = 32;
	public static final int LEN_OF_VERSION = 25;

	private String rightPadStrWithSpace(String inputStr, int len) {
		// Text that is too long is cut to the field width, so every later field keeps its place.
		if (inputStr.length() > len) {
			return inputStr.substring(0, len);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(inputStr);

		while (sb.length() < len) {
			sb.append(' ');
		}

		return sb.toString();
	}

	/**
	 * The information of each entry of version table
	 *
	 */
	class Version {
		String element;
		String md5sum;
		String version;
	}

	/**
	 * ArrayList containing each of the version info for image in the packer release.
	 */
	ArrayList<Version> versions = new ArrayList<Version>();

	/**
	 * Add version the specified image element.
	 *
	 * @param element name of the element.
	 *
	 * @param md5sum  name of the md5sum.
	 *
	 * @param version name of the version
	 */
	public void addVersion(String element, String md5sum, String version) {
		Version ver = new Version();
		ver.element = rightPadStrWithSpace(element, LEN_OF_ELEMENT);
		ver.md5sum = rightPadStrWithSpace(md5sum, LEN_OF_MD5SUM);
		ver.version = rightPadStrWithSpace(version, LEN_OF_VERSION);
		versions.add(ver);
	}

	/**
	 * Create the version table file.
	 */
	public void createVerTable(String path) {
		FileOutputStream oFile = null;

		try {
			oFile = new FileOutputStream(path);

			for (Version ver : versions) {
				// getBytes uses the platform default charset, so non-ASCII text can exceed the
				// field width in bytes.
				oFile.write(ver.element.getBytes());
				oFile.write(ver.md5sum.getBytes());
				oFile.write(ver.version.getBytes());
			}

			// The three 'X' bytes mark the end of the table.
			oFile.write('X');
			oFile.write('X');
			oFile.write('X');
		} catch (FileNotFoundException e) {
			// Errors are thrown on, so the caller packs no missing or partial table.
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (oFile != null) {
				try {
					oFile.close();
				} catch (IOException e) {
					System.out.println(e);
				}
			}
		}
	}
}
