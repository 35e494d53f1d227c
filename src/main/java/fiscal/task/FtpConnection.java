package fiscal.task;

import java.io.File;
import java.util.logging.Level;

import ecr.protocol.PrinterException;
import io.printer.connection.AppLogger;
import remotefiles.d_2;
import remotefiles.l_2;

public class FtpConnection
{
    private AppLogger logger = null;
    private d_2 ftpClient = null;

    private final Config config;
    private final String localDir;

    /**
     * localDir always ends with a separator, so file names can be appended to it directly.
     */
    FtpConnection(Config ftpConfig, String workingDir, AppLogger poslogger)
    {
        super();
        config = ftpConfig;
        localDir = workingDir.endsWith(File.separator) ? workingDir : workingDir + File.separator;
        logger = poslogger;
    }

    /**
     * If the first attempt fails with l_2, the directory is created and entered again. Any other
     * failure is logged and rethrown as PrinterException.
     */
    public void changeDirectory(String remotePath)
            throws PrinterException
    {
        try
        {
            try
            {
                ftpClient.k(remotePath);
            }
            catch (l_2 err)
            {
                // directory missing: create it and enter again
                ftpClient.m(remotePath);
                ftpClient.k(remotePath);
            }
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas zmiany katalogu na serwerze", err);
            throw new PrinterException("B\u0142\u0105d podczas zmiany katalogu na serwerze", err);
        }
    }

    /**
     * Errors while closing are ignored; ftpClient is always cleared, so the next connect builds a
     * new client.
     */
    public void disconnect()
    {
        if (ftpClient != null && ftpClient.x())
        {
            try
            {
                ftpClient.p(true);
            }
            catch (Exception err)
            {
            }
        }
        ftpClient = null;
    }

    /**
     * The t call comes before the download, so a failure there stops the transfer; the file is
     * saved under localDir with the same name.
     */
    public void downloadFile(String fileName)
            throws PrinterException
    {
        try
        {
            ftpClient.t(fileName);
            ftpClient.q(fileName, new File(localDir + fileName));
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
            return ftpClient.A();
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas \u015bci\u0105gania listy plik\u00f3w z serwera", err);
            throw new PrinterException("B\u0142\u0105d podczas \u015bci\u0105gania listy plik\u00f3w z serwera", err);
        }
    }

    /**
     * Any exception from t, including a null client, is reported as false.
     */
    public boolean isDirectory(String remotePath)
    {
        try
        {
            ftpClient.t(remotePath);
            return true;
        }
        catch (Exception err)
        {
            return false;
        }
    }

    /**
     * Returns early while an existing client reports itself connected. On any failure the
     * connection is torn down before the error is rethrown.
     */
    public void connect()
            throws PrinterException
    {
        try
        {
            if (ftpClient != null && ftpClient.x())
            {
                return;
            }
            logger.log(Level.FINEST, "\u0141\u0105czenie z serwerem: " + config.host);
            ftpClient = new d_2();
            ftpClient.O(true);
            ftpClient.Q(0);
            ftpClient.l(config.host, config.port);
            ftpClient.B(config.user, config.password);
            changeDirectory(config.remoteDir);
        }
        catch (Exception err)
        {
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
            ftpClient.M(oldName, newName);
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
            ftpClient.V(new File(localDir + fileName));
        }
        catch (Exception err)
        {
            logger.logWithCause(Level.SEVERE, "B\u0142\u0105d podczas wysy\u0142ania pliku na serwer", err);
            throw new PrinterException("B\u0142\u0105d podczas wysy\u0142ania pliku na serwer", err);
        }
    }
}
