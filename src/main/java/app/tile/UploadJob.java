/*
 * Holds one upload: its file name and raw bytes, source path, description and tags.
 */
package app.tile;

public final class UploadJob {
	public String fileName;
	public String description;
	public String tags;
	public byte[] fileData;
	public String filePath;
}
