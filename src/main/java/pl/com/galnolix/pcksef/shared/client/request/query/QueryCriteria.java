/*
 * Gathers the optional filters of an invoice query, which are strings, two booleans, two nested
 * objects and two lists. Each field has its own getter and setter, with no checks or conversions.
 * Any field never set keeps the Java default: null for objects, strings and lists, and false for
 * the two flags. QueryInvoiceCriteria holds one of these and adds paging and sort order, so
 * filters set here only reach a query through that wrapper.
 */
package pl.com.galnolix.pcksef.shared.client.request.query;

import java.util.ArrayList;

public class QueryCriteria {

    /** Amount
     * 
     */
    private Amount amount;

    /** BuyerIdentifier
     * 
     */
    private BuyerIdentifier buyerIdentifier;

    /** CurrencyCodes
     * 
     */
    private ArrayList currencyCodes;

    /** DateRange
     * 
     */
    private DateRange dateRange;

    /** FormType
     * 
     */
    private String formType;

    /** HasAttachment
     * 
     */
    private boolean hasAttachment;

    /** InvoiceNumber
     * 
     */
    private String invoiceNumber;

    /** InvoiceTypes
     * 
     */
    private ArrayList invoiceTypes;

    /** InvoicingMode
     * 
     */
    private String invoicingMode;

    /** IsSelfInvoicing
     * 
     */
    private boolean isSelfInvoicing;

    /** KsefNumber
     * 
     */
    private String ksefNumber;

    /** SellerNip
     * 
     */
    private String sellerNip;

    /** SubjectType
     * 
     */
    private String subjectType;


    public Amount getAmount() {
        return amount;
    }

    public BuyerIdentifier getBuyerIdentifier() {
        return buyerIdentifier;
    }

    /**
     * Returns the stored list itself, not a copy, so codes added through the returned list become
     * part of these criteria.
     */
    public ArrayList getCurrencyCodes() {
        return currencyCodes;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public String getFormType() {
        return formType;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public ArrayList getInvoiceTypes() {
        return invoiceTypes;
    }

    public String getInvoicingMode() {
        return invoicingMode;
    }

    /**
     * Boolean getter named with a get prefix, paired with setIsSelfInvoicing below, unlike
     * isHasAttachment, which uses the is prefix.
     */
    public boolean getIsSelfInvoicing() {
        return isSelfInvoicing;
    }

    public String getKsefNumber() {
        return ksefNumber;
    }

    public String getSellerNip() {
        return sellerNip;
    }

    public String getSubjectType() {
        return subjectType;
    }

    /**
     * Paired with setHasAttachment, so under JavaBeans naming this pair forms the boolean property
     * hasAttachment.
     */
    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setBuyerIdentifier(BuyerIdentifier buyerIdentifier) {
        this.buyerIdentifier = buyerIdentifier;
    }

    /**
     * Keeps the caller's list reference as given; the raw ArrayList type places no limit on the
     * element type stored.
     */
    public void setCurrencyCodes(ArrayList currencyCodes) {
        this.currencyCodes = currencyCodes;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /**
     * Same handling as currency codes: the reference is stored as is, and null is accepted and
     * later returned by getInvoiceTypes.
     */
    public void setInvoiceTypes(ArrayList invoiceTypes) {
        this.invoiceTypes = invoiceTypes;
    }

    public void setInvoicingMode(String invoicingMode) {
        this.invoicingMode = invoicingMode;
    }

    public void setIsSelfInvoicing(boolean isSelfInvoicing) {
        this.isSelfInvoicing = isSelfInvoicing;
    }

    public void setKsefNumber(String ksefNumber) {
        this.ksefNumber = ksefNumber;
    }

    public void setSellerNip(String sellerNip) {
        this.sellerNip = sellerNip;
    }

    public void setSubjectType(String subjectType) {
        this.subjectType = subjectType;
    }
}
