/*
 * Static, stateless helpers for the diagnostic uploaders. They zip files into one archive, open a
 * secure file-transfer connection with decrypted credentials, check whether a name is already
 * listed on an SFTP server, and poll for local files to appear.
 */
package app.diagnostics;

import android.content.res.AssetManager;

import crypto.des.CryptException;
import crypto.des.DesFacade;
import app.backup.BackupEntry;
import app.util.AndroidUtils;
import fiscal.text.StringUtils;
import remote.RemoteEntry;
import remote.RemoteException2;
import remote.SftpClient;
import remotefiles.RemoteFileException;
import remotefiles.SecureClientException;
import remotefiles.SecureFileClient;
import remotefiles.SecureFileSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

class SupportUtils {

    /**
     * Each existing input becomes one entry named by its bare file name; ZipOutputStream throws on
     * a second entry with the same name. Missing inputs are skipped. Closing output writes the
     * archive's end records.
     */
    static void zipFiles(File outputFile, File... files) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
        ZipOutputStream output = new ZipOutputStream(
                new BufferedOutputStream(fileOutputStream));
        byte[] buffer = new byte[2048];
        for (File file : files) {
            if (!file.exists()) continue;

            // dodaj plik do archiwum
            FileInputStream inputStream =
                    new FileInputStream(file.getAbsolutePath());
            BufferedInputStream input =
                    new BufferedInputStream(inputStream, buffer.length);

            ZipEntry z = new ZipEntry(file.getName());
            output.putNextEntry(z);

            int count;
            // Copies in 2048-byte chunks until read returns -1 at end of file.
            while ((count = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, count);
            }

            input.close();
        }
        output.close();
    }

    static SecureFileClient openConnection(
            String encryptedHost,
            String encryptedLogin,
            String encryptedPassword,
            String path,
            boolean useSsl,
            int port)
            throws IOException, SecureClientException, RemoteFileException {
        // Timeouts are set on the settings object first, then SSL, the 2 * 1000 timeout and
        // keep-alive, all before connecting.
        final SecureFileClient client = new SecureFileClient();
        final SecureFileSettings settings = client.getSettings();
        settings.setConnectTimeout(120);
        settings.setReadTimeout(120);

        // With SSL, the context is built from an asset whose name, like the second argument, is
        // decoded with decodeOrEmpty. The protocol then switches to FTPS.
        if (useSsl) {
            final AssetManager assets =
                    TAppAndroPos.getInstance().getResources().getAssets();
            client.setSslContext(AndroidUtils.createSslContext(
                    assets.open(decodeOrEmpty("202043017174055208106073191135150084095080160145141168024233106076163008209031195214090113094017110207087006214032024107013239234127121049107002")),
                    decodeOrEmpty("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048")));
            client.setProtocol(SecureFileClient.PROTOCOL_FTPS);
        }

        client.setTimeout(2 * 1000);
        client.setKeepAlive(true);

        // Host, login and password arrive encrypted and are decoded just before use. A value that
        // fails to decode turns into an empty string instead of an exception.
        String host = decodeOrEmpty(encryptedHost);
        String login = decodeOrEmpty(encryptedLogin);
        String password = decodeOrEmpty(encryptedPassword);

        client.connect(host, port);
        client.login(login, password);

        // If opening the path fails, the client reconnects and tries once more. A second failure
        // propagates to the caller.
        try {
            client.open(path);
        } catch (SecureClientException e) {
            client.reconnect(path);
            client.open(path);
        }

        return client;
    }

    static String decodeOrEmpty(String data) {
        try {
            return DesFacade.decryptString(data, "ENCRYPTION_KEY_PLACEHOLDER");
        } catch (CryptException e) {
            return "";
        }
    }

    static boolean isFileListed(SftpClient client, File file)
            throws RemoteException2 {
        // A linear scan of whatever listEntries returns. Only the file name is compared; the local
        // directory is ignored.
        for (RemoteEntry entry : client.listEntries()) {
            if (file.getName().equals(entry.getFileName()))
                return true;
        }

        return false;
    }

    static boolean waitForAnyFile(
            BackupEntry[] entryList,
            long timeoutMs) {
        long then = System.currentTimeMillis();
        long waitTime = 0;
        boolean fileExists = false;

        // waitTime is measured at the top of each pass, before the files are checked, so one more
        // check runs after the deadline. With timeoutMs 15000 and 100 ms sleeps that is roughly
        // 150 passes. A timeout of 0 or less returns false without any check.
        while (waitTime < timeoutMs && !fileExists) {
            waitTime = System.currentTimeMillis() - then;
            for (BackupEntry e : entryList) {
                if (new File(e.path).exists()) {
                    fileExists = true;
                    break;
                }
            }
            if (!fileExists) {
                StringUtils.sleep(100);
            }
        }

        return fileExists;
    }
}
