/*
 * Turns one HTTP answer into client data. For a 200 answer, the first "firma" entry fills the
 * name, contacts, owner identifiers, dates, addresses and activity codes. For any other status
 * only the message and the looked-up nip are kept, with valid set to false. Any exception during
 * parsing is rethrown as ClientLookupException, which makes SolvoriaClient.execute return null for
 * the lookup. The business address is read first, and the correspondence address is used as a
 * fallback when the business one is blank.
 */
package solvoria;

import java.util.ArrayList;

import app.client.lookup.AbstractClientData;
import app.client.lookup.ClientLookupException;
import app.client.lookup.PkdCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps a SOLVORIA JSON answer onto the inherited client-data fields; for 200 the company data is
 * read, otherwise only the error message and nip.
 */
class SolvoriaResult extends AbstractClientData {

    /**
     * The stored code is what isError checks.
     */
    private final int statusCode;
    private String message = "";
    /** Business dates of the register entry (start, end, suspension, resumption) as sent. */
    private String startDate;
    private String endDate;
    private String suspendDate;
    private String resumeDate;
    private String country;
    private String correspondenceCountry;
    /** The business (correspondence) address holds at least one non-blank part. */
    private boolean hasAddress;
    private boolean hasCorrespondenceAddress;

    /**
     * From Fetch, a 200 comes with a parsed body, because an empty 200 body returns null before
     * this constructor runs. On the error path json may be null, and parseError handles that.
     */
    SolvoriaResult(JSONObject json, int statusCode, String nip) throws ClientLookupException {
        this.statusCode = statusCode;
        try {
            if (statusCode == 200) {
                parseCompany(json);
            } else {
                parseError(json, nip);
            }
        } catch (Throwable e) {
            throw new ClientLookupException("Błąd podczas parsowania pakietu", e);
        }
    }

    private PkdCode parseItem(JSONObject json) {
        return new PkdCode(json.optString("kod", ""),
                json.optString("nazwa", ""));
    }

    private void parseError(JSONObject json, String nip) {
        // optString without a fallback gives "" for a missing "message". With no body at all, the
        // message stays "".
        if (json != null) message = json.optString("message");
        this.nip = nip;
        this.valid = false;
    }

