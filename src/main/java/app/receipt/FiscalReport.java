/*
 * Represents a fiscal report whose VAT totals are kept apart for receipts and invoices, and turns
 * it into insert SQL with parameters or a structured export record. VatEntry rows, built from
 * values or read from a database struct, are routed by addEntry into one of two lists, where
 * entries with an equal VAT rate are merged into one running total. For a report built from
 * values, fiscalReportId stays null until setFiscalReportId is called, and each VatEntry reads it
 * from its enclosing report when building parameters. toFiscalJson reads the sorted lists and
 * looks up POS numbers, operator and VAT rate external ids through the database.
 */
package app.receipt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.catalog.VatRateList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;

public class FiscalReport {

    /**
     * Codes stored in the Type column of FiscalReportVat; fromCode turns any unknown code, for
     * example 5, into ft99_Undefined instead of failing.
     */
    public enum FiscalType {
        ft00_Receipts(0),
        ft01_Invoices(1),
        ft99_Undefined(99);

        private final int code;

        FiscalType(int code) {
            this.code = code;
        }

        public static final FiscalType fromCode(int code) {
            for (FiscalType fiscalType : values()) {
                if (fiscalType.code == code) {
                    return fiscalType;
                }
            }
            return ft99_Undefined;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Declared non-static, so each entry belongs to one FiscalReport and takes posId and
     * fiscalReportId from it. brutto and vat are not final so addOrMerge can accumulate into an
     * existing entry.
     */
    public class VatEntry implements Comparable<VatEntry> {
        private Decimal brutto;
        private final FiscalType documentType;
        private Decimal vat;
        private final Decimal vatRate;

        public VatEntry(FiscalType documentType, Decimal vatRate, Decimal brutto, Decimal vat) {
            this.documentType = documentType;
            this.vatRate = vatRate;
            this.brutto = brutto;
            this.vat = vat;
        }

        public VatEntry(Struct struct) {
            Decimal rate;
            // VatRateValue is taken as a decimal rate. Otherwise VatRate is an integer scaled by
            // 100, so 2300 becomes 23.00, while a negative value is kept as it is. With neither
            // field the rate is zero.
            if (struct.hasField("VatRateValue")) {
                rate = Amounts.fromDecimal(struct.getBigDecimal("VatRateValue"));
            } else if (struct.hasField("VatRate")) {
                rate = Amounts.fromInt(struct.getInteger("VatRate"));
                if (!rate.isNegative()) {
                    rate = rate.divideHalfUp(Amounts.HUNDRED, 2);
                }
            } else {
                rate = Amounts.ZERO;
            }
            this.vatRate = rate;
            if (struct.hasField("Brutto")) {
                this.brutto = Amounts.fromDecimal(struct.getBigDecimal("Brutto"));
            } else {
                this.brutto = Amounts.ZERO;
            }
            if (struct.hasField("Vat")) {
                this.vat = Amounts.fromDecimal(struct.getBigDecimal("Vat"));
            } else {
                this.vat = Amounts.ZERO;
            }
            FiscalType documentType;
            // DocType holds a database document type, where invoices and invoice corrections map
            // to ft01_Invoices and every other type to ft00_Receipts. A Type field is instead read
            // as a FiscalType code, which may yield ft99_Undefined, and with neither field the
            // entry counts as a receipt.
            if (struct.hasField("DocType")) {
                switch (PosDatabase.DocumentType.fromValue(struct.getInteger("DocType"))) {
                    case dtInvoice:
                    case dtInvoiceCorrection:
                        documentType = FiscalType.ft01_Invoices;
                        break;
                    default:
                        documentType = FiscalType.ft00_Receipts;
                        break;
                }
            } else if (struct.hasField("Type")) {
                documentType = FiscalType.fromCode(struct.getInteger("Type"));
            } else {
                documentType = FiscalType.ft00_Receipts;
            }
            this.documentType = documentType;
        }



        @Override
        public int compareTo(VatEntry vatEntry) {
            // Ordering and merge matching use only the VAT rate; the document type is ignored
            // here, which is why addEntry separates by type before merging.
            return this.vatRate.compareTo2(vatEntry.vatRate);
        }

        public Decimal getBrutto() {
            return this.brutto;
        }

        public FiscalType getDocumentType() {
            return this.documentType;
        }

        public Decimal getVat() {
            return this.vat;
        }

        public Decimal getVatRate() {
            return this.vatRate;
        }

        public String insertSql() {
            return "INSERT INTO FiscalReportVat (PosId, FiscalReportId, Type, VatRateValue, Brutto, Vat) VALUES (:PosId, :FiscalReportId, :Type, :VatRateValue, :Brutto, :Vat)";
        }

        public ArrayList<NamedValue> parameters() {

            ArrayList<NamedValue> values = new ArrayList<>();
            values.add(ValueFactory.createIntegerValue("PosId", FiscalReport.this.posId ));
            // Read from the enclosing report at call time, so for a newly built report it is null
            // unless setFiscalReportId ran first.
            values.add(ValueFactory.createIntegerValue("FiscalReportId", FiscalReport.this.fiscalReportId));
            values.add(ValueFactory.createIntValue("Type", this.documentType.getCode()));
            values.add(ValueFactory.createNumber("VatRateValue", this.vatRate));
            values.add(ValueFactory.createNumber("Brutto", this.brutto));
            values.add(ValueFactory.createNumber("Vat", this.vat));
            return values;
        }
    }

    private final ArrayList<VatEntry> receipts = new ArrayList<>();
    private final ArrayList<VatEntry> invoices = new ArrayList<>();
    private final Integer type;
    private final Integer operatorId;
    private final Integer posId;
    private final Integer printoutCount;
    private final Integer receiptCount;
    private final Integer invoiceCount;
    private final CalendarDate reportDate;
    private final Integer fiscalReportNumber;
    private String externalId;
    private Integer fiscalReportId;

    public FiscalReport(int posId, int operatorId, CalendarDate reportDate, int fiscalReportNumber, int receiptCount, int invoiceCount, int printoutCount) {
        this.posId = posId;
        this.operatorId = operatorId;
        this.reportDate = reportDate;
        // Reports built from values get type 1 in this constructor.
        this.type = 1;
        this.fiscalReportNumber = fiscalReportNumber;
        this.receiptCount = receiptCount;
        this.invoiceCount = invoiceCount;
        this.printoutCount = printoutCount;
        this.externalId = "";
    }

    public FiscalReport(Struct struct) {
        // Each absent field becomes -1, except ReportDate, which becomes null, and ExternalId,
        // which becomes empty. PrintoutCount also falls back to -1 when the field exists but holds
        // null.
        Integer missing = -1;
        this.posId = struct.hasField("PosId") ? struct.getInteger("PosId") : missing;
        this.fiscalReportId = struct.hasField("FiscalReportId") ? struct.getInteger("FiscalReportId") : missing;
        this.operatorId = struct.hasField("OperatorId") ? struct.getInteger("OperatorId") : missing;
        this.reportDate = struct.hasField("ReportDate") ? DateUtils.fromDate(struct.getDate("ReportDate")) : null;
        this.type = struct.hasField("Type") ? struct.getInteger("Type") : missing;
        this.fiscalReportNumber = struct.hasField("FiscalReportNumber") ? struct.getInteger("FiscalReportNumber") : missing;
        this.receiptCount = struct.hasField("ReceiptCount") ? struct.getInteger("ReceiptCount") : missing;
        this.printoutCount = (struct.hasField("PrintoutCount") && struct.getInteger("PrintoutCount") != null) ? struct.getInteger("PrintoutCount") : -1;
        this.invoiceCount = struct.hasField("InvoiceCount") ? struct.getInteger("InvoiceCount") : missing;
        this.externalId = struct.hasField("ExternalId") ? struct.getString("ExternalId") : "";
    }

    // entries with the same VAT rate are summed up
    private void addOrMerge(ArrayList<VatEntry> entries, VatEntry vatEntry) {
        // The first entry with an equal rate absorbs the new amounts and the incoming object is
        // discarded, for example brutto 123 with vat 23 merged into 61.5 with vat 11.5 gives 184.5
        // with 34.5. When nothing matches, the entry is appended.
        Iterator<VatEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            VatEntry next = iterator.next();
            if (vatEntry.compareTo(next) == 0) {
                next.brutto = next.brutto.add2(vatEntry.brutto);
                next.vat = next.vat.add2(vatEntry.vat);
                return;
            }
        }
        entries.add(vatEntry);
    }

