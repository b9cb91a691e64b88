package packer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Manifest class is used to create a manifest.json file to add to each of the zip releases.
 *
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public class Manifest {
	/**
	 * The serialized names are the JSON keys that readers of manifest.json depend on. Renaming a
	 * field is safe, but changing these strings is not.
	 */
	@SerializedName("Release Version")
	public String releaseVersion;

	@SerializedName("Description")
	public String description;

	@SerializedName("Target")
	public String target;

	@SerializedName("Network ID")
	public String networkId;

	@SerializedName("Network Name")
	public String networkName;

	@SerializedName("Date Info")
	public String dateInfo;

	//SdspA image
	@SerializedName("SdspA")
	public FileDesc sdspa;

	//SdspC image
	@SerializedName("SdspC")
	public FileDesc sdspc;

	//Bank1 config
	@SerializedName("CfgBank1")
	public FileDesc cfgbank1;

	//Bank2 config
	@SerializedName("CfgBank2")
	public FileDesc cfgbank2;

	//xml schema file
	@SerializedName("xmlSchema")
	public FileDesc xmlschema;

	//xml file
	@SerializedName("xml")
	public FileDesc xml;

	//coef binary
	@SerializedName("coef")
	public FileDesc coef;

	//Version table
	@SerializedName("Versions")
	public FileDesc versions;

	@SuppressWarnings("PMD.UseTryWithResources")
	public Manifest(String releaseVersion,
			String description,
			String target,
			String networkId,
			String networkName,
			String dateInfo,
			Map<String, FileDesc> fileDescMap) {

		this.releaseVersion = releaseVersion;
		this.description = description;
		this.target = target;
		this.networkId = networkId;
		this.networkName = networkName;
		this.dateInfo = dateInfo;

		// Only the eight keys below are kept, and any other key is dropped. Fields left unset stay
		// null, and Gson leaves them out of the output by default.
		for (Map.Entry<String, FileDesc> entry : fileDescMap.entrySet()) {
			String curKey = entry.getKey();
			FileDesc curFileDesc = entry.getValue();

			switch (curKey) {
				case "SdspA":
					sdspa = curFileDesc;
					break;

				case "SdspC":
					sdspc = curFileDesc;
					break;

				case "CfgBank1":
					cfgbank1 = curFileDesc;
					break;

				case "CfgBank2":
					cfgbank2 = curFileDesc;
					break;

				case "xmlSchema":
					xmlschema = curFileDesc;
					break;

				case "xml":
					xml = curFileDesc;
					break;

				case "coef":
					coef = curFileDesc;
					break;

				case "Versions":
					versions = curFileDesc;

					break;

				default:
					break;
			}
		}
	}

	/**
	 * Creates a JSON manifest file from this object and writes it out.
	 * A failure to open the file is thrown as an UncheckedIOException.
	 *
	 * @param filePath   Where to write to.
	 */
	@SuppressWarnings({"PMD.AvoidPrintStackTrace", "PMD.AvoidCatchingThrowable"})
	public void toJson(String filePath) throws RuntimeException {
		PrintWriter out = null;
		String jsonStr = toJsonString(this);

		// The only failure that reaches the catch is opening the file. PrintWriter does not throw
		// on println; it records write errors internally.
		try {
			out = new PrintWriter(filePath);
			out.println(jsonStr);

			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Converts this object to a Json string.
	 *
	 * @param manifest Manifest object
	 *
	 * @return         A Json string representing this Manifest
	 */
	private static String toJsonString(Manifest manifest) throws RuntimeException {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setPrettyPrinting();

		Gson gson = gsonBuilder.create();

		return gson.toJson(manifest);
	}
}
