/*
 * Holds an invoice body and a type string, both null until set, and prints the type first, then
 * the body, as labelled lines.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.send;

public class InvoicePayload {
    private String invoiceBody;
    private String type;

    public InvoicePayload() {

    }

    public String getInvoiceBody() {
        return invoiceBody;
    }

    public String getType() {
        return type;
    }

    public void setInvoiceBody(String invoiceBody) {
        this.invoiceBody = invoiceBody;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("Type: ");
        // Null fields print as the bare label, so an unset payload gives Type: and InvoiceBody:
        // each on its own line.
        if (getType() != null) {
            result.append(getType());
        }
        result.append("\n");

        result.append("InvoiceBody: ");
        if (getInvoiceBody() != null) {
            result.append(getInvoiceBody());
        }
        result.append("\n");

        return result.toString();
    }

}
