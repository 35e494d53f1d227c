/*
 * Wraps a JSch session and its SFTP channel behind simple file operations. connect authenticates
 * with a private key taken from the app's assets plus a password, opens the channel and optionally
 * moves into a base directory. Each later method is a thin call on that channel that turns
 * SftpException into RemoteException2. The session and channel are fixed at construction, and
 * disconnect closes them in reverse order.
 */
package remote;

import app.progress.ProgressListener;
import app.ui.AppContext;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SftpClient {

    private final JSch jsch;
    private final Session session;
    private final ChannelSftp channel;

    private SftpClient(final JSch jsch, final Session session, final ChannelSftp channel) {
        this.jsch = jsch;
        this.session = session;
        this.channel = channel;
    }

    public static SftpClient connect(
            final String hostname, final String username, final String password,
            final String basePath, final int port, final String keyFileName, final String keyPassphrase,
            final ProgressListener progressListener) throws RemoteException2 {
        Session session = null;
        Channel channel = null;
        try {
            final JSch jSch = new JSch();
            // the private key from the assets is copied to a temporary file for addIdentity
            final InputStream is = AppContext.getContext().getResources().getAssets().open(keyFileName);
            // The temporary key file sits in the app cache directory under the asset's own name
            // and is removed as soon as addIdentity has loaded it.
            final File tempFile = new File(AppContext.getContext().getCacheDir(), keyFileName);
            copyStream(is, tempFile);
            jSch.addIdentity(tempFile.getAbsolutePath(), keyPassphrase);
            tempFile.delete();
            // Each stage is reported to the optional listener before the step that may block or
            // fail, so the last description shown names the failing step.
            if (progressListener != null) {
                progressListener.setStageDescription("jsch.getSession...");
            }
            session = jSch.getSession(username, hostname, port);

            final Properties config = new java.util.Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);

            final UserInfo ui = new KeyInterceptor(password);
            session.setUserInfo(ui);
            session.setPassword(password);

            if (progressListener != null) {
                progressListener.setStageDescription("session.connect...");
            }
            session.connect();

            if (progressListener != null) {
                progressListener.setStageDescription("session.openChannel...");
            }
            channel = session.openChannel("sftp");

            if (progressListener != null) {
                progressListener.setStageDescription("channel.connect...");
            }
            channel.connect();

            final ChannelSftp chSftp = (ChannelSftp) channel;
            // A null or empty base path leaves the channel in the server's default directory.
            if(basePath != null && basePath.length() != 0) {
                chSftp.cd(basePath);
            }

            return new SftpClient(jSch, session, chSftp);
        } catch (final Exception ex) {
            if (channel != null) {
                channel.disconnect();
            }

            if (session != null) {
                session.disconnect();
            }

            throw new RemoteException2(ex.getMessage(), ex);
        }
    }

	/**
	 * Copies the stream to the file in 1 KB chunks until read returns no more data. Failures are
	 * printed, not thrown, and both streams are closed in finally whether or not the copy
	 * finished. As a result, connect carries on, and any problem shows up when the key is loaded.
	 */
	private static void copyStream(InputStream is, File file) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(os != null) os.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    public void changeDirectory(final String name) throws RemoteException2 {
        try {
            this.channel.cd(name);
        } catch (final SftpException se) {
            throw new RemoteException2(se.getMessage(), se);
        }
    }

    public void createDirectory(final String path) throws RemoteException2 {
        try {
            this.channel.mkdir(path);
        } catch (final SftpException se) {
            throw new RemoteException2(se.getMessage(), se);
        }
    }

    public void deleteFile(final String path) throws RemoteException2 {
        try {
            this.channel.rm(path);
        } catch (final SftpException se) {
            throw new RemoteException2(se.getMessage(), se);
        }
    }


    /**
     * The quietly flag is not consulted; the channel is closed before the session that carries it.
     */
    public void disconnect(final boolean quietly) {
        if (null != this.channel) {
            this.channel.disconnect();
        }

        if (null != this.session) {
            this.session.disconnect();
        }
    }

    public void download(final String source, final File target) throws RemoteException2 {
        try {
            this.channel.get(source, target.getAbsolutePath());
        } catch (final SftpException se) {
            throw new RemoteException2(se.getMessage(), se);
        }
    }

    /**
     * False when the channel is missing or has been disconnected.
     */
    public boolean isConnected() {
        return null!=this.channel && this.channel.isConnected();
    }

    @SuppressWarnings("unchecked")
    public List<RemoteEntry> listEntries() throws RemoteException2 {
        try {
            // Lists the channel's current directory, which starts at the base path when one was
            // given, and adapts each entry to a RemoteEntry.
            final Vector<ChannelSftp.LsEntry> entries =  this.channel.ls(".");
            final ArrayList<RemoteEntry> result = new ArrayList<RemoteEntry>();
            for(final ChannelSftp.LsEntry entry : entries) {
                result.add(new SftpEntry(entry));
            }
            return result;
        } catch (final SftpException se) {
            throw new RemoteException2(se.getMessage(), se);
        }
    }

    /**
     * Keeps only the file names, in the order listEntries returned them; an empty listing gives an
     * empty array.
     */
    public String[] listNames() throws RemoteException2 {
        List<RemoteEntry> entries = listEntries();
        final String[] fileNames = new String[entries.size()];
        for(int i = 0; i < fileNames.length; ++i) {
            fileNames[i] = entries.get(i).getFileName();
        }
        return fileNames;
    }

    public void rename(final String oldName, final String newName) throws RemoteException2 {
        try {
            this.channel.rename(oldName, newName);
        } catch (final SftpException se) {
            throw new RemoteException2(se.getMessage(), se);
        }
    }

    /**
     * The remote name is the local file's name, placed in the channel's current directory.
     */
    public void upload(final File file) throws RemoteException2 {
        try {
            this.channel.put(file.getAbsolutePath(), file.getName());
        } catch (final SftpException se) {
            throw new RemoteException2(se.getMessage(), se);
        }
    }

}
