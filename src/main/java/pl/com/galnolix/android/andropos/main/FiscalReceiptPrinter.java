package pl.com.galnolix.android.andropos.main;

import app.catalog.Currency2;
import app.catalog.Customer;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.catalog.Product;
import app.catalog.ProductType;
import app.catalog.UnitName;
import app.catalog.VatRateList;
import app.ui.AppContext;
import datetime.CalendarDate;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase.DocumentType;
import decimal.Amounts;
import decimal.Decimal;
import device2.DeviceTypeDetector.DeviceType;
import discount.ReceiptTypes;
import driver.DeviceDriver;
import app.devicedb.AppException;
import app.info.CardIssueException;
import app.info.Quad;
import app.solsatra.ReceiptLinesBuilder;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.PrinterException;
import fiscal.printer2.PrinterFactory;
import fiscal.printer2.ReceiptInfo;
import fiscal.printer2.ReceiptRow;
import fiscal.printer2.ReportSource;
import app.receipt.FiscalReport;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;

/**
 * Obsługa wydruku paragonów, faktur i raportów na drukarce fiskalnej.
 */
public class FiscalReceiptPrinter implements DeviceDriver {

    /**
     * Adapts a catalog VAT rate plus the letter chosen by the caller to the printer's rate
     * interface; the value and flag are read once in the constructor and returned unchanged
     * afterwards.
     */
    private class VatRate implements FiscalPrinter.VatRate {

        private final Decimal       value;              // wartość stawki
        private final boolean       vatIncluded;
        private final char          vatSymbol;          // symbol stawki

        /**
         * Tworzy stawkę podatku z podanych wartości.
         * @param source    Definicja stawki VAT
         * @param symbol    Symbol stawki VAT
         */
        private VatRate(app.catalog.VatRate source, char symbol) {
            value = source.getValue();
            // The flag reported by isExempt is taken from isZeroRate of the source rate, so a
            // zero-rate definition is presented to the printer as exempt.
            vatIncluded = source.isZeroRate();
            vatSymbol = symbol;
        }

        @Override
        public Decimal getValue() {
            return value;
        }

        @Override
        public boolean isExempt() {
            return vatIncluded;
        }

        @Override
        public char getSymbol() {
            return vatSymbol;
        }
    }

    /**
     * Opisuje nazwę, wartość i sposób naliczenia rabatu.
     */
    private class NamedValue implements FiscalPrinter.Discount {

        /**
         * Discount passed with each line and with each receipt total; the class uses kind NONE
         * with a zero amount and an empty name to mean no discount at all.
         */
        private final FiscalPrinter.DiscountType   kind;
        private final Decimal amount;
        private final String name;

        private NamedValue(FiscalPrinter.DiscountType kind, Decimal amount, String name) {
            this.kind = kind;
            this.amount = amount;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Decimal getValue() {
            return amount;
        }

        @Override
        public FiscalPrinter.DiscountType getType() {
            return kind;
        }
    }

    /**
     * Podsumowanie płatności rachunku w jednej walucie.
     */
    private class ReceiptTotals implements FiscalPrinter.SaleItem {

        /**
         * One instance exists per payment currency, built by buildPaymentSummaries; the per-kind
         * fields hold amounts in the default currency, while inCurrency holds the same payments
         * summed in the payment's own currency.
         */
        private final Currency2      source;            // definicja waluty

        /**
         * Amount and change fields start at zero, so getters for payment kinds that never occurred
         * return zero instead of null.
         */
        private Decimal cashAmount      = Amounts.ZERO, // wartość płatności gotówką
                       cashChange      = Amounts.ZERO; // reszta w gotówce

        private Decimal cardAmount      = Amounts.ZERO; // wartość płatności kartą płatniczą
        /**
         * One entry per card payment in the order the payments were added; getCards returns them
         * in that order.
         */
        private final ArrayList<PaymentEntry>
                      cardPayments     = new ArrayList<>();
        private Decimal cardChange      = Amounts.ZERO; // reszta w kartach

        private Decimal transferAmount  = Amounts.ZERO; // wartość płatności przelewem
        private Decimal transferChange  = Amounts.ZERO; // reszta w przelewach

        private Decimal checkAmount     = Amounts.ZERO; // wartość płatności czekiem
        private Decimal checkChange     = Amounts.ZERO; // reszta w czekach

        private Decimal creditAmount    = Amounts.ZERO; // wartość płatności na kredyt
        private Decimal creditChange    = Amounts.ZERO; // reszta na kredyt

        private Decimal couponAmount    = Amounts.ZERO; // wartość płatności kuponami
        private final ArrayList<PaymentEntry>
                      couponPayments   = new ArrayList<>();
        private Decimal couponChange    = Amounts.ZERO; // reszta w kuponach

        private Decimal otherAmount     = Amounts.ZERO; // wartość płatności innymi
        private final ArrayList<PaymentEntry>
                      otherPayments    = new ArrayList<>();
        private Decimal otherChange     = Amounts.ZERO; // reszta w płatnościach innych

        /**
         * These two sums use the payment-currency values (ValueInCurrency, ChangeInCurrency),
         * whereas getTotal and getChange add up the default-currency amounts of the individual
         * kinds.
         */
        private Decimal totalAmount     = Amounts.ZERO; // suma płatności
        private Decimal totalChange     = Amounts.ZERO; // suma reszt

        // wartości płatności w walucie płatności i ostatnie referencje, wg rodzaju płatności
        private final HashMap<app.db.PosDatabase.PaymentType, Decimal> inCurrency = new HashMap<>();
        /**
         * Only the description of the most recent payment of each kind is kept here, because
         * addInCurrency overwrites the entry on every call.
         */
        private final HashMap<app.db.PosDatabase.PaymentType, String> references = new HashMap<>();

        private ReceiptTotals(Currency2 source) {
            this.source = source;
        }

        /**
         * Adds the payment-currency value to the running sum of its kind and replaces the stored
         * reference. Example: card payments of 10 and 15 with descriptions A then B give
         * getCardInCurrency 25 and getCardCode B.
         */
        private void addInCurrency(ReceiptPayment payment) {
            app.db.PosDatabase.PaymentType kind = payment.getPaymentForm().getType();
            inCurrency.put(kind, inCurrency(kind).add2(payment.getValueInCurrency()));
            references.put(kind, payment.getDescription());
        }

        /**
         * A kind with no payments yet has no map entry and reads as zero, which also seeds the
         * first add2 in addInCurrency.
         */
        private Decimal inCurrency(app.db.PosDatabase.PaymentType kind) {
            Decimal value = inCurrency.get(kind);
            return value != null ? value : Amounts.ZERO;
        }

        /**
         * Returns an empty string for kinds that had no payment, so the card, check and credit
         * reference getters never return null.
         */
        private String reference(app.db.PosDatabase.PaymentType kind) {
            String value = references.get(kind);
            return value != null ? value : "";
        }

        @Override
        public Decimal getCashInCurrency() {
            return inCurrency(app.db.PosDatabase.PaymentType.pt00_Cash);
        }

        @Override
        public Decimal getCreditInCurrency() {
            return inCurrency(app.db.PosDatabase.PaymentType.pt01_Credit);
        }

        @Override
        public Decimal getCardInCurrency() {
            return inCurrency(app.db.PosDatabase.PaymentType.pt02_Card);
        }

        @Override
        public Decimal getCheckInCurrency() {
            return inCurrency(app.db.PosDatabase.PaymentType.pt03_Check);
        }

        @Override
        public Decimal getCouponInCurrency() {
            return inCurrency(app.db.PosDatabase.PaymentType.pt04_Coupon);
        }

        @Override
        public Decimal getMoneyTransferInCurrency() {
            return inCurrency(app.db.PosDatabase.PaymentType.pt05_Moneytransfer);
        }

        @Override
        public Decimal getResidualInCurrency() {
            return inCurrency(app.db.PosDatabase.PaymentType.pt06_Other);
        }

        @Override
        public String getCardCode() {
            return reference(app.db.PosDatabase.PaymentType.pt02_Card);
        }

        @Override
        public String getCheckNumber() {
            return reference(app.db.PosDatabase.PaymentType.pt03_Check);
        }

        @Override
        public String getCreditCardCode() {
            return reference(app.db.PosDatabase.PaymentType.pt01_Credit);
        }

        /**
         * Dodaje płatność na rachunku do podsumowania.
         * @param payment   Dane płatności
         */
        private void addPayment(ReceiptPayment payment) {
            // addInCurrency runs before the switch for every payment, so a kind not matched by any
            // case below still reaches inCurrency and the totals at the end, just without a
            // per-kind amount.
            addInCurrency(payment);
            switch (payment.getPaymentForm().getType()) {
                case pt00_Cash:
                    cashAmount  = cashAmount.add2(payment.getValue());
                    cashChange  = cashChange.add2(payment.getChange());
                    break;
                case pt01_Credit:
                    creditAmount = creditAmount.add2(payment.getValue());
                    creditChange = creditChange.add2(payment.getChange());
                    break;
                case pt02_Card:
                    cardAmount = cardAmount.add2(payment.getValue());
                    cardChange = cardChange.add2(payment.getChange());
                    // Only card, coupon and other payments keep a named entry; each stores the
                    // payment-currency value as its amount and the default-currency value as its
                    // value, matching the PaymentEntry javadoc.
                    cardPayments.add(new PaymentEntry(
                        payment.getPaymentForm().getName(), payment.getValueInCurrency(), payment.getValue(), payment.getDescription()));
                    break;
                case pt03_Check:
                    checkAmount = checkAmount.add2(payment.getValue());
                    checkChange = checkChange.add2(payment.getChange());
                    break;
                case pt04_Coupon:
                    couponAmount = couponAmount.add2(payment.getValue());
                    couponChange = couponChange.add2(payment.getChange());
                    couponPayments.add(new PaymentEntry(
                        payment.getPaymentForm().getName(), payment.getValueInCurrency(), payment.getValue(), payment.getDescription()));
                    break;
                case pt05_Moneytransfer:
                    transferAmount = transferAmount.add2(payment.getValue());
                    transferChange = transferChange.add2(payment.getChange());
                    break;
                case pt06_Other:
                    otherAmount = otherAmount.add2(payment.getValue());
                    otherChange = otherChange.add2(payment.getChange());
                    otherPayments.add(new PaymentEntry(
                        payment.getPaymentForm().getName(), payment.getValueInCurrency(), payment.getValue(), payment.getDescription()));
                    break;
            }
            // Totals are summed after the switch, in the payment currency, independently of which
            // kind branch ran.
            totalAmount = totalAmount.add2(payment.getValueInCurrency());
            totalChange = totalChange.add2(payment.getChangeInCurrency());
        }

        @Override
        public boolean isDefaultCurrency() {
            return source.isDefault();
        }

        /**
         * Title, note and comment are empty for every payment summary built here.
         */
        public String getTitle() {
            return "";
        }

        public String getNote() {
            return "";
        }

        public String getComment() {
            return "";
        }

        @Override
        public String getCurrencyCode()             {
            return source.getCode();
        }

        @Override
        public Decimal getCurrencyRate() {
            return source.getRate();
        }

        @Override
        public Decimal getTotalInCurrency() {
            return totalAmount;
        }

