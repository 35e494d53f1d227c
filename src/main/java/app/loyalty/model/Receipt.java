package app.loyalty.model;

import datetime.CalendarDate;
import decimal.Decimal;
import json.JsonObject;
import java.util.ArrayList;
import java.util.UUID;

public class Receipt implements Comparable<Receipt> {
    private String cardCode = null;
    private String transUUID = null;
    private String receiptNo = null;
    private String sysNo  = null;
    private CalendarDate receiptTime = null;
    private Decimal amount = null;
    /**
     * Selects the docType value, invoice or receipt.
     */
    private boolean invoice = false;

    private ArrayList<SaleItem> items = new ArrayList<>();
    private ArrayList<DiscountCorrection> discountCorrections = new ArrayList<>();
    /**
     * Em vouchers are written in their tmp request form and Re vouchers in their code request
     * form; the two coupon lists follow the same split between tmpId and code.
     */
    private ArrayList<Voucher> voucherEmItems = new ArrayList<>();
    private ArrayList<Voucher> voucherReItems = new ArrayList<>();
    private ArrayList<CouponItem> couponEmItems = new ArrayList<CouponItem>();
    private ArrayList<CouponItem> couponReItems = new ArrayList<CouponItem>();
    private ArrayList<PaymentItem> payments = new ArrayList<>();

    public Receipt(String cardCode, String transUUID, String receiptNo, String sysNo, CalendarDate receiptTime, Decimal amount, boolean invoice) {

        this.cardCode = cardCode;
        this.transUUID = transUUID;
        this.receiptNo = receiptNo;
        this.sysNo = sysNo;
        this.receiptTime = receiptTime;
        this.amount = amount;
        this.invoice = invoice;
    }

    public Receipt(String cardCode, String transUUID, String receiptNo, String sysNo, CalendarDate receiptTime, boolean invoice) {
        this(cardCode, transUUID, receiptNo, sysNo, receiptTime, null, invoice);
    }

    public void addItem(SaleItem item) {
        this.items.add(item);
    }

    public void addVoucherEmItem(Voucher voucher) {
        this.voucherEmItems.add(voucher);
    }

    public void addVoucherReItem(Voucher voucher) {
        this.voucherReItems.add(voucher);
    }

    /**
     * Returns 1 as soon as the card code, transaction UUID, receipt number or any list size
     * differs; otherwise it returns the first non-zero result of the element-wise comparisons, in
     * list order. sysNo, receiptTime, amount, invoice and both coupon lists are not compared, so
     * receipts that differ only there compare as 0.
     */
    @Override
    public int compareTo(Receipt receipt) {

        if (!this.cardCode.equals(receipt.cardCode)) { return 1; }
        if (!this.transUUID.equals(receipt.transUUID)) { return 1; }
        if (!this.receiptNo.equals(receipt.receiptNo)) { return 1; }


        if (this.items.size() != receipt.items.size()) { return 1; }
        if (this.discountCorrections.size() != receipt.discountCorrections.size()) { return 1; }
        if (this.voucherEmItems.size() != receipt.voucherEmItems.size()) { return 1; }
        if (this.voucherReItems.size() != receipt.voucherReItems.size()) { return 1; }
        if (this.payments.size() != receipt.payments.size()) { return 1; }

        // Lists are compared by position, so the same items added in a different order are not
        // equal.
        for (int i=0; i<items.size(); i++) {
            int retVal = items.get(i).compareTo(receipt.items.get(i));
            if (retVal != 0) { return retVal; }

        }

        for (int i=0; i<discountCorrections.size(); i++) {
            int retVal = discountCorrections.get(i).compareTo(receipt.discountCorrections.get(i));
            if (retVal != 0) { return retVal; }

        }

        for (int i=0; i<voucherEmItems.size(); i++) {
            int retVal = voucherEmItems.get(i).compareTo(receipt.voucherEmItems.get(i));
            if (retVal != 0) { return retVal; }

        }

        for (int i=0; i<voucherReItems.size(); i++) {
            int retVal = voucherReItems.get(i).compareTo(receipt.voucherReItems.get(i));
            if (retVal != 0) { return retVal; }

        }

        for (int i=0; i<payments.size(); i++) {
            int retVal = payments.get(i).compareTo(receipt.payments.get(i));
            if (retVal != 0) { return retVal; }

        }

        return 0;
    }

