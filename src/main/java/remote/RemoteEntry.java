package remote;

/**
 * One entry of a remote folder listing, as the SFTP client lists it.
 */
public interface RemoteEntry {
	String getFileName();
}
