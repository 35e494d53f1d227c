package fiscal.protocol2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes with snake_case and lowercase keys, which differ from the Java field names.
 */
public class VendorLocationRequest {

    private String mpVendorCode;
    private String mpUid;
    private String locationId;

    //<editor-fold defaultstate="collapsed" desc="PUBLIC METHODS">
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null field is not written by org.json, so unset values produce missing keys rather
        // than nulls.
        json.put("mp_vendor_code", mpVendorCode);
        json.put("mpuid", mpUid);
        json.put("location_id", locationId);

        return json;
    }

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="SETTERS">
        
    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /**
     * @param mpVendorCode the mpVendorCode to set
     */
    public void setMpVendorCode(String mpVendorCode) {
        this.mpVendorCode = mpVendorCode;
    }

    /**
     * @param mpUid the mpUid to set
     */
    public void setMpUid(String mpUid) {
        this.mpUid = mpUid;
    }
//</editor-fold>
}
