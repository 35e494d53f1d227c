/*
 * Snapshots the vendor code, MPUID hash and source from the InfoProvider that
 * ExportService.getTpkSettings returns for tpkName, using empty strings when there is none, and
 * serializes them into a three-key JSON object.
 */
package pl.com.galnolix.receiptexport;

import org.json.JSONException;
import org.json.JSONObject;

class VendorPayload {
	private final String vendorCode; //	string	Kod producenta pos (mp_vendor_code)
	private final String secureHash; //	string	Hash bezpieczeństwa komunikacji (secure_hash)
	private final String source; //	string	Źródło (source)

	VendorPayload() {
		InfoProvider infoProvider = ExportService.getTpkSettings( ExportService.tpkName );

		if ( null != infoProvider ) {
			vendorCode = infoProvider.getVendorCode();
			secureHash = infoProvider.getMpuid();
			source     = infoProvider.getSource();
		} else {
			vendorCode = "";
			secureHash = "";
			source     = "";
		}
	}

	/**
	 * Values are fixed at construction, so later setting changes need a new instance.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("mp_vendor_code", vendorCode);
		obj.put( "secure_hash", secureHash );
		obj.put( "source", source );
		return obj;
	}
}
