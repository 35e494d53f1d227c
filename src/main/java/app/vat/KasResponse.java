/*
 * Wraps a JSON reply from the register. An error reply carries code and message at the top level,
 * while a success reply carries result.subject with statusVat and accountNumbers. Each accessor
 * walks that path with opt lookups, so absent parts give empty or null results instead of
 * exceptions.
 */
package app.vat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.client.lookup.PayerDetails;

public class KasResponse implements PayerDetails {

	private JSONObject json;

	KasResponse(JSONObject json) {
		this.json = json;
	}

	public enum VatStatus {
		Czynny, Zwolniony, Niezarejestrowany;

		/**
		 * Returns null for a null or unknown status text instead of throwing, since any valueOf
		 * failure is caught.
		 */
		public static VatStatus parse(String value) {
			try {
				return valueOf(value);
			} catch (Exception e) {
				return null;
			}
		}
	}

	public List<String> getAccountNumbers() {
		List<String> result = new ArrayList<String>();
		// response ok
		JSONObject res = json.optJSONObject("result");
		if (res != null) {
			JSONObject subject = res.optJSONObject("subject");
			if (subject != null) {
				JSONArray accountNumbers = subject.optJSONArray("accountNumbers");
				if (accountNumbers != null) {
					for (int i = 0; i < accountNumbers.length(); ++i) {
						String number = accountNumbers.optString(i);
						// Missing or empty entries come back empty from optString and are skipped.
						if (!number.isEmpty()) {
							result.add(accountNumbers.optString(i));
						}
					}

				}
			}
		}

		return result;
	}

	public String getErrorMessage() {
		return String.format("Kod błędu: %s\n%s", json.optString("code"), json.optString("message"));
	}

	public VatStatus getVatStatus() {
		JSONObject res = json.optJSONObject("result");
		if (res != null) {
			JSONObject subject = res.optJSONObject("subject");
			if (subject != null) {
				return VatStatus.parse(subject.optString("statusVat"));
			}
		}

		return null;
	}

	public boolean hasError() {
		// Any code key, whatever its value, marks the reply as an error.
		if (json.has("code")) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return json == null ? "" : json.toString();
	}

}
