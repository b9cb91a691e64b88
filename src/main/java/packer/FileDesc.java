package packer;

/**
 * Description of one image in the manifest: its load address, file name (without folder), MD5 sum,
 * version and size in bytes.
 */
public class FileDesc {
	public String loadAddr;
	public String fileName;
	public String md5;
	public String version;
	public long size;

	public FileDesc(String loadAddr, String fileName, String md5, String version, long size) {
		this.loadAddr = loadAddr;
		this.fileName = fileName;
		this.md5 = md5;
		this.version = version;
		this.size = size;
	}
}
