/*
 * Holds a numeric processing code, a description, a reference number and a timestamp string, all
 * read and written through plain accessors. getDate parses the timestamp itself with a fixed
 * pattern in GMT, and getDateLong turns that Date into epoch milliseconds. No constructor is
 * declared, so the three strings start null and the code starts at 0. toString prints each field
 * on its own line, with null strings shown as empty values.
 */
package pl.com.galnolix.pcksef.shared.ksef.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TerminateSessionModel {

    /**
     * ProcessingCode
     *
     * 
     */
    private int processingCode;

    /**
     * ProcessingDescription
     *
     * 
     */
    private String processingDescription;

    /**
     * ReferenceNumber
     *
     * 
     */
    private String referenceNumber;

    /**
     * timestamp
     *
     * 
     */
    private String timestamp;

    public Date getDate() {
        // The current time is the starting value, so it is what comes back when the timestamp is
        // empty or parsing fails.
        Date result = new Date();

        // The pattern expects year-month-day, a literal T, the time to the second, a dot,
        // milliseconds and a literal Z. Text that ends in seconds followed directly by Z has no
        // dot and fails to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The Z in the pattern is only a literal and carries no zone, so this line makes the text
        // count as UTC. Without it the JVM default zone would shift the result by its offset.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            if (!getTimestamp().isEmpty()) {
                result = sdf.parse(getTimestamp());
            }
        } catch (ParseException ex) {
            // A parse failure is only printed, and result keeps the current time.
            ex.printStackTrace();
        }

        return result;
    }

    public long getDateLong() {
        return getDate().getTime();
    }

    public int getProcessingCode() {
        return processingCode;
    }

    public String getProcessingDescription() {
        return processingDescription;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setProcessingCode(int processingCode) {
        this.processingCode = processingCode;
    }

    public void setProcessingDescription(String processingDescription) {
        this.processingDescription = processingDescription;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("ProcessingCode: ");
        sb.append(getProcessingCode());
        sb.append("\n");

        sb.append("ProcessingDescription: ");
        if (getProcessingDescription() != null) {
            sb.append(getProcessingDescription());
        }
        sb.append("\n");

        sb.append("ReferenceNumber: ");
        if (getReferenceNumber() != null) {
            sb.append(getReferenceNumber());
        }
        sb.append("\n");

        sb.append("Timestamp: ");
        if (getTimestamp() != null) {
            sb.append(getTimestamp());
        }
        sb.append("\n");

        return sb.toString();
    }
}
