/*
 * Pairs an InvoiceDetails with a reference number string and prints both, nesting the details' own
 * text under a label line.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.common;

public class InvoiceDetailsModel {
    /**
     * There is no setter or initializer here, so toString checks it for null before appending.
     */
    private InvoiceDetails invoiceDetails;
    private String ksefReferenceNumber;

    public InvoiceDetails getInvoiceDetails() {
        return invoiceDetails;
    }

    public String getKsefReferenceNumber() {
        return ksefReferenceNumber;
    }

    public void setKsefReferenceNumber(String ksefReferenceNumber) {
        this.ksefReferenceNumber = ksefReferenceNumber;
    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        result.append("InvoiceDetails: ");
        result.append("\n");
        // Skipping null keeps the StringBuilder from writing the word null. An absent value leaves
        // only the label and a blank line.
        if (getInvoiceDetails() != null) {
            result.append(getInvoiceDetails());
        }

        result.append("\n");

        result.append("KsefReferenceNumber: ");
        if (getKsefReferenceNumber() != null) {
            result.append(getKsefReferenceNumber());
        }
        result.append("\n");

        return result.toString();

    }

}
