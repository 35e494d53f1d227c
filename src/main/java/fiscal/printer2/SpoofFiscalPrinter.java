/*
 * Answers the fiscal printer interface by writing every requested operation to standard output
 * through printLine. Most operations print one bracketed marker line that echoes their arguments,
 * while queryStatus lays out a full VAT invoice and the cash reports print one captioned value per
 * line. Receipt calls share one piece of state: beginReceipt or beginTransaction stores a fresh
 * Receipt in currentReceipt, the item, package, storno and finishReceipt calls demand that exact
 * object, and finishReceipt, endReceipt or cancelReceipt clear it again. Capability queries return
 * fixed answers, and getFiscalReport returns an all-zero status object. Output failures are turned
 * into whatever exception the interface method declares, mostly a PrinterException carrying an
 * OPERATION_NOT_POSSIBLE ErrorInfo.
 */
package fiscal.printer2;

import app.info.CardIssueException;
import app.info.Quad;
import app.report.PrefStore;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.Address;
import fiscal.printer2.FiscalPrinter.CashStatusReport;
import fiscal.printer2.FiscalPrinter.Callback;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.DeviceStatus;
import fiscal.printer2.FiscalPrinter.DiscountMode;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.ReportType;
import fiscal.printer2.FiscalPrinter.DocumentMode;
import fiscal.printer2.FiscalPrinter.Flight;
import fiscal.printer2.FiscalPrinter.InvoiceInfo;
import fiscal.printer2.FiscalPrinter.Payment2;
import fiscal.printer2.FiscalPrinter.PrintResult;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.SaleItem;
import fiscal.printer2.FiscalPrinter.VatRate;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import item.Item;
import item.KitchenOrderException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import tax.TaxSummary;

/**
 * The only mutable state is receiptCounter and currentReceipt, and neither is read or written
 * under a lock.
 */
public class SpoofFiscalPrinter extends AbstractFiscalPrinter {

    /**
     * Counts getFiscalReport calls. The constructor sets it to zero, and only getFiscalReport
     * changes it afterwards.
     */
    private int receiptCounter;
    /**
     * Holds the receipt opened by the latest begin call, or null when none is open. The item calls
     * compare against it by reference, so only the object returned by the most recent beginReceipt
     * or beginTransaction is accepted.
     */
    private Receipt currentReceipt = null;

    /**
     * Starts with no open receipt and the counter at zero. Model, settings, logger and port are
     * handed to the superclass.
     */
    SpoofFiscalPrinter(PrefStore model, PrefStore settings, AppLogger logger, CommPort commPort, boolean performSelfTest) {
        super(model, settings, logger, commPort);
        receiptCounter = 0;
    }

    @Override
    public boolean isCashCalculated() {
        return true;
    }

    @Override
    public void configure(boolean preventCutting, boolean waitForCutting, String message) throws PaymentProcessException {

        try {

            printLine("[freePrinter(" + preventCutting + ")]");

        } catch (IOException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }

    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void closeConnection() {
        // Closing never fails for the caller, because any output error is swallowed here.
        try {
            printLine("[CLOSE CONNECTION]");
        } catch (IOException e) {
            /* Silently ignored */
        }
    }

    @Override
    public boolean isOnline() {
        // Reports offline, even though isEnabled reports the device as enabled.
        return false;
    }

    @Override
    public void startFiscalThread() {
        /* Do nothing */
    }

    @Override
    public boolean isReceiptOpen() {
        // True from a begin call until finishReceipt, endReceipt or cancelReceipt sets
        // currentReceipt back to null.
        return currentReceipt != null;
    }

    @Override
    public int getDefaultWidth() { return 26; }

    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return true;
    }

    @Override
    public boolean isZeroTotalizersAllowed() {
        return false;
    }

    @Override
    public boolean isDepositInFirstLineAllowed() {
        return true;
    }

    @Override
    public boolean isDepositAsOnlyItemAllowed() {
        return true;
    }

    @Override
    public boolean isDepositReturnedInFirstLineAllowed() {
        return true;
    }

    @Override
    public CalendarDate getClock() {
        return DateUtils.now();
    }

    @Override
    public void apply(Quad dane) throws CardIssueException {

        try {

            printLine("");
            printLine("POTWIERDZENIE WYDANIA KARTY");
            printLine("NR: " + dane.getFirst());
            printLine(DateUtils.now().format2("dd.MM.yyyy HH:mm"));
            printLine("");
            String[] data;

            data = StringUtils.wrapLines(dane.getSecond(), 38);

            // The blank line after a block is printed only when wrapping produced at least one
            // line, so an empty value leaves no gap.
            if (data.length > 0) {

                for (String line: data) {
                    printLine(line);
                }

                printLine("");

            }

            data = StringUtils.wrapLines(dane.getThird(), 38);

            if (data.length > 0) {

                for (String line : data) {
                    printLine(line);
                }

                printLine("");

            }

            data = StringUtils.wrapLines(dane.getFourth(), 38);

            if (data.length > 0) {

                for (String line : data) {
                    printLine(line);
                }

                printLine("");

            }

        } catch (IOException e) {
            throw new CardIssueException(e.getMessage());
        }

    }

    @Override
    public void applyCoupon(Coupon coupon, String adnotation) throws CouponException {

        try {

            String startDate = coupon.getStartDate() != null ? coupon.getStartDate().format2("dd.MM.yyyy") : "";
            String endDate = coupon.getEndDate() != null ? coupon.getEndDate().format2("dd.MM.yyyy") : "";
            printLine("[PRINT COUPON] -> " + coupon.getNumber()
                    + MessageBundle.getInstance().getText("TSpoofFiscalPrinter._kwota_") + coupon.getAmount()
                    + MessageBundle.getInstance().getText("TSpoofFiscalPrinter._data_od_") + startDate
                    + MessageBundle.getInstance().getText("TSpoofFiscalPrinter._data_do_") + endDate);

        } catch (IOException e) {
            throw new CouponException(e.getMessage(), e, false);
        }

    }

    @Override
    protected String encodeText(String text) {
        return text;
    }

    @Override
    protected char getVatLetter(VatRate rate) {
        return (char)0;
    }

    @Override
    public DeviceStatus getFiscalReport(int type) {

        ++receiptCounter;

        if ((type & 1) == 1) {
            return new EmptyTransactionInfo(receiptCounter, 0);
        } else {
            return new EmptyTransactionInfo();
        }

    }

