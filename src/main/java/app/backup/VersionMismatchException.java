package app.backup;

/**
 * A backup made by a newer version of the application than the one restoring it.
 */
public class VersionMismatchException extends Exception {
	public final int backupVersionCode;
	public final String backupVersionName;
	public final int appVersionCode;
	public final String appVersionName;

	public VersionMismatchException(int backupVersionCode, String backupVersionName, int appVersionCode, String appVersionName) {
		super("Kopia z nowszej wersji programu: " + backupVersionName + " > " + appVersionName);
		this.backupVersionCode = backupVersionCode;
		this.backupVersionName = backupVersionName;
		this.appVersionCode = appVersionCode;
		this.appVersionName = appVersionName;
	}
}
