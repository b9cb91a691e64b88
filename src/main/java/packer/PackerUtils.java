package packer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Utility functions for our CLI: searching for a "needle" in a haystack (a list of CLI arguments)
 *
 */
public final class PackerUtils {
	private PackerUtils() {
	}

	public static boolean fileExists(String pfileName) {
		Path p = Paths.get(pfileName);

		return Files.exists(p);
	}

	/**
	 * Searches for a needle (an option name) in an array of strings (the command line arguments) and returns
	 * the text to the right of the "=" of the matching "--" option, e.g. "--name=value". Returns "default"
	 * if the option is found without a value, and null if it is not found.
	 *
	 */
	public static String findNeedleInHaystack(final String needle, String[] args) {
		// Arguments are trimmed and joined with no separator, then split on "--". So {"--out=dir",
		// "--v"} becomes "--out=dir--v", which gives the tokens "", "out=dir" and "v".
		int idx = 0;
		String ret = null;

		// Concatenate arguments into one long string
		String all_args = "";

		while (idx < args.length) {
			String arg = args[idx++].trim();
			all_args = all_args.concat(arg);
		}

		// Split arguments
		String[] tokens = all_args.split("--");

		idx = 0;

		while (idx < tokens.length) {

			// Ignore empty arguments
			if (tokens[idx].length() == 0) {
				idx++;
				continue;
			}

			// Only the text between the first and second "=" is returned, so a value cannot
			// contain "=" or "--".
			String options[] = tokens[idx].split("=");

			String element = options[0].trim();

			// Check if current option matches the "needle"; if not, continue with next argument
			if (element.compareTo(needle) != 0) {
				idx++;
				continue;
			}

			if (options.length > 1) {

				// Check if contains some value
				element = options[1].trim();

				if (element.length() > 0) {
					// The untrimmed value is returned, and the first matching option wins.
					ret = options[1];
				} else {
					ret = "default"; // Some value to capture the fact that it is found but no value provided
				}
			} else {
				ret = "default"; // Found but no value, return some value to indicate it was found
			}

			// Nothing else to look for
			break;
		}

		return ret;
	}
}