    JsonObject toDocument() {
        JsonObject doc = new JsonObject("","");

        // String.valueOf turns a null card code into the text null instead of leaving the field
        // out.
        doc.put("cardCode", String.valueOf(this.cardCode));

        doc.put("transUUID", this.transUUID);

        doc.put("docType", invoice ? "invoice" : "receipt");

        doc.put("receiptNo", this.receiptNo);

        doc.put("sysNo", this.sysNo);

        // The receipt time is written to the millisecond in this pattern and must be set, or this
        // call fails.
        doc.put("receiptTime", this.receiptTime.format2("yyyy-MM-dd HH:mm:ss.SSS"));

        // The items element is always written, even when empty, while each list below appears only
        // when it holds at least one entry.
        JsonObject itemsElement = new JsonObject("items","");
        for (SaleItem item : items) {
            itemsElement.addChild(item.toXml());
        }
        doc.addChild(itemsElement);

        if (discountCorrections.size() > 0) {
            JsonObject discountCorrectionsElement = new JsonObject("discountCorrectionItems","");
            for (DiscountCorrection discountCorrection : discountCorrections) {
                discountCorrectionsElement.addChild(discountCorrection.toXml());
            }
            doc.addChild(discountCorrectionsElement);
        }

        if (voucherEmItems.size() > 0) {
            JsonObject voucherEmElement = new JsonObject("voucherEmItems","");
            for (Voucher voucher : voucherEmItems) {
                voucherEmElement.addChild(voucher.toTmpRequest());
            }
            doc.addChild(voucherEmElement);
        }

        if (voucherReItems.size() > 0) {
            JsonObject voucherReElement = new JsonObject("voucherReItems","");
            for (Voucher voucher : voucherReItems) {
                voucherReElement.addChild(voucher.toCodeRequest());
            }
            doc.addChild(voucherReElement);
        }

        if (this.couponEmItems.size() > 0) {
            JsonObject couponsEmElement = new JsonObject("couponEmItems","");
            for (CouponItem coupon : couponEmItems) {
                couponsEmElement.addChild(coupon.toTmpIdElement());
            }
            doc.addChild(couponsEmElement);
        }

        if (this.couponReItems.size() > 0) {
            JsonObject couponsReElement = new JsonObject("couponReItems","");
            for (CouponItem coupon : couponReItems) {
                couponsReElement.addChild(coupon.toCodeElement());
            }
            doc.addChild(couponsReElement);
        }

        if (payments.size() > 0) {
            JsonObject paymentsElement = new JsonObject("paymentItems","");
            for (PaymentItem payment : payments) {
                paymentsElement.addChild(payment.toRequest());
            }
            doc.addChild(paymentsElement);
        }

        return doc;
    }

    /**
     * Adds receiptAmount with two decimals to the plain document, so amount must be non-null.
     */
    public JsonObject toDocumentWithAmount() {

        JsonObject doc = toDocument();

        doc.put("receiptAmount", this.amount.format("0.00"));

        return doc;
    }

    public void addCouponEmItem (CouponItem item) {
        this.couponEmItems.add(item);
    }

    public void addCouponReItem (CouponItem item) {
        this.couponReItems.add(item);
    }

    /**
     * Only the first item whose UUID equals the given one gets the discount; when none matches,
     * the call does nothing.
     */
    public void addDiscountToItem(UUID uuid, Discount discount) {
        for(SaleItem item : this.items) {
            if (item.getUuid().compareTo(uuid) == 0) {
                item.addDiscount(discount);
                break;
            }
        }
    }

    public void addDiscountCorrection(DiscountCorrection discountCorrection) {
        this.discountCorrections.add(discountCorrection);
    }

    public void addPayment(PaymentItem payment) {
        this.payments.add(payment);
    }

}
