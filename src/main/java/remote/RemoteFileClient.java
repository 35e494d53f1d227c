/*
 * Gives callers one file-transfer interface over either an FTPS client or an SFTP client. The
 * constructor is private, so instances come only from connectFtps or connectSftp, and each of
 * these sets exactly one of the two client fields. Every operation checks the FTPS field first and
 * falls back to the SFTP one. FTPS failures of any type are rewrapped as RemoteException2 with the
 * original as cause, while the SFTP client already throws that type.
 */
package remote;

import android.content.Context;

import app.progress.ProgressListener;
import app.resources.ResourceIds2;
import app.ui.AppContext;
import app.util.AndroidUtils;

import remotefiles.RemoteFileException;
import remotefiles.SecureClientException;
import remotefiles.SecureFileClient;

import java.io.File;
import java.io.IOException;

/**
 * Wrapper, do ftpClient lub sfptCLient
 *
 */
public class RemoteFileClient {

    /**
     * At most one of these two fields is non-null, and which one is set decides where every call
     * goes.
     */
    private SecureFileClient ftpsClient = null;
    private SftpClient sftpClient = null;  

    private RemoteFileClient() {
    }

    public static RemoteFileClient connectFtps(
            final String keyStoreFileName, final String keyStorePassword,
            final int mainProto, final String mainHost, final int mainPort,
            final int fallbackProto, final String fallbackHost,
            final int fallbackPort, final String username,
            final String password, final ProgressListener progressListener)
					 throws IOException, SecureClientException, RemoteFileException {

		final Context ctx = AppContext.getContext();
		final SecureFileClient fftpClient = new SecureFileClient();

		// This is a JVM-wide system property, so it affects every TLS connection in the process,
		// not only this client.
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		// The key store is read by name from the app's bundled assets and turned into an SSL
		// context with the given password before any connection is attempted.
		fftpClient.setSslContext(AndroidUtils.createSslContext(ctx.getResources().getAssets().open(keyStoreFileName),keyStorePassword));
		fftpClient.setPassiveMode(true);

        // Any exception from the main server, not only a connection error, switches to the
        // fallback protocol, host and port. A failure there propagates to the caller unhandled.
        try {
            if(progressListener != null) {
				progressListener.setStageDescription(AppContext.getContext().getString(ResourceIds2.connectingMainServer));
            }
			fftpClient.setProtocol(mainProto);
			fftpClient.connect(mainHost,mainPort);
		} catch (Exception e) {
            if(progressListener != null) {
				progressListener.setStageDescription(AppContext.getContext().getString(ResourceIds2.connectingFallbackServer));
            }
			fftpClient.setProtocol(fallbackProto);
			fftpClient.connect(fallbackHost,fallbackPort);
		}

		// Login runs against whichever server accepted the connection.
		fftpClient.login(username, password);

        final RemoteFileClient result = new RemoteFileClient();
        result.ftpsClient = fftpClient;

        return result;
    }

    public static RemoteFileClient connectSftp(
            String hostname, String username, String password,
            String basePath, int port, String keyFileName,
            String keyPassphrase, final ProgressListener progressListener)
					 throws RemoteException2 {

		// Connection, key loading and the optional base directory are handled by SftpClient, whose
		// failures already arrive as RemoteException2.
		final SftpClient client = SftpClient.connect(
				hostname, username, password, basePath, port, 
				keyFileName, keyPassphrase,
                progressListener);

        final RemoteFileClient result = new RemoteFileClient();
        result.sftpClient = client;

        return result;
    }

    public void changeDirectory(String name) throws RemoteException2 {
        if(this.ftpsClient != null) {
             try {
                this.ftpsClient.changeDirectory(name);
             } catch(Exception e) {
                 throw new RemoteException2(e.getMessage(), e);
             }
        } else if(this.sftpClient != null) {
            this.sftpClient.changeDirectory(name);
        } else {
            // Because both factories assign a client, this branch is not reached by instances
            // built through them.
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    public void createDirectory(String path) throws RemoteException2 {
        if(this.ftpsClient != null) {
             try {
                this.ftpsClient.createDirectory(path);
             } catch(Exception e) {
                 throw new RemoteException2(e.getMessage(), e);
             }
        } else if(this.sftpClient != null) {
            this.sftpClient.createDirectory(path);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    public void deleteFile(String path) throws RemoteException2 {
        if(this.ftpsClient != null) {
             try {
                this.ftpsClient.deleteFile(path);
             } catch(Exception e) {
                 throw new RemoteException2(e.getMessage(), e);
             }
        } else if(this.sftpClient != null) {
            this.sftpClient.deleteFile(path);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Never throws: FTPS disconnect errors are ignored, and an instance with no client does
     * nothing.
     */
    public void disconnect(boolean quietly) {
        if(this.ftpsClient != null) {
             try {
                this.ftpsClient.disconnect(quietly);
             } catch(Exception e) {
                 // Błędy przy rozłączaniu są pomijane.
             }
        } else if(this.sftpClient != null) {
            this.sftpClient.disconnect(quietly); 
        }
    }

    /**
     * The remote path is resolved against the session's current directory, which changeDirectory
     * and an SFTP base path set.
     */
    public void download(String source, File target) throws RemoteException2 {
        if(this.ftpsClient != null) {
             try {
                this.ftpsClient.download(source, target);
             } catch(Exception e) {
                 throw new RemoteException2(e.getMessage(), e);
             }
        } else if(this.sftpClient != null) {
            this.sftpClient.download(source, target);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Reports false rather than throwing when no client is set.
     */
    public boolean isConnected() {
        if(this.ftpsClient != null) {
            return this.ftpsClient.isConnected();
        } else if(this.sftpClient != null) {
            return this.sftpClient.isConnected();
        }

        return false;
    }

    /**
     * Names come from the current remote directory of whichever client is active; the SFTP side
     * lists it and keeps only the file names.
     */
    public String[] listNames() throws RemoteException2 {
        if(this.ftpsClient != null) {
             try {
                return this.ftpsClient.listNames();
             } catch(Exception e) {
                 throw new RemoteException2(e.getMessage(), e);
             }
        } else if(this.sftpClient != null) {
            return this.sftpClient.listNames();
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    public void rename(String oldName, String newName) throws RemoteException2 {
        if(this.ftpsClient != null) {
             try {
                this.ftpsClient.rename(oldName, newName);
             } catch(Exception e) {
                 throw new RemoteException2(e.getMessage(), e);
             }
        } else if(this.sftpClient != null) {
            this.sftpClient.rename(oldName, newName);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

    /**
     * Uploads the local file into the current remote directory.
     */
    public void upload(File file) throws RemoteException2 {
        if(this.ftpsClient != null) {
             try {
                this.ftpsClient.upload(file);
             } catch(Exception e) {
                 throw new RemoteException2(e.getMessage(), e);
             }
        } else if(this.sftpClient != null) {
            this.sftpClient.upload(file);
        } else {
            throw new RemoteException2("Błąd programisty: Brak klienta SFTP/FTPS!");
        }
    }

}
