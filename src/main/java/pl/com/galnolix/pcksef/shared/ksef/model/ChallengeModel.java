/*
 * Holds a challenge string and its timestamp text, both null until set. The timestamp is also
 * offered as a Date, through Utils.DataString2Date, or as epoch milliseconds.
 */
package pl.com.galnolix.pcksef.shared.ksef.model;

import java.util.Date;

import pl.com.galnolix.pcksef.shared.Utils;

public class ChallengeModel {

	//Challenge
	private String challenge;

	private String timestamp;

	public String getChallenge() {
		return challenge;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public Date getTimestampAsDate() {
		return Utils.DataString2Date(getTimestamp());
	}
	
	/**
	 * Goes from Date to Instant to epoch milliseconds, which gives the same number as Date.getTime
	 * would.
	 */
	public long getTimestampAsLong() {
		return getTimestampAsDate().toInstant().toEpochMilli();
	}

	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Timestamp: ");
		// A null field prints as nothing after its label rather than as the word null, and each
		// label line still ends with a newline.
		if (getTimestamp() != null) {
			sb.append(getTimestamp());
		}
		sb.append("\n");

		sb.append("Challenge: ");
		if (getChallenge() != null) {
			sb.append(getChallenge());
		}
		sb.append("\n");

		return sb.toString();
	}
}
