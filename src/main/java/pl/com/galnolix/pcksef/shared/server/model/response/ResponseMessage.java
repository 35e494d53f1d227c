/*
 * Top-level response envelope holding a numeric code, an optional ResponseMessageContent payload
 * and a LocalDateTime timestamp.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import java.time.LocalDateTime;

public class ResponseMessage {
	private int code;
	private ResponseMessageContent content;
	private LocalDateTime timestamp;

	public int getCode() {
		return code;
	}

	public ResponseMessageContent getContent() {
		return content;
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setContent(ResponseMessageContent content) {
		this.content = content;
	}

	public void setTimestamp(LocalDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public ResponseMessage() {
		super();

		// Starts with code 6000 and no content; the timestamp stays null until setTimestamp is
		// called.
		this.setCode(6000);
		this.setContent(null);
	}
}
