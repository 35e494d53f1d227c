package receipt;

import android.annotation.SuppressLint;
import app.ui.AppContext;
import app.db.DatabaseException;
import app.db.PosDatabase;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Decimal;
import discount.Discount;
import fiscal.printer2.FiscalPrinter;
import java.util.ArrayList;
import app.db.param.NamedValue;
import app.db.param.TypedValue2;
import app.db.param.ValueFactory;
import fiscal.text.StringUtils;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.UdrException;

@SuppressLint("DefaultLocale")
public class Receipt extends ReceiptBase implements Cloneable {
    private ArrayList<ReceiptItem> items = new ArrayList<>();
    private String postalCode;
    private Decimal totalBrutto;
    private Decimal totalNetto;
    private Decimal totalDiscount;
    private Decimal depositSold;
    private Decimal depositReturned;
    private Decimal cashTotal;
    private Decimal cardTotal;
    private Decimal totalPrepaid;
    private Decimal totalBill;
    private Decimal totalToPay;
    private PrinterStatus fiscalStatus;
    private Decimal valueDiscount;
    private Discount.RoundupMethod discountRoundupMethod;
    private CalendarDate operationDate;
    private CalendarDate closeDate;
    private CalendarDate lastUpdate;
    private int extType;
    private int externalId;
    private int printerNumber;
    private String textInfo;
    private int sequenceNumber;
    private int dokId;
    private String textComment;
    private String receiptAdvanceId;
    private ArrayList<ReceiptPayment> payments;
    private boolean itemsChanged;
    private String description;
    private String reference;
    private String remarks;
    private boolean vatMarkup;
    private int fiscalRevision;
    private String dataDodania;
    private FiscalPrinter.Settings printerSettings;
    private String externalNumber;
    private String externalName;
    private String externalNote;
    private String externalRef;

    public String buildUpdateSql(boolean includeCustomerName) {
        // jeśli trzeba, dodaje fragment SQL z CustomerId2Type oraz CustomerId2
        try {
            // The server clock is preferred so LastUpdate lines up with other rows written by the
            // database; if the server time cannot be read, the local clock is used.
            lastUpdate = AppContext.getSession().getDatabase().getServerTime();
        }  catch (DatabaseException e) {
            lastUpdate = DateUtils.now();
        }
        // Building the update SQL also stamps the receipt, so OperationDate and LastUpdate end up
        // equal; call this before toUpdateParams so those timestamps are bound with the new
        // values.
        operationDate = lastUpdate;
        StringBuilder b = new StringBuilder();

        b.append("UPDATE Receipt SET ");
        b.append("OperatorId = :OperatorId, ");
        b.append("Type = :Type, ");
        b.append("ShiftId = :ShiftId, ");
        b.append("CustomerId = :CustomerId, ");
        b.append("TaxPayerId = :TaxPayerId, ");
        b.append("IsActive = :IsActive, ");
        b.append("DocCounter = :DocCounter, ");
        b.append("DocNr = :DocNr, ");
        b.append("OperationDate = :OperationDate, ");
        b.append("TotalBrutto = :TotalBrutto, ");
        b.append("TotalNetto = :TotalNetto, ");
        b.append("TotalDiscount = :TotalDiscount, ");
        b.append("TotalToPay = :TotalToPay, ");
        b.append(includeCustomerName ? "CustomerId2Type = :CustomerId2Type, " : "");
        b.append(includeCustomerName ? "CustomerId2 = :CustomerId2, " : "");
        b.append("ExtType = :ExtType, ");
        b.append("LastUpdate = :LastUpdate ");
        // Only ReceiptId and PosId pick the row, so toUpdateParams must supply both; the other
        // placeholders must match the parameter names it adds, and CustomerId2Type and CustomerId2
        // appear only when includeCustomerName is true.
        b.append("WHERE ReceiptId = :ReceiptId AND PosId = :PosId");

        return b.toString();
    }

    public ArrayList<NamedValue> toInsertParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        // Return and invoice-correction documents store their brutto, netto and discount totals
        // negated; every other document type stores them as they are.
        boolean reverse = getParent() == PosDatabase.DocumentType.dtReturnToReceipt ||
                getParent() == PosDatabase.DocumentType.dtInvoiceCorrection;

        params.add(ValueFactory.createIntValue("PosId", this.number));
        params.add(ValueFactory.createIntValue("OperatorId", this.quantity));

