package packer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Creates and proceses a JSON file to store/load runtime arguments
 *
 */
public class PackedArgs {
	//Parameters and files (key, value)
	private Map<String, String> params;
	/**
	 * Gson reads and writes these two field names as the JSON keys "params" and "files".
	 */
	private Map<String, String> files;

	/**
	 * Create an empty instance of PackedArgs class.
	 *
	 */
	public PackedArgs() {
		// Insertion order is kept, so the JSON lists entries in the order they were added.
		params = new LinkedHashMap<>();
		files = new LinkedHashMap<>();
	}

	/**
	 * Add an parameter to the object.
	 *
	 * @param name       name of the parameter
	 * @param value      value of the parameter
	 */
	public void addParam(String name, String value) {
		// Adding an existing name replaces its value.
		params.put(name, value);
	}

	/**
	 * Add an file to the object.
	 *
	 * @param name       name of the file
	 * @param value      value of the file
	 */
	public void addFile(String name, String value) {
		files.put(name, value);
	}

	public Map<String, String> getParams() { return params; }

	public Map<String, String> getFiles() { return files; }

	/**
	 * Creates a JSON runtime arguments file from this object and writes it out.
	 *
	 * @param jsonPath   Where to write to.
	 */
	@SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.AvoidCatchingThrowable"})
	public void toJson(String jsonPath) throws RuntimeException {
		PrintWriter out = null;
		String jsonStr = toJsonString(this);

		try {
			out = new PrintWriter(jsonPath);
			out.println(jsonStr);

			out.flush();
		} catch (IOException e) {
			// A write failure is rethrown unchecked here, whereas Manifest.toJson returns quietly.
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Converts a JSON runtime args file to an object.
	 *
	 * @param filePath  Path of JSON runtime args file
	 *
	 * @return          a new PackedArgs object
	 */
	@SuppressWarnings("PMD.AvoidPrintStackTrace")
	public static PackedArgs fromJson(String filePath) throws RuntimeException {
		try {
			File file = new File(filePath);
			// The file is read as UTF-8.
			String readedStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			return fromJsonString(readedStr);
		} catch (IOException e) {
			e.printStackTrace();

			// The cause is printed to stderr but not attached to the exception that is thrown.
			throw new RuntimeException();
		}
	}

	/**
	 * Converts a JSON string to an object.
	 *
	 * @param jsonStr  JSON string.
	 *
	 * @return         a new PackedArgs object
	 */
	public static PackedArgs fromJsonString(String jsonStr) throws RuntimeException {
		GsonBuilder gsonBuilder = new GsonBuilder();

		Gson gson = gsonBuilder.create();
		// Gson returns null for empty input. Keys missing from the JSON leave the maps that the
		// constructor created.
		return gson.fromJson(jsonStr, PackedArgs.class);
	}

	/**
	 * Converts a PackedArgs object to a JSON string.
	 *
	 * @param packedArgs PackedArgs object
	 *
	 * @return           A JSON string representing packedArgs
	 */
	public static String toJsonString(PackedArgs packedArgs) throws RuntimeException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setPrettyPrinting();

		Gson gson = gsonBuilder.create();

		return gson.toJson(packedArgs);
	}

}
