/*
 * Holds one status reply: a processing code and description, a reference number, a timestamp
 * string, and a Base64-encoded UPO with its reference number and URL, all filled through setters.
 * Two reads derive values from the stored text: getTimestampDate parses the timestamp as UTC, and
 * getUpoXml decodes the UPO into upoXml on every call.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.status;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

public class InvoiceStatusCommonModel {

    private int processingCode;
    private String processingDescription;
    private String referenceNumber;
    private String timestamp;
    private String upo;
    private String upoReferenceNumber;
    private String upoUrl;
    /**
     * Written only by DecodeUPO through the private setter, so it stays null until getUpoXml is
     * first called.
     */
    private String upoXml;


    /**
     * Decodes upo as Base64 and reads the bytes as UTF-8. A null upo throws NullPointerException,
     * and text that is not valid Base64 throws IllegalArgumentException; both reach the getUpoXml
     * caller.
     */
    private void DecodeUPO(){
        String str = getUpo();
        byte[] valueDecoded = Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
        setUpoXml(new String(valueDecoded, StandardCharsets.UTF_8));
    }

    private void setUpoXml(String upoXml){
        this.upoXml = upoXml;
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

    /**
     * Starts from the current time and replaces it only when the timestamp is non-empty and
     * parses. An empty string or a parse failure therefore both yield "now", and a null timestamp
     * throws NullPointerException at isEmpty.
     */
    public Date getTimestampDate(){
        Date dataOut = new Date();
        // The Z is a quoted literal, not a zone pattern, so the zone comes from the next line. For
        // example, "2023-05-01T10:15:30.123Z" is read as 10:15:30.123 UTC, while text without the
        // three millisecond digits fails to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if(!getTimestamp().isEmpty()) {
                dataOut = sdf.parse(getTimestamp());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dataOut;
    }

    /**
     * Epoch milliseconds of getTimestampDate, so it keeps the same fallback to the current time.
     */
    public long getTimestampDateLong(){
        return getTimestampDate().getTime();
    }

    public String getUpo() {
       return upo;
    }

    public String getUpoReferenceNumber() {
        return upoReferenceNumber;
    }

    public String getUpoUrl() {
        return upoUrl;
    }

    /**
     * Decodes again on each call instead of caching, so a later setUpo shows up on the next read.
     */
    public String getUpoXml(){
       DecodeUPO();
       return upoXml;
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

    public void setUpo(String upo) {
        this.upo = upo;
    }

    public void setUpoReferenceNumber(String upoReferenceNumber) {
        this.upoReferenceNumber = upoReferenceNumber;
    }

    public void setUpoUrl(String upoUrl) {
        this.upoUrl = upoUrl;
    }

    @Override
    public String toString(){
        // Each label is written even when its value is null, leaving nothing after the colon;
        // upoXml is never printed.
        StringBuilder sb = new StringBuilder();
        sb.append("ProcessingCode: ");
        sb.append(getProcessingCode());
        sb.append("\n");
        sb.append("ProcessingDescription: ");
        if(getProcessingDescription() != null){
            sb.append(getProcessingDescription());
        }
        sb.append("\n");
        sb.append("ReferenceNumber: ");
        if(getReferenceNumber() != null){
            sb.append(getReferenceNumber());
        }
        sb.append("\n");
        sb.append("Timestamp: ");
        if(getTimestamp() != null){
            sb.append(getTimestamp());
        }
        sb.append("\n");
        sb.append("UPO: ");
        if(getUpo() != null) {
            sb.append(getUpo());
        }
        sb.append("\n");
        sb.append("UPOReferenceNumber: ");
        if(getUpoReferenceNumber() != null){
            sb.append(getUpoReferenceNumber());
        }
        sb.append("\n");
        sb.append("UPOUrl: ");
        if(getUpoUrl() != null){
            sb.append(getUpoUrl());
        }
        sb.append("\n");
        return sb.toString();
    }

}
