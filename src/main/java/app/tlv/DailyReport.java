/*
 * Accumulates a day's card transactions into per-type amounts and counts and writes them out as a
 * report file. addTransaction keeps the running sums in step with the transaction list. ReportView
 * reads the same fields on every call, so transactions added later show through an existing view.
 * writeTo builds a JsonObject tree of summary sections plus one entry per transaction, then hands
 * it to the codec's handler. The handler writes it in UTF-8 to report_<timestamp>.xml in the given
 * directory.
 */
package app.tlv;

import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import json.JsonObject;
import xml.LicenseXmlHandler;
import xml.PayloadCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class DailyReport {

    /**
     * UNKNOWN is the default type of a new Transaction; addTransaction lists such a transaction
     * but adds it to no total.
     */
    public enum TransactionType {
        SALE,
        SALE_CANCEL,
        REFUND,
        REFUND_CANCEL,
        UNKNOWN
    }

    /**
     * Mutable record of one transaction. The constructor gives every field a non-null default
     * except date, and writeTo calls format2 on the date, so setDate must be called before the
     * report is written.
     */
    public static class Transaction {

        private TransactionType type;
        private Decimal amount;
        private Decimal cashBackAmount;
        private String cardName;
        private String cardNumber;
        private String transactionNumber;
        private String currencyName;
        private Decimal dccAmount;
        private Decimal dccConversionRate;
        private CalendarDate date;
        private String authorizationCode;
        private String cardReadMethod;
        private String authorizationMethod;

        public Transaction() {
            type = TransactionType.UNKNOWN;
            amount = Amounts.ZERO;
            cashBackAmount = Amounts.ZERO;
            cardName = "";
            cardNumber = "";
            transactionNumber = "";
            currencyName = "";
            dccAmount = Amounts.ZERO;
            dccConversionRate = Amounts.ZERO;
            date = null;
            authorizationCode = "";
            cardReadMethod = "";
            authorizationMethod = "";
        }

        public void setType(TransactionType t) {
            type = t;
        }

        public void setCardName(String name) {
            cardName = name;
        }

        public void setCardNumber(String number) {
            cardNumber = number;
        }

        public void setCashBackAmount(Decimal amount) {
            cashBackAmount = amount;
        }

        public void setAmount(Decimal amount) {
            this.amount = amount;
        }


        public void setDccAmount(Decimal dccAmount) {
            this.dccAmount = dccAmount;
        }

        public void setDccConversionRate(Decimal dccConversionRate) {
            this.dccConversionRate = dccConversionRate;
        }

        public void setCurrencyName(String name) {
            currencyName = name;
        }

        public void setDate(CalendarDate date) {
            this.date = date;
        }

        public void setTransactionNumber(String transactionNumber) {
            this.transactionNumber = transactionNumber;
        }

        public void setAuthorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
        }

        public void setAuthorizationMethod(String s) {
            authorizationMethod = s;
        }

        public Decimal getCashBackAmount() {
            return cashBackAmount;
        }

        public Decimal getDccAmount() {
            return dccAmount;
        }

        public Decimal getDccConversionRate() {
            return dccConversionRate;
        }

        public TransactionType getType() {
            return type;
        }

        public Decimal getAmount() {
            return amount;
        }

        public String getCardName() {
            return cardName;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getCurrencyName() {
            return currencyName;
        }

        public CalendarDate getDate() {
            return date;
        }

        public String getTransactionNumber() {
            return transactionNumber;
        }

        /**
         * Setters accept null. This getter and the two below map a stored null to an empty string,
         * while the other string getters return exactly what was set.
         */
        public String getAuthorizationCode() {
            if (authorizationCode != null) {
                return authorizationCode;
            }
            return new String();
        }

        public String getAuthorizationMethod() {
            if (authorizationMethod != null) {
                return authorizationMethod;
            }
            return new String();
        }

        public String getCardReadMethod() {
            if (cardReadMethod != null) {
                return cardReadMethod;
            }
            return new String();
        }

        public void setCardReadMethod(String s) {
            cardReadMethod = s;
        }
    }

    /**
     * Reads the outer report's fields on every call instead of copying them, so it always shows
     * the current totals of the report passed by asReportView.
     */
    public class ReportView implements PaymentTerminal.ReportData {

        DailyReport report;

        ReportView(DailyReport report) {
            this.report = report;
        }

        @Override
        public ArrayList<Transaction> getTransactions() {
            // Returns the report's own list, not a copy, so changes made through it affect the
            // report.
            return report.transactions;
        }

        @Override
        public String getMerchantId() {
            return report.merchantId;
        }

        @Override
        public String getEndTime() {
            if (report.endTime == null) {
                return "";
            }
            return report.endTime;
        }

        @Override
        public CalendarDate getClock() {
            // This is the report's timestamp, which writeTo also uses to name the file and fill
            // the Date section.
            return report.dateFormatter;
        }

        @Override
        public Decimal getCashBackAmount() {
            return report.cashBackAmount;
        }

        @Override
        public Decimal getDccRefundAmount() {
            return report.dccRefundAmount;
        }

        @Override
        public int getDccSaleCount() {
            return report.dccSaleCount;
        }

        @Override
        public Decimal getDccSaleAmount() {
            return report.dccSaleAmount;
        }

        @Override
        public int getDccRefundCount() {
            return report.dccRefundCount;
        }

        @Override
        public int getCashBackCount() {
            return report.cashBackCount;
        }

        @Override
        public String getBeginTime() {
            if (report.beginTime == null) {
                return "";
            }
            return report.beginTime;
        }

        /**
         * Counts sales and refunds only, not cancellations; for example, 3 sales, 1 refund and 2
         * sale cancels give 4.
         */
        @Override
        public int getTransactionCount() {
            return report.saleCount + report.refundCount;
        }

        @Override
        public Decimal getTotalAmount() {
            // Net amount is sales minus sale cancels minus refunds plus refund cancels. For
            // example, 100.00 sold, 20.00 cancelled, 30.00 refunded and 5.00 refund cancelled give
            // 55.00.
            return Amounts.ZERO.add2(report.saleAmount).subtract(report.saleCancelAmount).subtract(report.refundAmount).add2(report.refundCancelAmount);
        }

        @Override
        public Decimal getSaleAmount() {
            return report.saleAmount;
        }

        @Override
        public int getSaleCount() {
            return report.saleCount;
        }

        @Override
        public int getRefundCount() {
            return report.refundCount;
        }

        @Override
        public Decimal getRefundAmount() {
            return report.refundAmount;
        }

        @Override
        public int getSaleCancelCount() {
            return report.saleCancelCount;
        }

        @Override
        public Decimal getSaleCancelAmount() {
            return report.saleCancelAmount;
        }

        @Override
        public int getRefundCancelCount() {
            return report.refundCancelCount;
        }

        @Override
        public Decimal getRefundCancelAmount() {
            return report.refundCancelAmount;
        }

        @Override
        public String getTerminalId() {
            return report.terminalId;
        }
    }

    /**
     * Running totals changed only by addTransaction; each amount moves together with its matching
     * count.
     */
    private Decimal saleAmount = Amounts.ZERO;
    private Decimal saleCancelAmount = Amounts.ZERO;
    private Decimal refundAmount = Amounts.ZERO;
    private Decimal refundCancelAmount = Amounts.ZERO;
    private Decimal cashBackAmount = Amounts.ZERO;
    private Decimal dccSaleAmount = Amounts.ZERO;
    private Decimal dccRefundAmount = Amounts.ZERO;
    private int saleCount = 0;
    private int saleCancelCount = 0;
    private int refundCount = 0;
    private int refundCancelCount = 0;
    private int cashBackCount = 0;
    private int dccSaleCount = 0;
    private int dccRefundCount = 0;

    private String fileName;
    private String directory;
    /**
     * Defaults to the time of construction; setDateFormatter replaces it and with it the file name
     * and Date section of writeTo.
     */
    private CalendarDate dateFormatter = DateUtils.now();
    private ArrayList<Transaction> transactions = null;
    private String terminalId = "";
    private String merchantId = "";
    /**
     * beginTime keeps the first value set, while endTime keeps the last. Both stay null until set;
     * ReportView shows null as an empty string, and writeTo writes it as the text "null".
     */
    private String beginTime = null;
    private String endTime = null;
    /**
     * Rebuilt on every writeTo call, so repeated writes do not pile up children.
     */
    private JsonObject document;
    private final PayloadCodec xmlWriterProvider;

    public void setEndTime(String time) {
        endTime = time;
    }

    public void setTerminalId(String id) {
        terminalId = id;
    }

    public void setMerchantId(String mid) {
        merchantId = mid;
    }

    public void addTransaction(Transaction t) {

        // The transaction is listed first and then added to at most one of the four type totals;
        // UNKNOWN changes none.
        transactions.add(t);
        if (t.getType() == TransactionType.SALE) {

            saleAmount = saleAmount.add2(t.getAmount());
            saleCount++;
        } else if (t.getType() == TransactionType.SALE_CANCEL) {

            saleCancelAmount = saleCancelAmount.add2(t.getAmount());
            saleCancelCount++;
        } else if (t.getType() == TransactionType.REFUND) {

            refundAmount = refundAmount.add2(t.getAmount());
            refundCount++;
        } else if (t.getType() == TransactionType.REFUND_CANCEL) {

            refundCancelAmount = refundCancelAmount.add2(t.getAmount());
            refundCancelCount++;
        }
        // DCC totals add the transaction's base amount, not its DCC amount. A 50.00 sale with any
        // nonzero DCC amount adds 50.00 to dccSaleAmount. Only SALE and REFUND count here; cancels
        // do not reduce the DCC totals.
        if (t.getType() == TransactionType.SALE && !t.getDccAmount().isZero()) {

            dccSaleAmount = dccSaleAmount.add2(t.getAmount());
            dccSaleCount++;
        } else if (t.getType() == TransactionType.REFUND && !t.getDccAmount().isZero()) {
            dccRefundAmount = dccRefundAmount.add2(t.getAmount());
            dccRefundCount++;
        }
        // Cashback is netted. A SALE adds its cashback and one to the count, and a SALE_CANCEL
        // with cashback subtracts both. For example, two sales with 10.00 cashback and one such
        // cancel leave 10.00 and a count of 1. Refunds never touch cashback.
        if (!t.getCashBackAmount().isZero()) {
            if (t.getType() == TransactionType.SALE) {
                cashBackAmount = cashBackAmount.add2(t.getCashBackAmount());
                cashBackCount++;
            } else if (t.getType() == TransactionType.SALE_CANCEL) {

                cashBackAmount = cashBackAmount.subtract(t.getCashBackAmount());
                cashBackCount--;
            }
        }
    }

    public ReportView asReportView() {
        return new ReportView(this);
    }

    /**
     * The codec supplies the handler that writeTo uses to write the finished document.
     */
    public DailyReport(PayloadCodec xmlWriterProvider) {
        transactions = new ArrayList<DailyReport.Transaction>();
        this.xmlWriterProvider = xmlWriterProvider;
    }

    /**
     * Builds a fresh document. A Report element holds Receipt, Date and seven amount/count
     * sections, and a second top-level element holds one child per transaction; amounts use the
     * "0.00" pattern. The file name has minute precision, so two writes in the same minute target
     * the same file, which is overwritten because append is false.
     */
    public void writeTo(String directory) throws IOException {

        // Failures to create the directory are swallowed; a directory that is still missing then
        // surfaces as the IOException thrown when the file is opened below.
        try {
            if (!new File(directory).isDirectory()) {
                new File(directory).mkdirs();
            }
        } catch (Exception e) {
            ;
        }
        document = new JsonObject("CardPaymentDailyReport", "");
        this.directory = directory;
        String s = System.getProperty("file.separator");
        // Appends the platform separator so the file name can be joined directly; a path that
        // already ends with it is left unchanged.
        if (!this.directory.endsWith(s)) {
            this.directory += s;
        }
        fileName = "report_" + dateFormatter.format2("yyyy.MM.dd_HH.mm") + ".xml";
        JsonObject mainElement = new JsonObject("Report", "");
        document.addChild(mainElement);
        JsonObject childElement = new JsonObject("Receipt", "");
        mainElement.addChild(childElement);
        childElement.put("Begin", "" + beginTime);
        childElement.put("End", "" + endTime);
        childElement.put("MID", merchantId);
        childElement.put("TID", terminalId);
        childElement = new JsonObject("Date", "");
        mainElement.addChild(childElement);
        childElement.put("Date", dateFormatter.format2("dd.MM.yyyy"));
        childElement.put("Hour", dateFormatter.format2("HH.mm"));
        childElement = new JsonObject("Sale", "");
        mainElement.addChild(childElement);
        childElement.put("Amount", saleAmount.format("0.00"));
        childElement.put("Number", Integer.toString(saleCount));
        childElement = new JsonObject("SaleCancel", "");
        mainElement.addChild(childElement);
        childElement.put("Amount", saleCancelAmount.format("0.00"));
        childElement.put("Number", Integer.toString(saleCancelCount));
        childElement = new JsonObject("Refund", "");
        mainElement.addChild(childElement);
        childElement.put("Amount", refundAmount.format("0.00"));
        childElement.put("Number", Integer.toString(refundCount));
        childElement = new JsonObject("RefundCancel", "");
        mainElement.addChild(childElement);
        childElement.put("Amount", refundCancelAmount.format("0.00"));
        childElement.put("Number", Integer.toString(refundCancelCount));
        childElement = new JsonObject("CashBack", "");
        mainElement.addChild(childElement);
        childElement.put("Amount", cashBackAmount.format("0.00"));
        childElement.put("Number", Integer.toString(cashBackCount));
        childElement = new JsonObject("DCCSale", "");
        mainElement.addChild(childElement);
        childElement.put("Amount", dccSaleAmount.format("0.00"));
        childElement.put("Number", Integer.toString(dccSaleCount));
        childElement = new JsonObject("DCCRefund", "");
        mainElement.addChild(childElement);
        childElement.put("Amount", dccRefundAmount.format("0.00"));
        childElement.put("Number", Integer.toString(dccRefundCount));
        mainElement = new JsonObject("Transations", "");
        document.addChild(mainElement);

        // Each transaction needs a non-null date here, since format2 is called on it for both Date
        // and Hour.
        for (Transaction t : transactions) {
            childElement = new JsonObject("Transation", "");
            mainElement.addChild(childElement);
            childElement.put("Amount", t.getAmount().format("0.00"));
            childElement.put("TransactionType", t.getType().toString());
            childElement.put("Date", t.getDate().format2("dd.MM.yyyy"));
            childElement.put("Hour", t.getDate().format2("HH.mm"));
            childElement.put("CardNumber", t.getCardNumber());
            childElement.put("CashBack", t.getCashBackAmount().format("0.00"));
            childElement.put("CardName", t.getCardName());
            childElement.put("DCCAmount", t.getDccAmount().format("0.00"));
            childElement.put("DCCConversionRate", t.getDccConversionRate().format("0.00"));
            childElement.put("CurrencyName", t.getCurrencyName());
            childElement.put("TransactionNumber", t.getTransactionNumber());
            childElement.put("AuthorizationCode", t.getAuthorizationCode());
            childElement.put("CardReadMethod", t.getCardReadMethod());
            childElement.put("AuthorizationMethod", t.getAuthorizationMethod());
        }

        LicenseXmlHandler handler = xmlWriterProvider.getXmlHandler();
        OutputStream oStream = new FileOutputStream(this.directory + fileName, false);
        handler.write(document, oStream, "UTF-8");
        oStream.close();
    }

    public void setDateFormatter(CalendarDate date) {
        dateFormatter = date;
    }

    /**
     * Only the first call takes effect, so the begin time stays the first one set, unlike
     * setEndTime, which always overwrites.
     */
    public void setBeginTime(String time) {
        if (beginTime == null) {
            beginTime = time;
        }
    }
}
