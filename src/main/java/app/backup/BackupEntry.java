package app.backup;

import fiscal.text.StringTools;

import java.io.File;

public class BackupEntry {
	public enum EntryType {
		ftDatabase, ftConfig, ftLog, ftFileInfo, ftRadLog, ftFolder
	};

	public final String name;
	public final EntryType type;
	
	public BackupEntry(String name, EntryType type) {
		this.name = name;
		this.type = type;
	}
	
	/**
	 * Directory form of the name, ending in the platform separator.
	 */
	String getPath() {
		return StringTools.ensureEndsWith(name, File.separator);
	}
	
	@Override
	public String toString() {
		return name;
	}	
}
