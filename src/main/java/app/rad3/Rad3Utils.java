package app.rad3;

import org.json.JSONObject;

import decimal.Amounts;
import decimal.Decimal;

/**
 * Small helpers shared by the service's reply classes and the receipt builder: reading optional
 * text fields of a reply and turning the reply's number texts into amounts.
 */
public class Rad3Utils {

	/**
	 * The text under the key, or null when the reply leaves the key out or sends it as null.
	 */
	public static String optNullableString(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key, null);
	}

	/**
	 * The amount written in the text; a missing or unreadable text counts as zero.
	 */
	public static Decimal parseOrDefault(String value) {
		if (value == null) {
			return Amounts.ZERO;
		}
		try {
			return Amounts.parse(value);
		} catch (NumberFormatException e) {
			return Amounts.ZERO;
		}
	}

	/**
	 * The version of the RAD3 module shown on the About screen, or null when the device runs none
	 * (the row is then hidden). The RAD3 engine is not part of this build, so there is none.
	 */
	public String fetchToken() {
		return null;
	}

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
