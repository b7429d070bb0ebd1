/*
 * A plain holder in which every field, even size and version, is a string.
 */
package common;

// サーバーのファイルリストの1件 (game/manageapi/filelist)
public class FileEntry {
	public String fileName;
	public String version;
	public String size;
	public String url;
}