        @Override
        public Decimal getChangeInCurrency() {
            return totalChange;
        }

        @Override
        public Decimal getTotal() {
            // Sums the default-currency amounts of all seven kinds. Example: cash 50 and card 30
            // give 80, whatever was recorded in inCurrency.
            return  Amounts.ZERO
                        .add2(cashAmount)
                        .add2(cardAmount)
                        .add2(transferAmount)
                        .add2(checkAmount)
                        .add2(creditAmount)
                        .add2(couponAmount)
                        .add2(otherAmount);
        }

        @Override
        public Decimal getChange() {
            // Same sum as getTotal but over the change fields; change is recorded per kind by
            // addPayment from getChange.
            return  Amounts.ZERO
                        .add2(cashChange)
                        .add2(cardChange)
                        .add2(transferChange)
                        .add2(checkChange)
                        .add2(creditChange)
                        .add2(couponChange)
                        .add2(otherChange);
        }

        @Override
        public Decimal getCash() {
            return cashAmount;
        }

        public Decimal getCashChange() {
            return cashChange;
        }

        @Override
        public Decimal getCard() {
            return cardAmount;
        }

        public Decimal getCardChange() {
            return cardChange;
        }

        @Override
        public Decimal getMoneyTransfer() {
            return transferAmount;
        }

        public Decimal getTransferChange() {
            return transferChange;
        }

        @Override
        public Decimal getCheck() {
            return checkAmount;
        }

        public Decimal getCheckChange() {
            return checkChange;
        }

        @Override
        public Decimal getCredit() {
            return creditAmount;
        }

        public Decimal getCreditChange() {
            return creditChange;
        }

        @Override
        public Decimal getCoupon() {
            return couponAmount;
        }

        public Decimal getCouponChange() {
            return couponChange;
        }

        @Override
        public Decimal getResidual() {
            return otherAmount;
        }

        public Decimal getOtherChange() {
            return otherChange;
        }

        /**
         * Voucher, mobile, bonus and prepayment figures are not collected by addPayment and report
         * zero.
         */
        public Decimal getVoucherChange() {
            return Amounts.ZERO;
        }

        public Decimal getMobileAmount() {
            return Amounts.ZERO;
        }

        public Decimal getBonusAmount() {
            return Amounts.ZERO;
        }

        public Decimal getBonusChange() {
            return Amounts.ZERO;
        }

        public Decimal getVoucherAmount() {
            return Amounts.ZERO;
        }

        public Decimal getPrepaymentAmount() {
            return Amounts.ZERO;
        }

        public Decimal getPrepaymentChange() {
            return Amounts.ZERO;
        }

        @Override
        public FiscalPrinter.NamedAmount[] getCards() {
            // The array is sized from the list so toArray fills it directly; with no card payments
            // the result is an empty array, never null.
            return cardPayments.toArray(new FiscalPrinter.NamedAmount[cardPayments.size()]);
        }

        @Override
        public FiscalPrinter.NamedAmount[] getCoupons() {
            return couponPayments.toArray(new FiscalPrinter.NamedAmount[couponPayments.size()]);
        }

        @Override
        public FiscalPrinter.NamedAmount[] getExtraAmounts() {
            return otherPayments.toArray(new FiscalPrinter.NamedAmount[otherPayments.size()]);
        }

        /**
         * One named payment: the amount in the payment's currency (getAmount, as FiscalDataMapper
         * sends it: ValueInCurrency) and the amount paid in the default currency (getValue).
         */
        private class PaymentEntry implements FiscalPrinter.NamedAmount {   // Pojedyncza płatność

            /**
             * paymentName and reference come from the payment form name and the payment
             * description at the time addPayment ran.
             */
            private final String paymentName,   // nazwa płatności
                                 reference;     // referencja płatności
            /**
             * baseValue is the value in the payment's currency and paymentValue the value in the
             * default currency, as passed by addPayment.
             */
            private final Decimal baseValue,
                                  paymentValue;  // wartość płatności

            private PaymentEntry(String paymentName, Decimal baseValue, Decimal paymentValue, String reference) {
                this.paymentName = paymentName;
                this.baseValue = baseValue;
                this.paymentValue = paymentValue;
                this.reference = reference;
            }

            @Override
            public Decimal getAmount() {
                return baseValue;
            }

            @Override
            public String getName() {
                return paymentName;
            }

            @Override
            public Decimal getValue() {
                return paymentValue;
            }
        }
    }

    /**
     * Implementuje wiersz tekstowy wydruku.
     */
    private class PrintTextLine implements FiscalPrinter.AdditionalInfo {

        /**
         * Getters map the stored flags onto the printer interface: isBold reports doubleSize and
         * isUnderlined reports wrapLines, so callers pick flags by these positions, not by their
         * names.
         */
        private final AdditionalInfo.PrintLineType   type;           // typ wiersza
        private final String        text;           // zawartość wiersza
        private final boolean       centered,       // centruj wiersz
                                    wrapLines,      // dziel tekst do limitu linii
                                    doubleSize;     // powiększ czcionkę

        /**
         * Plain line with all three flags false; buildTextLines uses it for tax-id and customer
         * card lines.
         */
        private PrintTextLine(AdditionalInfo.PrintLineType type, String text) {
            this.type = type;
            this.text = text;
            centered = wrapLines = doubleSize = false;
        }

        /**
         * Argument order is wrapLines, centered, doubleSize; buildTextLines mostly passes (true,
         * false, false), which sets only wrapLines.
         */
        private PrintTextLine(
           AdditionalInfo.PrintLineType type,
                                 String text,
                                 boolean wrapLines,
                                 boolean centered,
                                 boolean doubleSize) {
            this.type = type;
            this.text = text;
            this.wrapLines = wrapLines;
            this.centered = centered;
            this.doubleSize = doubleSize;
        }

        @Override
        public AdditionalInfo.PrintLineType getType() {
            return type;
        }

        @Override
        public String getValue() {
            return text;
        }

        @Override
        public boolean isBold() {
            return doubleSize;
        }

        @Override
        public boolean isCentered() {
            return centered;
        }

        @Override
        public boolean isUnderlined() {
            return wrapLines;
        }
    }

    /**
     * Dane operatora przekazywane do drukarki. Brakujące wartości
     * zwracane są jako pusty tekst.
     */
    public static class OperatorInfo implements FiscalPrinter.Cashier {

        /**
         * May be null: every getter then returns an empty string, and null name parts of a present
         * operator are also returned as empty strings.
         */
        private final Operator operator;

        public OperatorInfo(Operator operator) {
            this.operator = operator;
        }

        @Override
        public String getFamilyName() {
            return ((operator == null) || (operator.getFamilyName() == null)) ? "" : operator.getFamilyName();
        }

        @Override
        public String getDbId() {
            // Numeric operator id converted to text; empty only when there is no operator.
            return (operator != null) ? String.valueOf(operator.getOperatorId()) : "";
        }

        @Override
        public String getExternalId() {
            return ((operator == null) || (operator.getExternalId() == null)) ? "" : operator.getExternalId();
        }

        @Override
        public String getFirstName() {
            return ((operator == null) || (operator.getFirstName() == null)) ? "" : operator.getFirstName();
        }

        @Override
        public String getName() {
            return ((operator == null) || (operator.getLoginName() == null)) ? "" : operator.getLoginName();
        }
    }

    /**
     * Every printer call of this class goes through this driver; it is also exposed through
     * getPrinter.
     */
    private final FiscalPrinter printer;    // Sterownik drukarki fiskalnej

    /**
     * Firmware text read once by getStatusText and reused afterwards, including an empty result
     * when the printer reported no version info.
     */
    private String              cachedText = null;

    /**
     * openByDefault is the value receiptOpen returns to after a complete print or a reset;
     * gastroMode changes how sets and their components are listed by orderedReceiptLines.
     */
    private final boolean       openByDefault,  // Domyślny stan drukowania rachunku
                            gastroMode;     // Tryb gastronomiczny

    /**
     * Set when sellLine has printed the header; while false, printCompleteReceipt prints the
     * header and all lines itself.
     */
    private boolean         receiptStarted; // Rozpoczęto rachunek

    /**
     * Set by beginTransaction or beginReceipt and passed to every line, storno and closing call,
     * so those calls must follow one of the begin calls.
     */
    private FiscalPrinter.Receipt          receiptHandle = null;   // Uchwyt do rachunku na drukarce fiskalnej

    /**
     * While receiptOpen is false, startReceipt, sellLine, modifyReceiptLine and cancelReceiptLine
     * do nothing; printer errors set it to false. linesModified forces printCompleteReceipt to
     * cancel and reprint.
     */
    private boolean receiptOpen = true,     // Drukowanie rachunku jest aktywne
                    linesModified;  // na rachunku modyfikowano linie
    /**
     * Clones of lines sent during the current receipt, keyed by item UUID; modifyReceiptLine looks
     * up the previous version here and allLinesNonFiscal checks what has been printed so far.
     */
    private HashMap<UUID, ReceiptItem>      // Linie ostatnio drukowanego rachunku
                        lineMap = new HashMap<>();

    /**
     * lineCount grows in addReceiptLine while receiptOpen is true, storno lines included, and is
     * zeroed by resetLineCounter at the start of each receipt.
     */
    private int lineCount = 0,  // Liczba linii na bieżącym rachunku
                lineLimit;      // Maksymalna liczba linii na rachunku

    /**
     * Built on the first margin-rate line and then reused for the lifetime of this object.
     */
    private VatRate vatCache = null;    // Stawka marżowa VAT

    /**
     * Tworzy obiekt.
     *
     * @param printer   Sterownik drukarki fiskalnej
     * @param lineLimit Maksymalna liczba pozycji na rachunku; wartość spoza zakresu
     *                  drukarki zastępowana jest limitem drukarki
     */
    FiscalReceiptPrinter(FiscalPrinter printer, boolean openByDefault, int lineLimit, boolean gastroMode) {
        // The printer is stored before lineLimit is computed because the limit check reads
        // getMaxLinesCount from it.
        this.printer = printer;
        this.openByDefault = openByDefault;
        this.gastroMode = gastroMode;
        // Starting state of the incremental session: open as configured, with no header printed
        // and no modifications yet.
        receiptOpen = openByDefault;
        receiptStarted = false;
        linesModified = false;
        // A limit of zero or less, or one above the printer maximum, is replaced by the printer
        // maximum. For example 0 or 999 become getMaxLinesCount(), while 50 stays 50 when the maximum
        // is higher.
        this.lineLimit = (lineLimit <= 0) || (lineLimit > printer.getMaxLinesCount())
                ? printer.getMaxLinesCount() :
                 lineLimit;
    }

