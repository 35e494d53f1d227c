/*
 * Keeps export settings read from JSON as raw strings and parses them only when a getter is
 * called, so an unparsable value never fails construction. The getters that read returnPeriod and
 * maxReceiptInPackage pass toIntOrDefault 0 and 1000, and the other int getters pass 0 for the
 * delay and 10 for packages per session.
 */
package pl.com.galnolix.receiptexport;

import org.json.JSONObject;

import fiscal.text.StringUtils;

class ExportSettings {

	private final String delayMinutes;
	private final String returnPeriod;
	private final String maxReceiptInPackage;
	private final String maxPackageCountInSession;
	private final String receiptsDateBack;
	private final String sendDiagnostic;
	private final String mcuid;

	public ExportSettings(JSONObject json) {
		delayMinutes = ExportUtils.optStringOrNull(json, "delayMinutes");
		returnPeriod = ExportUtils.optStringOrNull(json, "returnPeriod");
		maxReceiptInPackage = ExportUtils.optStringOrNull(json, "maxReceiptInPackage");
		maxPackageCountInSession = ExportUtils.optStringOrNull(json, "maxPackageCountInSession");
		receiptsDateBack = ExportUtils.optStringOrNull(json, "receiptsDateBack");
		sendDiagnostic = ExportUtils.optStringOrNull(json, "sendDiagnostic");
		mcuid = ExportUtils.optStringOrNull(json, "mcuid");		
	}
	
	int getDelayMinutes() {
		return StringUtils.toIntOrDefault(delayMinutes, 0);
	}
	
	/**
	 * Only the text "true", in any letter case, enables diagnostics; null or any other text gives
	 * false.
	 */
	boolean isSendDiagnostic() {
		return "true".equalsIgnoreCase(sendDiagnostic);
	}
	
	int getMaxPackageCountInSession() {
		return StringUtils.toIntOrDefault(maxPackageCountInSession, 10);
	}

	int getMaxReceiptInPackage() {
		return StringUtils.toIntOrDefault(maxReceiptInPackage, 1000);
	}
	
	String getMcuid() {
		return mcuid == null ? "" : mcuid; 
	}
	
	/**
	 * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
	 * both return 0, e.g. "abc" gives 0 and "30" gives 30.
	 */
	long getReceiptsDateBack() {
		try {
			return Long.parseLong(receiptsDateBack);
		} catch(NumberFormatException e) {
			return 0;
		}
	}
	
	int getReturnPeriod() {
		return StringUtils.toIntOrDefault(returnPeriod, 0);
	}	
}
