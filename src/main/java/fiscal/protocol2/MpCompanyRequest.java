/*
 * Builds the top-level company report: device metadata strings under snake_case keys plus a
 * companies array. The array nests TaxpayerCompany, whose locations hold DeviceGroup objects,
 * whose devices hold PosDeviceInfo objects, so one toJson call serializes the whole tree. Each
 * setter fills one field, and setCompany installs the single company.
 */
package fiscal.protocol2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MpCompanyRequest {

    // ---- POLA KLASY ----

    private String mpVendorCode;
    private String mpFirmwareVer;
    private String mpFirmwareSubVer;
    private String mpVer;
    private String time;
    private String mpuid;
    private List<TaxpayerCompany> companies;

    // ---- KONWERSJA ----

    public JSONObject toJson() {
        JSONObject jRoot = new JSONObject();
        // The nested toJson calls declare JSONException; catching Throwable and passing it to
        // rethrowUnchecked sends that same exception out of a method with no throws clause.
        try {
            jRoot.put("mp_vendor_code", mpVendorCode);
            jRoot.put("mp_firmware_ver", mpFirmwareVer);
            jRoot.put("mp_firmware_sub_ver", mpFirmwareSubVer);
            jRoot.put("mp_ver", mpVer);
            jRoot.put("time", time);
            jRoot.put("mpuid", mpuid);
            JSONArray jCompanies = new JSONArray();
            // With no company set, the report still carries an empty companies array.
            if (companies != null) {
                for (TaxpayerCompany company : companies) {
                    jCompanies.put(company.toJson());
                }
            }
            jRoot.put("companies", jCompanies);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
        return jRoot;
    }

    // ---- SETTERY ----

    public void setMpVendorCode(String mpVendorCode) {
        this.mpVendorCode = mpVendorCode;
    }

    public void setMpFirmwareVer(String mpFirmwareVer) {
        this.mpFirmwareVer = mpFirmwareVer;
    }

    public void setMpFirmwareSubVer(String mpFirmwareSubVer) {
        this.mpFirmwareSubVer = mpFirmwareSubVer;
    }

    public void setMpVer(String mpVer) {
        this.mpVer = mpVer;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setMpuid(String mpuid) {
        this.mpuid = mpuid;
    }

    /**
     * Each call starts a fresh list, so only the last company passed is reported.
     */
    public void setCompany(TaxpayerCompany company) {
        companies = new ArrayList<>();
        companies.add(company);
    }

    // Przekazuje wyjątek dalej bez opakowywania
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws E {
        throw (E) throwable;
    }

}
