/*
 * Wraps an Apache Commons Net FTP client to move files between a local working directory and one
 * remote directory. connect opens the session, logs in, switches to passive mode and enters the
 * configured remote directory, creating it if needed. The transfer, listing and rename methods
 * then act on that session, so they must follow a successful connect; the client is null before it
 * and after disconnect. check turns each refused command into an IOException carrying the server
 * reply. Each throwing public method logs that error and rethrows it as PrinterException, while
 * isDirectory answers false.
 */
package fiscal.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import ecr.protocol.PrinterException;
import io.printer.connection.AppLogger;
import org.apache.commons.net.ftp.FTPClient;

public class FtpConnection
{
    /**
     * Set by connect and cleared by disconnect. The other methods use it without a null check, so
     * a call outside a session fails with an exception that their catch blocks convert.
     */
    private AppLogger logger = null;
    private FTPClient ftpClient = null;

    private final Config config;
    private final String localDir;

    FtpConnection(Config ftpConfig, String workingDir, AppLogger poslogger)
    {
        super();
        config = ftpConfig;
        // Guarantees a trailing separator so that localDir + fileName forms a path; on a system
        // using "/", "/data" becomes "/data/".
        localDir = workingDir.endsWith(File.separator) ? workingDir : workingDir + File.separator;
        logger = poslogger;
    }

    /**
     * If the first attempt fails, the directory is created and entered again. A second failure is
     * logged and rethrown as PrinterException.
     */
    public void changeDirectory(String remotePath)
            throws PrinterException
    {
        try
        {
            if (!ftpClient.changeWorkingDirectory(remotePath))
            {
                // directory missing: create it and enter again
                ftpClient.makeDirectory(remotePath);
                check(ftpClient.changeWorkingDirectory(remotePath));
            }
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas zmiany katalogu na serwerze", err);
            throw new PrinterException("B\u0142\u0105d podczas zmiany katalogu na serwerze", err);
        }
    }

    /**
     * Logout and disconnect errors are ignored, and the client is dropped in every case, so the
     * next connect builds a new one.
     */
    public void disconnect()
    {
        if (ftpClient != null && ftpClient.isConnected())
        {
            try
            {
                ftpClient.logout();
                ftpClient.disconnect();
            }
            catch (Exception err)
            {
            }
        }
        ftpClient = null;
    }

    /**
     * The size query comes before the download, so a missing file stops the transfer; the file is
     * saved under localDir with the same name.
     */
    public void downloadFile(String fileName)
            throws PrinterException
    {
        try
        {
            requireFile(fileName);
            // Opening the stream creates or empties the local file before the retrieve, so a
            // failed transfer can leave an empty or partial file behind.
            try (OutputStream out = new FileOutputStream(localDir + fileName))
            {
                check(ftpClient.retrieveFile(fileName, out));
            }
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas \u015bci\u0105gania pliku z serwera", err);
            throw new PrinterException("B\u0142\u0105d podczas \u015bci\u0105gania pliku z serwera", err);
        }
    }

    public String[] listFiles()
            throws PrinterException
    {
        try
        {
            // listNames returns null when the listing cannot be obtained, and check turns that
            // into an error.
            String[] names = ftpClient.listNames();
            check(names != null);
            return names;
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas \u015bci\u0105gania listy plik\u00f3w z serwera", err);
            throw new PrinterException("B\u0142\u0105d podczas \u015bci\u0105gania listy plik\u00f3w z serwera", err);
        }
    }

    /**
     * Any failure of the size query, including a null client, is reported as false.
     */
    public boolean isDirectory(String remotePath)
    {
        try
        {
            requireFile(remotePath);
            return true;
        }
        catch (Exception err)
        {
            return false;
        }
    }

    public void connect()
            throws PrinterException
    {
        try
        {
            // An open session is reused as it is, including its current remote directory.
            if (ftpClient != null && ftpClient.isConnected())
            {
                return;
            }
            logger.log(Level.FINEST, "\u0141\u0105czenie z serwerem: " + config.host);
            ftpClient = new FTPClient();
            ftpClient.connect(config.host, config.port);
            ftpClient.enterLocalPassiveMode();
            check(ftpClient.login(config.user, config.password));
            // A PrinterException from changeDirectory is also caught below, so a failure to enter
            // the directory ends the whole session.
            changeDirectory(config.remoteDir);
        }
        catch (Exception err)
        {
            // Dropping the half-opened client first makes the next connect start from scratch.
            disconnect();
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d po\u0142\u0105czenia z serwerem", err);
            throw new PrinterException("B\u0142\u0105d po\u0142\u0105czenia z serwerem", err);
        }
    }

    public void renameFile(String oldName, String newName)
            throws PrinterException
    {
        try
        {
            check(ftpClient.rename(oldName, newName));
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas zmiany nazwy pliku na serwer", err);
            throw new PrinterException("B\u0142\u0105d podczas zmiany nazwy pliku na serwer", err);
        }
    }

    public void uploadFile(String fileName)
            throws PrinterException
    {
        try
        {
            // storeFile is given file.getName(), the last path element. The upload therefore lands
            // in the current remote directory under the base name, even when fileName contains
            // subdirectories.
            File file = new File(localDir + fileName);
            try (InputStream in = new FileInputStream(file))
            {
                check(ftpClient.storeFile(file.getName(), in));
            }
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas wysy\u0142ania pliku na serwer", err);
            throw new PrinterException("B\u0142\u0105d podczas wysy\u0142ania pliku na serwer", err);
        }
    }

    /**
     * The server's refusal of a command becomes an IOException carrying its reply.
     */
    private void check(boolean done)
            throws IOException
    {
        if (!done)
        {
            // getReplyString gives the client's last reply, so check must run right after the
            // command it judges.
            throw new IOException(ftpClient.getReplyString());
        }
    }

    private void requireFile(String remotePath)
            throws IOException
    {
        // getSize yields null when the server gives no size for the path, and that is treated as
        // failure.
        check(ftpClient.getSize(remotePath) != null);
    }
}
