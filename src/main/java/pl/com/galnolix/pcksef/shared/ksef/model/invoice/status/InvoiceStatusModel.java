/*
 * Carries the status of one invoice: ordinal number, invoice number, ksefNumber, reference number,
 * hash, file name, three date strings, the UPO download URL, the invoicing mode and a nested
 * InvoiceStatus. The constructor gives every string "" and creates a fresh InvoiceStatus, so
 * getters return non-null values until a setter stores null. getAcquisitionDateAsTimeStamp turns
 * the acquisition date string into epoch milliseconds through Utils. toString writes one labelled
 * line per field and puts the status last.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.invoice.status;

import pl.com.galnolix.pcksef.shared.Utils;

public class InvoiceStatusModel {

    private String acquisitionDate;
    private String invoiceFileName;
    private String invoiceHash;
    private String invoiceNumber;
    private String invoicingDate;
    private String invoicingMode;
    private String ksefNumber;
    private int ordinalNumber;
    private String permanentStorageDate;
    private String referenceNumber;
    private String upoDownloadUrl;
    /**
     * Replaced as a whole by setStatus. getStatus returns this same instance, so changes made
     * through it affect this model.
     */
    private InvoiceStatus status;

    /**
     * These defaults let toString and callers skip null checks on a fresh object. Each model gets
     * its own InvoiceStatus, so none is shared between models.
     */
    public InvoiceStatusModel(){
        setOrdinalNumber(0);
        setInvoiceNumber("");
        setKsefNumber("");
        setReferenceNumber("");
        setInvoiceHash("");
        setInvoiceFileName("");
        setAcquisitionDate("");
        setInvoicingDate("");
        setPermanentStorageDate("");
        setUpoDownloadUrl("");
        setInvoicingMode("");
        status = new InvoiceStatus();
    }

    public String getAcquisitionDate() {
        return acquisitionDate;
    }

    /**
     * Converts the Date that Utils.DataString2Date builds from acquisitionDate into epoch
     * milliseconds. What happens with the "" default depends on that helper, and a null Date would
     * throw NullPointerException at toInstant.
     */
    public long getAcquisitionDateAsTimeStamp(){
        return Utils.DataString2Date(getAcquisitionDate()).toInstant().toEpochMilli();
    }

    public String getInvoiceFileName() {
        return invoiceFileName;
    }

    public String getInvoiceHash() {
        return invoiceHash;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getInvoicingDate() {
        return invoicingDate;
    }

    public String getInvoicingMode() {
        return invoicingMode;
    }

    public String getKsefNumber() {
        return ksefNumber;
    }

    public int getOrdinalNumber() {
        return ordinalNumber;
    }

    public String getPermanentStorageDate() {
        return permanentStorageDate;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public InvoiceStatus getStatus() {
        return status;
    }

    public String getUpoDownloadUrl() {
        return upoDownloadUrl;
    }

    public void setAcquisitionDate(String acquisitionDate) {
        this.acquisitionDate = acquisitionDate;
    }

    public void setInvoiceFileName(String invoiceFileName) {
        this.invoiceFileName = invoiceFileName;
    }

    public void setInvoiceHash(String invoiceHash) {
        this.invoiceHash = invoiceHash;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoicingDate(String invoicingDate) {
        this.invoicingDate = invoicingDate;
    }

    public void setInvoicingMode(String invoicingMode) {
        this.invoicingMode = invoicingMode;
    }

    public void setKsefNumber(String ksefNumber) {
        this.ksefNumber = ksefNumber;
    }

    public void setOrdinalNumber(int ordinalNumber) {
        this.ordinalNumber = ordinalNumber;
    }

    public void setPermanentStorageDate(String permanentStorageDate) {
        this.permanentStorageDate = permanentStorageDate;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    /**
     * Accepts null; toString then writes the Status label with nothing under it.
     */
    public void setStatus(InvoiceStatus status) {
        this.status = status;
    }

    public void setUpoDownloadUrl(String upoDownloadUrl) {
        this.upoDownloadUrl = upoDownloadUrl;
    }

    @Override
    public String toString(){
        // invoiceNumber and ksefNumber are appended without a null check, so a null there prints
        // the text "null". The other string fields print nothing when null.
        StringBuilder sb = new StringBuilder();
        sb.append("ordinalNumber: ");
        sb.append(getOrdinalNumber());
        sb.append("\n");
        sb.append("invoiceNumber: ");
        sb.append(getInvoiceNumber());
        sb.append("\n");
        sb.append("ksefNumber: ");
        sb.append(getKsefNumber());
        sb.append("\n");
        sb.append("referenceNumber: ");
        if(getReferenceNumber() != null){
            sb.append(getReferenceNumber());
        }
        sb.append("\n");
        sb.append("invoiceHash: ");
        if(getInvoiceHash() != null){
            sb.append(getInvoiceHash());
        }
        sb.append("\n");
        sb.append("invoiceFileName: ");
        if(getInvoiceFileName() != null){
            sb.append(getInvoiceFileName());
        }
        sb.append("\n");
        sb.append("acquisitionDate: ");
        if(getAcquisitionDate() != null){
            sb.append(getAcquisitionDate());
        }
        sb.append("\n");
        sb.append("invoicingDate: ");
        if(getInvoicingDate() != null){
            sb.append(getInvoicingDate());
        }
        sb.append("\n");
        sb.append("permanentStorageDate: ");
        if(getPermanentStorageDate() != null){
            sb.append(getPermanentStorageDate());
        }
        sb.append("\n");
        sb.append("upoDownloadUrl: ");
        if(getUpoDownloadUrl() != null){
            sb.append(getUpoDownloadUrl());
        }
        sb.append("\n");
        sb.append("invoicingMode: ");
        if(getInvoicingMode() != null){
            sb.append(getInvoicingMode());
        }
        sb.append("\n");
        // The status goes on the line after its label, through its own toString, and is followed
        // by a final newline.
        sb.append("Status: ");
        sb.append("\n");
        if(getStatus() != null){
            sb.append(getStatus());
        }
        sb.append("\n");
        return sb.toString();
    }

}
