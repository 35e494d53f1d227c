/*
 * Holds one query page: a raw list of invoices plus hasMore and isTruncated flags, which start
 * false. The list's accessors are named InvoiceHeaderList and the flag's are
 * isTruncated/setTruncated, so these names differ from the fields.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

import java.util.ArrayList;

public class QueryInvoiceModel {

    private boolean hasMore;
    private ArrayList invoices;
    private boolean isTruncated;

    public ArrayList getInvoiceHeaderList() {
        return invoices;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isTruncated() {
        return isTruncated;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setInvoiceHeaderList(ArrayList invoices) {
        this.invoices = invoices;
    }

    public void setTruncated(boolean truncated) {
        isTruncated = truncated;
    }

}
