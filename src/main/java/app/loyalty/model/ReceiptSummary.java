/*
 * Holds only the header of a receipt or invoice, with its total amount, and writes it as a
 * document of single-value elements.
 */
package app.loyalty.model;

import datetime.CalendarDate;
import decimal.Decimal;
import json.JsonObject;

public class ReceiptSummary implements Comparable<ReceiptSummary> {
    private String cardCode;
    private String transUUID;
    private String receiptNo;
    private String sysNo;
    private CalendarDate receiptTime;
    private Decimal amount;
    private boolean invoice;

    public ReceiptSummary(String cardCode, String transUUID, String receiptNo, String sysNo, CalendarDate receiptTime, Decimal amount, boolean invoice) {

        this.cardCode = cardCode;
        this.transUUID = transUUID;
        this.receiptNo = receiptNo;
        this.sysNo = sysNo;
        this.receiptTime = receiptTime;
        this.amount = amount;
        this.invoice = invoice;
    }

    /**
     * Compares card code, transaction UUID and receipt number ignoring case, then the amount,
     * returning -1 at the first difference and 0 when all match; sysNo, receiptTime and invoice
     * are ignored.
     */
    public int compareTo(ReceiptSummary doc) {

        if (!this.cardCode.equalsIgnoreCase(doc.cardCode)) { return -1; }
        if (!this.transUUID.equalsIgnoreCase(doc.transUUID)) { return -1; }
        if (!this.receiptNo.equalsIgnoreCase(doc.receiptNo)) { return -1; }
        if (this.amount.compareTo2(doc.amount) != 0) { return -1; }
        return 0;
    }

    JsonObject toDocument() {
        JsonObject doc = new JsonObject("","");

        JsonObject cardCodeElement = new JsonObject("cardCode", this.cardCode);
        doc.addChild(cardCodeElement);

        JsonObject transUUIDElement = new JsonObject("transUUID", this.transUUID);
        doc.addChild(transUUIDElement);

        // docType is set with put, while the other fields are added as child elements.
        doc.put("docType", invoice ? "invoice" : "receipt");

        JsonObject receiptNoElement = new JsonObject("receiptNo", this.receiptNo);
        doc.addChild(receiptNoElement);

        JsonObject sysNoElement = new JsonObject("sysNo", this.sysNo);
        doc.addChild(sysNoElement);

        // The time goes through ResponseFields.formatDate, not the millisecond pattern that
        // Receipt uses.
        JsonObject receiptTimeElement = new JsonObject("receiptTime", ResponseFields.formatDate(this.receiptTime));
        doc.addChild(receiptTimeElement);

        // The total is written under nom with two decimals, so amount must be non-null.
        JsonObject amountElement = new JsonObject("nom", this.amount.format("0.00"));
        doc.addChild(amountElement);

        return doc;
    }
}
