/*
 * Carries a due value, an original invoice number and a SubjectTo, all null until set, and prints
 * them as labelled lines.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.common;

public class InvoiceDetails {
    private String dueValue;
    private String invoiceOryginalNumber;
    /**
     * This class has no setter for it, and toString still checks it for null.
     */
    private SubjectTo subjectTo;

    public String getDueValue() {
        return dueValue;
    }

    public String getInvoiceOryginalNumber() {
        return invoiceOryginalNumber;
    }

    public SubjectTo getSubjectTo() {
        return subjectTo;
    }

    public void setDueValue(String dueValue) {
        this.dueValue = dueValue;
    }

    public void setInvoiceOryginalNumber(String invoiceOryginalNumber) {
        this.invoiceOryginalNumber = invoiceOryginalNumber;
    }

    @Override
    public String toString() {

        StringBuilder result = new StringBuilder();

        result.append("DueValue: ");
        // The null guards print a missing value as an empty label instead of the word null. With
        // only dueValue set to 10.00, the result is a DueValue: 10.00 line, an empty
        // InvoiceOryginalNumber line, then SubjectTo: followed by a blank line.
        if (getDueValue() != null) {
            result.append(getDueValue());
        }
        result.append("\n");

        result.append("InvoiceOryginalNumber: ");
        if (getInvoiceOryginalNumber() != null) {
            result.append(getInvoiceOryginalNumber());
        }
        result.append("\n");

        result.append("SubjectTo: ");
        result.append("\n");
        if (getSubjectTo() != null) {
            result.append(getSubjectTo());
        }

        result.append("\n");
        return result.toString();
    }

}
