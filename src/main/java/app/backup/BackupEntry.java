/*
 * Pairs a path with its entry kind for backup lists; getPath hands callers in the package the path
 * with a trailing separator, while toString gives it unchanged.
 */
package app.backup;

import fiscal.text.StringUtils;

import java.io.File;

public class BackupEntry {
	public enum EntryType {
		ftDatabase, ftConfig, ftLog, ftFileInfo, ftRadLog, ftFolder
	};

	public final String path;
	public final EntryType type;
	
	public BackupEntry(String path, EntryType type) {
		this.path = path;
		this.type = type;
	}
	
	String getPath() {
		return StringUtils.withTrailingSeparator(path);
	}
	
	@Override
	public String toString() {
		return path;
	}	
}
