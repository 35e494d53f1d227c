/*
 * Builds a cash-in or cash-out document from one amount in one currency and supplies the SQL and
 * named parameters that insert it as a Receipt row, plus description records for its free text.
 * The constructor converts the amount by the currency's rate and wraps it in one payment and one
 * currency line. It hands both to the base class and keeps the currency line's total as the stored
 * total. insertSql and parameters belong together, since parameters supplies exactly the
 * placeholders the statement names.
 */
package app.receipt;

import java.util.ArrayList;

import app.catalog.Currency2;
import app.catalog.PaymentForm;
import app.codes.CodeHolder;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DisplayData;
import fiscal.text.StringUtils;

public class CashReceipt extends ReceiptBase implements DisplayData {

    private final Currency2 document;
    private final Decimal amount;

    private final Receipt.TransactionType extTypeProvider;
    private final String description;

    private final Decimal totalAmount;

    public CashReceipt(int posId, int operatorId, int shiftId, int docCounter, String docNr, boolean isIncome, Decimal amount, Currency2 document, PaymentForm paymentForm, Receipt.TransactionType type, String description) {
        this.number = posId;
        this.operatorId = operatorId;
        this.shiftId = shiftId;
        this.code = docCounter;
        this.label = docNr;
        // isIncome picks the document type: true gives dtCashIn and false gives dtCashOut, and its
        // value is written to the Type column.
        this.documentType = isIncome ? PosDatabase.DocumentType.dtCashIn : PosDatabase.DocumentType.dtCashOut;
        this.document = document;
        // The field holds the converted value, for example 10 at a rate of 4.5 gives 45, while the
        // unconverted argument is still passed beside it to the payment and currency lines below.
        this.amount = amount.multiply(document.getRate());
        this.extTypeProvider = type;
        this.description = description;

        ArrayList<ReceiptPayment> payments = new ArrayList<>();
        ArrayList<ReceiptCurrency> currencies = new ArrayList<>();

        ReceiptPayment pay = new ReceiptPayment(this, document, paymentForm, this.amount, amount, Amounts.ZERO, Amounts.ZERO, "");
        ReceiptCurrency currency = new ReceiptCurrency(this, document,
                this.amount, amount);
        payments.add(pay);
        currencies.add(currency);
        super.setPaymentsAndCurrencies(payments, currencies);
        // The stored total comes from the currency line rather than from the amount field, and it
        // feeds both TotalBrutto and TotalToPay.
        totalAmount = currency.getTotalInCurrency();
    }

    public Struct[] getDescriptionRecords() {
        ArrayList<Struct> descriptors = new ArrayList<>();
        if (description!=null && !description.isEmpty()) {
            // Null or empty text yields an empty array; otherwise each piece from splitByLength
            // with a limit of 255 becomes one descriptor whose ordinal is its index.
            String[] descs = StringUtils.splitByLength(description, 255);
            for (int i = 0; i < descs.length; i++) {
                ReceiptDescriptor desc = new ReceiptDescriptor(this, DescriptionType.DescReceipRefundCashOutDescription, i, descs[i]);
                descriptors.add(desc.toRecord());
            }
        }
        return descriptors.toArray(new Struct[descriptors.size()]);
    }

    public String insertSql() {
        return "INSERT INTO Receipt (PosId, OperatorId, ShiftId, IsActive, Type, DocCounter, DocNr, OperationDate, CustomerCard, PostalCode," +
                " TotalBrutto, TotalNetto, TotalDiscount, DepositSold, DepositReturned, TotalPrepaid, TotalBill, TotalToPay," +
                " PrinterStatus, ValueDiscount, DiscountRoundupMethod, Creation, LastUpdate, ExtType)" +
                " VALUES (:PosId, :OperatorId, :ShiftId, :IsActive, :Type, :DocCounter, :DocNr, GETDATE(), '', ''," +
                " :TotalBrutto, 0, 0, 0, 0, 0, 0, :TotalToPay, 0, 0, '', GETDATE(), GETDATE(), :ExtType)";
    }

    public ArrayList<NamedValue> parameters() {
        ArrayList<NamedValue> values = new ArrayList<>();
        values.add(ValueFactory.createIntValue("PosId", this.number));
        values.add(ValueFactory.createIntValue("OperatorId", this.operatorId));
        values.add(ValueFactory.createIntValue("ShiftId", this.shiftId));
        values.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        values.add(ValueFactory.createIntValue("Type", documentType.getValue()));
        values.add(ValueFactory.createIntValue("DocCounter", code));
        values.add(ValueFactory.createString("DocNr", this.label));
        values.add(ValueFactory.createNumber("TotalBrutto", totalAmount));
        values.add(ValueFactory.createNumber("TotalToPay", totalAmount));
        values.add(ValueFactory.createIntValue("ExtType", extTypeProvider.getCode()));
        return values;
    }

    @Override
    public CodeHolder getHeader() {
        return document;
    }

    @Override
    public Decimal getAmount() {
        return null;
    }

    @Override
    public Decimal getDiscount() {
        return null;
    }

    @Override
    public Decimal getTax() {
        return null;
    }

    @Override
    public Decimal getNet() {
        return null;
    }

    @Override
    public Decimal getGross() {
        // Only the gross value is exposed for display, and it is the rate-converted amount rather
        // than totalAmount.
        return amount;
    }

}
