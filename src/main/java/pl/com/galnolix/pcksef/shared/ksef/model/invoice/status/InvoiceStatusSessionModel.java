/*
 * Pairs a continuation token with a raw list of invoices. No defaults are set, so both are null
 * until their setters run, and the list is stored and returned as the same reference.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.status;

import java.util.ArrayList;

public class InvoiceStatusSessionModel {

    private String continuationToken;
    private ArrayList invoices;

    public String getContinuationToken() {
        return continuationToken;
    }

    public ArrayList getInvoices() {
        return invoices;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    public void setInvoices(ArrayList invoices) {
        this.invoices = invoices;
    }

}
