package pl.com.galnolix.receiptexport;

import org.json.JSONException;
import org.json.JSONObject;

class MpCredentials {
	
	private final String vendorCode;
	private final String uniqueNumber;
	private final String locationId;
	private final String source;
	private final String pin;
	
	MpCredentials() {
		// Odczyt poświadczeń z ustawień TPK; przy ich braku wszystkie pola są puste.
		String vendorCode = "";
		String uniqueNumber = "";
		String locationId = "";
		String source = "";
		String pin = "";
		InfoProvider tpkSettings = ExportService.getTpkSettings(ExportService.tpkName);
		if (tpkSettings != null) {
			vendorCode = tpkSettings.getVendorCode();
			uniqueNumber = tpkSettings.getSerialNumber();
			locationId = tpkSettings.getLocationId();
			source = tpkSettings.getSource();
			pin = tpkSettings.getPin();
		}
		this.vendorCode = vendorCode;
		this.uniqueNumber = uniqueNumber;
		this.locationId = locationId;
		this.source = source;
		this.pin = pin;
	}
	
	/**
	 * Zwraca poświadczenia jako obiekt JSON.
	 * @return Poświadczenia w formie JSON.
	 * @throws JSONException Wyjątek zgłaszany w przypadku błędu podczas generowania JSON.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("mp_vendor_code", vendorCode);
		json.put("unique_number", uniqueNumber);
		json.put("location_id", locationId);
		json.put("source", source);
		json.put("pin", pin);
		return json;
	}
}
