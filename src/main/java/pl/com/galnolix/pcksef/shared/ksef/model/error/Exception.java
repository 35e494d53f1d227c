/*
 * Holds one error reply: service context, code, name, a textual timestamp, a reference number and
 * a list of ExceptionDetail entries. Callers fill it through the setters and by adding to the list
 * from getExceptionDetailList. toString then renders each field and each entry as labelled lines.
 * Inside this package the class name hides java.lang.Exception.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.error;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class Exception {
    private String referenceNumber;
    private String serviceCode;
    private String serviceCtx;
    private String serviceName;
    private String timestamp;

    /**
     * There is no setter, so this one list lasts for the object's life. toString casts each
     * element to ExceptionDetail, so adding any other type makes toString throw
     * ClassCastException.
     */
    private ArrayList exceptionDetailList = new ArrayList();

    /**
     * Strings start empty rather than null, so toString prints blank values and getTimestampDate
     * takes its empty-string branch.
     */
    public Exception() {
        setServiceCtx("");
        setServiceCode("");
        setServiceName("");
        setTimestamp("");
        setReferenceNumber("");
    }

    public ArrayList getExceptionDetailList() {
        return exceptionDetailList;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceCtx() {
        return serviceCtx;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    // Falls back to the current time when the timestamp is empty or cannot be parsed
    public Date getTimestampDate() {

        Date result = new Date();
        // A new formatter is made on each call because SimpleDateFormat holds mutable state.
        // Milliseconds are required, so a value with seconds only fails to parse and the current
        // time is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The 'Z' in the pattern is only a literal, so the zone is fixed here to read the text as
        // UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // A null timestamp throws NullPointerException here, because only ParseException is
            // caught.
            if (!getTimestamp().isEmpty()) {
                result = sdf.parse(getTimestamp());
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public long getTimestampDateLong() {
        return getTimestampDate().getTime();
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setServiceCtx(String serviceCtx) {
        this.serviceCtx = serviceCtx;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("Service ctx: ");
        result.append(getServiceCtx());
        result.append("\n");

        result.append("Service code: ");
        result.append(getServiceCode());
        result.append("\n");

        result.append("Service name: ");
        result.append(getServiceName());
        result.append("\n");

        result.append("Time stamp: ");
        result.append(getTimestamp());
        result.append("\n");

        result.append("Reference number: ");
        result.append(getReferenceNumber());
        result.append("\n");

        result.append("Szczeg\u00f3\u0142y b\u0142\u0119du:");
        result.append("\n");

        // Each detail gets a fixed label, then its own text, which already ends in a newline.
        Iterator iterator = getExceptionDetailList().iterator();
        while (iterator.hasNext()) {
            ExceptionDetail exceptionDetail = (ExceptionDetail) iterator.next();

            result.append("Kod: ");
            result.append(exceptionDetail);
        }

        return result.toString();

    }

}
