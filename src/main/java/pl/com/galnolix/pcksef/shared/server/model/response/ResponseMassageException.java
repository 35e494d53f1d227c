package pl.com.galnolix.pcksef.shared.server.model.response;

/**
 * One entry of a reply's exception list (content.exceptions): error code and its description.
 */
public class ResponseMassageException {
	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
