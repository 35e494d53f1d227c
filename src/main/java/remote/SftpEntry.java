package remote;

import com.jcraft.jsch.ChannelSftp;

/**
 * Klasa, która wynika ze wzorca Adapter. Jej zadnie jest to ta by adaptować klasę
 * LsEntry z JSch w klasę RemoteEntry.
 * 
 */
class SftpEntry implements RemoteEntry {

	private final String fileName;
	private final String longName;

	SftpEntry(ChannelSftp.LsEntry entry) {
		this.fileName = entry.getFilename();
		this.longName = entry.getLongname();
	}
	
	@Override
	public String getFileName() {
		return this.fileName;
	}
}
