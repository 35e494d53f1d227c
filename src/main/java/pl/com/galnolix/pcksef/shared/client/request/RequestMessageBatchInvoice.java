/*
 * Request for a batch of invoices that extends RequestHeader. It adds an identifier, a schema
 * version, a system code, a value string and an invoice list.
 */
package pl.com.galnolix.pcksef.shared.client.request;

import java.util.ArrayList;

public class RequestMessageBatchInvoice extends RequestHeader {
    private String identifier;
    /**
     * Raw ArrayList, so the element type is not checked at compile time; the accessors call it
     * invoices but the field name is invoiceList.
     */
    private ArrayList invoiceList;
    private String schemaVersion;
    private String systemCode;
    private String value;

    /**
     * Starts the four string fields as empty strings rather than null, so a getter returns ""
     * until set. The invoice list starts null, and callers must supply one before iterating.
     */
    public RequestMessageBatchInvoice() {
        setSystemCode("");
        setSchemaVersion("");
        setValue("");
        setIdentifier("");
        setInvoices(null);
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public ArrayList getInvoices() {
        return this.invoiceList;
    }

    public String getSchemaVersion() {
        return this.schemaVersion;
    }

    public String getSystemCode() {
        return this.systemCode;
    }

    public String getValue() {
        return this.value;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setInvoices(ArrayList invoiceList) {
        this.invoiceList = invoiceList;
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
