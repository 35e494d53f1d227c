/*
 * Holds the header of one invoice from a query result: dates, numbers, hashes and type as strings,
 * a form code, three amounts as doubles, two flags, and a nested seller, buyer, authorized subject
 * and raw list of third subjects. There is no constructor, so references start null, amounts at
 * 0.0 and flags false until setters fill them. Nothing is parsed or checked here; every value is
 * returned exactly as it was set.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.query;

import java.util.ArrayList;

import pl.com.galnolix.pcksef.shared.ksef.model.invoice.send.InvoiceSessionOnlineFormCode;

public class InvoiceHeader {

    /**
     * Kept as text like the other dates here; no date parsing happens in this class.
     */
    private String acquisitionDate;
    private AuthorizedSubject authorizedSubject;
    private Buyer buyer;
    private String currency;
    private InvoiceSessionOnlineFormCode formCode;
    /**
     * The amounts are binary doubles, so decimals such as 0.1 are not held exactly. No relation
     * between net, VAT and gross is enforced here, and any comparison of them needs rounding or a
     * tolerance.
     */
    private double grossAmount;
    private boolean hasAttachment;
    private String hashOfCorrectedInvoice;
    private String invoiceHash;
    private String invoiceNumber;
    private String invoiceType;
    private String invoicingDate;
    private String invoicingMode;
    /**
     * Read by isSelfInvoicing() and written by setSelfInvoicing(boolean), so by JavaBeans naming
     * the property is selfInvoicing, not isSelfInvoicing.
     */
    private boolean isSelfInvoicing;
    private String issueDate;
    private String ksefNumber;
    private double netAmount;
    private String permanentStorageDate;
    private Seller seller;
    /**
     * Raw list with no element type, so readers must cast each element; the list is stored and
     * returned as the same reference.
     */
    private ArrayList thirdSubjects;
    private double vatAmount;

    public String getAcquisitionDate() {
        return acquisitionDate;
    }

    public AuthorizedSubject getAuthorizedSubject() {
        return authorizedSubject;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public String getCurrency() {
        return currency;
    }

    public InvoiceSessionOnlineFormCode getFormCode() {
        return formCode;
    }

    public double getGrossAmount() {
        return grossAmount;
    }

    public String getHashOfCorrectedInvoice() {
        return hashOfCorrectedInvoice;
    }

    public String getInvoiceHash() {
        return invoiceHash;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getInvoicingDate() {
        return invoicingDate;
    }

    public String getInvoicingMode() {
        return invoicingMode;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getKsefNumber() {
        return ksefNumber;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public String getPermanentStorageDate() {
        return permanentStorageDate;
    }

    public Seller getSeller() {
        return seller;
    }

    public ArrayList getThirdSubjects() {
        return thirdSubjects;
    }

    public double getVatAmount() {
        return vatAmount;
    }

    /**
     * Paired with setHasAttachment, so by JavaBeans naming the property is hasAttachment.
     */
    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public boolean isSelfInvoicing() {
        return isSelfInvoicing;
    }

    public void setAcquisitionDate(String acquisitionDate) {
        this.acquisitionDate = acquisitionDate;
    }

    public void setAuthorizedSubject(AuthorizedSubject authorizedSubject) {
        this.authorizedSubject = authorizedSubject;
    }

    public void setBuyer(Buyer buyer) {
        this.buyer = buyer;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setFormCode(InvoiceSessionOnlineFormCode formCode) {
        this.formCode = formCode;
    }

    public void setGrossAmount(double grossAmount) {
        this.grossAmount = grossAmount;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public void setHashOfCorrectedInvoice(String hashOfCorrectedInvoice) {
        this.hashOfCorrectedInvoice = hashOfCorrectedInvoice;
    }

    public void setInvoiceHash(String invoiceHash) {
        this.invoiceHash = invoiceHash;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setInvoicingDate(String invoicingDate) {
        this.invoicingDate = invoicingDate;
    }

    public void setInvoicingMode(String invoicingMode) {
        this.invoicingMode = invoicingMode;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setKsefNumber(String ksefNumber) {
        this.ksefNumber = ksefNumber;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    public void setPermanentStorageDate(String permanentStorageDate) {
        this.permanentStorageDate = permanentStorageDate;
    }

    public void setSelfInvoicing(boolean selfInvoicing) {
        isSelfInvoicing = selfInvoicing;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    public void setThirdSubjects(ArrayList thirdSubjects) {
        this.thirdSubjects = thirdSubjects;
    }

    public void setVatAmount(double vatAmount) {
        this.vatAmount = vatAmount;
    }

}
