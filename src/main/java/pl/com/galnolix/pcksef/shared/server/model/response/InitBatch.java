/*
 * Plain holder for two strings, an init session file and a token, filled through setters; both
 * stay null until they are set.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

public class InitBatch {
	private String initSessionFile;
	private String token;
	
	public String getInitSessionFile() {
		return initSessionFile;
	}

	public String getToken() {
		return token;
	}

	public void setInitSessionFile(String initSessionFile) {
		this.initSessionFile = initSessionFile;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	public InitBatch() {
		super();
	}
}