    @Override
    public void openDrawer() {
        try {
            printLine("[OPEN DRAWER]");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void feedPaper(int count) throws PrinterException {
        try {
            printLine("[PAPER FEED] Count: " + count);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void displayMessage(String message, boolean isOperatorDisplay) throws PrinterException {

        try {
            String text = "[DISPLAY MESSAGE] ";
            text += ("Operator only: " + (isOperatorDisplay ? "true" : "false"));
            text += ", Message: " + message;
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

    }

    @Override
    public void stornoRecPackage(Receipt transaction, String productPackName, Decimal packQuantity, Decimal pricePerItem) throws PrinterException {

        Receipt receipt = currentReceipt;

        if (receipt == null) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } else if (receipt != transaction) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

        try {
            String text = "[STORNO PACKAGE] ";
            text += ("ProductName: " + productPackName);
            text += (", Quantity: " + packQuantity.formatWithDigits(3));
            text += (", Price: " + pricePerItem.formatWithDigits(2));
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

    }

    @Override
    public DiscountMode getDiscountMode() {
        return DiscountMode.DISCOUNT_IN_VALUE_1;
    }

    @Override
    public PrintResult queryStatus(PrinterModel model, SaleItem[] payments, boolean isCopy) throws PrinterException {

        // name is reused as the scratch buffer for each line below. space.charAt(0) supplies the
        // fill character for every centre and pad call.
        String name = new String();
        String space = " ";
        String asterix = "*";
        String percent = "%";
        String rabat = "Rabat:";
        String narzut = "Narzut:";
        String colon = ":";

        try {

            printLine(StringUtils.centerText(encodeText("FAKTURA VAT"), 38, space.charAt(0)));

            // A duplicate gets a heading with today's date under the title.
            if (model.isDuplicate()) {
                name = "DUPLIKAT Z DNIA " + DateUtils.now().format2("dd.MM.yyyy");
                printLine(StringUtils.centerText(encodeText(name), 38, space.charAt(0)));
            }

            // The operator text is wrapped at 38 and each piece is centred. Nothing is printed
            // when it is null or empty; the address block below follows the same rule.
            if (model.getOperator() != null && model.getOperator().length() > 0) {
                String[] strings = StringUtils.wrapLines(model.getOperator(), 38);
                for (String line: strings) {
                    printLine(StringUtils.centerText(encodeText(line), 38, space.charAt(0)));
                }
            }

            if (model.getAddress() != null && model.getAddress().length() > 0) {
                String[] strings = StringUtils.wrapLines(model.getAddress(), 38);
                for (String line: strings) {
                    printLine(StringUtils.centerText(encodeText(line), 38, space.charAt(0)));
                }
            }

            // When a VAT number is present, it is printed on two centred lines: a fixed caption,
            // then the value.
            if (model.getVatNumber() != null && model.getVatNumber().length() > 0) {
                printLine(StringUtils.centerText(encodeText("KSeF nr."), 38, space.charAt(0)));
                printLine(StringUtils.centerText(encodeText(model.getVatNumber()), 38, space.charAt(0)));
            }

            printLine("");
            // The document number and register name are always printed. The KSeF status, KSeF
            // date, issue date and date of sale each appear only when present, and both dates use
            // dd-MM-yyyy.
            printLine(encodeText("Numer dokumentu: ") + model.getDocumentNumber());
            if (model.getKsefStatus() != null && model.getKsefStatus().length() > 0)
                printLine(encodeText("Status KSeF: ") + model.getKsefStatus());
            if (model.getKsefDate() != null && model.getKsefDate().length() > 0)
                printLine(encodeText("Data wyst. KSeF: ") + model.getKsefDate());
            if (model.getDocumentDate() != null)
                printLine(encodeText("Data wystawienia: ") + model.getDocumentDate().format2("dd-MM-yyyy"));
            if (model.getDocumentDateOfSale() != null) {
                printLine(encodeText("Data dokonania dostawy"));
                printLine(encodeText("lub wykonania usługi: ") + model.getDocumentDateOfSale().format2("dd-MM-yyyy"));
            }

            printLine(encodeText("Numer kasy: ") + model.getPosName());

            if (model.getFooter() != null && !model.getFooter().isEmpty()) {
                printLine(encodeText("Numer systemowy: ") + model.getFooter());
            }
            if (model.getInvoiceSaleType() != null && !model.getInvoiceSaleType().isEmpty()) {
                printLine(encodeText("Typ sprzedaży: ") + model.getInvoiceSaleType());
            }

            printLine("");

            // isCopy selects the caption that is centred between two blank lines.
            name = isCopy ? "KOPIA" : "ORYGINAŁ";
            printLine(StringUtils.centerText(encodeText(name), 38, space.charAt(0)));
            printLine("");

            name = "--------------------------------------";
            printLine(encodeText(name));

            name = "Sprzedawca:";
            printLine(encodeText(name));

            // The seller block reads getShopInfo without a null check, so model must carry shop
            // info. Each value goes on its own line and is not wrapped.
            printLine(encodeText(model.getShopInfo().getName()));
            printLine(encodeText(model.getShopInfo().getStreetBuildingApartment()));
            printLine(encodeText(model.getShopInfo().getMiastoPoczta()));
            printLine(encodeText("NIP: " + model.getShopInfo().getNip()));
            printLine(encodeText("Nr konta:" + model.getShopInfo().getBankAccount()));
            printLine(encodeText("Numer rejestrowy BDO:" + model.getShopInfo().getBdo()));
            printLine(encodeText("--------------------------------------"));

            name = "Nabywca:";
            printLine(encodeText(name));

            // Only the buyer name is wrapped at 38. The street and city lines are printed as they
            // come.
            String[] buyer = StringUtils.wrapLines(model.getCustomerInfo().getName(), 38);
            for (int i = 0; i < buyer.length; i++) {
                printLine(encodeText(buyer[i]));
            }
            printLine(encodeText(model.getCustomerInfo().getStreetBuildingApartment()));
            printLine(encodeText(model.getCustomerInfo().getMiastoPoczta()));

            // The driver, registration, meter, car type and comment lines each appear only when
            // their value is non-null and non-empty.
            if (model.getCustomerInfo().getDriveName() != null && !model.getCustomerInfo().getDriveName().isEmpty()) {
                name = "Kierowca: " + model.getCustomerInfo().getDriveName();
                printLine(encodeText(name));
            }
            if (model.getCustomerInfo().getRegistrationNumber() != null && !model.getCustomerInfo().getRegistrationNumber().isEmpty()) {
                name = "Numer rejestracyjny: " + model.getCustomerInfo().getRegistrationNumber();
                printLine(encodeText(name));
            }
            if (model.getCustomerInfo().getMeterInfo() != null && !model.getCustomerInfo().getMeterInfo().isEmpty()) {
                name = "Stan licznika: " + model.getCustomerInfo().getMeterInfo();
                printLine(encodeText(name));
            }
            if (model.getCustomerInfo().getCarType() != null && !model.getCustomerInfo().getCarType().isEmpty()) {
                name = "Typ samochodu: " + model.getCustomerInfo().getCarType();
                printLine(encodeText(name));
            }
            if (model.getCustomerInfo().getComment() != null && !model.getCustomerInfo().getComment().isEmpty()) {
                name = "Uwagi: " + model.getCustomerInfo().getComment();
                printLine(encodeText(name));
            }

            // The buyer's NIP line is printed even when the value is empty.
            printLine(encodeText("NIP: " + model.getCustomerInfo().getNip()));

            // The payer block appears only when model has tax payer info, and it mirrors the buyer
            // block's layout.
            if (model.getTaxPayerInfo() != null) {

                printLine(encodeText("--------------------------------------"));

                name = "Płatnik:";
                printLine((encodeText(name)));

                String[] customer = StringUtils.wrapLines(model.getTaxPayerInfo().getName(), 38);
                for (int i = 0; i < customer.length; i++) {
                    printLine(encodeText(customer[i]));
                }
                printLine(encodeText(model.getTaxPayerInfo().getStreetBuildingApartment()));
                printLine(encodeText(model.getTaxPayerInfo().getMiastoPoczta()));
                printLine(encodeText("NIP: " + model.getTaxPayerInfo().getNip()));

            }

            printLine(encodeText("--------------------------------------"));
            // Gross-based invoices print gross unit prices, net-based ones net prices. The same flag
            // decides which line values are printed below.
            printLine(model.isSourceRetailValueBrutto() ? encodeText(
                    "Nazwa        Ilość*Cena Jedn. Brutto  ") : encodeText("Nazwa        Ilość*Cena Jedn. Netto   "));
            // The second header row names the columns of the value row that follows each item.
            printLine(encodeText(" Wart.Netto Stawka Podatek Wart.Brutto"));
            printLine(encodeText("--------------------------------------"));

            // Each item takes two or three rows: a name, quantity and price row, then an optional
            // rebate or markup row, then the value row.
            for (PrinterModel.Line line : model.getItems()) {
                // With a non-zero discount and printLineDiscount set, the price before discount
                // gets 12 columns, so 18 for the name, 7 for the quantity, 1 for the asterisk and
                // 12 for the price fill the full 38.
                if (!line.getDiscountValue().isZero() && printLineDiscount) {

                    name = StringUtils.padRight(line.getProductName(), 18, 18, space.charAt(0));
                    name += StringUtils.padLeft(line.getQuantity().format("0.000"), 7, space.charAt(0));
                    name += asterix;
                    if (model.isSourceRetailValueBrutto()) {
                        name += StringUtils.padRight(line.getPriceBaseBrutto().format("0.00"), 12, 12, space.charAt(0));
                    } else {
                        name += StringUtils.padRight(line.getPriceBaseNetto().format("0.00"), 12, 12, space.charAt(0));
                    }
                    printLine(encodeText(name));

                    // A positive discount prints under the rebate label. A negative one prints
                    // under the markup label, and only when printMarkup is set. The value is
                    // negated in both cases, so a discount of 5.00 shows as -5.00 and a markup
                    // stored as -2.00 shows as 2.00. The label takes 24 columns and the value 12.
                    if (line.getDiscountValue().isPositive()) {
                        name = StringUtils.padRight(rabat, 24, 24, space.charAt(0));
                        name += StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, space.charAt(0));
                        printLine(encodeText(name));
                    } else if (printMarkup) {
                        name = StringUtils.padRight(narzut, 24, 24, space.charAt(0));
                        name += StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, space.charAt(0));
                        printLine(encodeText(name));
                    }

                } else {
                    // Without a shown discount, the final unit price gets 8 columns, making this
                    // row 18 + 7 + 1 + 8 = 34 columns wide.
                    name = StringUtils.padRight(line.getProductName(), 18, 18, space.charAt(0));
                    name += StringUtils.padLeft(line.getQuantity().format("0.000"), 7, space.charAt(0));
                    name += asterix;
                    if (model.isSourceRetailValueBrutto()) {
                        name += StringUtils.padRight(line.getPriceBrutto().format("0.00"), 8, 8, space.charAt(0));
                    } else {
                        name += StringUtils.padRight(line.getPriceNetto().format("0.00"), 8, 8, space.charAt(0));
                    }

                    printLine(encodeText(name));
                }

                // Value row: two spaces, the net value in 9 columns, the rate left-padded to 3
                // plus a percent sign, VAT in 8 and gross in 15, for 38 in total. A rate of "23"
                // becomes " 23%".
                name = "  " + StringUtils.padRight(line.getAmountNetto().format("0.00"), 9, 9, space.charAt(0));
                name += StringUtils.padLeft(line.getVatRate(), 3, space.charAt(0)) + percent;
                name += StringUtils.padLeft(line.getVatAmount().format("0.00"), 8, space.charAt(0));
                name += StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 15, space.charAt(0));

                printLine(encodeText(name));
            }

            printLine(encodeText("--------------------------------------"));

            name = "St.VAT Wart.Netto Wart.VAT Wart.Brutto";
            printLine(encodeText(name));

            printLine(encodeText("--------------------------------------"));

            // One row per TaxSummary: the rate name plus a percent sign in 3 columns, then net in
            // 12, VAT in 11 and gross in 12, again 38 in all. For example, "23" plus "%" fills the
            // first 3 columns exactly.
            for (int i = 0; i < model.getVatInfo().length; i++) {
                TaxSummary summary = model.getVatInfo()[i];
                name = StringUtils.padRight(summary.getVatRate().getName() + percent, 3, 3, space.charAt(0));
                name += StringUtils.padLeft(summary.getNetto().format("0.00"), 12, space.charAt(0));
                name += StringUtils.padLeft(summary.getVat().format("0.00"), 11, space.charAt(0));
                name += StringUtils.padLeft(summary.getBrutto().format("0.00"), 12, space.charAt(0));
                printLine(encodeText(name));
            }

            // The totals row leaves the 3 rate columns blank, so its figures line up under the
            // summary columns above.
            name = "   " + StringUtils.padLeft(model.getVatTotalNetto().format("0.00"), 12, space.charAt(0));
            name += StringUtils.padLeft(model.getVatTotalVat().format("0.00"), 11, space.charAt(0));
            name += StringUtils.padLeft(model.getVatTotalBrutto().format("0.00"), 12, space.charAt(0));
            printLine(encodeText(name));

            printLine(encodeText("--------------------------------------"));
            // Amounts are right-aligned by padding the label to 38 minus the amount's length. A
            // total of 123.45 formats to 6 characters, so "Razem: " is padded to 32 and the amount
            // fills the last six columns. Every right-aligned amount below uses the same pattern.
            name = model.getTotal().format("0.00");
            printLine(StringUtils.padRight("Razem: ", 38 - name.length(), 38 - name.length(), space.charAt(0)) + name);

            // The packaging section appears when either the returned or the sold amount is
            // non-zero. Each list inside it is printed only when its own amount is non-zero.
            if (!model.getPackagesReturnedAmount().isZero() || !model.getPackagesSoldAmount().isZero()) {

                printLine("");
                printLine(encodeText("        Opakowania zwrotne            "));
                printLine(encodeText("--------------------------------------"));

                if (!model.getPackagesReturnedAmount().isZero()) {
                    for (PrinterModel.Payment payment : model.getPackagesReturned()) {
                        // Returned packages are negated here, so they print as positive counts and
                        // amounts. The row is 6 for the prefix, 12 for the name, 4 for the
                        // quantity, 1 for the asterisk, 7 for the price and 8 for the amount, 38
                        // in total. The quantity is shown without decimals.
                        name = "Zwrot " + StringUtils.padRight(payment.getProductName(), 12, 12, space.charAt(0));
                        name += StringUtils.padLeft(payment.getQuantity().negate().format("0"), 4, space.charAt(0)) + asterix;
                        name += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, space.charAt(0));
                        name += StringUtils.padLeft(payment.getAmount().negate().format("0.00"), 8, space.charAt(0));
                        printLine(encodeText(name));
                    }
                }

                if (!model.getPackagesSoldAmount().isZero()) {
                    for (PrinterModel.Payment payment : model.getPackagesSold()) {
                        // Sold packages use the same 38-column layout as returned ones, but print
                        // their quantity and amount with the signs they already have.
                        name = "Sprz. " + StringUtils.padRight(payment.getProductName(), 12, 12, space.charAt(0));
                        name += StringUtils.padLeft(payment.getQuantity().format("0"), 4, space.charAt(0)) + asterix;
                        name += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, space.charAt(0));
                        name += StringUtils.padLeft(payment.getAmount().format("0.00"), 8, space.charAt(0));
                        printLine(encodeText(name));
                    }
                }

                // The packaging total is right-aligned under the same label as the invoice total.
                name = model.getTotalPackages().format("0.00");
                printLine(encodeText(StringUtils.padRight("Razem: ", 38 - name.length(), 38 - name.length(),
                        space.charAt(0)) + name));
                printLine(encodeText("--------------------------------------"));
            }

            printLine("");

            // The amount to pay is always printed, right-aligned. The same value is written out in
            // words further down.
            name = model.getValueToPay().format("0.00");
            printLine(encodeText(StringUtils.padRight("Do zapłaty: ", 38 - name.length(), 38 - name.length(),
                    space.charAt(0)) + name));

            // The split-payment block appears only when both the net and the VAT figure are
            // non-zero; if either is zero, the block is skipped. The two figures share one line
            // built by padRightText.
            if (!model.getTotalNettoSp().isZero() && !model.getTotalVatSp().isZero()) {
                name = "W tym minimum podzieloną płatnością:";
                printLine(StringUtils.padRight(encodeText(name), 38, 38, space.charAt(0)));
                String netText = "Netto: " + model.getTotalNettoSp().format("0.00");
                String vatText = "VAT: " + model.getTotalVatSp().format("0.00");
                printLine(encodeText(padRightText(netText, vatText, 38)));
            }

            // The amount to pay is turned into words by Amounts.toPolishWords and wrapped at 38
            // with wrapText, not with the wrapLines used elsewhere.
            printLine(encodeText("Słownie:"));
            for (String wordsLine : StringUtils.wrapText(Amounts.toPolishWords(model.getValueToPay()), 38)) {
                printLine(encodeText(wordsLine));
            }

            printLine("");

            // A positive deposit prints under the rebate label and a negative one under the markup
            // label. The amount keeps its own sign, unlike the item rows, which negate it.
            if (!model.getDeposit().isZero()) {
                name = model.getDeposit().format("0.00");
                printLine(model.getDeposit().isPositive()
                        ? StringUtils.padRight("Rabat: ", 38 - name.length(), 38 - name.length(), space.charAt(0)) + name
                        : StringUtils.padRight("Narzut: ", 38 - name.length(), 38 - name.length(), space.charAt(0)) + name);
            }

            // A DAY payment type selects the "due on" label; any other type selects the "due
            // within" label. A dd.MM.yyyy date is 10 characters, so either label is padded to 28.
            if (model.getPaymentDate() != null) {
                if (model.getPaymentType().equals(PrinterModel.PeriodType.DAY)) {
                    name = model.getPaymentDate().format2("dd.MM.yyyy");
                    name = StringUtils.padRight("Płatne w dniu: ", 38 - name.length(), 38 - name.length(), space.charAt(0)) + name;
                    printLine(encodeText(name));
                } else {
                    name = model.getPaymentDate().format2("dd.MM.yyyy");
                    name = StringUtils.padRight("Płatne w terminie: ", 38 - name.length(), 38 - name.length(), space.charAt(0)) + name;
                    printLine(encodeText(name));
                }
            }

            // The paid amount is printed even when it is zero.
            name = model.getValuePaid().format("0.00");
            printLine(encodeText(StringUtils.padRight("Zapłacono: ", 38 - name.length(), 38 - name.length(), space.charAt(0)) + name));

            // The packaging document line is labelled with its number followed by a colon. It is
            // skipped when its total is null or zero.
            if (model.getPackagesDocTotalValue() != null && !model.getPackagesDocTotalValue().isZero()) {
                // The packaging document number plus a colon serves as the label, right-aligned
                // against the document total.
                name = model.getPackagesDocTotalValue().format("0.00");
                printLine(encodeText(StringUtils.padRight(model.getPackagesDocNo() + colon, 38 - name.length(), 38 - name.length(), space.charAt(0)) + name));
            }

            printLine(encodeText("Forma płatności:"));

            // The payment method is wrapped at 38 under its heading.
            String[] form = StringUtils.wrapLines(model.getPaymentMethod(), 38);

            for (int i = 0; i < form.length; i++) {

                printLine(encodeText(form[i]));

            }

            // A comment of up to 28 characters shares the line with its label: at 28, 38 - 28
            // leaves exactly the 10 characters of "Komentarz:". Longer comments go under a
            // separate heading and are wrapped at 38.
            if (model.getComment() != null && model.getComment().length() > 0) {
                if (model.getComment().length() > 28) {
                    printLine(encodeText("Komentarz:"));
                    String[] code = StringUtils.wrapLines(model.getComment(), 38);
                    for (int i = 0; i < code.length; i++) {
                        printLine(encodeText(code[i]));
                    }
                } else {
                    name = model.getComment();
                    printLine(encodeText(StringUtils.padRight("Komentarz:", 38 - name.length(), 38 - name.length(), space.charAt(0)) + name));
                }
            }

            printLine("");

            // When vatInvoiceSignature is set, the centred model label is followed by two
            // signature lines, each with a two-line caption.
            if (vatInvoiceSignature) {

                printLine(encodeText(StringUtils.centerText(model.getLabel(), 38, space.charAt(0))));
                printLine("");

                printLine("");
                printLine(encodeText("  ..................................  "));
                printLine(encodeText("     imię, nazwisko, podpis osoby     "));
                printLine(encodeText(" upoważnionej do wystaw. faktury VAT  "));

                printLine("");
                printLine("");
                printLine(encodeText("  ..................................  "));
                printLine(encodeText("     imię, nazwisko, podpis osoby     "));
                printLine(encodeText(" upoważnionej do odbioru faktury VAT  "));

            }

        } catch (IOException ex) {
            // Only IOException is converted here. This PrinterException has a fixed message and
            // the cause, but no ErrorInfo.
            throw new PrinterException("Błąd podczas wydruku faktury", ex);
        }

        /* Ok */
        return PrinterFactory.createReport();

    }