    public void addEntry(VatEntry vatEntry) {
        ArrayList<VatEntry> entries;
        switch (vatEntry.getDocumentType()) {
            case ft00_Receipts:
                entries = this.receipts;
                break;
            case ft01_Invoices:
                entries = this.invoices;
                break;
            // ft99_Undefined entries are dropped here and appear in no list or total.
            default:
                return;
        }
        addOrMerge(entries, vatEntry);
    }

    public Integer getFiscalReportId() {
        return this.fiscalReportId;
    }

    public Integer getFiscalReportNumber() {
        return this.fiscalReportNumber;
    }

    public Integer getInvoiceCount() {
        return this.invoiceCount;
    }

    public List<VatEntry> getReceipts() {
        // Sorts the stored list in place by VAT rate and returns that same list, so callers see
        // and can change the report's own entries.
        Collections.sort(this.receipts);
        return this.receipts;
    }

    public List<VatEntry> getInvoices() {
        Collections.sort(this.invoices);
        return this.invoices;
    }

    public Integer getOperatorId() {
        return this.operatorId;
    }

    public Integer getPosId() {
        return this.posId;
    }

    public Integer getPrintoutCount() {
        return this.printoutCount;
    }

    public Integer getReceiptCount() {
        return this.receiptCount;
    }

    public CalendarDate getReportDate() {
        return this.reportDate;
    }


    public Decimal getReceiptsTotal() {
        // Sums only brutto over the receipt entries; vat is not added, and an empty list gives
        // zero.
        Decimal total = Amounts.ZERO;
        Iterator<VatEntry> iterator = this.receipts.iterator();
        while (iterator.hasNext()) {
            total = total.add2(iterator.next().brutto);
        }
        return total;
    }

