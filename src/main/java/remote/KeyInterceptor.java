package remote;

import com.jcraft.jsch.UserInfo;

/**
 * Answers JSch's prompts for the SFTP session without a user: the account password for both the
 * password and the key passphrase prompts, and yes to the host-key question.
 */
class KeyInterceptor implements UserInfo {

	private final String password;

	KeyInterceptor(String password) {
		this.password = password;
	}

	@Override
	public String getPassphrase() {
		return password;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public boolean promptPassword(String message) {
		return true;
	}

	@Override
	public boolean promptPassphrase(String message) {
		return true;
	}

	@Override
	public boolean promptYesNo(String message) {
		return true;
	}

	@Override
	public void showMessage(String message) {
	}
}
