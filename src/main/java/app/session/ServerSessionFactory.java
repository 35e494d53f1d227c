package app.session;

public class ServerSessionFactory {
	/**
	 * Tworzy komponent do obsługi połączenia z serwerem.
	 * Zasoby z kluczem i certyfikatem są otwierane tylko wtedy, gdy obie ścieżki są niepuste.
	 * @return komponent połączenia
	 */
	public static app.session.ServerSession create(app.connection.Session2.Endpoint[] endpoints, io.printer.connection.AppLogger logger, java.lang.String server, java.lang.String encryptCred, int timeout, boolean alwaysEncrypt, app.version.Version version, java.lang.String clientName, boolean encryptContent, java.lang.String keyAssetPath, java.lang.String keyPassword, java.lang.String verificationAssetPath, java.lang.String certificateType) throws java.io.IOException {
		// Both streams stay null unless both paths are given, and the client receives them as they
		// are.
		java.io.InputStream inKeyFile = null;
		java.io.InputStream inVerificationFile = null;
		//przygotuj dostęp do plików
		if (!keyAssetPath.isEmpty() && !verificationAssetPath.isEmpty()) {
			android.content.res.AssetManager assets = app.ui.AppContext.getInstance().getResources().getAssets();
			inKeyFile = assets.open(keyAssetPath);
			// If this open fails, the key stream opened above is not closed here.
			inVerificationFile = assets.open(verificationAssetPath);
		}
		return new app.session.RemoteDbxClient(endpoints, logger, server, encryptCred, timeout, version, clientName, encryptContent, inKeyFile, keyPassword, inVerificationFile, certificateType);
	}
}
