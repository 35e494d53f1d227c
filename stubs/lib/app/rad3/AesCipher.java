package app.rad3;

/**
 * Stand-in for the M-Platform (RAD3) session cipher, which the first commit does not hold: the
 * cloud API client encrypts its calls with the session token and key that registration returned.
 * The cloud's protocol is not known here, so this only keeps the token and key; it encrypts nothing
 * and no session is ever opened with it.
 */
public class AesCipher {

	private final String token;
	private final String key;

	public AesCipher(String token, String key) {
		this.token = token;
		this.key = key;
	}

	/** The session token (empty or null before the device was registered). */
	public String getToken() {
		return token;
	}

	/** Sessions opened with this token: none, as nothing is sent. */
	public int getSessionCount() {
		return 0;
	}
}