    /**
     * Dokonuje wydruku paragonu.
     * @param receipt   Definicja paragonu do wydrukowania
     * @throws AppException Błąd wydruku
     */
    public void printReceipt(Receipt receipt) throws AppException {
        // Reprints a stored receipt from its view model instead of the incremental session; any
        // document left open on the printer is cancelled first so the new one can begin.
        try {
            // Zamknij wszelkie otwarte na drukarce dokumenty
            if (printer.isReceiptOpen()) {
                printer.cancelReceipt();
            }
            // When the printer reports isCashCalculated the method returns without printing
            // anything.
            if (printer.isCashCalculated()) return;

            // The view model is built from the database and the result of checkKsefConfig; both
            // print branches below work only from this model and the payment summaries.
            Receipt.InvoicePrintModel model = receipt.createView(
                    TAppAndroPos.getInstance().getDatabase2(),
                    TAppAndroPos.getInstance().checkKsefConfig()
            );

            // With no buyer, a receipt not yet fiscalized is not printed at all; otherwise it is
            // printed once with the flag set to true, as every later copy is.
            if (model.isBuyerNone()) {
                if (receipt.getFiscalStatus() != Receipt.FiscalStatus.ps0_NotFiscalized)
                    printer.queryStatus(model, buildPaymentSummaries(receipt), true);
                return;
            }

            // In simplified mode the receipt is rendered as plain text lines at the printer's line
            // width and sent as a non-fiscal printout.
            boolean posPrinter = model.isSimplifiedMode();

            if (posPrinter) {
                ReceiptLinesBuilder builder =
                        new ReceiptLinesBuilder(model, printer.getCharsPerLine());
                // buildLines(false) is used only for the first print of a receipt not yet
                // fiscalized, followed by copyCountFor copies built with true. Example:
                // copyCountFor 2 gives three printouts; an already fiscalized receipt gives one.
                if (receipt.getFiscalStatus() == Receipt.FiscalStatus.ps0_NotFiscalized) {
                    printer.printNonFiscalItems(null, builder.buildLines(false));
                    for (int i = 0; i < model.copyCountFor(); i++) printer.printNonFiscalItems(null, builder.buildLines(true));
                } else {
                    printer.printNonFiscalItems(null, builder.buildLines(true));
                }
            } else {
            // Same pattern as the simplified branch, through queryStatus: false for the first
            // print of a receipt not yet fiscalized, true for each copy and for an already
            // fiscalized receipt.
            if (receipt.getFiscalStatus() == Receipt.FiscalStatus.ps0_NotFiscalized) {
                printer.queryStatus(model, buildPaymentSummaries(receipt), false);
                for (int i = 0; i < model.copyCountFor(); i++)
                    printer.queryStatus(model, buildPaymentSummaries(receipt), true);
            } else {
                printer.queryStatus(model, buildPaymentSummaries(receipt), true);
            }
            }

        } catch(PrinterException ex) {
            // A cancel is attempted and its own failure ignored, so the AppException always wraps
            // the first printer error.
            try {
                printer.cancelReceipt();
            } catch (PrinterException ex2) {}
            throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorPrintingReceipt), ex);
        }
    }

    /**
     * Drukuj fakturę.
     * @param receipt               Definicja paragonu do wydrukowania
     * @param invoiceNumber         Numer faktury
     * @param linkLoyaltyCardToSale Dodaj do wydruku informację o punktach lojalnościowych
     * @param pointsQuantity        Liczba naliczonych punktów w bieżącej transakcji
     * @param totalQuantity         Saldo punktów na koncie klienta
     * @param pointsGain            Liczba punktów przydzielonych za bieżącą transakcję
     * @param pointsLoss            Liczba punktów utraconych w bieżącej transakcji
     * @throws Exception            Błąd
     */
    public void printInvoice(
                    Receipt receipt,
                    int invoiceNumber,
                    boolean linkLoyaltyCardToSale,
                    int pointsQuantity,
                    int totalQuantity,
                    int pointsGain,
                    int pointsLoss) throws Exception {

        // Only PrinterException is turned into AppException here; the empty-receipt exception and
        // any other failure propagate unchanged.
        try {
            // Zamknij wszelkie otwarte na drukarce dokumenty
            if (printer.isReceiptOpen()) {
                printer.cancelReceipt();
            }

            // Sprawdź czy na rachunku są pozycje sprzedażne
            boolean isNonEmpty = false;
            // The scan continues over all items even after a match; the result is true when at
            // least one line is neither storno nor a package. Example: a receipt with only
            // packages, or only storno lines, is rejected.
            for (int i = 0; i < receipt.getItemCount(); i++) {
                ReceiptItem item = receipt.getItem(i);
                if ((!item.isStorno()) && (!item.getProductInfo().getProductType().isPackage())) {
                    isNonEmpty = true;
                }
            }
            if (!isNonEmpty) {
                throw new Exception("Brak towarów na rachunku");
            }

            // Uzyskaj definicje nabywców
            Customer buyer = null, recipient = null;   // Kupujący i odbierający
            // Database failures while loading the buyer or the recipient are logged and leave that
            // party null, which is then passed to beginReceipt as it is.
            try {
                buyer = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(
                        receipt.getCustomerId(), false);
            } catch (DatabaseException ex) {
                AppContext.getLogger().log(Level.SEVERE, ex.getMessage());
            }
            try {
                recipient = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(
                        receipt.getTaxPayerId(), false);
            } catch (DatabaseException ex) {
                AppContext.getLogger().log(Level.SEVERE, ex.getMessage());
            }

            // An empty row object goes to beginReceipt as the customer information.
            ReceiptRow customerInfo = new ReceiptRow();

            // Rozpocznij transakcję wydrukiem nagłówka i danych faktury
            List<ReceiptPayment> payments = receipt.getPayments();
            // Only the first payment's form name is printed in the header; without payments the
            // text is "-".
            String paymentName = payments.size() > 0? payments.get(0).getPaymentForm().getName() : "-";
            receiptHandle = printer.beginReceipt(
                new OperatorInfo(TAppAndroPos.getInstance().getOperator()),
                String.valueOf(TAppAndroPos.getInstance().getPos().getNumber()),
                String.valueOf(invoiceNumber),
                TAppAndroPos.getInstance().getShopInfo(),
                receipt.getLabel(),
                paymentName,
                paymentDate(receipt),
                buyer,
                recipient,
                receipt.getDocumentText(),
                customerInfo,
                receipt.getCalcSettings()
            );

            // Pozycje rachunku
            ReceiptItem [] receiptLines = orderedReceiptLines(receipt);
            // orderedReceiptLines already drops storno lines, so this check is a second filter;
            // invoice lines bypass addReceiptLine, so they touch neither lineCount nor lineMap.
            for (ReceiptItem item : receiptLines) {
                if (!item.isStorno()) {
                    printInvoiceLine(item);
                }
            }

            // Wydrukuj sumy pozycji fiskalnych oraz formy płatności
            printReceiptBody(
                    receipt,
                    linkLoyaltyCardToSale,
                    pointsQuantity,
                    totalQuantity,
                    pointsGain,
                    pointsLoss);

        } catch(PrinterException ex) {
            try {
                printer.cancelReceipt();
            } catch (PrinterException ex2) {
            }
            throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorPrintingInvoice), ex);
        }

    }

    /**
     * Drukuje okresowy raport fiskalny.
     *
     * @param from      Data początkowa raportu
     * @param to        Data końcowa raportu
     * @param full      Wydrukuj pełny raport
     * @param monthly   Wydruk miesięczny
     * @throws PrinterException Błąd
     */
    public void printPeriodReport(CalendarDate from, CalendarDate to, boolean full, boolean monthly) throws PrinterException {
        FiscalPrinter.ReportType     rt;    // Rodzaj raportu

        // The two flags select one of four report types: full alone gives FULL, neither gives
        // SUMMARY, both give MONTHLY_FULL, and monthly alone gives MONTHLY_SUMMARY.
        rt = full && !monthly ?
                        FiscalPrinter.ReportType.FULL :
                            (!full && !monthly ?
                                FiscalPrinter.ReportType.SUMMARY :
                                    (full && monthly ?
                                        FiscalPrinter.ReportType.MONTHLY_FULL :
                                            FiscalPrinter.ReportType.MONTHLY_SUMMARY));
        printer.printPeriodicReport(from, to, rt);
    }

    /**
     * Dokonuje wydruku raportów dobowych.
     *
     * @param from      Numer raportu dobowego początkowy
     * @param to        Numer raportu dobowego końcowy
     * @param full      Wydrukuj pełny raport
     * @throws PrinterException Błąd
     */
    public void printDailyReport(int from, int to, boolean full) throws PrinterException {
        FiscalPrinter.ReportType rt;

        // The report numbers are passed unchanged; only the full flag is translated, to FULL or
        // SUMMARY.
        rt = full ?
                    FiscalPrinter.ReportType.FULL :
                        FiscalPrinter.ReportType.SUMMARY;
        printer.printFiscalReportByNumbers(from, to, rt);
    }

    /**
     * Drukuje dokument z podanego źródła.
     *
     * @param reportSource  Dane dokumentu do wydrukowania
     * @throws PrinterException Błąd
     */
    public void printCustomDocument(ReportSource reportSource) throws PrinterException {
        printer.printPreliminaryBill(reportSource);
    }

    /**
     * Drukuje rachunek wstępny otwartego paragonu: jego pozycje (bez stornowanych) w postaci, w jakiej
     * printReceiptLine podaje je drukarce; opakowania osobno (wydane / przyjęte), bez płatności.
     *
     * @param receipt   Paragon
     * @throws PrinterException Błąd
     * @throws AppException     Błąd
     */
    public void printPreliminaryBill(Receipt receipt) throws PrinterException, AppException {
        // Collects every active line into one of three lists: goods, packages sold and packages
        // returned, each as a report item with unit, VAT rate, price, quantity and discount.
        final ArrayList<fiscal.printer2.ReportItemView> items = new ArrayList<>(), packagesSold = new ArrayList<>(), packagesReturned = new ArrayList<>();
        for (ReceiptItem item : receipt.getActiveItems()) {
            Product product = item.getProductInfo();
            // Falls back to "szt." when the product has no unit name or the unit list cannot be
            // read.
            String unit = "szt.";
            try {
                UnitName unitName = TAppAndroPos.getInstance().getDatabase2().getUnitNames(true, true, true).findById(product.getUnitNameId());
                if (unitName != null) unit = unitName.getName4();
            } catch (DatabaseException ign) {}
            // Rate and value discounts map to the printer's RATE and VALUE types; every other
            // discount type becomes NONE.
            FiscalPrinter.DiscountType dk = item.getDiscountType() == ReceiptItem.DiscountType.dt1_Rate ? FiscalPrinter.DiscountType.RATE
                    : item.getDiscountType() == ReceiptItem.DiscountType.dt2_Value ? FiscalPrinter.DiscountType.VALUE : FiscalPrinter.DiscountType.NONE;
            fiscal.printer2.ReportItem line = new fiscal.printer2.ReportItem(product.getName(), unit, resolveVatRate(item, product),
                    item.getPrice(), item.getQuantity(), new NamedValue(dk, item.getDiscountValue(), item.getDiscountName()));
            (!product.getProductType().isPackage() ? items : item.isReturned() ? packagesReturned : packagesSold).add(line);
        }
        // The lists are exposed through these slots: sold packages as receipt items, returned
        // packages as invoice items and goods as totalizer items; the payment list is empty.
        printCustomDocument(new ReportSource() {
            @Override public ArrayList<fiscal.printer2.ReportItemView> getReceiptItems() { return packagesSold; }
            @Override public ArrayList<fiscal.printer2.ReportItemView> getInvoiceItems() { return packagesReturned; }
            @Override public ArrayList<fiscal.printer2.ReportItemView> getTotalizerItems() { return items; }
            @Override public ArrayList<fiscal.printer2.ValueEntry> getPaymentItems() { return new ArrayList<>(); }
        });
    }

    /**
     * Rozpoczyna drukowanie rachunku.
     * <p>W metodzie następuje przekazanie do drukarki fiskalnej informacji o zalogowanym operatorze.
     * @param receipt   Definicja paragonu grupującego linie
     * @throws AppException Błąd komunikacji
     */
    public void startReceipt(Receipt receipt) throws AppException {

        // The counter is zeroed even when receiptOpen is false and nothing else happens.
        resetLineCounter(); // Wyzeruj liczniki linii
        if (receiptOpen) {
            try {

                // Zamknij wszelkie otwarte na drukarce dokumenty
                if (printer.isReceiptOpen()) {
                    printer.cancelReceipt();
                }

                // lineMap is cleared together with the new printer transaction so only lines of
                // this receipt are remembered.
                lineMap.clear();

                // Numer paragonu
                int documentNumber = receipt.getDecimals();
                // A zero value from getDecimals takes the record count plus one as the document
                // number. Example: countAll returns 41, so the header shows 42; if the count
                // fails, 0 is kept and the error is logged.
                if (documentNumber == 0) {
                    try {
                        documentNumber = TAppAndroPos.getInstance().getDatabase2().countAll()+1;
                    } catch (DatabaseException ex) {
                        AppContext.getLogger().log(Level.SEVERE, "Błąd odczytu MAX(ReceiptId) z bazy.");
                    }

                }

                // Pobierz definicję sprzedającego
                Operator operator = TAppAndroPos.getInstance().getOperator();     // Sprzedający
                // Without a logged-in operator the receipt's operator is loaded from the database;
                // any failure there becomes a PrinterException so the catch below resets the state
                // and reports it like a printer error.
                if (operator == null) {
                    int operatorId = receipt.getOperatorId();
                    try {
                        operator = TAppAndroPos.getInstance().getDatabase2().findOperatorById(operatorId);
                    } catch (Exception ex) {
                        throw new PrinterException(ex.getMessage());
                    }
                }

                // Drukuj nagłówek paragonu
                receiptHandle = printer.beginTransaction(
                    new OperatorInfo(operator),                     // operator
                    String.valueOf(TAppAndroPos.getInstance().getPos().getNumber()),     // nr kasy
                    String.valueOf(documentNumber),                 // nr dokumentu
                    allLinesPrinted(receipt),
                    null,
                    receipt.getCalcSettings(),
                    String.valueOf(TAppAndroPos.getInstance().getShopInfo().getPrecision())
                );

            } catch (PrinterException ex) {
                // After a failed header the session is closed and unmodified, so later line calls
                // do nothing until a reset.
                receiptOpen = false;
                receiptStarted = false;
                linesModified = false;
                throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorPrintingReceipt), ex);
            }
        }

    }

    /**
     * Anuluje rachunek.
     * @throws AppException Błąd anulowania rachunku
     */
    public void cancelReceipt() throws AppException {
        // The local state is cleared before the printer call, so it is reset even if the printer
        // then fails.
        try {
            receiptStarted = false;
            linesModified = false;
            lineMap.clear();

            // Zamknij wszelkie otwarte na drukarce dokumenty
            printer.cancelReceipt();

        } catch (PrinterException ex) {
            // On failure the session is also closed and one more printer cancel is attempted, with
            // its error ignored.
            receiptOpen = false;
            linesModified = false;
            receiptStarted = false;
            try {
                printer.cancelReceipt();
            } catch (PrinterException ex2) {}
            throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorCancelReceipt), ex);
        }
    }

    /**
     * Drukuje na drukarce kompletny rachunek.
     *
     * @param receipt   Obiekt danych rachunku
     * @param linkLoyaltyCardToSale Dodaj do wydruku informację o punktach lojalnościowych
     * @param pointsQuantity        Liczba naliczonych punktów w bieżącej transakcji
     * @param totalQuantity         Saldo punktów na koncie klienta
     * @param pointsGain            Liczba punktów przydzielonych za bieżącą transakcję
     * @param pointsLoss            Liczba punktów utraconych w bieżącej transakcji
     * @param docNumber             Numer dowodu sprzedaży
     * @throws AppException Błąd drukowania rachunku na drukarce fiskalnej
     */
    public void printCompleteReceipt(
                    Receipt receipt,
                    boolean linkLoyaltyCardToSale,
                    int pointsQuantity,
                    int totalQuantity,
                    int pointsGain,
                    int pointsLoss,
                    int docNumber) throws AppException {

        // Zeroing the counter first gives this pass the full line limit whether or not lines were
        // printed incrementally.
        resetLineCounter(); // Wyzeruj liczniki linii
        try {
            // Niekompletny rachunek otwarty?
            if (receiptOpen && linesModified) {
                // Lines were changed while the receipt was printed incrementally: the printer
                // receipt is cancelled, ignoring errors, and the complete receipt is printed again
                // below.
                try {
                    cancelReceipt();
                } catch (AppException ex) {}
                // Setting receiptOpen to false here makes the header-and-lines branch below run;
                // it also stops addReceiptLine from counting lines in that pass.
                receiptOpen = false;
            }

            // Drukuj nagłówek i pozycje rachunku
            if ((!receiptOpen) || (!receiptStarted)) {

                // Zamknij wszelkie otwarte na drukarce dokumenty
                if (printer.isReceiptOpen()) {
                    // Anything still open on the printer is cancelled before a new transaction is
                    // begun.
                    printer.cancelReceipt();
                }

                // Pobierz definicję sprzedającego
                Operator operator = TAppAndroPos.getInstance().getOperator();     // operator
                // Same operator fallback as startReceipt: the receipt's operator is loaded when
                // nobody is logged in, and a lookup failure is raised as a PrinterException.
                if (operator == null) {
                    int operatorId = receipt.getOperatorId();
                    try {
                        operator = TAppAndroPos.getInstance().getDatabase2().findOperatorById(operatorId);
                    } catch (Exception ex) {
                        throw new PrinterException(ex.getMessage());
                    }
                }

                // Drukuj nagłówek rachunku
                receiptHandle = printer.beginTransaction(
                    new OperatorInfo(operator),                     // operator
                    String.valueOf(TAppAndroPos.getInstance().getPos().getNumber()),     // nr kasy
                    String.valueOf(docNumber),                      // nr dokumentu
                    allLinesPrinted(receipt),
                    null,
                    receipt.getCalcSettings(),
                    String.valueOf(TAppAndroPos.getInstance().getShopInfo().getPrecision())
                );

                // Drukuj pozycje rachunku
                ReceiptItem [] receiptLines = orderedReceiptLines(receipt);
                try {

                    // startFiscalThread is paired with joinFiscalThread in the finally block, so
                    // the join runs even when printing a line fails.
                    printer.startFiscalThread();
                    // lineMap is rebuilt from scratch as the lines are printed.
                    // orderedReceiptLines puts goods first when the list starts with a package, so
                    // the restart branch in addReceiptLine is not reached on this path.
                    lineMap.clear();
                    for (ReceiptItem item : receiptLines) {
                        if (!item.isStorno()) {
                            // Advance receipts print each line through printAdvanceLine; all other
                            // document types use the normal line path.
                            if(receipt.getDocumentType() == DocumentType.dtReceiptAdvance) {
                                printAdvanceLine(item, false);
                            } else {
                                addReceiptLine(item, false);
                            }
                        }
                        try {
                            // Each printed line is remembered as a clone; if cloning fails the
                            // line is printed but not remembered.
                            lineMap.put(item.getUuid(), item.clone());
                        } catch (CloneNotSupportedException ex) {}
                    }
                } finally {
                    printer.joinFiscalThread();
                }

            }

            // Wydrukuj stopkę rachunku
            printReceiptFooter(
                    receipt,
                    linkLoyaltyCardToSale,
                    pointsQuantity,
                    totalQuantity,
                    pointsGain,
                    pointsLoss);
            // After a successful footer the session returns to its configured default: nothing
            // started, nothing modified.
            receiptStarted = false;
            linesModified = false;
            receiptOpen = openByDefault;

        } catch (PrinterException ex) {
            // On failure the session is closed and a cancel is attempted before the error is
            // wrapped; receiptStarted keeps its value.
            receiptOpen = false;
            linesModified = false;
            try {
                printer.cancelReceipt();
            } catch (PrinterException ex2) {}
            throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorPrintingReceipt), ex);
        }

    }

    /**
     * Modyfikuje linię rachunku: anuluje jej poprzednią wersję i dodaje nową.
     *
     * @param receiptItem   Opis linii do modyfikacji
     * @throws AppException Błąd
     */
    public void modifyReceiptLine(ReceiptItem receiptItem) throws AppException {
        // Works only in an open session; a line not yet printed is simply added, one already
        // printed is first cancelled with a storno.
        try {
            if (receiptOpen) {
                ReceiptItem item = lineMap.get(receiptItem.getUuid());
                // Cancelling through cancelReceiptLine also removes the old version from lineMap
                // and counts toward the line limit, so changing a quantity from 1 to 2 uses two
                // line slots.
                if (item != null) {
                    // Linia istnieje. Anuluj ją
                    cancelReceiptLine(item);
                }
                // Utwórz nową
                addReceiptLine(receiptItem, false);
                // A clone failure after a successful print is swallowed by the last catch, leaving
                // the printed line unrecorded and linesModified unchanged.
                lineMap.put(receiptItem.getUuid(), receiptItem.clone());
                // Marks the receipt so printCompleteReceipt cancels it and prints it again from
                // the full receipt.
                linesModified = true;
            }
        } catch (PrinterException ex) {
            receiptOpen = false;    // Uniemożliw dalsze wykonywanie operacji sprzedaży
            // The cancel is best effort; its failure is dropped so the line error below is the one
            // reported.
            try {
                cancelReceipt();
            } catch (AppException ex2) {}
            throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorModifyReceiptLine)
                    + " " + receiptItem.getProductInfo().getName(), ex);
        } catch (CloneNotSupportedException ex) {}
    }

    /**
     * Dodaje do rachunku nową linię sprzedażną.
     *
     * @param receiptItem   Opis linii do sprzedaży
     * @throws AppException Błąd
     */
    public void sellLine(ReceiptItem receiptItem) throws AppException {
        // Does nothing when the session is closed; the printer receipt is started lazily on the
        // first sold line.
        try {
            // Sprzedaj towar
            if (receiptOpen) {
                // Jeśli drukowanie pierwszej linii to rozpocznij rachunek.
                if (!receiptStarted) {
                    // startReceipt reports its own errors as AppException, which pass through this
                    // method without the PrinterException handling below.
                    startReceipt(receiptItem.getReceipt());
                    receiptStarted = true;
                }
                addReceiptLine(receiptItem, false);
                // The clone stored here is the version modifyReceiptLine later cancels when this
                // line changes.
                lineMap.put(receiptItem.getUuid(), receiptItem.clone());
            }
        } catch (PrinterException ex) {
            receiptOpen = false;    // Uniemożliw dalsze wykonywanie operacji sprzedaży
            try {
                cancelReceipt();
            } catch (AppException ex2) {}
            throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorPrintingReceiptLine)
                    + " " + receiptItem.getProductInfo().getName(), ex);
        } catch (CloneNotSupportedException ex) {}
    }

    /**
     * Usuwa zadaną linię z rachunku.
     *
     * @param receiptItem   Definicja linii do usunięcia
     * @throws AppException Błąd komunikacji
     */
    public void cancelReceiptLine(ReceiptItem receiptItem) throws AppException {
        try {
            if (receiptOpen) {
                // The storno goes through addReceiptLine with cancel set, so it also counts toward
                // the line limit.
                addReceiptLine(receiptItem, true);
                lineMap.remove(receiptItem.getUuid());
            }
        } catch (PrinterException ex) {
            receiptOpen = false;    // Uniemożliw dalsze wykonywanie operacji sprzedaży
            try {
                cancelReceipt();
            } catch (AppException ex2) {}
            throw new AppException(
                    AppContext.getContext().getString(R.string.app_fpErrorCancelReceiptLine)
                    + " " + receiptItem.getProductInfo().getName(), ex);
        }
    }

    /**
     * Kończy drukowanie bieżącego rachunku, anulując go, jeśli został rozpoczęty.
     * @throws AppException Błąd
     */
    public void finishReceipt() throws AppException {
        // Only a session that is open and started has something on the printer to cancel.
        if (receiptOpen && receiptStarted) {
            cancelReceipt();
        }
        // After this every incremental call is a no-op until resetReceipt or a successful
        // printCompleteReceipt restores openByDefault.
        receiptOpen = false;
    }

    /**
     * Przywraca stan obiektu drukującego do stanu pierwotnego.
     */
    public void resetReceipt() {
        // Resetuj bieżący rachunek
        try {
            // Errors from the cancel are ignored so the local state below is restored in every
            // case.
            cancelReceipt();
        } catch (AppException ex) {}
        receiptOpen = openByDefault;
        receiptStarted = false;
        linesModified = false;
        lineMap.clear();
    }

    /**
     * Zeruje licznik linii rachunku.
     */
    public void resetLineCounter() {
        lineCount = 0;
    }

    /**
     * Definiuje stawki podatku VAT obowiązujące w punkcie sprzedaży.
     *
     * @param vatSet    Zestaw stawek podatku VAT
     * @throws AppException Gdy błąd komunikacji
     */
    public void setVatRates(VatRateList vatSet) throws AppException {
        int count,       // Liczba definicji
            index;       // Pozycja bieżącej definicji VAT'a

        Character symbol;     // Symbol stawki podatku

        app.catalog.VatRate vatRate;

        FiscalPrinter.VatRate [] vatRates;

        // Seven slots, one for each letter from A to G; slots with no matching rate stay null and
        // are sent as null.
        vatRates = new FiscalPrinter.VatRate[7];
        for (int i = 0; i < vatRates.length; i++) {
            vatRates[i] = null;
        }
        count = vatSet.size();
        for (index = 0; index < count; index++) {
            vatRate = vatSet.get(index);
            // Only rates with a letter up to 'G' are programmed, at index letter minus 'A'.
            // Example: a rate with letter 'C' fills slot 2.
            if (((symbol = vatSet.getLetter(vatRate)) != null) && (symbol <= 'G')) {
                vatRates[symbol - 'A'] = PrinterFactory.createVat(
                            vatRate.getValue().toBigDecimal(), vatRate.isZeroRate());
            }
        }
        try {
            printer.programVatRates(vatRates);
        } catch (PrinterException ex) {
            // The AppException carries the description from the printer's error info, not the
            // exception message.
            throw new AppException(ex.getInfo().getDescription());
        }
    }

    /**
     * Zwraca datę odczytaną z drukarki fiskalnej.
     * @return  Data drukarki
     * @throws PrinterException Błąd
     */
    public CalendarDate getPrinterDate() throws PrinterException {
        return printer.getClock();
    }

    @Override
    public void activate() {
        // Stores the logged-in operator's full name in the session data, or an empty string when
        // nobody is logged in, before starting the printer.
        Operator operator = TAppAndroPos.getInstance().getOperator();
        String logonName = operator == null ?
                                "" :
                                    operator.getFullName();
        TAppAndroPos.getSessionData().setOperatorName(logonName);
        try {
            // Initialization failures are only logged; activate never throws.
            printer.initialize();
        } catch (PrinterException ex) {
            AppContext.getLogger().logException(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Zwraca identyfikator modelu drukarki zgodnie z formatem parametrów konfiguracji
     * programu.
     * @return  Identyfikator modelu drukarki
     */
    public DeviceType getDeviceModel() {
        DeviceType  dt = null;
        String modelName;

        try {
            // The model name is read from the printer only when it does not report
            // isCashCalculated; otherwise, and after any printer error, the application's
            // configured device type is returned.
            if (!printer.isCashCalculated()) {
                modelName = printer.getDeviceVersion().getFirst();
                // The NEXT checks come before ONE. Example: a name containing NEXT and ONLINE
                // gives K17_NextOnline, NEXT alone gives K17_Next, ONE without NEXT gives K19_One.
                if (modelName.contains("NEXT") && !modelName.contains("ONLINE")) {
                    dt = DeviceType.K17_Next;
                } else
                    if (modelName.contains("NEXT") && modelName.contains("ONLINE")) {
                        dt = DeviceType.K17_NextOnline;
                    } else
                        if (modelName.contains("ONE")) {
                            dt = DeviceType.K19_One;
                        } else {
                            dt = AppContext.getInstance().getDeviceType();
                        }
            } else {
                dt = AppContext.getInstance().getDeviceType();
            }
        } catch (PrinterException ex) {
            AppContext.getLogger().logException(Level.SEVERE, ex.getMessage(), ex);
            dt = AppContext.getInstance().getDeviceType();
        }

        return dt;
    }

    /**
     * Zwraca tryb rabatowania drukarki fiskalnej
     * @return  Tryb rabatowania drukarki fiskalnej
     */
    public ReceiptTypes.DiscountType    getDiscountMode() {
        // Each printer discount mode maps to the same-named receipt type; any other mode falls
        // back to DISCOUNT_IN_VALUE_1.
        FiscalPrinter.DiscountMode dt = printer.getDiscountMode();
        switch (dt) {
            case  DISCOUNT_IN_PRICE:    return ReceiptTypes.DiscountType.DISCOUNT_IN_PRICE;
            case  DISCOUNT_IN_VALUE_1:  return ReceiptTypes.DiscountType.DISCOUNT_IN_VALUE_1;
            case  DISCOUNT_IN_VALUE_2:  return ReceiptTypes.DiscountType.DISCOUNT_IN_VALUE_2;
            default:
                    return ReceiptTypes.DiscountType.DISCOUNT_IN_VALUE_1;
        }
    }

    @Override
    public void dispose() {}

    public int getLineLimit() {
        return lineLimit;
    }

    public FiscalPrinter getPrinter() {
        return printer;
    }

    /**
     * Tworzy podsumowanie zmiany na podstawie liczników drukarki.
     *
     * @return  Obiekt raportu do zapisania w bazie danych
     * @throws PrinterException Błąd
     */
    public FiscalReport buildShiftSummary() throws PrinterException {
        FiscalReport report;

        // Uzyskaj podsumowania
        FiscalPrinter.DeviceStatus s = printer.getFiscalReport(53);

        int operatorId;
        try {
            // Any failure reading the logged-in operator, including none being logged in, falls
            // through to the first operator with the Cashier role, and to id 1 when there is none
            // or the list cannot be read.
            operatorId = TAppAndroPos.getInstance().getOperator().getOperatorId();
        } catch (Throwable th) {
            // Brak zalogowanego operatora - użyj pierwszego kasjera
            try {
                operatorId = 1;
                for (Operator op : TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false).getItems()) {
                    if (op.getType() == OperatorProfile.OperatorRole.Cashier) {
                        operatorId = op.getOperatorId();
                        break;
                    }
                }
            } catch (Throwable th2) {
                operatorId = 1;
            }
        }

        // Counters the printer did not report become 0; the report number is the printer's report
        // count plus one. Example: a reported count of 12 gives report 13.
        report = new FiscalReport(
                TAppAndroPos.getInstance().getPos().getId(),
                operatorId,
                DateUtils.now(),
                s.isReportCount()? s.getReportCount()+1 : 0,
                s.isReceiptCount()? s.getReceiptCount(): 0,
                s.isInvoiceCount() ? s.getInvoiceCount() : 0,
                s.isReceiptFinishedCount() ? s.getReceiptFinishedCount(): 0
        );

        // Sprzedaż
        if (s.isTotalizers()) {
            // Each receipt totalizer becomes a VAT entry; exempt rates are recorded with the rate
            // value -1 instead of their numeric value.
            for(FiscalPrinter.Payment2 t : s.getTotalizers()) {
                FiscalPrinter.VatRate vat = t.getVatRate();
                report.addEntry(report.new VatEntry(
                        FiscalReport.FiscalType.ft00_Receipts,
                        vat.isExempt() ? Amounts.fromInt(-1) : vat.getValue(),
                        t.getGross(),
                        t.getTax()
                ));
            }
        }
        // Faktury
        if (s.isTotalizersFV()) {
            // Invoice totalizers are recorded the same way, under the invoice fiscal type.
            for(FiscalPrinter.Payment2 t : s.getTotalizersFV()) {
                FiscalPrinter.VatRate vat = t.getVatRate();
                report.addEntry(report.new VatEntry(
                        FiscalReport.FiscalType.ft01_Invoices,
                        vat.isExempt() ? Amounts.fromInt(-1) : vat.getValue(),
                        t.getGross(),
                        t.getTax()
                ));
            }
        }

        return report;
    }

    /**
     * Zwraca status drukarki w postaci tekstowej.
     * @return Status drukarki w postaci tekstowej
     * @throws AppException Błąd komunikacji
     */
    @Deprecated
    public String getStatusText() throws AppException {
        try {
            // Only the first successful call queries the printer; a failed query leaves the cache
            // empty so the next call retries.
            if (cachedText == null) {
                FiscalPrinter.DeviceStatus status = printer.getFiscalReport(8);
                cachedText = status.isVersionInfo() ? status.getFirmwareVersion() : "";
            }
            return cachedText;
        } catch (PrinterException ex) {
            throw new AppException(ex.getMessage(), ex);
        }
    }

    /**
     * Określa, czy w obecnie rozpoczętym rachunku dodano już pozycje.
     *
     * @return  true - rachunek jest rozpoczęty
     */
    public boolean isLineEntryActive() {
        // True only when the session is open and the header has been printed by the incremental
        // path.
        return (receiptOpen && receiptStarted);
    }

    /**
     * Drukuje część nagłówkową z informacją o operatorze.
     * @param   operator    Opis drukowanego operatora
     * @param   text        Tekst nagłówka
     * @throws  PrinterException Błąd
     */
    public void printOperatorHeader(Operator operator, String text) throws PrinterException {
        // Prints the operator log-on header for the given operator; a null operator prints empty
        // name fields through OperatorInfo.
        printer.operatorLogOn(new OperatorInfo(operator), text);
    }

    /**
     * Drukuje stopkę z informacją o operatorze.
     *
     * @param operator  Opis drukowanego operatora
     * @param info      Tekst
     * @throws PrinterException Błąd
     */
    public void printOperatorFooter(Operator operator, String info) throws PrinterException {
        // Prints the operator log-off footer; a null operator prints empty name fields through
        // OperatorInfo.
        printer.operatorLogOff(new OperatorInfo(operator), info);
    }

    /**
     * Wysuwa papier; błędy są pomijane.
     */
    public void feedPaperLines() {
        try {
            // Feeds three lines; printer errors are swallowed so callers never see a failure here.
            printer.feedPaper(3);
        } catch (PrinterException ex) {

        }
    }

    /**
     * Drukuje dokument przepływu gotówki.
     * @param cashAmount        Kwota
     * @param describe          Wybór rodzaju drukowanego dokumentu
     * @param description       Opis transferu
     * @param operator          Operator wykonujący rozliczenie; null - zalogowany operator
     * @throws PrinterException Błąd
     */
    public void printCashTransfer(
                                    Decimal cashAmount,
                                    boolean describe,
                                    String description,
                                    Operator operator) throws PrinterException {

        // Pobierz parametry
        OperatorInfo o = (operator == null)?
                        new OperatorInfo(TAppAndroPos.getInstance().getOperator()) :
                        new OperatorInfo(operator);
        // "PLN" is used when no default currency exists or the currency list cannot be read; the
        // read error is logged as a warning.
        String currencySymbol = "PLN";
        try {
            Currency2 currency =
                TAppAndroPos.getInstance().getDatabase2().getCurrencies(true, true, false).findDefault();
            if (currency != null) {
                currencySymbol = currency.getCode();
            }
        } catch (DatabaseException ex) {
            AppContext.getLogger().logException(Level.WARNING, ex.getMessage(), ex);
        }

        // Account number and customer name are empty for cash transfers.
        String  accountNumber   = "",
                customerName    = "";

        FiscalPrinter.Payment[] lines = new FiscalPrinter.Payment[1];
        // A single cash payment line in the default currency with rate one, so the amount is
        // passed both as the value and as its converted value.
        lines[0] = PrinterFactory.createSession(
                accountNumber,
                customerName, currencySymbol,
                true,
                cashAmount,
                Amounts.ONE,
                cashAmount);
        // describe selects printPaymentWithMethods; otherwise the same data goes to printSale.
        if (describe) {
            printer.printPaymentWithMethods(
                o,
                String.valueOf(TAppAndroPos.getInstance().getPos().getNumber()),
                accountNumber,
                description,
                lines
            );
        } else {
            printer.printSale(
                o,
                String.valueOf(TAppAndroPos.getInstance().getPos().getNumber()),
                accountNumber,
                description,
                lines
            );
        }
    }


    /**
     * Przekazuje komunikat do drukarki.
     *
     * @param text      Komunikat
     * @throws PrinterException Błąd
     */
    public void printMessage(ReceiptInfo text) throws PrinterException {
        // Hands the prepared information to the printer's cashier report call unchanged.
        printer.printCashierReport(text);
    }

    /**
     * Drukuje dokument wydania.
     *
     * @param releaseDocument   Definicja dokumentu
     */
    public void printReleaseDocument(Receipt releaseDocument) throws AppException {
        try {
            // Zamknij wszelkie otwarte na drukarce dokumenty
            if (printer.isReceiptOpen()) {
                printer.cancelReceipt();
            }

            // When the printer reports isCashCalculated the release document is not printed,
            // though any open document was already cancelled.
            if (!printer.isCashCalculated()) {
                String  title = "---";
                // External releases choose the title and type by extension type: 0 and 1 give type
                // 0, 2 gives type 1, 3 keeps type 3 with title "Wydanie"; other extension types
                // and other documents print "---" with type 0.
                int     docType = 3;

                switch (releaseDocument.getDocumentType()) {

                    case dtReceiptExternalRelease:
                        switch (releaseDocument.getExtType() ) {
                            case 0: title = "WZ paragonowa";
                                    docType = 0;
                                    break;
                            case 1: title = "Kasa zapasowa";
                                    docType = 0;
                                    break;
                            case 2: title = "Wydanie zewnętrzne";
                                    docType = 1;
                                    break;
                            case 3: title = "Wydanie";
                                    break;
                            default:
                                    docType = 0;
                                    break;
                        }
                        break;
                    default:
                        docType = 0;
                        break;
                }

                // Drukuj dokument
                printer.print(releaseDocument.createView(
                        TAppAndroPos.getInstance().getDatabase2(),
                        TAppAndroPos.getInstance().checkKsefConfig()
                        ),
                        buildPaymentSummaries(releaseDocument),
                        title,
                        docType
                );
            }

        } catch(PrinterException ex) {
            try {
                printer.cancelReceipt();
            } catch (PrinterException ex2) {}
            throw new AppException(
                AppContext.getContext().getString(R.string.app_fpErrorPrintingReceipt), ex
            );
        }
    }

    /**
     * Przekazuje dane do wydruku na drukarce fiskalnej.
     * @param data          Dane do wydruku
     * @throws CardIssueException Błąd
     */
    public void printGraphic(Quad data) throws CardIssueException {
        // Passes the data straight to the printer; its errors arrive as CardIssueException.
        printer.apply(data);
    }

    /**
     * Drukuje informacje o operatorze.
     * @param data          Dane operatora
     * @param returnDoc     Tekst
     * @throws PrinterException Błąd
     */
    public void printOperatorInfo(
                FiscalPrinter.Cashier data,
                String returnDoc) throws PrinterException {
        // Passes null as the first argument and the cashier data with the text to the printer's
        // daily report call.
        printer.printDailyReport(null, data, returnDoc);
    }

    /**
     * Termin płatności faktury: data z planu płatności rachunku; bez planu data rachunku.
     */
    private static CalendarDate paymentDate(Receipt receipt) {
        app.receipt.PaymentPlan plan = receipt.getDocumentStatus();
        return plan != null && plan.getPaymentDate() != null ? plan.getPaymentDate() : receipt.getStartTime();
    }

    /**
     * Generuje podsumowanie płatności pogrupowanych według waluty.
     * @param receipt   Definicja rachunku z płatnościami
     * @return          Podsumowanie płatności
     */
    private FiscalPrinter.SaleItem[] buildPaymentSummaries(Receipt receipt) {
        HashMap<Currency2, ReceiptTotals>
                                        totals; // Kwoty płatności pogrupowane wg. waluty płatności
        FiscalPrinter.SaleItem []        results;

        // Groups payments by their Currency2 object as a map key, creating a summary on the first
        // payment in each currency. Example: two cash payments in one currency and a card payment
        // in another give two summaries.
        totals = new HashMap<>();
        for(ReceiptPayment payment :
                receipt.getPayments()) {
            ReceiptTotals rt = totals.get(payment.getCurrency());
            if (rt == null) {
                // Pierwsza płatność w tej walucie
                rt = new ReceiptTotals(payment.getCurrency());
                totals.put(payment.getCurrency(), rt);
            }
            rt.addPayment(payment);
        }
        // The array order follows the map's iteration, not the payment order; a receipt without
        // payments yields an empty array.
        results = totals.values().toArray(
                new ReceiptTotals[totals.values().size()]);

        return results;
    }

    /**
     * Zwraca definicję stawki VAT dla pozycji bieżącego rachunku.
     *
     * @param receiptItem       Towar
     * @param productInfo       Definicja towaru
     * @return                  definicja stawki VAT uwzględniająca
     *                          zasady marżowe
     * @throws AppException     Błąd
     */
    private VatRate resolveVatRate(ReceiptItem receiptItem, Product productInfo) throws AppException {

        // The product's own rate is used only when the receipt is not a margin-VAT receipt.
        app.catalog.VatRate vg = productInfo.getVatRate();

        // Czy rachunek zawiera sprzedaż ze stawką marżową VAT?
        if ( receiptItem.getReceipt().isVatMarkup() ) {

            // Utwórz definicję stawki marżowej VAT
            if (vatCache == null) {

                // The margin rate is looked up only on the first margin line; later calls return
                // vatCache.
                VatRateList vatSet;
                try {
                    vatSet = AppContext.getInstance().getDatabase2().getVatRates(true, true, false);
                } catch (DatabaseException ex) {
                    throw new AppException(ex.getMessage(), ex);
                }

                // The margin rate is the definition with id -3; it needs both the definition and a
                // letter, or the sale fails with the no-margin-rate message.
                app.catalog.VatRate marzaVatRate = vatSet.getByVatRateId(-3);
                Character marzaVatSymbol = null;
                if (marzaVatRate != null) {
                    marzaVatSymbol = vatSet.getLetter(marzaVatRate);
                }
                if ( (marzaVatRate == null) || (marzaVatSymbol == null) ) {
                    throw new AppException(
                        AppContext.getContext().getString(R.string.activity_sale_noVatMarzaDefined));
                }
                // The margin rate is kept for the lifetime of this object: every margin line takes it.
                vatCache = new VatRate(marzaVatRate, marzaVatSymbol);
            }
            return vatCache;

        } else {
            // Ordinary lines get a new adapter with the symbol '-' for each call.
            return new VatRate(vg, '-');
        }
    }

    /**
     * Sprawdza, czy wszystkie zapamiętane linie rachunku są niefiskalne.
     * @return  true - wszystkie linie są niefiskalne
     */
    private boolean allLinesNonFiscal() {

        // An empty map reads as false, so the first fiscal line of an empty receipt does not
        // trigger the restart in addReceiptLine.
        if (lineMap.size() == 0) {
            return false;
        }
        for (ReceiptItem item : lineMap.values()) {
            if (!item.getProductInfo().getProductType().isPackage()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sprawdza, czy rachunek nie zawiera niestornowanych linii fiskalnych.
     */
    private boolean allLinesPrinted(Receipt receipt) {
        // Returns true when the receipt has no line that is both not storno and not a package.
        // Example: a receipt of packages only gives true, one sold item gives false.
        ReceiptItem item;

        ArrayList<ReceiptItem> items = receipt.getAllItems();
        Iterator itemsIterator = items.iterator();
        boolean allPrinted = false;
        while (itemsIterator.hasNext()) {
            item = (ReceiptItem)itemsIterator.next();
            if ((!item.isStorno()) &&
                (!item.getProductInfo().getProductType().isPackage()) ) {
                allPrinted = true;
                break;
            }
        }
        return !allPrinted;
    }

    /**
     * Dodaje do rachunku nową linię towarową.
     *
     * @param item      Opis linii do sprzedaży
     * @param cancel    true - anuluj uprzednio dodaną pozycję
     * @throws AppException Błąd
     */
    private void addReceiptLine(ReceiptItem item, boolean cancel)
            throws PrinterException, AppException {

        // Counting happens only while the session is open; on the complete-print path after a
        // forced reprint receiptOpen is false, so no limit is reached there.
        if (receiptOpen) {
            lineCount++;
        }
        // With a limit of 50, calls 1 to 49 print and call 50 cancels the receipt and closes the
        // session, so at most 49 counted lines reach the printer.
        if (lineCount >= getLineLimit()) {

            // Przekroczono limit linii - anuluj rachunek
            cancelReceipt();
            receiptOpen = false;

        } else {

            // Restart case: a fiscal line that is not a storno arrives while every remembered line
            // is a package, so the printer receipt is cancelled and begun again.
            if (   (!cancel)
                && (  (!item.getProductInfo().getProductType().isPackage())
                   && (allLinesNonFiscal())
                   )
                ) {
                // Rachunek zawiera tylko towary niefiskalne i właśnie wprowadzono fiskalny.
                // Anuluj rachunek i rozpocznij nowy.
                printer.cancelReceipt();
                // startReceipt acts only when receiptOpen is true, so the flag is forced for the
                // call and restored afterwards; startReceipt also zeroes lineCount and clears
                // lineMap.
                boolean receiptOpenTemp = receiptOpen;
                receiptOpen = true;
                startReceipt(item.getReceipt());
                receiptOpen = receiptOpenTemp;
                receiptStarted = true;
                Receipt receipt = item.getReceipt();
                // The new fiscal line is printed first, then the receipt's earlier non-storno
                // lines in receipt order up to this item; these go through printReceiptLine
                // directly, so they add nothing to lineCount or lineMap.
                printReceiptLine(item, false);
                for (int i = 0; i < receipt.getItemCount(); i++) {
                    ReceiptItem receiptItem = receipt.getItem(i);
                    if (receiptItem.getUuid() == item.getUuid()) {
                        break;
                    }
                    if (!receiptItem.isStorno()) {
                        printReceiptLine(receiptItem, false);
                    }
                }

            } else {
                // Utwórz linię normalną
                printReceiptLine(item, cancel);
            }
        }
    }

    /**
     * Drukuje linię paragonu zaliczkowego.
     *
     * @param item      Definicja pozycji
     * @param cancel    Anuluj uprzednio sprzedaną pozycję
     * @throws PrinterException Błąd
     * @throws AppException     Błąd
     */
    private void printAdvanceLine(
                ReceiptItem item,
                boolean cancel) throws PrinterException, AppException {
        String                  name;   // Nazwa towaru

        VatRate             vat;    // Stawka podatku VAT

        Product product = item.getProductInfo();
        // Advance lines take the same VAT resolution as normal lines, including the margin rate
        // for margin receipts.
        vat = resolveVatRate(item, product);
        name = item.getProductInfo().getName();
        if  ((name == null) || (name.length() == 0)) {
            name = product.getName();
        }

        // Both calls pass false as the second argument and the line's gross total as both amounts;
        // cancel chooses printAdvanceCopy instead of printAdvance.
        FiscalPrinter.Receipt handle = receiptHandle;
        if (cancel) {
            printer.printAdvanceCopy(
                handle,                         // uchwyt rachunku
                false,
                name,                           // nazwa
                vat,                            // stawka podatku
                item.getTotalBrutto(),
                item.getTotalBrutto()
            );
        } else {
            printer.printAdvance(
                    handle,                         // uchwyt rachunku
                    false,
                    name,                           // nazwa
                    vat,                            // stawka podatku
                    item.getTotalBrutto(),
                    item.getTotalBrutto()
            );
        }
    }

    /**
     * Drukuje wskazany wiersz pozycji sprzedażnej.
     *
     * @param item      Definicja pozycji sprzedaży
     * @param cancel    Anuluj uprzednio sprzedaną pozycję
     * @throws PrinterException Błąd
     * @throws AppException     Błąd
     */
    private void printReceiptLine(ReceiptItem item, boolean cancel)
            throws PrinterException, AppException {
        // The unit falls back to "szt." when the product has no unit name or the unit list cannot
        // be read.
        String                  unit = "szt.",
                                name;   // Nazwa towaru

        VatRate             vat;    // Stawka podatku VAT

        // Pobierz jednostkę miary
        Product product = item.getProductInfo();
        try {
            UnitName unitName = TAppAndroPos.getInstance().getDatabase2().getUnitNames(
                    true, true, true).findById(product.getUnitNameId());
            if (unitName != null) {
                unit = unitName.getName4();
            }
        } catch (DatabaseException ign) {}

        vat = resolveVatRate(item, product);
        name = item.getProductInfo().getName();
        if  ((name == null) || (name.length() == 0)) {
            name = product.getName();
        }

        // Pozycje fiskalne
        if ( !product.getProductType().isPackage() ) {

            // Ustaw rodzaj rabatu drukarki
            FiscalPrinter.DiscountType  dk;
            // Rate and value discounts map to RATE and VALUE; every other discount type is sent as
            // NONE.
            switch(item.getDiscountType()  ) {
                case dt1_Rate:  dk = FiscalPrinter.DiscountType.RATE; break;
                case dt2_Value: dk = FiscalPrinter.DiscountType.VALUE; break;
                default:        dk = FiscalPrinter.DiscountType.NONE;
            }

            if (cancel) {
                // A storno repeats the line's name, unit, rate, quantity, price and discount.
                printer.stornoRecItem(
                        receiptHandle,
                        name,                           // nazwa
                        unit,                            // jednostka
                        vat,                            // stawka podatku
                        item.getQuantity(),           // ilość
                        item.getPrice() ,  // cena
                        new NamedValue(dk, item.getDiscountValue(), item.getDiscountName()));

            } else {

                // Przekaż do drukarki dane pozycji
                final String [] description = {
                        product.getDescription1(),
                        product.getDescription2(),
                        product.getDescription3(),
                        product.getDescription4(),
                        product.getDescription5(),
                        ""
                };
                // Six description slots: the product's five descriptions and an empty sixth. The
                // item's barcode is used when present, otherwise the product's default; a line
                // with an advance discount is sent with no discount.
                printer.printItem(
                        receiptHandle,
                        name,                           // nazwa
                        unit,                           // jednostka
                        vat,                            // stawka podatku
                        item.getQuantity(),               // ilość
                        item.getPrice(),               // cena
                        item.getDiscountSource() == ReceiptItem.DiscountSource.dsAdvance ?
                                new NamedValue(FiscalPrinter.DiscountType.NONE, Amounts.ZERO, "")
                                : new NamedValue(dk, item.getDiscountValue(), item.getDiscountName()),
                        description,
                        item.getBarcode() != null ? item.getBarcode() : product.getDefaultBarcode(),
                        false
                );

                // For a line whose discount comes from an advance, the discount value and the
                // line's gross total are sent afterwards as a separate advance entry with the
                // second argument true.
                if (item.getDiscountSource() == ReceiptItem.DiscountSource.dsAdvance) {
                    FiscalPrinter.Receipt handle = receiptHandle;
                    printer.printAdvance(
                            handle,                         // uchwyt rachunku
                            true,
                            name,                           // nazwa
                            vat,                            // stawka podatku
                            item.getDiscountValue(),
                            item.getTotalBrutto()
                    );
                }
            }

        } else {
            // Packages are printed and cancelled with name, quantity and price only, without unit,
            // VAT rate or description.
            if (cancel) {
                printer.stornoRecPackage(
                    receiptHandle,
                    name,                           // nazwa
                    item.getQuantity(),               // ilość
                    item.getPrice()                // cena
                );
            } else {
                printer.printRecPackage(
                    receiptHandle,
                    name,                           // nazwa
                    item.getQuantity(),               // ilość
                    item.getPrice()                // cena
                    ,new NamedValue(FiscalPrinter.DiscountType.NONE, Amounts.ZERO, "")
                );
            }
        }
    }

    /**
     * Drukuje podsumowanie faktury.
     *
     * @param receipt       Definicja faktury
     * @param linkLoyaltyCardToSale Dodaj do wydruku informację o punktach lojalnościowych
     * @param pointsQuantity        Liczba naliczonych punktów w bieżącej transakcji
     * @param totalQuantity         Saldo punktów na koncie klienta
     * @param pointsGain            Liczba punktów przydzielonych za bieżącą transakcję
     * @param pointsLoss            Liczba punktów utraconych w bieżącej transakcji
     * @throws PrinterException Błąd
     */
    private void printReceiptBody(
            Receipt receipt,
            boolean linkLoyaltyCardToSale,
            int pointsQuantity,
            int totalQuantity,
            int pointsGain,
            int pointsLoss) throws PrinterException {

        // Used by printInvoice: closes the document with the gross sum, no overall discount, the
        // per-currency payment summaries and the footer text lines.
        printer.endReceipt(receiptHandle,
                    receipt.computeGrossSum(),
                    new NamedValue(
                            FiscalPrinter.DiscountType.NONE,
                            Amounts.ZERO,
                            ""
                    ),
                    buildPaymentSummaries(receipt),
                    buildTextLines(
                            receipt,
                            linkLoyaltyCardToSale,
                            pointsQuantity,
                            totalQuantity,
                            pointsGain,
                            pointsLoss)
        );

    }

    /**
     * Drukuje stopkę rachunku.
     *
     * @param receipt       Definicja rachunku
     * @param linkLoyaltyCardToSale Dodaj do wydruku informację o punktach lojalnościowych
     * @param pointsQuantity        Liczba naliczonych punktów w bieżącej transakcji
     * @param totalQuantity         Saldo punktów na koncie klienta
     * @param pointsGain            Liczba punktów przydzielonych za bieżącą transakcję
     * @param pointsLoss            Liczba punktów utraconych w bieżącej transakcji
     * @throws PrinterException Błąd
     */
    private void printReceiptFooter(
                           Receipt  receipt,
                           boolean  linkLoyaltyCardToSale,
                           int      pointsQuantity,
                           int      totalQuantity,
                           int      pointsGain,
                           int      pointsLoss) throws PrinterException {

        // Used by printCompleteReceipt: closes the receipt with the same data as printReceiptBody,
        // through finishReceipt instead of endReceipt.
        printer.finishReceipt(
                receiptHandle,
                receipt.computeGrossSum(),
                new NamedValue(
                        FiscalPrinter.DiscountType.NONE,
                        Amounts.ZERO,
                        ""
                ),
                buildPaymentSummaries(receipt),
                buildTextLines(
                        receipt,
                        linkLoyaltyCardToSale,
                        pointsQuantity,
                        totalQuantity,
                        pointsGain,
                        pointsLoss)
        );
    }

    private FiscalPrinter.AdditionalInfo[]   buildTextLines(
            Receipt receipt,
            boolean linkLoyaltyCardToSale,
            int pointsQuantity,
            int totalQuantity,
            int pointsGain,
            int pointsLoss) {

        // Lines are added in a fixed order: buyer id, customer card, loyalty points, marketing
        // text, correction text, split-payment notice, goods groups, additional information and
        // advance id.
        ArrayList <FiscalPrinter.AdditionalInfo>  printTextLines = new ArrayList();

        // Dane nabywcy
        AdditionalInfo.PrintLineType t = null;
        // Only NIP, PESEL, REGON and other ids produce a buyer line, printed with the receipt's
        // getTypeName text; any other id type adds nothing.
        switch (receipt.getTaxIdType()) {
            case  id01_Nip:   t = AdditionalInfo.PrintLineType.NIP_NUMBER; break;
            case  id02_Pesel: t = AdditionalInfo.PrintLineType.CUSTOMER_PESEL; break;
            case  id03_Regon: t = AdditionalInfo.PrintLineType.CUSTOMER_REGON; break;
            case  id09_Other: t = AdditionalInfo.PrintLineType.CUSTOMER_OTHERID; break;
            default:          t = null;
        }
        if (t != null) {
            printTextLines.add(new PrintTextLine(t, receipt.getTypeName()));
        }

        String cardCode =  receipt.getCardNumber();
        // The card number must not be null here, since isEmpty is called on it directly.
        if (!cardCode.isEmpty()) {
            printTextLines.add(new PrintTextLine(
                    AdditionalInfo.PrintLineType.CUSTOMER_CARD, cardCode));
        }

        // Punkty lojalnościowe
        if (linkLoyaltyCardToSale) {
            // With loyalty linked, the points and balance lines are added even when their values
            // are zero.
            printTextLines.add(new PrintTextLine(
                                AdditionalInfo.PrintLineType.LS_POINTS,
                                String.valueOf(pointsQuantity),
                        true, false, false
                    )
            );
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.LS_POINTS_TOTAL,
                            String.valueOf(totalQuantity),
                        true, false, false
                    )
            );
            // Gained and lost points are printed only when greater than zero.
            if (pointsGain > 0) {
                printTextLines.add(new PrintTextLine(
                                AdditionalInfo.PrintLineType.LS_POINTS_INCOME,
                                String.valueOf(pointsGain),
                            true, false, false
                        )
                );
            }
            if (pointsLoss > 0) {
                printTextLines.add(new PrintTextLine(
                                AdditionalInfo.PrintLineType.LS_POINTS_OUTCOME,
                                String.valueOf(pointsLoss),
                            true, false, false
                        )
                );
            }
        }

        String marketingText = receipt.getInfoLine(1);
        if (!marketingText.isEmpty()) {
            printTextLines.add(
                new PrintTextLine(
                        AdditionalInfo.PrintLineType.MARKETING_TEXT,
                        " ",
                        true, false, false)
            );
            for (String slice : StringUtils.split(marketingText, "\n")) {
                printTextLines.add(
                    new PrintTextLine(
                            AdditionalInfo.PrintLineType.MARKETING_TEXT,
                            slice, true, false, false
                    )
                );
            }
            printTextLines.add(
                new PrintTextLine(
                    AdditionalInfo.PrintLineType.MARKETING_TEXT,
                    " ",
                    true, false, false)
            );
        }

        // Informacje o korekcie (poza fakturą)
        String correctionText = receipt.getDocumentText();
        // Correction text is skipped on invoices; elsewhere it appears as one line between two
        // blank lines.
        if (    (!correctionText.isEmpty())
             && (receipt.getDocumentType() != DocumentType.dtInvoice )) {
            printTextLines.add(
                new PrintTextLine(AdditionalInfo.PrintLineType.MARKETING_TEXT,
                        " ",
                        true, false, false)
            );

            printTextLines.add(
                    new PrintTextLine(AdditionalInfo.PrintLineType.MARKETING_TEXT,
                            correctionText,
                            true, false, false)
            );

            printTextLines.add(
                    new PrintTextLine(AdditionalInfo.PrintLineType.MARKETING_TEXT,
                            " ",
                            true, false, false)
            );
        }

        // Exported receipts get the split-payment notice with doubleSize set, reported to the
        // printer through isBold, between two blank lines.
        if (receipt.isExported()) {
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.ADDITIONAL_TEXT,
                            " ",
                            true, false, false)
            );
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.ADDITIONAL_TEXT,
                            "Mechanizm Podzielonej Płatności",
                            true, false, true)
            );
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.ADDITIONAL_TEXT,
                            " ",
                            true, false, false)
            );
        }

        // Grupy towarów
        if (!receipt.getReceiptNumber().isEmpty()) {
            // The receipt number is sent as the goods-groups line, without wrapping, only when not
            // empty.
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.GTU_GROUPS,
                            receipt.getReceiptNumber(), false,false, false));
        }

        // Informacje dodatkowe
        if (!receipt.getTextInfo().isEmpty()) {
            // Additional information is framed by blank lines; the text line itself has all flags
            // off.
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.ADDITIONAL_TEXT,
                            " ",
                            true, false, false)
            );
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.ADDITIONAL_TEXT,
                            receipt.getTextInfo(), false,false, false));
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.ADDITIONAL_TEXT,
                            " ",
                            true, false, false)
            );
        }

        if (receipt.getDocumentType() == DocumentType.dtReceiptAdvance) {
            // Only advance receipts get an advance id line, carrying the receipt's random code.
            printTextLines.add(new PrintTextLine(
                            AdditionalInfo.PrintLineType.RECEIPT_ADVANCE_ID,
                            receipt.getRandomCode(), false,false, false));
        }

        return printTextLines.toArray(new AdditionalInfo[printTextLines.size()]);
    }

    /**
     * Drukuje linię faktury.
     *
     * @param receiptItem   Definicja pozycji sprzedaży
     * @throws AppException Błąd
     */
    private void printInvoiceLine(ReceiptItem receiptItem)
            throws PrinterException, AppException {
        FiscalPrinter.DiscountType  discountKind;   // Rodzaj rabatu
        String                      unitName,   // Jednostka miary
                                    itemName;   // Nazwa towaru

        VatRate vat;    // Stawka podatku VAT
        Product product = receiptItem.getProductInfo();
        // Any failure, including a missing unit definition, falls back to "szt.".
        try {
            UnitName unit = TAppAndroPos.getInstance().getDatabase2().getUnitNames(
                    true, true, true).findById( product.getUnitNameId());
            unitName = unit.getName4();
        } catch (Throwable unused) {
            unitName = "szt.";
        }
        // Resolved before the package check, so a margin receipt without a margin rate fails even
        // for a package line.
        vat = resolveVatRate(receiptItem, product);
        itemName = receiptItem.getProductInfo().getName();
        if ((itemName == null) || (itemName.length() == 0)) {
            itemName = product.getName();
        }

        // Pozycje niefiskalne nie są drukowane na fakturze
        if (!product.getProductType().isPackage()) {

            // Ustaw rodzaj rabatu drukarki
            switch(receiptItem.getDiscountType()  ) {
                // Same discount mapping as printReceiptLine: RATE, VALUE, or NONE for any other
                // type.
                case dt1_Rate:  discountKind = FiscalPrinter.DiscountType.RATE; break;
                case dt2_Value: discountKind = FiscalPrinter.DiscountType.VALUE; break;
                default:        discountKind = FiscalPrinter.DiscountType.NONE;
            }

            // Przekaż do drukarki dane pozycji
            final String [] description = {
                product.getDescription1(),
                product.getDescription2(),
                product.getDescription3(),
                product.getDescription4(),
                product.getDescription5(),
                ""
            };


            // Drukuj linię faktury
            printer.printRecord(
                    receiptHandle,
                    itemName,                           // nazwa
                    unitName,                            // jednostka
                    vat,                            // stawka podatku
                    receiptItem.getQuantity(),               // ilość
                    receiptItem.getPrice(),                // cena
                    new NamedValue(
                            discountKind,
                            receiptItem.getDiscountValue(),
                            receiptItem.getDiscountName()
                    ),
                    description,
                    receiptItem.getBarcode() != null ?
                            receiptItem.getBarcode() : product.getDefaultBarcode()
            );
        }

    }

    /**
     * Zwraca uporządkowaną tablicę pozycji z rachunku.
     *
     * @param receipt   Definicja rachunku
     * @return          Uporządkowana tablica pozycji dokumentu
     */
    private ReceiptItem[]    orderedReceiptLines(Receipt receipt) {

        // Builds the list in three steps: drop storno lines, expand or skip sets and their
        // components by mode, then move packages after goods when needed.
        ReceiptItem     item;
        ArrayList       joinItems = new ArrayList();

        ArrayList<ReceiptItem> items = receipt.getAllItems();

        Iterator itemsIterator = items.iterator();
        while (itemsIterator.hasNext()) {
            item = (ReceiptItem)itemsIterator.next();

            ReceiptItem parent = item.getParentItem();

            // Pomiń storna
            if (!item.isStorno()) {
                // Zestawy i ich składniki
                if ( (item.getProductInfo().getProductType() ==  ProductType.v06_MELVILIX) ||
                     (parent != null) ) {
                    // Outside gastro mode sets (v06_MELVILIX lines without a parent) are dropped,
                    // and components are kept only when their parent is not storno.
                    if (!gastroMode) {
                        // Składnik niestornowanego zestawu: ilość mnożona przez ilość zestawu
                        if ((parent != null) && (!parent.isStorno())) {
                            ReceiptItem nItem = null;
                            try {
                                nItem = item.clone();
                            } catch (CloneNotSupportedException ign) {}
                            // A component's quantity is multiplied by its set's quantity on a
                            // clone, leaving the receipt item unchanged. Example: 2 pieces in a
                            // set sold 3 times print as 6.
                            nItem.setQuantity(nItem.getQuantity().multiply(
                                nItem.getParentItem().getQuantity()));
                            joinItems.add(nItem);
                        }
                        // Sets and components never reach the plain add below outside gastro mode.
                        continue;
                    }
                    // W trybie gastronomicznym pomijaj składniki zestawów
                    if (parent != null) {
                        // In gastro mode components are skipped while the set line itself is kept.
                        continue;
                    }
                }
                // Ordinary lines, and sets in gastro mode, keep their receipt order here.
                joinItems.add(item);
            }
        }

        // Przesuń paczki za towary
        ArrayList  orderedItems = new ArrayList();
        boolean packages = false,
                goods = false;

        // Czy na rachunku są towary i paczki
        itemsIterator = joinItems.iterator();
        // Stops as soon as both a package and a good have been seen.
        while (itemsIterator.hasNext()) {
            item = (ReceiptItem)itemsIterator.next();
            if (item.getProductInfo().getProductType().isPackage()) {
                packages = true;
            }
            if (!item.getProductInfo().getProductType().isPackage()) {
                goods = true;
            }
            if (goods && packages) break;
        }

        // Jeśli są towary i paczki
        if (goods && packages) {
            // Jeśli pierwsza pozycja jest paczką to przestaw
            if (((ReceiptItem)joinItems.get(0)).
                    getProductInfo().getProductType().isPackage()) {

                // Towary
                itemsIterator = joinItems.iterator();
                // Goods are copied first, then packages, each group in its original order.
                // Example: package, good, package, good becomes good, good, package, package.
                while (itemsIterator.hasNext()) {
                    item = (ReceiptItem)itemsIterator.next();
                    if (!item.getProductInfo().getProductType().isPackage()) {
                        orderedItems.add(item);
                    }
                }

                // Paczki
                itemsIterator = joinItems.iterator();
                while (itemsIterator.hasNext()) {
                    item = (ReceiptItem)itemsIterator.next();
                    if (item.getProductInfo().getProductType().isPackage()) {
                        orderedItems.add(item);
                    }
                }
            } else {
                // When the first line is a good the order is kept as it is, even if packages and
                // goods alternate later.
                orderedItems = joinItems;
            }

        } else {
            orderedItems = joinItems;
        }

        // Copies the chosen list into a typed array; an empty receipt gives an empty array.
        ReceiptItem[] result = new ReceiptItem[orderedItems.size()];
        orderedItems.toArray(result);

        return result;
    }
}
