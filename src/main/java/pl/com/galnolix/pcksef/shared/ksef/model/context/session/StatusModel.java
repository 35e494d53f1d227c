package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

/**
 * Processing status of a session: numeric code as text and its description.
 */
public class StatusModel {
	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
