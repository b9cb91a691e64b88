package packer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonUtils {
	public static void createJsonManifest(String outputPath,
			String version,
			String description,
			String target,
			String nwId,
			String nwName,
			List<Images.Image> imageList) throws IOException {
		// LinkedHashMap keeps the image order. A repeated key replaces the earlier entry while
		// keeping its position.
		Map<String, FileDesc> fileDescMap = new LinkedHashMap<String, FileDesc>();

		//Loop over each of the Images in this release and add them to parsed in Manifest
		for (Images.Image curImage : imageList) {
			String key = curImage.key;
			File file = new File(curImage.path);
			long imageSize = curImage.size;
			// A size of 0 is taken as "not measured" and is read from disk now.
			if (curImage.size == 0) {
				imageSize = file.length();
			}

			// Only the file name goes into the manifest, not its directory.
			FileDesc fileDesc = new FileDesc(curImage.loadAddr, file.getName(), curImage.md5, curImage.version, imageSize);

			fileDescMap.put(key, fileDesc);
		}

		//Create current date for the manifest time key.
		String buildInfo = new Date().toString();
		Manifest manifest = new Manifest(version, description, target, nwId, nwName, buildInfo, fileDescMap);

		manifest.toJson(outputPath);
	}
}
