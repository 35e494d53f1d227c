/*
 * Reads a company's full and short name plus a nested address object from JSON, each field through
 * optStringOrNull, so missing or JSON-null keys become null. All Address getters and getShortName
 * turn null into an empty string, while getFullName returns the stored value unchanged, null
 * included.
 */
package pl.com.galnolix.receiptexport;

import org.json.JSONObject;

class CompanyInfo {
	
	static class Address {
		private final String street;
		private final String building;
		private final String local;
		private final String city;
		private final String postalCode;
		private final String postOffice;
		
		Address(JSONObject json) {
			street = ExportUtils.optStringOrNull(json, "street");
			building = ExportUtils.optStringOrNull(json, "building");
			local = ExportUtils.optStringOrNull(json, "local");
			city = ExportUtils.optStringOrNull(json, "city");
			postalCode = ExportUtils.optStringOrNull(json, "postalCode");
			postOffice = ExportUtils.optStringOrNull(json, "postOffice");			
		}
		
		String getBuilding() {
			return building == null ? "" : building;
		}
		
		String getCity() {
			return city == null ? "" : city;
		}

		String getLocal() {
			return local == null ? "" : local;
		}

		String getPostOffice() {
			return postOffice == null ? "" : postOffice;
		}

		String getPostalCode() {
			return postalCode == null ? "" : postalCode;
		}

		String getStreet() {
			return street == null ? "" : street;
		}		
	}
	
	private final String fullName;
	private final String shortName;
	private Address address;	
	
	public CompanyInfo(JSONObject json) {
		fullName = ExportUtils.optStringOrNull(json, "fullName");
		shortName = ExportUtils.optStringOrNull(json, "shortName");
		// The "address" key must hold a JSON object, since the Address constructor reads every
		// field from whatever optJSONObject returns here.
		address = new Address(json.optJSONObject("address"));
	}
	
	Address getAddress() {
		return address;
	}
	
	String getFullName() {
		return fullName;
	}

	String getShortName() {
		return shortName == null ? "" : shortName;
	}
}
