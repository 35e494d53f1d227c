/*
 * Wraps a commons-net FTPClient or FTPSClient behind one set of calls. The options (protocol, SSL
 * context, timeouts, keep-alive) are only stored in fields until connect reads them, and passive
 * mode until login reads it, so all of them must be set first. connect picks the client class,
 * applies the timeouts, opens the control connection and checks the greeting; login then
 * authenticates and prepares the transfer mode. Host, port, user and password are remembered so
 * that reconnect can repeat both steps. The other methods work in the server's current directory
 * and turn the library's false or null results into exceptions.
 */
package remotefiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * FTP client for the backup, diagnostics and customer-screen transfers: plain FTP, implicit TLS
 * (FTPS) or explicit TLS (FTPES), chosen with setProtocol before connect. The protocol work is
 * done by commons-net; the TLS handshake checks the server against the key store of the SSL
 * context set with setSslContext (else the system's trusted certificates) and its host name.
 */
public class SecureFileClient {
    /**
     * Codes for setProtocol. FTPS opens TLS at once (implicit), and FTPES upgrades a plain
     * connection (explicit). Any value other than PROTOCOL_FTP gets a TLS client, and every value
     * other than PROTOCOL_FTPS is treated as explicit.
     */
    public static final int PROTOCOL_FTP = 0;
    public static final int PROTOCOL_FTPS = 1;
    public static final int PROTOCOL_FTPES = 2;

    private SSLContext sslContext;
    private boolean passive = true;
    private int protocol = PROTOCOL_FTP;
    /**
     * Null until the first successful connect. isConnected checks for null; the other calls expect
     * it to be set.
     */
    private FTPClient client;
    private final SecureFileSettings settings = new SecureFileSettings();
    private int timeout;
    private boolean keepAlive;
    /**
     * Kept from the last connect and login so that reconnect can repeat them.
     */
    private String host;
    private int port;
    private String user;
    private String password;

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setPassiveMode(boolean passive) {
        this.passive = passive;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public SecureFileSettings getSettings() {
        return settings;
    }

    /** Reply timeout of the control connection, in milliseconds (0: none). */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void connect(String host, int port) throws IOException, SecureClientException {
        this.host = host;
        this.port = port;
        FTPClient c;
        if (protocol == PROTOCOL_FTP) {
            c = new FTPClient();
        } else {
            FTPSClient s;
            if (sslContext != null) {
                // the server is checked against the key store the caller's context was built from
                s = new FTPSClient(protocol == PROTOCOL_FTPS, sslContext);
            } else {
                // Without a context, getDefaultTrustManager with a null KeyStore gives the
                // platform's default trust manager, so the system's trusted certificates decide.
                s = new FTPSClient(protocol == PROTOCOL_FTPS);
                try {
                    s.setTrustManager(TrustManagerUtils.getDefaultTrustManager((KeyStore) null));
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            // Both branches also match the certificate against the host name by the platform's
            // HTTPS rules.
            s.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            c = s;
        }
        // The settings are in seconds and the library takes milliseconds, so a connectTimeout of
        // 15 becomes 15000. Zero or a negative value leaves the library default.
        if (settings.getConnectTimeout() > 0)
            c.setConnectTimeout(settings.getConnectTimeout() * 1000);
        if (settings.getReadTimeout() > 0)
            c.setDataTimeout(settings.getReadTimeout() * 1000);
        // This value is already in milliseconds and is passed on unchanged.
        if (timeout > 0)
            c.setDefaultTimeout(timeout);
        c.connect(host, port);
        if (keepAlive)
            c.setKeepAlive(true);
        // The greeting must be a 2xx completion reply. If it isn't, the socket is closed before
        // throwing, and the reply text becomes the message.
        if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
            String reply = c.getReplyString();
            c.disconnect();
            throw new SecureClientException(reply);
        }
        // Assigned only after the greeting check, so a failed connect never replaces the previous
        // client.
        client = c;
    }

    public void login(String user, String password) throws IOException, RemoteFileException {
        // Stored before the attempt, so reconnect repeats the same login even if this one is
        // refused.
        this.user = user;
        this.password = password;
        if (!client.login(user, password))
            throw new RemoteFileException();
        // Binary type sends the file bytes unchanged, whereas ASCII mode would rewrite line ends.
        client.setFileType(FTP.BINARY_FILE_TYPE);
        // On a TLS connection, PBSZ 0 followed by PROT P after login makes the data connections of
        // transfers encrypted too, not just the control channel.
        if (client instanceof FTPSClient) {
            ((FTPSClient) client).execPBSZ(0);
            ((FTPSClient) client).execPROT("P");
        }
        // Passive mode is a client-side flag that applies to each later data connection. It is set
        // again by every login, so reconnect keeps it.
        if (passive)
            client.enterLocalPassiveMode();
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * quietly skips the LOGOUT command, for a connection that may already be broken. The socket is
     * closed either way.
     */
    public void disconnect(boolean quietly) throws IOException {
        try {
            if (!quietly)
                client.logout();
        } finally {
            client.disconnect();
        }
    }

    /** Enters the folder path; a refusal throws SecureClientException with the server's reply. */
    public void open(String path) throws IOException, SecureClientException {
        if (!client.changeWorkingDirectory(path))
            throw new SecureClientException(client.getReplyString());
    }

    /**
     * Drops the connection and connects and logs in again with the same server and login, after a
     * failed open of path; the caller then opens path again.
     */
    public void reconnect(String path) throws IOException, SecureClientException, RemoteFileException {
        // An error while dropping the old connection is swallowed so the new one is still
        // attempted. Errors from connect and login propagate.
        try {
            disconnect(true);
        } catch (IOException e) {
            // the old connection is gone either way
        }
        connect(host, port);
        login(user, password);
    }

    public void changeDirectory(String path) throws IOException, RemoteFileException {
        check(client.changeWorkingDirectory(path));
    }

    public void createDirectory(String path) throws IOException, RemoteFileException {
        check(client.makeDirectory(path));
    }

    public void deleteFile(String path) throws IOException, RemoteFileException {
        check(client.deleteFile(path));
    }

    public void rename(String oldName, String newName) throws IOException, RemoteFileException {
        check(client.rename(oldName, newName));
    }

    public String[] listNames() throws IOException, RemoteFileException {
        String[] names = client.listNames();
        // Null from NLST means the server refused the listing.
        if (names == null)
            throw new RemoteFileException();
        return names;
    }

    public RemoteFile[] listFiles() throws IOException {
        FTPFile[] files = client.listFiles();
        RemoteFile[] result = new RemoteFile[files.length];
        for (int i = 0; i < files.length; i++) {
            RemoteFile f = new RemoteFile();
            f.setName(files[i].getName());
            f.setSize(files[i].getSize());
            // Type codes are 1 for a directory, 2 for a symbolic link and 0 for anything else. The
            // modified date stays unset when the listing has no timestamp.
            f.setType(files[i].isDirectory() ? 1 : files[i].isSymbolicLink() ? 2 : 0);
            if (files[i].getTimestamp() != null)
                f.setModifiedDate(files[i].getTimestamp().getTime());
            result[i] = f;
        }
        return result;
    }

    /**
     * Stores the file under its bare local name in the current remote directory, so open or
     * changeDirectory must come first.
     */
    public void upload(File file) throws IOException, TransferException {
        try (InputStream in = new FileInputStream(file)) {
            if (!client.storeFile(file.getName(), in))
                throw new TransferException(client.getReplyString());
        }
    }

    public void download(String source, File target) throws IOException, TransferException {
        // The target is created or emptied before the transfer, so it exists even when the server
        // refuses the file.
        try (OutputStream out = new FileOutputStream(target)) {
            if (!client.retrieveFile(source, out))
                throw new TransferException(client.getReplyString());
        }
    }

    /**
     * Turns a false result into RemoteFileException, without the server's reply text.
     */
    private void check(boolean ok) throws RemoteFileException {
        if (!ok)
            throw new RemoteFileException();
    }
}