        // Frozen and unknown documents are written with a typed null ShiftId instead of the
        // rounding field.
        if (this.parent == PosDatabase.DocumentType.dtFrozenReceipt || this.parent == PosDatabase.DocumentType.dtUnknown)
            params.add(ValueFactory.createValue("ShiftId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("ShiftId", this.rounding));

        // A zero id is written as a typed null instead of 0, so an unset customer leaves the
        // column empty.
        if (this.level == 0)
            params.add(ValueFactory.createValue("CustomerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("CustomerId", this.level));

        if (this.status == 0)
            params.add(ValueFactory.createValue("StoreId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("StoreId", this.status));

        if (this.limit == 0)
            params.add(ValueFactory.createValue("TaxPayerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("TaxPayerId", this.limit));

        params.add(ValueFactory.createIntValue("IsActive", this.enabled ? 1 : 0));
        params.add(ValueFactory.createIntValue("Type", this.parent.getValue()));
        params.add(ValueFactory.createIntValue("VatMarkup", this.vatMarkup ? 1 : 0));
        params.add(ValueFactory.createIntValue("DocCounter", this.code));

        params.add(ValueFactory.createString("DocNr", this.label));
        params.add(ValueFactory.createString("CustomerCard", this.note));
        params.add(ValueFactory.createString("PostalCode", this.postalCode));

        params.add(ValueFactory.createNumber("DepositSold", this.depositSold));
        params.add(ValueFactory.createNumber("DepositReturned", this.depositReturned));
        params.add(ValueFactory.createNumber("TotalPrepaid", this.totalPrepaid));

        params.add(ValueFactory.createNumber("TotalBill", this.totalBill));
        params.add(ValueFactory.createNumber("TotalToPay", this.totalToPay));
        // fiscalStatus and discountRoundupMethod must be non-null before insert, since their codes
        // are read directly.
        params.add(ValueFactory.createIntValue("PrinterStatus", this.fiscalStatus.getCode()));
        params.add(ValueFactory.createIntValue("PrinterNumber", this.printerNumber));

        params.add(ValueFactory.createNumber("ValueDiscount", this.valueDiscount));
        // The IsPending column is filled from fiscalRevision.
        params.add(ValueFactory.createIntValue("IsPending", this.fiscalRevision));
        params.add(ValueFactory.createIntValue("DiscountRoundupMethod", discountRoundupMethod.getCode()));
        params.add(ValueFactory.createIntValue("ExternalId", externalId));
        params.add(ValueFactory.createIntValue("ExtType", extType));

        // CustomerId2Type and CustomerId2 are always bound here; only the update SQL makes them
        // optional.
        params.add(ValueFactory.createIntValue("CustomerId2Type", type.getCode()));
        params.add(ValueFactory.createString("CustomerId2", typeName));

        Decimal v;

        v = this.totalBrutto;
        // For example, a correction with totalBrutto 12.50 is stored as -12.50.
        params.add(ValueFactory.createNumber("TotalBrutto", reverse ? v.negate() : v));

        v = this.totalNetto;
        params.add(ValueFactory.createNumber("TotalNetto", reverse ? v.negate() : v));

        v = this.totalDiscount;
        params.add(ValueFactory.createNumber("TotalDiscount", reverse ? v.negate() : v));

        // The KaucjaDRS columns are filled from cashTotal and cardTotal.
        params.add(ValueFactory.createNumber("KaucjaDRSSold", this.cashTotal));
        params.add(ValueFactory.createNumber("KaucjaDRSReturned", this.cardTotal));

        params.add(ValueFactory.createTimestamp("OperationDate", this.operationDate));
        params.add(ValueFactory.createTimestamp("LastUpdate", this.lastUpdate));
        // The Creation column takes closeDate, not operationDate.
        params.add(ValueFactory.createTimestamp("Creation", this.closeDate));

        return params;
    }

    public FiscalPrinter.Settings getPrinterSettings() {
        return printerSettings;
    }

    public int getExtType() {
        return extType;
    }

    public boolean isVatMarkup() {
        return vatMarkup;
    }

    /**
     * Parameters for the statement from buildUpdateSql. Names that statement does not use, such as
     * IsPending, and CustomerId2Type and CustomerId2 when the customer name is left out, are still
     * added here.
     */
    public ArrayList<NamedValue> toUpdateParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        // The same sign rule as on insert applies, so updated totals keep the sign they were first
        // stored with.
        boolean reverse = getParent() == PosDatabase.DocumentType.dtReturnToReceipt ||
                getParent() == PosDatabase.DocumentType.dtInvoiceCorrection;

        params.add(ValueFactory.createIntValue("OperatorId", this.quantity));

        if (this.parent == PosDatabase.DocumentType.dtFrozenReceipt || this.parent == PosDatabase.DocumentType.dtUnknown)
            params.add(ValueFactory.createValue("ShiftId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("ShiftId", this.rounding));

        if (this.level == 0)
            params.add(ValueFactory.createValue("CustomerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("CustomerId", this.level));

        if (this.limit == 0)
            params.add(ValueFactory.createValue("TaxPayerId", TypedValue2.ValueType.INTEGER));
        else
            params.add(ValueFactory.createIntValue("TaxPayerId", this.limit));

        params.add(ValueFactory.createIntValue("IsActive", this.enabled ? 1 : 0));
        params.add(ValueFactory.createIntValue("Type", this.parent.getValue()));

        params.add(ValueFactory.createIntValue("DocCounter", this.code));
        params.add(ValueFactory.createString("DocNr", this.label));
        params.add(ValueFactory.createNumber("TotalToPay", totalToPay));
        params.add(ValueFactory.createIntValue("ExtType", extType));

        params.add(ValueFactory.createIntValue("CustomerId2Type", type.getCode()));
        params.add(ValueFactory.createString("CustomerId2", typeName));

        params.add(ValueFactory.createIntValue("IsPending", this.fiscalRevision));

        // where clause
        params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
        params.add(ValueFactory.createIntValue("PosId", number));

        Decimal v;

        v = this.totalBrutto;
        params.add(ValueFactory.createNumber("TotalBrutto", reverse ? v.negate() : v));

        v = this.totalNetto;
        params.add(ValueFactory.createNumber("TotalNetto", reverse ? v.negate() : v));

        v = this.totalDiscount;
        params.add(ValueFactory.createNumber("TotalDiscount", reverse ? v.negate() : v));

        params.add(ValueFactory.createTimestamp("OperationDate", this.operationDate));
        params.add(ValueFactory.createTimestamp("LastUpdate", this.lastUpdate));

        return params;
    }

    public int getExternalId() {
        return externalId;
    }

    /**
     * When recalculate is false, the totals stay stale until recalculateTotals is called, which
     * lets a caller add several items and recompute once. itemsChanged is set in either case.
     */
    public void addItem(ReceiptItem item, boolean recalculate) {
        items.add(item);
        if (recalculate) {
            recalculateTotals();
        }
        itemsChanged = true;
    }

    /**
     * Builds the document structure with a Header holding HeaderId and HeaderData, plus an Items
     * table. closeDate, dataDodania, textComment, depositSold and depositReturned must be
     * non-null.
     */
    public Struct toDocument(int documentType,
                             int customerId,
                             int storeId,
                             int operatorId) throws DateException, UdrException {
        Decimal t;

        MapStruct document = new MapStruct();
        MapStruct header = new MapStruct();
        MapStruct headerId = new MapStruct();
        MapStruct headerData = new MapStruct();

        headerId.putInteger("NrSystemowy", receiptId);
        headerId.putString("NrDok", label);
        // The cash register number is always sent as -1.
        headerId.putInteger("NrKasy", -1);
        headerId.putInteger("TypDokumentu", documentType);
        headerId.putDate("CzasDokumentu", closeDate.toDate());
        headerId.putString("NazwaDokumentu", textInfo);

        if (dokId != 0)
            headerId.putInteger("DokId", dokId);

        // This is the net deposit, taken out of Netto and Razem so that deposits are not counted
        // as goods value. Podatek is brutto minus netto, so the deposit cancels out there. For
        // example, with brutto 123, netto 100, 10 sold and 4 returned: Netto is 94, Podatek is 23
        // and Razem is 117.
        t = depositSold.subtract(depositReturned);

        // An empty string means there is no date added. Otherwise the text must be in yyyy-MM-dd
        // form, or parse throws DateException.
        if (!dataDodania.isEmpty())
            headerData.putDate("DataDod", DateUtils.parse("yyyy-MM-dd", dataDodania).toDate());

        headerData.putDecimal("Netto", totalNetto.subtract(t).toBigDecimal());
        headerData.putDecimal("Podatek", totalBrutto.subtract(totalNetto).toBigDecimal());
        headerData.putDecimal("Razem", totalBrutto.subtract(t).toBigDecimal());
        headerData.putInteger("UzId", operatorId);
        headerData.putInteger("MagId", storeId);

        if (customerId != 0)
            headerData.putInteger("KontrId", customerId);

        if (!textComment.isEmpty())
            headerData.putString("TextComment", textComment);

        header.putStruct("HeaderId", headerId);
        header.putStruct("HeaderData", headerData);
        document.putStruct("Header", header);

        // This uses getAllItems rather than the items field directly. Storno lines are left out of
        // the document rows.
        ArrayList<ReceiptItem> items = getAllItems();
        ArrayList<Struct> rows = new ArrayList<>();
        for (ReceiptItem item: items) {
            if (!item.isStorno())
                rows.add(RecordUtils.toMutableStruct(item.toItemData()));
        }

        document.putTable("Items", RecordUtils.tableFromCollection(rows));
        return document;
    }

    public ReceiptItem getItem(int index) {
        return items.get(index);
    }

    /**
     * A post office print is needed whenever an advance id is set.
     */
    public boolean printPostOffice() {
        return !StringUtils.isEmpty(receiptAdvanceId);
    }
}
