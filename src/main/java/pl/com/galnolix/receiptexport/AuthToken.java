/*
 * Holds the token, crypto key and mcuid read from a JSON object; absent or JSON-null fields become
 * null, and getMcuid turns a null into an empty string.
 */
package pl.com.galnolix.receiptexport;

import org.json.JSONObject;

class AuthToken {

	private final String token;
	private final String cryptoKey;
	private final String mcuid;
	
	public AuthToken(JSONObject json) {
		token = ExportUtils.optStringOrNull(json, "token");
		cryptoKey = ExportUtils.optStringOrNull(json, "crypto_key");
		mcuid = ExportUtils.optStringOrNull(json, "mcuid");		
	}
	
	String getCryptoKey() {
		return cryptoKey;
	}
	
	String getMcuid() {
		return mcuid == null ? "" : mcuid;
	}
	
	String getToken() {
		return token;
	}	
}
