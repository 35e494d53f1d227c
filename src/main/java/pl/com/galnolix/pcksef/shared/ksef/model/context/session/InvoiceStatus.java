/*
 * Holds the status of one invoice as six text fields, all empty strings after construction.
 * getAcquisitionTimestampDate parses the acquisition timestamp with a fixed pattern in GMT and
 * returns the current time when the text is empty or cannot be parsed.
 * getAcquisitionTimestampDateLong turns that Date into epoch milliseconds. toString prints every
 * field on its own line.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.context.session;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class InvoiceStatus {
    /**
     * AcquisitionTimestamp
     *
     * 
     */
    private String acquisitionTimestamp;

    /**
     * ElementReferenceNumber
     *
     * 
     */
    private String elementReferenceNumber;

    /**
     * InvoiceNumber
     *
     * 
     */
    private String invoiceNumber;

    /**
     * KsefReferenceNumber
     *
     * 
     */
    private String ksefReferenceNumber;

    /**
     * ProcessingCode
     *
     * 
     */
    private String processingCode;

    /**
     * ProcessingDescription
     *
     * 
     */
    private String processingDescription;

    public InvoiceStatus() {
        setElementReferenceNumber(""); // Default ElementReferenceNumber Value
        setProcessingCode(""); // Default ProcessingCode Value
        setProcessingDescription(""); // Default ProcessingDescription Value
        setAcquisitionTimestamp(""); // Default AcquisitionTimestamp Value
        setInvoiceNumber(""); // Default InvoiceNumber Value
        setKsefReferenceNumber(""); // Default KsefReferenceNumber Value
    }

    public String getAcquisitionTimestamp() {
        return acquisitionTimestamp;
    }

    public Date getAcquisitionTimestampDate() {
        // The current time is the fallback result, both for the empty case and for the
        // failed-parse case below.
        Date result = new Date();

        // A fresh formatter on each call, with the pattern four-digit year, month and day, a
        // literal T, hours to seconds, a dot, milliseconds and a literal Z. A string that ends in
        // seconds followed directly by Z fails to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The literal Z carries no zone, so setting GMT here makes the parsed instant UTC, and
        // without it the JVM default zone would apply.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            // Empty text skips parsing, so the constructor default of an empty string yields the
            // current time with no exception.
            if (!getAcquisitionTimestamp().isEmpty()) {
                result = sdf.parse(getAcquisitionTimestamp());
            }
        } catch (ParseException ex) {
            // The failure is only printed, and the method goes on to return the current time.
            ex.printStackTrace();
        }

        return result;
    }

    public long getAcquisitionTimestampDateLong() {
        return getAcquisitionTimestampDate().getTime();
    }

    public String getElementReferenceNumber() {
        return elementReferenceNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getKsefReferenceNumber() {
        return ksefReferenceNumber;
    }

    /**
     * The processing code is kept as a string here, unlike the int code in TerminateSessionModel.
     */
    public String getProcessingCode() {
        return processingCode;
    }

    public String getProcessingDescription() {
        return processingDescription;
    }

    public void setAcquisitionTimestamp(String acquisitionTimestamp) {
        this.acquisitionTimestamp = acquisitionTimestamp;
    }

    public void setElementReferenceNumber(String elementReferenceNumber) {
        this.elementReferenceNumber = elementReferenceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setKsefReferenceNumber(String ksefReferenceNumber) {
        this.ksefReferenceNumber = ksefReferenceNumber;
    }

    public void setProcessingCode(String processingCode) {
        this.processingCode = processingCode;
    }

    public void setProcessingDescription(String processingDescription) {
        this.processingDescription = processingDescription;
    }

    @Override
    public String toString() {
        return "ElementReferenceNumber: " + getElementReferenceNumber() + "\nProcessingCode: " + getProcessingCode()
                + "\nProcessingDescription: " + getProcessingDescription() + "\nAcquisitionTimestamp: "
                + getAcquisitionTimestamp() + "\nInvoiceNumber: " + getInvoiceNumber() + "\nKsefReferenceNumber: "
                + getKsefReferenceNumber() + "\n";
    }
}
