/*
 * Opens an implicit-TLS FTPS session to a fixed backup server, using connection values decrypted
 * when the object is built and a client certificate loaded from an app asset. connect must succeed
 * before the public client field is used, and toFileNames turns a server listing into plain names.
 */
package app.backup;

import android.content.Context;

import app.progress.ProgressListener;
import app.resources.ResourceIds2;
import app.util.AndroidUtils;

import crypto.des.CryptException;
import crypto.des.DesFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

import javax.net.ssl.SSLContext;

public class BackupManager {
	/**
	 * Each connection value is decrypted at construction; a failed decryption leaves that field
	 * empty instead of throwing, so a bad value only surfaces when connect uses it.
	 */
	private final String userName = decrypt("021196129054023156116199238012186158197157165050235010247219158105064240187244015196015012049141252254162119030017060235111243056077157072132241");
	private final String password = decrypt("049099074151196018022194152212014178003232185197032027039024147089222171050022075244104099086209017038140200242209118144168206019160222040128134");
	private final String host = decrypt("171050132006139245158137214015209180117111221129236054077157073196252186159121008159097229176234222077188002183112209186092026070099189000006077");
	private final String certificateAsset = decrypt("202043017174055208106073191135150084095080160145141168024233106076163008209031195214090113094017110207087006214032024107013239234127121049107002");
	private final String keyPassword = decrypt("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");
	private final int port = 989;
	public FTPSClient client = null;
	
	// returns an empty string when the value cannot be decrypted
	private String decrypt(String value) {
		try {
			return DesFacade.decryptString(value, "DECRYPTION_KEY_PLACEHOLDER");
		} catch (CryptException e) {
			return "";
		}
	}
	
	public void connect(ProgressListener pListener, Context ctx) throws IOException {
		pListener.setStageDescription(ctx.getString(ResourceIds2.connectionStageText));
		InputStream is = ctx.getResources().getAssets().open(certificateAsset);
		SSLContext sc = AndroidUtils.createSslContext(is, keyPassword);
		client = new FTPSClient(true, sc);
		client.setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
		client.connect(host, port);
		// On a rejected login the connection is closed before throwing, so client is not left
		// holding an open, unauthenticated session.
		if (!client.login(userName, password)) {
			client.disconnect();
			throw new IOException("Login failed: " + client.getReplyString());
		}
		// These settings need an authenticated session, so they follow login: type 2 is binary
		// transfer, which keeps file bytes unchanged, PBSZ 0 with PROT P encrypts the data
		// connections as well, and passive mode makes this side open each data connection.
		client.setFileType(2);
		client.execPBSZ(0L);
		client.execPROT("P");
		client.enterLocalPassiveMode();
	}
	
	/**
	 * Keeps the listing's order; an empty listing gives an empty array.
	 */
	public String[] toFileNames(FTPFile[] files) {
		ArrayList<String> names = new ArrayList<String>();
		for(FTPFile file: files)
			names.add(file.getName());
		return names.toArray(new String[names.size()]);
	}
}
