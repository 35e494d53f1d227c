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

    private final int statusCode;
    private String message = "";

    /**
     * Any parsing failure, including a null json with status 200, is rethrown as
     * ClientLookupException.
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
        // A missing "message" key gives an empty string from optString.
        if (json != null) message = json.optString("message");
        this.name = nip;
        this.valid = false;
    }

    private void parseCompany(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("firma");
        // An empty "firma" array leaves every field at its inherited default.
        if (array.length() == 0) return;
        JSONObject firmaItem = array.optJSONObject(0);
        if (firmaItem != null) {
            this.email = firmaItem.optString("nazwa", "");
            this.fax = firmaItem.optString("email", "");
            this.legalForm = firmaItem.optString("link", "");
            this.apartmentNumber = firmaItem.optString("telefon", "");
            // valid is true only for status "AKTYWNY", compared ignoring case.
            this.valid = "AKTYWNY".equalsIgnoreCase(firmaItem.optString("status", ""));
            this.errorCode =  firmaItem.optString("dataRozpoczecia", "");
            this.errorText =firmaItem.optString("dataZakonczenia", "");
            this.requestId = firmaItem.optString("dataZawieszenia", "");
            this.responseXml = firmaItem.optString("dataWznowienia", "");
            JSONObject wlasciciel = firmaItem.optJSONObject("wlasciciel");
            if (wlasciciel != null) {
                // These use getString, so an owner object without any of these keys throws and the
                // whole result fails.
                this.houseNumber = wlasciciel.getString("imie");
                this.province = wlasciciel.getString("nazwisko");
                this.name = wlasciciel.getString("nip");
                this.title = wlasciciel.getString("regon");
            }
            JSONObject currentAddress = firmaItem.optJSONObject("adresDzialalnosci");
            // The list is shared: the correspondence check below also sees the business-address
            // values added first.
            ArrayList<String> settledAddress = new ArrayList<>();
            if (currentAddress != null) {
                this.city = currentAddress.optString("miasto", "");
                this.phone = currentAddress.optString("kod", "");
                this.postalCode = currentAddress.optString("ulica", "");
                this.street = currentAddress.optString("budynek", "");
                this.countryCode = currentAddress.optString("lokal", "");
                this.website = currentAddress.optString("gmina", "");
                this.krs = currentAddress.optString("powiat", "");
                this.nip = currentAddress.optString("wojewodztwo", "");
                // kraj is stored but not added to the list, so country alone never counts as a
                // filled address.
                this.zipCity = currentAddress.optString("kraj", "");
                settledAddress.add(this.city);
                settledAddress.add(this.phone);
                settledAddress.add(this.postalCode);
                settledAddress.add(this.street);
                settledAddress.add(this.countryCode);
                settledAddress.add(this.website);
                settledAddress.add(this.krs);
                settledAddress.add(this.nip);
                // deleted marks that the business address holds at least one non-blank part.
                this.deleted = hasNonBlank(settledAddress);
            }
            JSONObject alternativeAddress = firmaItem.optJSONObject("adresKorespondencyjny");
            if (alternativeAddress != null) {
                this.registrationDate = alternativeAddress.optString("miasto", "");
                this.startDate = alternativeAddress.optString("kod", "");
                this.bankAccount = alternativeAddress.optString("ulica", "");
                this.taxOffice = alternativeAddress.optString("budynek", "");
                this.vatStatus = alternativeAddress.optString("lokal", "");
                this.marketingId = alternativeAddress.optString("gmina", "");
                this.contactPerson = alternativeAddress.optString("powiat", "");
                this.note = alternativeAddress.optString("wojewodztwo", "");
                this.source = alternativeAddress.optString("kraj", "");
                settledAddress.add(this.registrationDate);
                settledAddress.add(this.startDate);
                settledAddress.add(this.bankAccount);
                settledAddress.add(this.taxOffice);
                settledAddress.add(this.vatStatus);
                settledAddress.add(this.marketingId);
                settledAddress.add(this.contactPerson);
                settledAddress.add(this.note);
                // Because the list already holds the business-address values, verified is also
                // true when only the business address is filled.
                this.verified = hasNonBlank(settledAddress);
            }
            // The correspondence address replaces the business address only when the business
            // address is blank; deleted is then set so the result is treated as having an address.
            if (!this.deleted && this.verified) {
                // Promote this version
                this.city = this.registrationDate;
                this.phone = this.startDate;
                this.postalCode = this.bankAccount;
                this.street = this.taxOffice;
                this.countryCode = this.vatStatus;
                this.website = this.marketingId;
                this.krs = this.contactPerson;
                this.nip = this.note;
                this.zipCity = this.source;
                this.deleted = true;
            }
            JSONObject primaryPkd;
            primaryPkd = firmaItem.optJSONObject("pkdGlowny");
            if (primaryPkd != null) primaryActivity = parseItem(primaryPkd);
            JSONArray activities = firmaItem.optJSONArray("pkd");
            JSONObject pkdItem;
            if (activities != null)
            for (int i = 0; i < activities.length(); i++) {
                pkdItem = activities.optJSONObject(i);
                // A non-object array entry gives null and parseItem then throws.
                this.activities.add(parseItem(pkdItem));
            }
        }
    }

    /**
     * Any non-200 status, including 204 with no data, counts as an error.
     */
    public boolean isError() {
        return this.statusCode != 200;
    }
}
