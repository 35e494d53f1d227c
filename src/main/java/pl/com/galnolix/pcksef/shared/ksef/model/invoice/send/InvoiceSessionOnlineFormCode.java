/*
 * Holds a form code as three strings: system code, schema version and value. Each is set to empty
 * in the constructor, so the getters return non-null text unless a setter is passed null.
 * InvoiceSessionOnlineReq creates one by default.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class InvoiceSessionOnlineFormCode {
    private String schemaVersion;
    private String systemCode;
    private String value;

    public InvoiceSessionOnlineFormCode() {
        setSystemCode("");
        setSchemaVersion("");
        setValue("");
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public String getValue() {
        return value;
    }


    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
