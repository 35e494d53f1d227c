/*
 * Gathers device, company, location and payment-type details from the settings provider at
 * construction and turns them into the JSON body of the diagnostic upload. The constructor copies
 * the values into its own fields and also into static holders in three nested classes. toJson
 * reads the top-level fields directly, but it builds paymentTypes, company and location from those
 * static holders. Those three parts therefore reflect whichever instance was constructed last. A
 * fresh payload is created for each diagnostic send, so construction always precedes toJson there.
 */
package pl.com.galnolix.receiptexport;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DiagnosticPayload {

    final String vendorCode;
    final String mcuid;
    final String uniqueNumber;
    final String model;
    final String posVer;
    final Long time;
    final String lastReceiptNo;
    /**
     * Maps payment-type id to name, as returned by getPrinterNames; only the static copy built
     * from it is serialized.
     */
    Map<String, String> paymentTypes;
    final String nip;
    final String name;
    final String city;
    final String postalCode;
    final String street;
    final String local;
    final String building;

    /**
     * Declares JSONException because loadPaymentTypes builds JSON objects while the payload is
     * being constructed.
     */
    DiagnosticPayload() throws JSONException {

        InfoProvider infoProvider = ExportService.getTpkSettings(ExportService.tpkName);

        vendorCode = infoProvider.getVendorCode();
        mcuid = infoProvider.getMcuId();
        uniqueNumber = infoProvider.getSerialNumber();
        model = infoProvider.getDeviceModel();
        posVer = infoProvider.getVersionString();
        time = infoProvider.getTimestamp();
        lastReceiptNo = infoProvider.getReceiptNumber();
        paymentTypes = infoProvider.getPrinterNames();
        nip = infoProvider.getCustomId();
        name = infoProvider.getFullName();
        city = infoProvider.getCity();
        postalCode = infoProvider.getPostalCode();
        street = infoProvider.getStreet();
        local = infoProvider.getLocal();
        building = infoProvider.getBuilding();

        // These static setters overwrite the values left by any earlier instance.
        Company.setNip(nip);
        LocationInfo.setName(name);
        LocationInfo.setCity(city);
        LocationInfo.setPostalCode(postalCode);
        LocationInfo.setStreet(street);
        LocationInfo.setLocal(local);
        LocationInfo.setBuilding(building);
        PaymentTypes.loadPaymentTypes(paymentTypes);
    }

    /**
     * With org.json, putting a null value removes the key, so any null field is simply missing
     * from the request. The time value is written as a number.
     */
    JSONObject toJson() throws JSONException {

        JSONObject request = new JSONObject();
        request.put("vendorCode", vendorCode);
        request.put("mcuid", mcuid);
        request.put("uniqueNumber", uniqueNumber);
        request.put("model", model);
        request.put("posVer", posVer);
        request.put("time", time);
        request.put("lastReceiptNo", lastReceiptNo);
        // An empty map yields an empty array [].
        request.put("paymentTypes", PaymentTypes.getPaymentTypes());
        request.put("company", Company.toJson());
        request.put("location", LocationInfo.toJson());

        return request;
    }

    /**
     * All fields are static, so there is one location per class, not per payload.
     */
    private static class LocationInfo {

        private static String name;
        private static String city;
        private static String postalCode;
        private static String street;
        private static String local;
        private static String building;

        static void setLocal(String local) {
            LocationInfo.local = local;
        }

        private static JSONObject toJson() throws JSONException {

            JSONObject location = new JSONObject();
            location.put("name", name);
            location.put("city", city);
            location.put("postalCode", postalCode);
            location.put("street", street);
            location.put("building", building);
            location.put("local", local);

            return location;
        }

        private static void setBuilding(String building) {
            LocationInfo.building = building;
        }

        private static void setCity(String city) {
            LocationInfo.city = city;
        }

        private static void setName(String name) {
            LocationInfo.name = name;
        }

        private static void setPostalCode(String postalCode) {
            LocationInfo.postalCode = postalCode;
        }

        private static void setStreet(String street) {
            LocationInfo.street = street;
        }
    }

    /**
     * Produces a nested object holding only the nip value, e.g. {"nip": value}.
     */
    private static class Company {

        private static String nip;

        private static JSONObject toJson() throws JSONException {

            JSONObject company = new JSONObject();
            company.put("nip", nip);

            return company;
        }

        private static void setNip(String nip) {
            Company.nip = nip;
        }
    }

    private static class PaymentTypes {

        private static JSONArray paymentTypes;

        private static JSONArray getPaymentTypes() {
            return paymentTypes;
        }

        static void loadPaymentTypes(Map<String, String> paymentList) throws JSONException {

            // A new array on each load, so entries from earlier payloads do not accumulate.
            paymentTypes = new JSONArray();

            // Entries follow the map's iteration order. Example: {"1": "Cash"} becomes [{"id":
            // "1", "name": "Cash"}].
            for (String item : paymentList.keySet()) {

                JSONObject itemJson = new JSONObject();
                String printerName = paymentList.get(item);
                itemJson.put("id", item);
                itemJson.put("name", printerName);

                paymentTypes.put(itemJson);
            }
        }
    }
}