    @Override
    public void printPeriodicReport(CalendarDate startTime, CalendarDate endTime, ReportType mode) throws PrinterException {
        try {
            String text = "[PRINT PERIODIC REPORT] ";
            text += ("Start date: " + startTime.format2("dd.MM.yyyy"));
            text += ", End date: " + endTime.format2("dd.MM.yyyy");
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void printDailyReport(Payment2[] entries, Cashier user, String token) throws PrinterException {
        try {
            printLine("[PRINT DAILY REPORT]");
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void operatorLogOn(Cashier operator, String deviceId) throws PrinterException {
        try {
            String text = "[OPERATOR LOGON] ";
            text += ("Operator.Name: \"" + operator.getName() + "\"; ");
            text += "Operator.FamilyName: \"" + operator.getFamilyName() + "\"; ";
            text += "Operator.FirstName: \"" + operator.getFirstName() + "\"; ";
            text += ", EcrNumber: \"" + deviceId + "\"";
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void operatorLogOff(Cashier operator, String deviceId) throws PrinterException {
        try {
            String text = "[OPERATOR LOGOFF] ";
            text += ("Operator: \"" + operator.getName() + "\"; ");
            text += (", EcrNumber: " + deviceId);
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void printCashStatus(CashStatusReport report) throws PrinterException {
        printCashStatusReport(report);
    }

    @Override
    public void printCashierReport(ReceiptInfo report) throws PrinterException {
        try {
            printLine("[CASHIER SHIFT REPORT]");
            printLine("getDiscountCount() (numer zmiany)                  " + report.getDiscountCount());
            printLine("getCashierName() (kasjer)                          " + report.getCashierName());
            printLine("isCancelled() (zmiana zamknięta)                   " + report.isCancelled());
            printLine("getSaleDate() (początek zmiany)                    " + report.getSaleDate());
            printLine("getInvoiceDate() (koniec zmiany)                   " + report.getInvoiceDate());
            printLine("getReceiptNumber() (paragony i faktury)            " + report.getReceiptNumber());
            printLine("getPaymentCount() (anulowane paragony)             " + report.getPaymentCount());
            printLine("getTipTotal() (wpłaty)                             " + report.getTipTotal());
            printLine("getCardTotal() (wypłaty)                           " + report.getCardTotal());
            printLine("getRebateTotal() (rabaty suma)                     " + report.getRebateTotal());
            for (ReceiptInfo.ReceiptItem fund : report.getPayments()) {
                printLine("getPayments()[i] (środki w kasie)                  " + fund.getText() + " " + fund.getUnitPrice());
            }
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printPlnPayment(Cashier operator, String deviceId, Decimal amount, String customerName, String message) throws PrinterException {

        try {
            String text = "[CASH IN] ";
            text += ("Operator : " + operator.getName());
            text += (", ECR number: " + deviceId);
            text += (", Value: " + amount.formatWithDigits(2));
            text += (", Customer name: " + customerName);
            text += (", Comment: " + message);
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

    }

    @Override
    public void printPaymentPln(Cashier operator, String deviceId, Decimal qty, String value, String text) throws PrinterException {

        try {
            String text2 = "[CASH OUT] ";
            text2 += ("Operator : " + operator.getName());
            text2 += (", ECR number: " + deviceId);
            text2 += (", Value: " + qty.formatWithDigits(2));
            text2 += (", Customer name: " + value);
            text2 += (", Comment: " + text);
            printLine(text2);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

    }

    @Override
    public void printTotalCash() throws PrinterException {
        try {
            String text = "";
            text += "[PRINT TOTAL CASH]";
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void printSubTotal() throws PrinterException {
        try {
            printLine("[PRINT SUBTOTAL]");
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void cancelReceipt() throws PrinterException {
        try {
            printLine("[CANCEL RECEIPT]");
            currentReceipt = null;
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public Receipt beginReceipt(Cashier operator, String deviceId, String taxNumber,
                                FiscalSettings docSerial,
                                String text, String message, CalendarDate issueDate,
                                Address buyerAddress, Address shipper, String invoiceReference,
                                InvoiceInfo sellerAddress, Callback invoiceType) throws PrinterException {
        try {
            printLine("[VAT INVOICE BEGIN]");
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), ex);
        }
        // A fresh anonymous instance per call gives each receipt its own identity for the
        // reference checks in the item calls.
        currentReceipt = new Receipt() {};
        return currentReceipt;
    }

    @Override
    public Receipt beginTransaction(Cashier operator, String ecrNumber, String posId, boolean convention, Flight flight, Callback callback, String number) throws PrinterException {
        try {
            String text = "[RECEIPT BEGIN] ";
            text += ("Operator.FirstName: " + operator.getFirstName());
            text += ", Operator.FamilyName: " + operator.getFamilyName();
            text += ", Operator.Name: " + operator.getName();
            text += ", EcrNumber: " + ecrNumber;
            text += ", SystemNumber: " + posId;
            text += ", ShopNumber: " + number;
            // With a flight, only the first ticket is read. An empty ticket array throws
            // ArrayIndexOutOfBoundsException, which is not converted.
            if (flight != null) {
                text += (", StartingAirportCode: " + flight.getStartingAirportCode());
                text += (", DestinationAirportCode: " + flight.getDestinationAirportCode());
                text += (", FlightNumber: " + flight.getTickets()[0].getFlightNumber());
                text += (", BoardingPassNo: " + flight.getTickets()[0].getBoardingPassNo());
                text += (", TicketNo: " + flight.getTickets()[0].getTicketNo());
            }
            printLine(text);

        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

        currentReceipt = new Receipt() {};
        return currentReceipt;
    }

    @Override
    public void endReceipt(Receipt receipt, Decimal amount, Discount discount, SaleItem[] sale, AdditionalInfo[] customerRef) throws PrinterException {

        currentReceipt = null;

        try {
            printLine("[VAT INVOICE END]");
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), ex);
        }

    }

    @Override
    public PrintResult finishReceipt(Receipt transaction, Decimal amount, Discount discount, SaleItem[] payments, AdditionalInfo[] extraInfo) throws PrinterException {

        Receipt receipt = currentReceipt;
        if (receipt == null) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } else if (receipt != transaction) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

        try {
            String text = "[RECEIPT END] ";
            text += "Discount type: ";
            // A discount type other than NONE, RATE or VALUE adds nothing after the label.
            switch (discount.getType()) {
                case NONE:
                    text += "none";
                    break;
                case RATE:
                    text += " rate";
                    break;
                case VALUE:
                    text += "value";
                    break;
            }
            text += (", value: " + discount.getValue().formatWithDigits(3));
            text += " Payment: ";
            // Every payment is appended to the same line. Coupons and cards are joined as "name -
            // amount, ", each item including a trailing comma. Each group is appended with its
            // MessageBundle label only when the payment has at least one entry.
            for (int i = 0; i < payments.length; i++) {
                text += (" Currency: " + payments[i].getCurrencyCode());
                text += (", Total: " + payments[i].getTotalInCurrency().formatWithDigits(2));
                text += (", Change: " + payments[i].getChangeInCurrency().formatWithDigits(2));
                text += (", Cash: " + payments[i].getCashInCurrency().formatWithDigits(2));
                text += (", MoneyTransfer: " + payments[i].getMoneyTransferInCurrency().formatWithDigits(2));
                text += (", Check: " + payments[i].getCheckInCurrency().formatWithDigits(2));

                String coupons = "";
                for (int j = 0; j < payments[i].getCoupons().length; j++) {
                    coupons += payments[i].getCoupons()[j].getName();
                    coupons += " - ";
                    coupons += payments[i].getCoupons()[j].getAmount().formatWithDigits(2);
                    coupons += ", ";
                }
                if (coupons.length() > 0) {
                    text += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.,_Bony_") + coupons;
                }

                String cards = "";
                for (int j = 0; j < payments[i].getCards().length; j++) {
                    cards += payments[i].getCards()[j].getName();
                    cards += " - ";
                    cards += payments[i].getCards()[j].getAmount().formatWithDigits(2);
                    cards += ", ";
                }
                if (cards.length() > 0) {
                    text += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.,_Karty_") + cards;
                }
            }
            printLine(text);

            String info = "[RECEIPT EXT INFO] ";
            // Only the five listed info types add text; others fall to default and are skipped.
            // With an empty extraInfo array, the line is just the marker.
            for (int i = 0; i < extraInfo.length; i++) {
                switch (extraInfo[i].getType()) {
                    case CUSTOMER_CARD:
                        info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter._Karta_") + extraInfo[i].getValue();
                        break;
                    case LS_POINTS:
                        info += " LS Pts:" + extraInfo[i].getValue();
                        break;
                    case LS_POINTS_TOTAL:
                        info += " LS Tot Pts: " + extraInfo[i].getValue();
                        break;
                    case TRANSACTION_NUMBER:
                        info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter._Trans_nr_") + extraInfo[i].getValue();
                        break;
                    case NIP_NUMBER:
                        info += " NIP: " + extraInfo[i].getValue();
                        break;
                    default:
                        break;
                }
            }
            printLine(info);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

        currentReceipt = null;
        return PrinterFactory.createReport();
    }

    @Override
    public void printRecord(Receipt transaction, String productName, String packName, VatRate rate, Decimal quantity, Decimal pricePerItem, Discount discount, String[] categories, String orderId) throws PrinterException {
        try {
            printLine("[VAT INVOICE PRINT ITEM]");
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printReport(PaymentTerminal.ReportData reportData, PaymentTerminal.ReceiptFormat receiptFormat) throws PaymentProcessException {
        try {
            printLine("[printCardPaymentDailyReport() - Card Payment Daily Report]");
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printCopy(PaymentTerminal.TransactionData txData, boolean overwirte) throws PaymentProcessException {
        try {
            printLine("[printRTE() - Receipt Transaction Error]");
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printZReport(PaymentTerminal.TransactionData txData, boolean overwirte) throws PaymentProcessException {
        try {
            printLine("[printRTC() - Receipt Transaction Cacelled]");
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printSummary(PaymentTerminal.TransactionData txData, boolean overwirte) throws PaymentProcessException {
        try {
            printLine("[printRTAN() - Receipt Transaction No Approval ]");
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printTransactionReceipt(PaymentTerminal.TransactionData txData, boolean overwirte) throws PaymentProcessException {
        try {
            printLine("[printRTD() - Receipt Transaction Decline]");
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printCancellation(PaymentTerminal.TransactionData txData, boolean overwirte) throws PaymentProcessException {
        try {
            printLine("[printRTAS() - Receipt Transaction Approval Signature]");
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printLastTransaction(PaymentTerminal.TransactionData txData, boolean overwirte) throws PaymentProcessException {
        try {
            printLine("[printRTAP() - Receipt Transaction Approval PIN]");
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void setClock(CalendarDate caldenDate) {
        /*do nothing*/

    }

    /**
     * Every method in this class writes through here to standard output, one line per call, ending
     * with the platform line separator. The declared IOException is what each caller's catch block
     * maps onto its own interface's exception type.
     */
    private void printLine(String aString) throws IOException {
        System.out.println(aString);
    }

    @Override
    public void printItem(Receipt transaction, String productName, String packName, VatRate rate, Decimal quantity, Decimal pricePerItem, Discount discount, String[] categories, String orderId, boolean doRollback) throws PrinterException {

        Receipt receipt = currentReceipt;
        if (receipt == null) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } else if (receipt != transaction) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

        try {
            String text = "[RECEIPT ITEM] ";
            text += ("ProductName: " + productName);
            text += (", UnitName: " + packName);
            text += (", VatRate: " + (rate.isExempt() ? "zw" : rate.getValue().formatWithDigits(2)));
            text += (", Quantity: " + quantity.formatWithDigits(4));
            text += (", Price: " + pricePerItem.formatWithDigits(4));
            text += (", Discount {type: ");
            switch (discount.getType()) {
                case NONE:
                    text += "none";
                    break;
                case RATE:
                    text += " rate";
                    break;
                case VALUE:
                    text += "value";
                    break;
            }
            text += (", value: " + discount.getValue().formatWithDigits(3) + "}");
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

    }

    @Override
    public void stornoRecItem(Receipt transaction, String productName, String packName, VatRate rate, Decimal quantity, Decimal pricePerItem, Discount discount) throws PrinterException {
        Receipt receipt = currentReceipt;
        if (receipt == null) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } else if (receipt != transaction) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

        try {
            String text = "[STORNO ITEM] ";
            text += ("ProductName: " + productName);
            text += (", UnitName: " + packName);
            text += (", VatRate: " + (rate.isExempt() ? "zw" : rate.getValue().formatWithDigits(2)));
            text += (", Quantity: " + quantity.formatWithDigits(3));
            text += (", Price: " + pricePerItem.formatWithDigits(2));
            text += (", Discount {type: ");
            switch (discount.getType()) {
                case NONE:
                    text += "none";
                    break;
                case RATE:
                    text += " rate";
                    break;
                case VALUE:
                    text += "value";
                    break;
            }
            text += (", value: " + discount.getValue().formatWithDigits(3) + "}");
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }
    }

    @Override
    public void printRecPackage(Receipt transaction, String productPackName, Decimal packQuantity, Decimal pricePerItem, Discount discount) throws PrinterException {
        Receipt receipt = currentReceipt;
        if (receipt == null) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Transakcja_nie_zostala_zainicjowana"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } else if (receipt != transaction) {
            throw new PrinterException(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.Niezgodnosc_identyfikatorow_transakcji"), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

        try {
            String text = "[RECEIPT PACKAGE] ";
            text += ("ProductName: " + productPackName);
            text += (", Quantity: " + packQuantity.formatWithDigits(3));
            text += (", Price: " + pricePerItem.formatWithDigits(2));
            text += (", Discount {type: ");
            switch (discount.getType()) {
                case NONE:
                    text += "none";
                    break;
                case RATE:
                    text += " rate";
                    break;
                case VALUE:
                    text += "value";
                    break;
            }
            text += (", value: " + discount.getValue().formatWithDigits(3) + "}");
            printLine(text);
        } catch (UnsupportedEncodingException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), new ErrorInfo(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0, ""));
        }

    }

    @Override
    public void printPreliminaryBill(ReportSource preliminaryBillsProvider) throws PrinterException {
        try {
            printLine("[PRELIMINARY BILL]");
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), ex);
        }

    }

    @Override
    public void printPlainText(String[] dates, String path) throws PrinterException {

        try {
            for (String line: dates) {
                if (line.length() <= getDefaultWidth()) {
                    printLine(line);
                } else {
                    for (String split: StringUtils.splitLongLine(line, getDefaultWidth())) {
                        printLine(split);
                    }
                }
            }
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage());
        }

    }

    @Override
    public void handleItem(Item item) throws KitchenOrderException{
        try {
            printLine("=== TSpoofFiscalPrinter - wydruk zlecenia kuchennego: ===");
            printLine(item.toString());
        } catch (Throwable t) {
            t.printStackTrace();
            throw new KitchenOrderException("Niepowodzenie wydruku zlecenia kuchennego", t);
        }

    }

    @Override
    public void displayText(String[] report, String path) throws PaymentProcessException {
        try {
            for (String line: report) {
                printLine(line);
            }
        } catch (IOException ex) {
            throw new PaymentProcessException(ex.getMessage());
        }

    }
    
    @Override
    public int getMaxLength() {
    	
    	return 250;
    	
    } 

    /**
     * A device status with nothing to report: every count is 0, every string is empty, each
     * totalizer array is empty, cash is zero, every is-flag is false and the mode is TRAINING.
     * getFiscalReport returns it for both report kinds.
     */
    private class EmptyTransactionInfo implements DeviceStatus {

        EmptyTransactionInfo() {
        }

        EmptyTransactionInfo(int receiptNumber, int errorCode) {
        }

        @Override
        public Payment2[] getTotalizers() {
            // A new zero-length array on each call, so each caller gets its own empty array.
            return new Payment2[0];
        }

        @Override
        public Payment2[] getTotalizersFV() {
            return new Payment2[0];
        }

        @Override
        public String getUniqueNumber() {
            return "";
        }

        @Override
        public int getReceiptFinishedCount() {
            return 0;
        }

        @Override
        public int getReceiptCount() {
            return 0;
        }

        @Override
        public DocumentMode getWorkMode() {
            // Reports TRAINING regardless of how the status was constructed.
            return DocumentMode.TRAINING;
        }

        @Override
        public int getInvoiceCount() {
            return 0;
        }

        @Override
        public boolean isInvoiceCount() {
            return false;
        }

        @Override
        public boolean isWorkMode() {
            return false;
        }

        @Override
        public boolean isVersionInfo() {
            return false;
        }

        @Override
        public boolean isCash() {
            return false;
        }

        @Override
        public boolean isUniqueNumber() {
            return false;
        }

        @Override
        public boolean isReceiptCount() {
            return false;
        }

        @Override
        public boolean isTotalizersFV() {
            return false;
        }

        @Override
        public String getFirmwareVersion() {
            return "";
        }

        @Override
        public boolean isReceiptFinishedCount() {
            return false;
        }

        @Override
        public int getExtraCount() {
            return 0;
        }

        @Override
        public int getRamClearCount() {
            return 0;
        }

        @Override
        public int getReportCount() {
            return 0;
        }

        @Override
        public Decimal getCash() {
            return Amounts.ZERO;
        }

        @Override
        public boolean isReportCount() {
            return false;
        }

        @Override
        public boolean isRamClearCount() {
            return false;
        }

        @Override
        public boolean isTotalizers() {
            return false;
        }

        @Override
        public boolean isPending() {
            return false;
        }

        @Override
        public String getDeviceType() {
            return "";
        }
    }

    /**
     * The error detail attached to most PrinterExceptions in this class. Every construction here
     * passes OPERATION_NOT_POSSIBLE, error number 0 and an empty message.
     */
    private class ErrorInfo implements PrinterException.ErrorInfo {
        ErrorInfo(PrinterException.ErrorCode code, int i, String s) {
            this.errorCode = code;
            this.errorNumber = i;
            this.errorMessage = (new String(s));
            // The receipt state always starts as UNKNOWN; the constructor has no way to set
            // another.
            this.errorType = PrinterException.ReceiptState.UNKNOWN;
        }

        @Override
        public PrinterException.ErrorCode getCode() {
            return errorCode;
        }

        @Override
        public String getDescription() {
            return errorMessage;
        }

        @Override
        public int getErrorNumber() {
            return errorNumber;
        }

        private PrinterException.ErrorCode errorCode;
        private int errorNumber;
        private String errorMessage;
        private PrinterException.ReceiptState errorType;
    }

    /**
     * Drukuje raport kasowy.
     * @param report opis dokumentu - raport kasowy
     * @throws PrinterException gdy wydruk się nie powiedzie
     */
    private void printCashStatusReport(CashStatusReport report) throws PrinterException {
        // Each getter is printed next to a caption, with the later captions looked up in
        // MessageBundle. The shift begin and end times are printed through toString, so both must
        // be non-null, as must the operator.
        try {
            printLine("[CASH STATUS REPORT]");
            printLine("getECRNumber()                                     " + report.getECRNumber());
            printLine("getOperator().getName()                            " + report.getOperator().getName());
            printLine("getShiftBeginTime()                                " + report.getShiftBeginTime().toString());
            printLine("getShiftEndTime()                                  " + report.getShiftEndTime().toString());
            printLine("getTotalReceiptCount()                             " + report.getTotalReceiptCount());
            printLine("getTotalCanceledReceiptCount()                     " + report.getTotalCanceledReceiptCount());
            printLine("getTotalStornoCount()                              " + report.getTotalStornoCount());
            printLine("getTotalReceiptItemsCount()                        " + report.getTotalReceiptItemsCount());
            printLine("getTotalDiscountRazem()                            " + report.getTotalDiscountRazem());
            printLine("getTotalDiscountParagony()                         " + report.getTotalDiscountParagony());
            printLine("getReceiptWithDiscountCount()                      " + report.getReceiptWithDiscountCount());
            printLine("getTotalDiscountFaktury()                          " + report.getTotalDiscountFaktury());
            printLine("getFakturyWithDiscountCount()                      " + report.getFakturyWithDiscountCount());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalCash()_(stan_gotowki_w_kasie)_")  + report.getTotalCash());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalChange()_(suma_wydanych_reszt)_")  + report.getTotalChange());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalCashIn()_(wplaty)_")  + report.getTotalCashIn());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalCashOut()_(wyplaty)_")  + report.getTotalCashOut());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalDeposit()_(suma_kaucji_sprzedanych)_")  + report.getTotalDeposit());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalDepositReturned()_(suma_kaucji_zwroconych)_")  + report.getTotalDepositReturned());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalIncome()_(laczny_przychod_gotowki)_")  + report.getTotalIncome());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalOutcome()_(laczny_rozchod_gotowki)_")  + report.getTotalOutcome());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalCashInForBill()_(gotowka_za_rachunki)_")  + report.getTotalCashInForBill());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalPrepaid()_(sprzedaz_prepaidow)_")  + report.getTotalPrepaid());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalBill()_(przychod_za_rachunki)_")  + report.getTotalBill());
            printLine("               (przychód za rachunki zwykłe)       " + report.getTotalBillsRegular());
            printLine("               (przychód za doładowania energ)     " + report.getTotalBillsEnergy());
            printLine("               (przychód za rachunki NRB)          " + report.getTotalBillsNrb());
            printLine("               (przychód za rachunki PaySafeCard)  " + report.getTotalBillsPaySafeCard());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalCashSale()_(przychod_gotowka_ze_sprzedazy)_")  + report.getTotalCashSale());
            printLine(MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalSale()_(przychod_ze_sprzedazy)_")  + report.getTotalSale());
            printLine("");
            printLine("getPaymentInfo()[i]:");
            // Each payment entry is built as one string joined with the platform line separator,
            // then printed in a single call. Because the string ends with a separator and println
            // adds another, a blank line follows each entry. Entry indexes start at 0.
            String lineSeparator = System.getProperty("line.separator");

            for (int i = 0; i < report.getPaymentInfo().length; i++) {
                String info = "   [" + i + "]" + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getCurrencyCode()_(kod_waluty)_") +  report.getPaymentInfo()[i].getCurrencyCode() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getTotalInCurrency()_(stan_kasy_w_walucie)_") +  report.getPaymentInfo()[i].getTotalInCurrency() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getChangeInCurrency()_(wartosc_reszt_w_walucie)_") +  report.getPaymentInfo()[i].getChangeInCurrency() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getCashInCurrency()_(stan_gotowki_w_walucie)_") +  report.getPaymentInfo()[i].getCashInCurrency() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getMoneyTransferInCurrency()_(stan_przelewow_w_walucie)_") +  report.getPaymentInfo()[i].getMoneyTransferInCurrency() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getCardInCurrency()_(stan_kart_w_walucie)_") +  report.getPaymentInfo()[i].getCardInCurrency() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getCouponInCurrency()_(stan_bonow_w_walucie)_") +  report.getPaymentInfo()[i].getCouponInCurrency() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getCheckInCurrency()_(stan_czekow_w_walucie)_") +  report.getPaymentInfo()[i].getCheckInCurrency() + lineSeparator;
                info += MessageBundle.getInstance().getText("TSpoofFiscalPrinter.getCreditInCurrency()_(stan_kart_2_w_walucie)_") +  report.getPaymentInfo()[i].getCreditInCurrency() + lineSeparator;

                printLine(info);
            }
        } catch (IOException ex) {
            throw new PrinterException(ex.getMessage(), ex);
        }
    }

}
