package packer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Packer is a class that is used to wrap together all of the required components and modules to generate
 * PackerRelease objects, and subsequently, zip releases from them.  Its main goal is to use the tools
 * defined in the other classes in this module and produce zip files that contain the given files with
 * specified metadata.
 *
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public class Packer {
	private String outputPath;
	private String convVersion;

	/**
	 * Holds a collection of the current images to be used to create a zip
	 */
	private Release release;

	/**
	 * Constructor for the Packer class.
	 *
	 * @param outputPath  Output directory for the packer zip file
	 * @param convVersion Packer version information string
	 * @param argPaths    Paths to the runtime arguments JSON files to feed the Packer engine
	 *
	 */
	public Packer(String outputPath, String convVersion, String... argPaths) throws Exception {
		// Constructing a Packer runs the whole pipeline and writes the zip.
		this.outputPath = outputPath;
		this.convVersion = convVersion;

		run(outputPath, argPaths);
	}

	/**
	 * Run Packer engine to generate the packer.zip file
	 *
	 * @param outDir  Output directory for the packer.zip
	 * @param argPaths Paths to the runtime arguments JSON files to feed the Packer engine
	 *
	 */
	public void run(String outDir, String... argPaths) throws Exception {

		Map<String, String> args = new HashMap<String, String>();

		// Files are merged in order, so a key in a later file overrides the same key in an earlier
		// one.
		for (String argPath: argPaths) {
			Map<String, String> map = fromJson(argPath);
			// Relative paths are resolved against the folder of their own argument file before the
			// merge, so each file's paths stay relative to that file.
			addAbsFolderNameToFiles(map, argPath);
			args.putAll(map);
		}

		// Validation only logs. Missing arguments surface later as nulls or exceptions.
		validation(args);
		run(outDir, args);
	}

	/**
	 * Run Packer engine to generate the packer.zip file
	 *
	 * @param outDir  Output directory for the packer.zip
	 * @param args    Runtime arguments to feed the Packer engine
	 *
	 */
	public void run(String outDir, Map<String, String> args) throws IOException {

		String convVer = convVersion;
		// Long.parseLong accepts only decimal text and throws NumberFormatException on null or a
		// "0x" prefix.
		Long l2Base = Long.parseLong(args.get("L2BaseAddr"));
		String target = args.get("Target");
		String nwId = args.get("Network ID");
		String nwName = args.get("Network Name");
		String description = "Created by Packer";

		Images images = new Images();
		// The keys "sdpsAPath" and "sdpsCPath" must match the argument files exactly as spelled.
		images.addImage("SdspA", args.get("sdpsAPath"), convVersion, args.get("SdspALoadAddr"));
		images.addImage("SdspC", args.get("sdpsCPath"), convVersion, args.get("SdspCLoadAddr"));
		images.addImage("CfgBank1", args.get("Cfg1Path"), convVersion, args.get("Cfg1LoadAddr"));
		images.addImage("CfgBank2", args.get("Cfg2Path"), convVersion, args.get("Cfg2LoadAddr"));
		// These two paths are not in addAbsFolderNameToFiles, so they are used as given.
		images.addImage("xmlSchema", args.get("dnnParamsSchema"), convVersion, "NA");
		images.addImage("xml", args.get("dnnParams"), convVersion, "NA");
		// The "xml" image must be added before this line. Example: a base of 1048576 plus an
		// offset of 4096 gives 1052672, written as "0x101000".
		Long coefLoadAddr = l2Base + getCoefLoadAddrFromDnnParams(images.getPath("xml"));
		images.addImage("coef", args.get("L2StaticMemPath"), convVersion, "0x" + Long.toHexString(coefLoadAddr));

		// Release wraps this same Images object, so images added after init still go into the zip.
		init(images);

		VersionTable verTable = new VersionTable();

		File outdir = new File(outDir);
		// The canonical path resolves "." and ".." in outDir before anything is created.
		outdir = new File(outdir.getCanonicalPath());
		outdir.mkdirs();

		// The version table lists only these seven images. "Versions" and "Manifest" do not exist
		// yet.
		verTable.addVersion("SdspA", images.getMD5Sum("SdspA"), images.getVersion("SdspA"));
		verTable.addVersion("SdspC", images.getMD5Sum("SdspC"), images.getVersion("SdspC"));
		verTable.addVersion("CfgBank1", images.getMD5Sum("CfgBank1"), images.getVersion("CfgBank1"));
		verTable.addVersion("CfgBank2", images.getMD5Sum("CfgBank2"), images.getVersion("CfgBank2"));
		verTable.addVersion("coef", images.getMD5Sum("coef"), images.getVersion("coef"));
		verTable.addVersion("xml", images.getMD5Sum("xml"), images.getVersion("xml"));
		verTable.addVersion("xmlSchema", images.getMD5Sum("xmlSchema"), images.getVersion("xmlSchema"));

		FileTools.createDir(outdir.getCanonicalPath() + Calc.FILE_SEP + "temp" + Calc.FILE_SEP);
		// The second path starts with the separator and contains ".", so no separator is added or
		// appended. The result is outDir/temp/verTable.txt.
		String verTableFilePath = Calc.fullfile(outdir.getCanonicalPath(), Calc.FILE_SEP + "temp" + Calc.FILE_SEP + "verTable.txt");
		verTable.createVerTable(verTableFilePath);
		images.addImage("Versions", verTableFilePath, convVer, "0x0000E000");

		String manifestFilePath = Calc.fullfile(outdir.getCanonicalPath(), Calc.FILE_SEP + "temp" + Calc.FILE_SEP + "manifest.json");
		// The manifest describes every image added so far, including "Versions", but not itself.
		createJsonManifest(manifestFilePath, convVersion, description, target, nwId, nwName);
		// The manifest is added only after its file exists, so its size and checksum reflect the
		// written JSON.
		images.addImage("Manifest", manifestFilePath, convVersion, "NA");

		String packerOut = Calc.fullfile(outdir.getCanonicalPath(), "packerOut.zip");
		// A boolean argument selects the (String, boolean) overload, not the varargs one.
		run(packerOut, false);
		Logger.INSTANCE.info("packer zip successfully generated under " + packerOut);
	}

	/**
	 * The main run function that writes the Packer release zip archive that contains the files specified
	 * in the underlying PackerRelease object.
	 *
	 * @param outputPath  The full final output path and filename of the zip file to create.
	 * @param printsFlag  When true, run prints some selected output to the command screen.
	 */
	public void run(String outputPath, boolean printsFlag) {
		if (printsFlag) {
			release.printContents();
			System.out.println(outputPath);
		}

		make_release(release, outputPath, printsFlag);
	}

	/**
	 * Creates a zipped release that contains all of the files specified in in the PackerRelease object
	 * release. Throws a runtime exception if an IOException is encountered.
	 *
	 * @param release     contains the metadata and paths of each of the files to put into the zip
	 * @param outputPath  The full final output path and filename of the zip file to create.
	 * @param printsFlag  When true, run prints some selected output to the command screen.
	 */
	@SuppressWarnings("PMD.AvoidPrintStackTrace")
	private void make_release(Release release, String outputPath, boolean printsFlag) {
		if (printsFlag) {
			System.out.println("ZIP: path=" + outputPath);
			release.printContents();
		}

		try {
			ZipUtils.createZip(outputPath, release.getAllElementPaths(), printsFlag);
		} catch (IOException e) {
			System.out.println("Error in creating zip file");
			e.printStackTrace();
			// The failure is printed and then rethrown unchecked, so callers of run(String,
			// boolean) need not declare IOException.
			throw new RuntimeException(e);
		}

		if (printsFlag) {
			release.printContents();
		}
	}

	/**
	 * Returns the ArrayList of all the images which have been defined, so far, for this PackerRelease object.
	 *
	 * @return Arraylist of images representing the files to package into a release zip.
	 */
	public ArrayList<Images.Image> getReleaseImages() {
		// This is the live list inside Images, not a copy. release is set only by init.
		return release.getImages();
	}

	/**
	 * Initializes the images for this PackerRelease object.
	 *
	 * @param images    Defined Images for this PackerRelease.
	 */
	public void init(Images images) {
		release = new Release(images);
	}

	/**
	 * Convert the relative paths for files to absolute paths by adding their Parent folder followed by "/" to the path.
	 * In order to do so the certain keys of the HashMap need to ideally follow the specific nomenclature (involving the key "path").
	 *
	 * @param map    HashMap of the user provides runtime arguments.
	 * @param argpath   Path of the argument json provided
	 */
	public void addAbsFolderNameToFiles(Map<String, String> map, String argpath) {

		// The parent folder of argpath is prefixed to each of the five path keys below. Other keys
		// are left unchanged.
		String folder = new File(argpath).getParent();
		List<String> args_ref = new ArrayList<String>();
		args_ref.add("sdpsAPath");
		args_ref.add("sdpsCPath");
		args_ref.add("Cfg1Path");
		args_ref.add("Cfg2Path");
		args_ref.add("L2StaticMemPath");

		// Loop through all the arguments
		for (String key : map.keySet()) {
			for (String ar : args_ref) {
				if (key.equals(ar)) {
					// Replacing the value of an existing key is not a structural change, so
					// iterating keySet stays valid.
					map.put(key, Calc.fullfile(folder, map.get(key)));
				}
			}
		}
	}


	/**
	 * Feed the PackerRelease class some arguments and validate its integrity, and whether or not it contains
	 * the expected inputs. Missing and unrecognized arguments are only logged.
	 *
	 * @param args    Hashmap of the user provides runtime arguments.
	 */
	public void validation(Map<String, String> args) {
		List<String> args_validation = new ArrayList<String>();
		// This starts with every supplied key. Recognized keys are removed, so whatever remains is
		// unrecognized.
		args_validation.addAll(args.keySet());
		List<String> args_ref = new ArrayList<String>();
		args_ref.add("sdpsAPath");
		args_ref.add("sdpsCPath");
		args_ref.add("Cfg1Path");
		args_ref.add("Cfg2Path");
		args_ref.add("L2StaticMemPath");
		args_ref.add("dnnParamsSchema");
		args_ref.add("dnnParams");
		args_ref.add("SdspALoadAddr");
		args_ref.add("SdspCLoadAddr");
		args_ref.add("Cfg1LoadAddr");
		args_ref.add("Cfg2LoadAddr");
		args_ref.add("L2BaseAddr");
		args_ref.add("VerTableAddr");
		args_ref.add("Converter version");
		args_ref.add("Release version");
		args_ref.add("Description");
		args_ref.add("Target");
		args_ref.add("Network ID");
		args_ref.add("Network Name");

		// Loop through all the arguments
		for (String arg : args_ref) {
			if (args.containsKey(arg)) {
				Logger.INSTANCE.debug("Parsing arguments from json files: " + arg + "," + args.get(arg));
				args_validation.remove(arg);
			} else {
				Logger.INSTANCE.error("Argument validation failed: " + arg);
			}
		}

		for (String arg : args_validation) {
			Logger.INSTANCE.error("Argument validation unrecognized: " + arg + ", " + args.get(arg));
		}
	}

	/**
	 * Convert a json file to a Hashmap of key , value
	 *
	 * @param  filePath path for the json argument file
	 * @return a Hashmap of the runtime arguments
	 */
	public static Map<String, String> fromJson(String filePath) {
		Gson gson = new GsonBuilder().create();
		String result = null;

		try {
			// The bytes are decoded with the platform default charset. On a read failure, result
			// stays null and Gson returns null for it.
			result = new String(Files.readAllBytes(Paths.get(filePath)));
		} catch (IOException e) {
			Logger.INSTANCE.error("File doesn't exist: " + filePath);
		}

		// The anonymous TypeToken subclass keeps the generic Map type for Gson.
		return gson.fromJson(result, new TypeToken<HashMap<String, String>>() {
			}.getType());
	}

	private static Long getCoefLoadAddrFromDnnParams(String inFileName) throws IOException {
		return XmlUtils.getCoefLoadAddrFromDnnParams(inFileName);
	}

	private void createJsonManifest(String outputPath,
			String verStr,
			String descStr,
			String targetStr,
			String networkID,
			String networkName) throws IOException {
		JsonUtils.createJsonManifest(outputPath, verStr, descStr, targetStr, networkID, networkName, getReleaseImages());
	}
}
