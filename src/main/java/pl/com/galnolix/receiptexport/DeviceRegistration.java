package pl.com.galnolix.receiptexport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reprezentuje dane rejestracji urządzenia TPK.
 * Zbiera w jedno miejsce dane z bieżącej konfiguracji i serializuje je do JSON
 * w pojedynczym wywołaniu {@link #toJson()}.
 */
class DeviceRegistration {

    private final String vendorCode;
    private final String mpuid;
    private final String locationId;
    private final String pin;
    private final String source;

    /**
     * Inicjalizuje dane rejestracji na podstawie bieżącej konfiguracji {@link InfoProvider}.
     */
    DeviceRegistration() {
        // The values are captured once at construction, so later settings changes are not
        // reflected in an existing instance.
        InfoProvider tpkSettings = ExportService.getTpkSettings(ExportService.tpkName);
        vendorCode=tpkSettings.getVendorCode();
        mpuid=tpkSettings.getMpuid();
        locationId=tpkSettings.getLocationId();
        pin=tpkSettings.getPin();
        source=tpkSettings.getSource();
    }

    /**
     * Serializuje dane rejestracji do {@link JSONObject} w konwencji snake_case
     * (pola {@code mp_vendor_code}, {@code mpuid}, {@code location_id},
     * {@code pin}, {@code source}).
     *
     * @return JSON reprezentujący zgłoszenie
     * @throws JSONException gdy nie udaje się zbudować obiektu JSON
     */
    JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The key names are snake_case, unlike the camelCase keys of the receipt export.
        jsonObject.put("mp_vendor_code", vendorCode);
        jsonObject.put("mpuid", mpuid);
        jsonObject.put("location_id", locationId);
        jsonObject.put("pin", pin);
        jsonObject.put("source", source);
        return jsonObject;
    }
}
