/*
 * Parses the JSON reply to a registration request into a token, crypto key, MCUID and nested
 * location data with an address. Fields are read through ExportUtils.optStringOrNull and may be
 * null. Most getters map a null field to an empty string, but getToken, getCryptoKey and
 * LocationData.getFullName return it as is.
 */
package pl.com.galnolix.receiptexport;

import org.json.JSONObject;

import fiscal.text.StringUtils;

class RegistrationResponse {
	private final String token; // Identyfikator tokenu rejestracyjnego
	private final String cryptoKey; // Klucz szyfrowania
	private final String mcuid;
	private final LocationData locationData;

	public RegistrationResponse(JSONObject data) {
		// Top-level keys use snake_case such as crypto_key, while location and address keys use
		// camelCase such as fullName and postalCode; both spellings must match the JSON reply.
		token = ExportUtils.optStringOrNull(data, "token");
		cryptoKey = ExportUtils.optStringOrNull(data, "crypto_key");
		mcuid = ExportUtils.optStringOrNull(data, "mcuid");
		// optJSONObject returns null when location_data is absent, and LocationData then reads
		// from an empty object instead.
		locationData = new LocationData(data.optJSONObject( "location_data" ));
	}

	String getCryptoKey() {
		return cryptoKey;
	}

	LocationData getLocationData() {
		return locationData;
	}

	String getMcuid() {
		return mcuid == null ? "" : mcuid;
	}

	String getToken() {
		return token;
	}

	static class Address {
		private final String street; // Nazwa ulicy
		private final String building; // Numer budynku
		private final String local; // Numer lokalu
		private final String city; // Nazwa miejscowości
		private final String postalCode; // Kod pocztowy
		private final String postOffice; // Nazwa poczty

		/**
		 * A null address object is swapped for an empty one, so construction does not fail on a
		 * missing address and the getters below still return strings.
		 */
		Address(JSONObject addr) {
			if (addr == null) addr = new JSONObject();
			street = ExportUtils.optStringOrNull(addr, "street");
			building = ExportUtils.optStringOrNull(addr, "building");
			local = ExportUtils.optStringOrNull(addr, "local");
			city = ExportUtils.optStringOrNull(addr, "city");
			postalCode = ExportUtils.optStringOrNull(addr, "postalCode");
			postOffice = ExportUtils.optStringOrNull(addr, "postOffice");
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

	static class LocationData {
		private final String fullName;
		private final String shortName;
		private final int id;
		private Address address;

		LocationData(JSONObject locationData) {
			if (locationData == null) locationData = new JSONObject();
			fullName = ExportUtils.optStringOrNull(locationData, "fullName");
			shortName = ExportUtils.optStringOrNull(locationData, "shortName");
			// The id is read as a string and converted by StringUtils.parseInt with 0 passed as
			// its default value; a reply with "id":"12" gives 12.
			id = StringUtils.parseInt(ExportUtils.optStringOrNull(locationData, "id"), 0) ;
			address = new Address(locationData.optJSONObject( "address" ));
		}

		Address getAddress() {
			return address;
		}

		/**
		 * Unlike the other getters, this returns the raw field, which can be null.
		 */
		String getFullName() {
			return fullName;
		}

		int getId() {
			return id;
		}

		String getShortName() {
			return shortName == null ? "" : shortName;
		}
	}


}