    public Decimal getInvoicesTotal() {
        // Same summation as getReceiptsTotal, over the invoice entries.
        Decimal total = Amounts.ZERO;
        Iterator<VatEntry> iterator = this.invoices.iterator();
        while (iterator.hasNext()) {
            total = total.add2(iterator.next().brutto);
        }
        return total;
    }

    public void setFiscalReportId(int fiscalReportId) {
        this.fiscalReportId = fiscalReportId;
    }

    public String insertSql() {
        // IsActive is fixed to 1 and both timestamps come from GETDATE(); the remaining
        // placeholders match the values built by parameters one to one.
        return "INSERT INTO FiscalReport (PosId, OperatorId, ReportDate, IsActive, Type, FiscalReportNumber, ReceiptCount, PrintoutCount, ExternalId, Creation, LastUpdate)" +
                " VALUES (:PosId, :OperatorId, :ReportDate, 1, :Type, :FiscalReportNumber, :ReceiptCount, :PrintoutCount, :ExternalId, GETDATE(), GETDATE())";
    }

    public ArrayList<NamedValue> parameters() {
        ArrayList<NamedValue> values = new ArrayList<>();
        values.add(ValueFactory.createIntegerValue("PosId", this.posId));
        values.add(ValueFactory.createIntegerValue("OperatorId", this.operatorId));
        values.add(ValueFactory.createTimestamp("ReportDate", this.reportDate));
        values.add(ValueFactory.createIntegerValue("Type", this.type));
        values.add(ValueFactory.createIntegerValue("FiscalReportNumber", this.fiscalReportNumber));
        values.add(ValueFactory.createIntegerValue("ReceiptCount", this.receiptCount));
        values.add(ValueFactory.createIntegerValue("PrintoutCount", this.printoutCount));
        values.add(ValueFactory.createString("ExternalId", this.externalId));
        return values;
    }

    public Struct toFiscalJson(PosDatabase posDatabase) throws DatabaseException, UdrException {

        MapStruct mapStruct = new MapStruct();
        mapStruct.putDate("ReportTime", getReportDate().toDate());
        // The exported PosId is the POS number looked up from the stored id, not the stored id
        // itself, and the operator's external id is looked up the same way from operatorId.
        mapStruct.putInteger("PosId", posDatabase.getPosList().getById(getPosId()).getNumber());
        mapStruct.putInteger("FRSystemNumber", getFiscalReportId());
        mapStruct.putInteger("Number", getFiscalReportNumber());
        VatRateList vatRates = posDatabase.getVatRates(true, true, true);
        mapStruct.putString("OperatorExtId", posDatabase.getOperators(false, true, true).findById(this.operatorId).getExternalId());
        // getReceipts sorts the list, so the VatInfo rows come out ordered by VAT rate.
        ArrayList<MapStruct> receiptVatInfo = new ArrayList<MapStruct>(getReceipts().size());

        for (VatEntry vatEntry : getReceipts()) {
            MapStruct vatInfo = new MapStruct();
            // VAT rates are found by an integer key. A non-negative rate is scaled by 100, for
            // example 23.00 becomes 2300, which undoes the VatRate division in VatEntry, while a
            // negative rate is passed unchanged. Brutto and VatValue are rounded half-up to two
            // decimals.
            vatInfo.putString("VatExtId", vatRates.getByRate((vatEntry.getVatRate().intValue() < 0 ? vatEntry.getVatRate() : vatEntry.getVatRate().multiply(Amounts.HUNDRED)).intValue()).getExternalId());
            vatInfo.putDecimal("Brutto", vatEntry.getBrutto().roundHalfUp(2).toBigDecimal());
            vatInfo.putDecimal("VatValue", vatEntry.getVat().roundHalfUp(2).toBigDecimal());
            receiptVatInfo.add(vatInfo);
        }

        mapStruct.putTable("VatInfo", RecordUtils.tableFromCollection(receiptVatInfo));

        ArrayList<MapStruct> invoiceVatInfo = new ArrayList<MapStruct>(getInvoices().size());

        // Same mapping as the receipt loop, written to the separate VatInfoInvoices table.
        for (VatEntry vatEntry : getInvoices()) {
            MapStruct vatInfo = new MapStruct();
            vatInfo.putString("VatExtId", vatRates.getByRate((vatEntry.getVatRate().intValue() < 0 ? vatEntry.getVatRate() : vatEntry.getVatRate().multiply(Amounts.HUNDRED)).intValue()).getExternalId());
            vatInfo.putDecimal("Brutto", vatEntry.getBrutto().roundHalfUp(2).toBigDecimal());
            vatInfo.putDecimal("VatValue", vatEntry.getVat().roundHalfUp(2).toBigDecimal());
            invoiceVatInfo.add(vatInfo);
        }

        mapStruct.putTable("VatInfoInvoices", RecordUtils.tableFromCollection(invoiceVatInfo));
        return mapStruct;
    }
}