    private void parseCompany(JSONObject json) throws JSONException {
        // getJSONArray throws when "firma" is missing or is not an array, which fails the whole
        // result. An empty array leaves every field at its inherited value.
        JSONArray array = json.getJSONArray("firma");
        if (array.length() == 0) return;
        JSONObject firmaItem = array.optJSONObject(0);
        if (firmaItem != null) {
            this.name = firmaItem.optString("nazwa", "");
            this.email = firmaItem.optString("email", "");
            this.website = firmaItem.optString("link", "");
            this.phone = firmaItem.optString("telefon", "");
            // valid is true only for status "AKTYWNY" in any letter case. Any other status, or a
            // missing one, gives false.
            this.valid = "AKTYWNY".equalsIgnoreCase(firmaItem.optString("status", ""));
            this.startDate =  firmaItem.optString("dataRozpoczecia", "");
            this.endDate =firmaItem.optString("dataZakonczenia", "");
            this.suspendDate = firmaItem.optString("dataZawieszenia", "");
            this.resumeDate = firmaItem.optString("dataWznowienia", "");
            JSONObject wlasciciel = firmaItem.optJSONObject("wlasciciel");
            if (wlasciciel != null) {
                // Unlike the optString calls, getString throws if the owner object lacks any of
                // these four keys. Such an answer then fails parsing as a whole.
                this.firstName = wlasciciel.getString("imie");
                this.lastName = wlasciciel.getString("nazwisko");
                this.nip = wlasciciel.getString("nip");
                this.regon = wlasciciel.getString("regon");
            }
            JSONObject currentAddress = firmaItem.optJSONObject("adresDzialalnosci");
            // One list collects both addresses' parts in turn. Country is never added, so a
            // country alone does not count as an address.
            ArrayList<String> settledAddress = new ArrayList<>();
            if (currentAddress != null) {
                this.city = currentAddress.optString("miasto", "");
                this.postalCode = currentAddress.optString("kod", "");
                this.street = currentAddress.optString("ulica", "");
                this.houseNumber = currentAddress.optString("budynek", "");
                this.apartmentNumber = currentAddress.optString("lokal", "");
                this.commune = currentAddress.optString("gmina", "");
                this.county = currentAddress.optString("powiat", "");
                this.province = currentAddress.optString("wojewodztwo", "");
                this.country = currentAddress.optString("kraj", "");
                settledAddress.add(this.city);
                settledAddress.add(this.postalCode);
                settledAddress.add(this.street);
                settledAddress.add(this.houseNumber);
                settledAddress.add(this.apartmentNumber);
                settledAddress.add(this.commune);
                settledAddress.add(this.county);
                settledAddress.add(this.province);
                // hasAddress marks that the business address holds at least one non-blank part.
                this.hasAddress = hasNonBlank(settledAddress);
            }
            // Example for the fallback below: a business address with all parts blank and a
            // correspondence city "X" give hasAddress false and hasCorrespondenceAddress true, so
            // city becomes "X". Without a correspondence object, hasCorrespondenceAddress stays
            // false and nothing is replaced.
            JSONObject alternativeAddress = firmaItem.optJSONObject("adresKorespondencyjny");
            if (alternativeAddress != null) {
                this.correspondenceCity = alternativeAddress.optString("miasto", "");
                this.correspondencePostalCode = alternativeAddress.optString("kod", "");
                this.correspondenceStreet = alternativeAddress.optString("ulica", "");
                this.correspondenceHouseNumber = alternativeAddress.optString("budynek", "");
                this.correspondenceApartmentNumber = alternativeAddress.optString("lokal", "");
                this.correspondenceCommune = alternativeAddress.optString("gmina", "");
                this.correspondenceCounty = alternativeAddress.optString("powiat", "");
                this.correspondenceProvince = alternativeAddress.optString("wojewodztwo", "");
                this.correspondenceCountry = alternativeAddress.optString("kraj", "");
                settledAddress.add(this.correspondenceCity);
                settledAddress.add(this.correspondencePostalCode);
                settledAddress.add(this.correspondenceStreet);
                settledAddress.add(this.correspondenceHouseNumber);
                settledAddress.add(this.correspondenceApartmentNumber);
                settledAddress.add(this.correspondenceCommune);
                settledAddress.add(this.correspondenceCounty);
                settledAddress.add(this.correspondenceProvince);
                // Because the list already holds the business-address values, hasCorrespondenceAddress is also
                // true when only the business address is filled.
                this.hasCorrespondenceAddress = hasNonBlank(settledAddress);
            }
            // The correspondence address replaces the business address only when the business
            // address is blank; hasAddress is then set so the result is treated as having an address.
            if (!this.hasAddress && this.hasCorrespondenceAddress) {
                // Promote this version
                this.city = this.correspondenceCity;
                this.postalCode = this.correspondencePostalCode;
                this.street = this.correspondenceStreet;
                this.houseNumber = this.correspondenceHouseNumber;
                this.apartmentNumber = this.correspondenceApartmentNumber;
                this.commune = this.correspondenceCommune;
                this.county = this.correspondenceCounty;
                this.province = this.correspondenceProvince;
                this.country = this.correspondenceCountry;
                this.hasAddress = true;
            }
            JSONObject primaryPkd;
            primaryPkd = firmaItem.optJSONObject("pkdGlowny");
            // Activity codes are read from "kod" and "nazwa", with "" for a missing key. The main
            // code is set only when "pkdGlowny" is an object.
            if (primaryPkd != null) primaryActivity = parseItem(primaryPkd);
            JSONArray activities = firmaItem.optJSONArray("pkd");
            JSONObject pkdItem;
            if (activities != null)
            for (int i = 0; i < activities.length(); i++) {
                // Entries are appended in array order to the inherited activities list.
                // optJSONObject gives null for an entry that is not an object, and parseItem needs
                // an object, so every entry must be one.
                pkdItem = activities.optJSONObject(i);
                this.activities.add(parseItem(pkdItem));
            }
        }
    }

    /**
     * Returns true as soon as one value is non-null and not just whitespace. An empty list gives
     * false.
     */
    private static boolean hasNonBlank(java.util.List<String> values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return true;
        }
        return false;
    }

    public boolean isError() {
        return this.statusCode != 200;
    }
}
