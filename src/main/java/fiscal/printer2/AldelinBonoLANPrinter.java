/*
 * Builds non-fiscal printouts for a receipt printer on top of BasePrinter: a preliminary bill with
 * discounts, a delivery or takeaway slip, a kitchen order printout, a VAT invoice, an order-number
 * slip and an extended cashier shift report. Each printout built here runs
 * startNonFiscalPrint(200, 1), then a series of printLine, printText, printTextLine or sendRawLine
 * calls, all addressed with 200, and ends with endNonFiscalPrint(200). Most text goes through
 * toPrinterCharset or encodeText before it is sent. Columns are made by padding each field to a
 * fixed width, so the fields of a row add up to 38 characters. The private helpers at the end only
 * forward to inherited members.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.rules.OrderType;
import comm.CommPort;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import tax.TaxSummary;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import item.TransportOrder;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.OrderException;

import java.util.Iterator;
import java.util.Locale;

/**
 * Printer driver whose overrides each compose one complete document from domain objects. The only
 * state it sets itself is lineLength. Flags such as printLineDiscount, printMarkup,
 * vatInvoiceSignature, orderNumberLimit and cashierShiftReportType are inherited and read by the
 * methods below.
 */
public class AldelinBonoLANPrinter extends BasePrinter
{

    /**
     * Konstruktor drukarki
     *
     * @param params - lista parametrów dla drukarki
     */
    AldelinBonoLANPrinter(PrefStore params, PrefStore globParams, AppLogger log, CommPort comm)
    {
        // Parameters, logger and port go straight to BasePrinter, and the width is assigned only
        // afterwards, so 38 is the value in effect once construction finishes.
        super(params, globParams, log, comm);
        // 38 columns matches the hard-coded rules and headers below, such as the 38-dash separator
        // and the RABAT%33s format (5 + 33).
        lineLength = 38;
    }

    /**
     * Prints a summary bill from the totalizer items of reportSource: each item name on its own
     * line, then a quantity x price = value row, optional discount rows, and a footer with the
     * discounted total. For each item it computes an undiscounted value nett and a discounted
     * value real, and their difference is that item's discount. The total sums real, and discSum
     * collects the differences for a footer line that is used only when the item rows don't show
     * them.
     */
    @Override
    public void printPreliminaryBill(ReportSource reportSource) throws PrinterException
    {
        // Both accumulators start at zero, so an empty totalizer list still prints the title, the
        // rule and a zero Wartość, with no discount footer.
        Decimal total = Amounts.ZERO;
        Decimal discSum = Amounts.ZERO;
        startNonFiscalPrint(200, 1);
        printLine(200, 0, toPrinterCharset("PODSUMOWANIE"), true, false, 0, true, 0);
        printEmptyLine(200);
        Iterator<ReportItemView> tot = reportSource.getTotalizerItems().iterator();
        while (tot.hasNext()) {
            ReportItemView aTot = tot.next();
            // The name gets a line of its own, padded to full width, because the number row below
            // already uses all 38 columns: 6 spaces, three 9-wide fields, " x " and two spaces.
            printLine(200, 0, StringUtils.padRight(toPrinterCharset(aTot.getName()), getLineWidth(), getLineWidth(), ' '), false, false, 0, false, 0);
            Decimal price = aTot.getAmount(); // jedn. nett
            Decimal quant = aTot.getVatRate(); // ilosc
            FiscalPrinter.Discount disc = aTot.getCounter(); // stawka i typ upustu
            // nett is rounded half-up to 2 decimals before it is compared with real. For example,
            // price 10.00 and quantity 3 give nett 30.00, and if applyDiscount returns 27.00 then
            // discValue is 3.00.
            Decimal nett = price.multiply(quant).roundHalfUp(2);
            Decimal real = applyDiscount(quant, price, disc, getDiscountMode());
            Decimal discValue = nett.subtract(real);
            discSum = discSum.add2(discValue);
            String line;
            // The sign of the discount value picks the rows. Zero takes the plain branch, a
            // positive value prints as RABAT with the amount negated, and a negative one prints as
            // NARZUT.
            if (!disc.getValue().isZero()) {
                // With printLineDiscount the row keeps the list price and nett, and a second row
                // states the difference. In the example above that is 3.00 x 10.00 30.00, followed
                // by RABAT and -3.00 right-aligned in 33 columns.
                if (printLineDiscount) {
                    line = String.format("      %9s x %9s  %9s", quant.format("0.00"), price.format("0.00"), nett.format("0.00"));
                    printLine(200, 0, toPrinterCharset(line), false, false, 0, false, 0);
                    line = (disc.getValue().isPositive())
                        ? String.format("RABAT%33s", discValue.negate().format("0.00"))
                        : String.format("NARZUT%32s", discValue.format("0.00"));
                    printLine(200, 0, toPrinterCharset(line), false, false, 0, false, 0);
                }
                else {
                    // Without per-line discounts the discount is folded into an effective unit
                    // price: 27.00 / 3 = 9.00, so the row reads 3.00 x 9.00 27.00 and only the
                    // footer shows that a discount was given.
                    Decimal price2 = real.divideHalfUp(quant, 2);
                    line = String.format("      %9s x %9s  %9s", quant.format("0.00"), price2.format("0.00"), real.format("0.00"));
                    printLine(200, 0, toPrinterCharset(line), false, false, 0, false, 0);
                }
            }
            else {
                line = String.format("      %9s x %9s  %9s", quant.format("0.00"), price.format("0.00"), nett.format("0.00"));
                printLine(200, 0, toPrinterCharset(line), false, false, 0, false, 0);
            }
            // The running total takes the discounted value in every branch, so Wartość includes
            // discounts in both display modes.
            total = total.add2(real);
        }
        printLine(200, 0, "______________________________________", false, false, 0, false, 0);
        // The label block is 26 characters (18 spaces plus "Wartość:") and the amount fills 12,
        // giving 38.
        printLine(200, 0, toPrinterCharset(String.format("                  Wartość:%12s", total.format("0.00"))), false, false, 0, false, 0);
        // The overall discount line is skipped when per-line mode has already printed each
        // RABAT/NARZUT. It is also skipped when the discounts cancel out, for example a 3.00
        // discount on one item and a 3.00 surcharge on another, which sum to zero.
        if (!discSum.isZero() && !printLineDiscount) {
            printEmptyLine(200);
            printLine(200, 0, toPrinterCharset(String.format("Udzielono rabatów łącznie:%12s", discSum.format("0.00"))), false, false, 0, false, 0);
        }
        // The method has no try block, so a PrinterException from any call above propagates to the
        // caller unchanged.
        endNonFiscalPrint(200);
    }

    /**
     * Prints a slip for one order. It has a heading chosen from orderType and ownPickup, an
     * optional changes notice, the current and delivery times, then customer, driver, phone,
     * address and kitchen-order lines, each printed only when its data is present. orderName is
     * reused as a scratch buffer for every label/value line. A PrinterException becomes an
     * ItemProcessingException carrying a localized message.
     */
    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress delInf, String seatsNumbers, String driverName, boolean ownPickup, boolean forNextMoney,
                                 CalendarDate deliveryTime, OrderType orderType, String phone) throws ItemProcessingException
    {
        // Every branch below assigns orderName before using it, so this initial value never
        // reaches the printer.
        String orderName = new String();
        try {
            startNonFiscalPrint(200, 1);
            // The EAT_IN and TAKEAWAY headings take precedence over ownPickup; only for other
            // order types does ownPickup choose between the own-pickup heading and the transport
            // heading.
            printLine(200, 0, (orderType == OrderType.EAT_IN)
                ? toPrinterCharset("NA MIEJSCU")
                : (orderType == OrderType.TAKEAWAY)
                ? toPrinterCharset("NA WYNOS")
                : (ownPickup) ? toPrinterCharset("ODBIÓR WŁASNY") : toPrinterCharset("ZLECENIE TRANSPORTU"), true, false, 0, true, 0);
            if (forNextMoney) { printLine(200, 0, toPrinterCharset("NASTĄPIŁY ZMIANY"), true, false, 0, true, 0); }
            // The printed time is read from the clock at print time, not from the order, so a
            // reprint shows a new time.
            printLine(200, 0, DateUtils.now().format2("dd.MM.yyyy HH:mm"), false, false, 0, true, 0);
            if (deliveryTime != null) {
                printText(200, 0, toPrinterCharset("Data dostawy: " + deliveryTime.format2("dd.MM.yyyy HH:mm")));
            }
            printEmptyLine(200);
            if (delInf != null) {
                if (delInf.getCustomerName() != null) {
                    // The name is converted first and then cut to 24 characters. The label is
                    // padded to the width minus that length, so on a 38-column line the name ends
                    // in the last column (a 14-character label plus up to 24 characters).
                    orderName = StringUtils.truncate(toPrinterCharset(delInf.getCustomerName()), 24);
                    printLine(200, 0, toPrinterCharset(StringUtils.padRight("Nazwa klienta:", getLineWidth() - orderName.length(), getLineWidth() - orderName.length(), ' ') + orderName), false, false, 0, false, 0);
                }
            }
            if (driverName != null && driverName.length() > 0) {
                // Same right-aligned layout as the customer name. A null or zero-length driver
                // name prints nothing here.
                orderName = StringUtils.truncate(toPrinterCharset(driverName), 24);
                printLine(200, 0, toPrinterCharset(StringUtils.padRight("Nazwa kierowcy:", getLineWidth() - orderName.length(), getLineWidth() - orderName.length(), ' ') + orderName), false, false, 0, false, 0);
            }
            // The phone argument is used only when driverName is null. An empty or any other
            // non-null driverName falls through to the phone number stored in delInf. The phone is
            // not truncated, and the label is padded to the width minus the phone's length.
            if (driverName == null && phone != null) {
                orderName = toPrinterCharset(StringUtils.padRight("Numer telefonu:", getLineWidth() - phone.length(), getLineWidth() - phone.length(), ' ') + phone);
                printLine(200, 0, orderName, false, false, 0, false, 0);
            }
            else {
                if (delInf != null && delInf.getPhoneNumber() != null) {
                    String val = delInf.getPhoneNumber();
                    orderName = toPrinterCharset(StringUtils.padRight("Numer telefonu:", getLineWidth() - val.length(), getLineWidth() - val.length(), ' ') + val);
                    printLine(200, 0, orderName, false, false, 0, false, 0);
                }
            }
            if (delInf != null) {
                // Reset so that the earlier phone or driver line does not leak into the address.
                // Street and city are joined with a newline when both exist, and that newline
                // counts toward the length test below.
                orderName = "";
                if (delInf.getStreetBuildingApartment() != null) { orderName = delInf.getStreetBuildingApartment() + "\n"; }
                if (delInf.getCity() != null) { orderName += delInf.getCity(); }
                printLine(200, 0, toPrinterCharset("Adres:"), false, false, 0, false, 0);
                // If the combined address is wider than a line, street and city are printed
                // separately. Either part may be null, so each is printed only when present.
                if (orderName.length() > getLineWidth()) {
                    if (delInf.getStreetBuildingApartment() != null) {
                        printTextLine(200, 0, encodeText(delInf.getStreetBuildingApartment()), false, false, 0, false, 0);
                    }
                    orderName  = delInf.getCity();
                    if (orderName != null) { printLine(200, 0, toPrinterCharset(orderName), false, false, 0, false, 0); }
                } else {
                    // An address with neither street nor city leaves orderName empty, so only the
                    // "Adres:" label is printed.
                    if (orderName.length() > 0) {
                        orderName = toPrinterCharset(orderName);
                        printLine(200, 0, orderName, false, false, 0, false, 0);
                    }
                }
                if (delInf.getCityZipCode() != null) {
                    // The zip-code text is wrapped to line width, and each piece is converted
                    // after wrapping.
                    String[] tab = StringUtils.wrapText(delInf.getCityZipCode(), getLineWidth());
                    for (String st: tab) { printLine(200, 0, toPrinterCharset(st), false, false, 0, false, 0); }
                }
            }
            if (seatsNumbers != null && seatsNumbers.length() > 0) {
                printEmptyLine(200);
                // The kitchen order number is right-aligned after its label, padding the label to
                // the width minus the number's length.
                orderName = toPrinterCharset(StringUtils.padRight("Zamówienie kuchenne:", getLineWidth() - seatsNumbers.length(), getLineWidth() - seatsNumbers.length(), ' ') + seatsNumbers);
                printLine(200, 0, orderName, false, false, 0, false, 0);
            }
            endNonFiscalPrint(200);
        } catch (PrinterException e) {
            // PrinterException is the only failure caught here, and it is kept as the cause of the
            // new exception.
            throw new ItemProcessingException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
        }
    }

    @Override
    public void initialize() throws PrinterException
    {
        // Only defers to BasePrinter; this driver adds no setup of its own.
        super.initialize();
    }

    /**
     * Prints a kitchen order. A header carries till, document and time, followed by an order-type
     * or driver line and the status notes "Anulowano", "Zaktualizowano nr stolika", "Nastąpiły
     * zmiany" and "Przerwa w łączności". Then comes a two-column table of product names and
     * quantities grouped by course, with each line's comment and modifiers, and finally the order
     * comment. The order-level deleted and changed flags control how every line's quantity is
     * shown.
     */
    @Override
    public void handleItem(Item it) throws KitchenOrderException
    {
        try {
            startNonFiscalPrint(200, 1);
            printLine(200, 0, "ZAMÓWIENIE KUCHENNE", true, false, 0, true, 0);
            printEmptyLine(200);
            // A printer number of -1 switches the till line to "Kuchnia" and the order line to
            // "Wszystkie zamówienia". Any other number prints the seat number and "Zlecenie nr"
            // followed by getDescription1().
            boolean fiscalPrinter = (it.getPrinterNumber() == -1);
            // "Kasa: " is 6 characters and the value is left-padded to 32, which fills 38 columns.
            printLine(200, 0, "Kasa: " + StringUtils.padLeft((!fiscalPrinter) ? "" + it.getSeatNumber() : "Kuchnia", 32, ' '), false, false, 0, false, 0);
            printLine(200, 0, "Dokument: " + StringUtils.padLeft(it.getDescriptionText(), 30, ' '), false, false, 0, false, 0);
            printLine(200, 0, "Czas: " + StringUtils.padLeft(it.getKitchenTime().format2("HH:mm:ss"), 32, ' '), false, false, 0, false, 0);
            // The order type takes precedence: EAT_IN and TAKEAWAY print their label, and only for
            // other types is getParentUuid() consulted.
            if (it.getProductInfo() == OrderType.EAT_IN) {
                printLine(200, 0, StringUtils.padLeft(toPrinterCharset("Na miejscu"), getLineWidth(), ' '), false, false, 0, false, 0);
            }
            else if (it.getProductInfo() == OrderType.TAKEAWAY) {
                printLine(200, 0, StringUtils.padLeft(toPrinterCharset("Na wynos"), getLineWidth(), ' '), false, false, 0, false, 0);
            }
            else if (it.getParentUuid() != null && it.getParentUuid().length() > 0) {
                String info;
                // The parent value is compared case-insensitively to "customerpickup". Any other
                // non-empty value is printed as a driver name after "Kierowca: " (10 + 28 = 38).
                if (it.getParentUuid().toLowerCase().equals("customerpickup")) {
                    info = StringUtils.padLeft(toPrinterCharset("Odbiór własny"), getLineWidth(), ' ');
                }
                else {
                    info = toPrinterCharset("Kierowca: " + StringUtils.padLeft(it.getParentUuid(), 28, ' '));
                }
                printLine(200, 0, info, false, false, 0, false, 0);
            }
            if (it.getDescription2() != null && it.getDescription2().length() > 0) {
                // A 14-character label plus the pager value padded to 24.
                printLine(200, 0, toPrinterCharset("Numer pagera: " + StringUtils.padLeft(it.getDescription2(), 24, ' ')), false, false, 0, false, 0);
            }
            printEmptyLine(200);
            printLine(200, 0, toPrinterCharset((!fiscalPrinter) ? "Zlecenie nr " + it.getDescription1() : "Wszystkie zamówienia"), false, false, 1, true, 0);
            // A comment of "-1" is treated like no table number and suppresses the "Stolik nr"
            // line.
            if (it.getComments() != null && it.getComments().length() > 0 && !it.getComments().equals("-1")) {
                printLine(200, 0, "Stolik nr " + it.getComments(), true, false, 1, true, 0);
            }
            String info = "";
            if (it.getDescription5() != null && it.getDescription5().length() > 0) { info = it.getDescription5(); }
            // Printed even when getDescription5() is null or empty, in which case an empty line
            // goes out.
            printLine(200, 0, info, false, false, 0, true, 0);
            // When the whole order is deleted, czyAnulowano makes every product line with a
            // quantity show "anul.", whatever that line's own flags are.
            boolean czyAnulowano = false;
            if (it.isDeleted()) {
                printLine(200, 0, "Anulowano", false, false, 1, true, 0);
                czyAnulowano = true;
            }
            // The table-updated and changed notes are both suppressed for a deleted order, so only
            // "Anulowano" and possibly the isFormulaItem note appear for it.
            if (it.isFinalized() && !it.isDeleted()) {
                printLine(200, 0, "Zaktualizowano nr stolika", false, false, 1, true, 0);
            }
            if (it.isChanged() && !it.isDeleted()) {
                printLine(200, 0, toPrinterCharset("Nastąpiły zmiany"), false, false, 1, true, 0);
            }
            if (it.isFormulaItem()) {
                printLine(200, 0, toPrinterCharset("Przerwa w łączności"), false, false, 1, true, 0);
            }
            printEmptyLine(200);
            // Table frame: a full-width dash rule, the header and another rule. Product names take
            // 28 columns plus a space, and the quantity is right-aligned in the rest.
            printText(200, 0, StringUtils.padRight("", getLineWidth(), getLineWidth(), '-'));
            printText(200, 0, " PRODUKT                    | " + toPrinterCharset("ILOŚĆ") + "  ");
            printText(200, 0, StringUtils.padRight("", getLineWidth(), getLineWidth(), '-'));
            // clearChanges sorts the lines by course (it resets no change flags), so the course
            // separators in the loop group them.
            it.clearChanges();
            // 0 means no course seen yet, so the first non-zero course always gets its separator.
            int currentCourse = 0;
            // i runs from 0 to getPriority() - 1, and each line is read through getItem(i).
            for (int i = 0; i < it.getPriority(); i++) {
                boolean czyOpt = false;
                // czyOpt becomes true when any entry of getItems() has the same non-null
                // getDescription1() as this line. Such lines lose the "## " change marker and show
                // "wyk." instead of a quantity, unless they are cancelled.
                for (int j = 0; j < it.getItems().length; j++) {
                    if (it.getItem(i).getDescription1() != null && it.getItem(i).getDescription1().equals(it.getItems()[j].getDescription1())) {
                        czyOpt = true;
                    }
                }
                String[] modifiers = it.getItem(i).getGastroComments();
                int course = it.getItem(i).getItemOrder();
                String productName = toPrinterCharset(it.getItem(i).getName());
                // Changed lines get a "## " prefix. The "-" prefix for isFormulaItem or
                // isMelviLixItem lines is added after it, giving "-## name" when both apply.
                if (it.getItem(i).isChanged() && czyOpt == false) {
                    productName = "## " + productName;
                }
                if (it.getItem(i).isFormulaItem()) {
                    productName = "-" + productName;
                }
                else if (it.getItem(i).isMelviLixItem()) {
                    productName = "-" + productName;
                }
                String ilosc = "";
                String minus = "";
                // A null quantity leaves the column blank. Otherwise the tests run in this order:
                // cancelled ("anul." for a storno line of type "Normal", or for a deleted order),
                // then czyOpt ("wyk."), then the quantity itself.
                if (it.getItem(i).getQuantity() != null) {
                    if ((it.getItem(i).isStorno()
                        && "Normal".equals(it.getItem(i).getStornoType())) || czyAnulowano) {
                        ilosc = "anul.";
                    }
                    else if (czyOpt == false) {
                        // Lines with item id -6 keep an empty quantity column.
                        if (it.getItem(i).getItemId() != -6) {
                            Decimal value = it.getItem(i).getQuantity();
                            // For a changed order the sign moves into minus and the number is
                            // printed as its absolute value: -2 becomes "-" and "2.000", and 3
                            // becomes "+" and "3.000". An unchanged order prints the raw value,
                            // for example "-2.000".
                            if (it.isChanged()) {
                                minus = (value.isPositive()) ? "+" : "-";
                                if (value.isNegative()) { value = value.negate(); }
                            }
                            ilosc = value.format("0.000");
                        }
                    }
                    else { ilosc = "wyk."; }
                }
                // A separator appears only when the course differs from the previous line's course
                // and is not 0. Course 999 prints a bare centred "-", and only after some course
                // has been seen; other courses print "- n -". For courses 1, 1, 2, 999 the
                // printout shows "- 1 -" before the first line, "- 2 -" before the third and "-"
                // before the fourth.
                if (course != currentCourse && course != 0) {
                    if (course == 999) {
                        if (currentCourse != 0) {
                            info = StringUtils.center("-", getFullWidth(), ' ');
                            printText(200, 0, info);
                        }
                    }
                    else {
                        info = StringUtils.center("- " + course + " -", getFullWidth(), ' ');
                        printText(200, 0, info);
                    }
                }
                productName = productName.trim();
                String[] tab;
                // Names longer than 28 characters after trimming are wrapped to 28; shorter ones
                // become a single padded piece.
                if (productName.length() > 28) { tab = StringUtils.wrapText(productName, 28); }
                else { tab = new String[]{StringUtils.padRight(productName, 28, 28, ' ')}; }
                for (int j = 0; j < tab.length; j++) {
                    info = "";
                    info += StringUtils.padRight(tab[j], 28, 28, ' ') + " ";
                    // Only the first piece carries the sign and quantity. On a 38-column line with
                    // no sign, info is 29 characters, so the quantity is right-aligned in 9
                    // columns; a "+" sign leaves 8.
                    if (j == 0) {
                        info += minus;
                        info += StringUtils.padLeft(ilosc, getLineWidth() - info.length(), ' ');
                    }
                    printText(200, 0, info);
                }
                String comment = it.getItem(i).getCommentsToItem();
                if (comment != null && comment.length() > 0) {
                    // Wrapped to the width minus 4 because each piece gets a 4-character prefix: "
                    // - " on the first piece and "    " on the rest. Carriage returns and line
                    // feeds are removed from each piece after wrapping.
                    tab = StringUtils.wrapText(comment, getLineWidth() - 4);
                    String s = "  - ";
                    for (int j = 0; j < tab.length; j++) {
                        printText(200, 0, StringUtils.padRight(s + toPrinterCharset(tab[j].replaceAll("(\\r|\\n)", "")), getLineWidth(), getLineWidth(), ' '));
                        s = "    ";
                    }
                }
                // Modifiers print as "  * " lines, except for lines whose isMelviLixItem() is
                // true.
                if (!it.getItem(i).isMelviLixItem()) {
                    if (modifiers != null) {
                        for (int j = 0; j < modifiers.length; j++) {
                            printText(200, 0, StringUtils.padRight("  * " + toPrinterCharset(modifiers[j].replaceAll("(\\r|\\n)", "")), getLineWidth(), getLineWidth(), ' '));
                        }
                    }
                }
                // Updated for every line, course 0 included. So a course-0 line between two
                // course-1 lines makes the later course-1 line print "- 1 -" again.
                currentCourse = course;
            }
            printText(200, 0, StringUtils.padRight("", getLineWidth(), getLineWidth(), '-'));
            if (it.getDescription4() != null && it.getDescription4().length() > 0) {
                // The order's isMelviLixItem() flag adds "## " to the comment heading. This
                // comment is converted before wrapping, unlike the line comments above.
                String s = (it.isMelviLixItem()) ? "## Komentarz" : "Komentarz";
                printLine(200, 0, s, false, false, 0, true, 0);
                String[] tab = StringUtils.wrapText(toPrinterCharset(it.getDescription4()), getLineWidth());
                for (String str: tab) { printText(200, 0, str); }
            }
            printEmptyLine(200);
            endNonFiscalPrint(200);
        } catch (PrinterException e) {
            // The message is a fixed literal, and the PrinterException is kept as the cause.
            throw new KitchenOrderException ("Błąd podczas wydruku zamówienia kuchennego", e);
        }
    }

    /**
     * Prints a VAT invoice from invoiceModel as a non-fiscal document, then returns
     * PrinterFactory.createReport(). The sections always come in the same order: number and dates,
     * seller, optional tax payer, buyer, item table, VAT summary, returnable packages, amounts to
     * pay, payment details, an optional signature block and two optional verification codes. A
     * PrinterException from any step is rethrown wrapped with a fixed message.
     */
    @Override
    public FiscalPrinter.PrintResult queryStatus(PrinterModel invoiceModel, FiscalPrinter.SaleItem[] sales, boolean originalCopy)
        throws PrinterException
    {
        String compName = new String();
        String info;
        try {
            startNonFiscalPrint(200, 1);
            // The number is wrapped to half the line width and printed with the first flag set.
            // The "Razem" and "Do zapłaty" lines further down use the same pairing.
            String[] strings = StringUtils.wrapText(invoiceModel.getPostCode() + " " + invoiceModel.getDocumentNumber(), getLineWidth() / 2);
            for (String str: strings) { printLine(200, 0, toPrinterCharset(str), true, false, 0, true, 0); }
            if (invoiceModel.isDuplicate()) {
                // A duplicate is stamped with today's date, not the document date.
                printLine(200, 0, toPrinterCharset("DUPLIKAT Z DNIA " + DateUtils.now().format2("dd.MM.yyyy")), true, false, 0, true, 0);
            }
            if (invoiceModel.getOperator() != null && invoiceModel.getOperator().length() > 0) {
                String[] tab = StringUtils.wrapText(invoiceModel.getOperator(), getLineWidth());
                for (String str: tab) { printLine(200, 0, toPrinterCharset(str), false, false, 0, true, 0); }
            }
            if (invoiceModel.getAddress() != null && invoiceModel.getAddress().length() > 0) {
                String[] tab = StringUtils.wrapText(invoiceModel.getAddress(), getLineWidth());
                for (String str: tab) { printLine(200, 0, toPrinterCharset(str), false, false, 0, true, 0); }
            }
            if (invoiceModel.getVatNumber() != null && invoiceModel.getVatNumber().length() > 0) {
                // The label is printed only together with a non-empty getVatNumber(), which is
                // wrapped to line width. The same number is printed again under the first code
                // near the end.
                printLine(200, 0, toPrinterCharset("KSeF nr."), false, false, 0, true, 0);
                String[] tab = StringUtils.wrapText(invoiceModel.getVatNumber(), getLineWidth());
                for (String str: tab) { printLine(200, 0, toPrinterCharset(str), false, false, 0, true, 0); }
            }
            printEmptyLine(200);
            if (invoiceModel.getKsefStatus() != null && invoiceModel.getKsefStatus().length() > 0) {
                printLine(200, 0, toPrinterCharset("Status KSeF: ") + toPrinterCharset(invoiceModel.getKsefStatus()), false, false, 0, false, 0);
            }
            if (invoiceModel.getKsefDate() != null && invoiceModel.getKsefDate().length() > 0) {
                printLine(200, 0, toPrinterCharset("Data wyst. KSeF: ") + invoiceModel.getKsefDate(), false, false, 0, false, 0);
            }
            if (invoiceModel.getDocumentDate() != null) {
                printTextLine(200, 0, encodeText("Data wystawienia: ") + invoiceModel.getDocumentDate().format2("dd-MM-yyyy"), false, false, 0, false, 0);
            }
            if (invoiceModel.getDocumentDateOfSale() != null) {
                printLine(200, 0, toPrinterCharset("Data dokonania dostawy"), false, false, 0, false, 0);
                printTextLine(200, 0, encodeText("lub wykonania usługi: ") + invoiceModel.getDocumentDateOfSale().format2("dd-MM-yyyy"), false, false, 0, false, 0);
            }
            printTextLine(200, 0, encodeText("Numer kasy: ") + invoiceModel.getPosName(), false, false, 0, false, 0);
            if (invoiceModel.getFooter() != null && !invoiceModel.getFooter().isEmpty()) {
                // A space is added after every comma before wrapping at 21 columns. 21 plus the
                // 17-character "Numer systemowy: " label is 38, and continuation pieces are
                // indented by 17 spaces so they sit under the first.
                String str = invoiceModel.getFooter().replace(",", ", ");
                strings = StringUtils.wrapText(str, 21);
                for (int i = 0; i < strings.length; i++) {
                    if (i == 0) { printLine(200, 0, toPrinterCharset("Numer systemowy: ") + strings[i], false, false, 0, false, 0); }
                    else { printLine(200, 0, toPrinterCharset("                 ") + strings[i], false, false, 0, false, 0); }
                }
            }
            if (invoiceModel.getInvoiceSaleType() != null && !invoiceModel.getInvoiceSaleType().isEmpty()) {
                // Same scheme with a 15-character label and 23-column pieces (15 + 23 = 38).
                strings = StringUtils.wrapText(invoiceModel.getInvoiceSaleType(), 23);
                for (int i = 0; i < strings.length; i++) {
                    if (i == 0) { printLine(200, 0, toPrinterCharset("Typ sprzedaży: ") + strings[i], false, false, 0, false, 0); }
                    else { printLine(200, 0, toPrinterCharset("               ") + strings[i], false, false, 0, false, 0); }
                }
            }
            printLine(200, 0, (originalCopy) ? toPrinterCharset("KOPIA") : toPrinterCharset("ORYGINAŁ"), true, false, 0, true, 0);
            printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
            printLine(200, 0, toPrinterCharset("Sprzedawca:"), false, false, 0, false, 0);
            // The seller name wraps to line width, while the address lines and NIP are each
            // printed as a single unwrapped line.
            String[] tab = StringUtils.wrapText(invoiceModel.getShopInfo().getName(), getLineWidth());
            for (int i = 0; i < tab.length; i++) { printLine(200, 0, toPrinterCharset(tab[i]), false, false, 0, true, 0); }
            printTextLine(200, 0, encodeText(invoiceModel.getShopInfo().getStreetBuildingApartment()), false, false, 0, true, 0);
            printTextLine(200, 0, encodeText(invoiceModel.getShopInfo().getMiastoPoczta()), false, false, 0, true, 0);
            printTextLine(200, 0, encodeText("NIP: " + invoiceModel.getShopInfo().getNip()), false, false, 0, true, 0);
            if (invoiceModel.getShopInfo().getBankAccount() != null && invoiceModel.getShopInfo().getBankAccount().length() > 0) {
                printLine(200, 0, toPrinterCharset("Numer konta bankowego:"), false, false, 0, true, 0);
                printTextLine(200, 0, encodeText(invoiceModel.getShopInfo().getBankAccount()), false, false, 0, true, 0);
            }
            if (invoiceModel.getShopInfo().getBdo() != null && invoiceModel.getShopInfo().getBdo().length() > 0) {
                printTextLine(200, 0, encodeText("Numer rejestrowy BDO: " + invoiceModel.getShopInfo().getBdo()), false, false, 0, true, 0);
            }
            // The tax payer block is optional. Unlike the seller and buyer blocks, its street and
            // city lines are truncated to line width.
            if (invoiceModel.getTaxPayerInfo() != null) {
                printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
                printTextLine(200, 0, encodeText(invoiceModel.getTaxPayerInfo().getDescription() + ":"), false, false, 0, false, 0);
                tab = StringUtils.wrapText(invoiceModel.getTaxPayerInfo().getName(), getLineWidth());
                for (int i = 0; i < tab.length; i++) { printLine(200, 0, toPrinterCharset(tab[i]), false, false, 0, true, 0); }
                printTextLine(200, 0, encodeText(StringUtils.truncate(invoiceModel.getTaxPayerInfo().getStreetBuildingApartment(), getLineWidth())), false, false, 0, true, 0);
                printTextLine(200, 0, encodeText(StringUtils.truncate(invoiceModel.getTaxPayerInfo().getMiastoPoczta(), getLineWidth())), false, false, 0, true, 0);
                printTextLine(200, 0, encodeText("NIP: " + invoiceModel.getTaxPayerInfo().getNip()), false, false, 0, true, 0);
            }
            printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
            // The buyer block is always printed, so getCustomerInfo() is dereferenced without a
            // check. Each extra field (driver, registration, meter, car type, comment) appears
            // only when it is non-empty.
            printTextLine(200, 0, encodeText(invoiceModel.getCustomerInfo().getDescription() + ":"), false, false, 0, false, 0);
            tab = StringUtils.wrapText(invoiceModel.getCustomerInfo().getName(), getLineWidth());
            for (int i = 0; i < tab.length; i++) { printLine(200, 0, toPrinterCharset(tab[i]), false, false, 0, true, 0); }
            printTextLine(200, 0, encodeText(invoiceModel.getCustomerInfo().getStreetBuildingApartment()), false, false, 0, true, 0);
            printTextLine(200, 0, encodeText(invoiceModel.getCustomerInfo().getMiastoPoczta()), false, false, 0, true, 0);
            if (invoiceModel.getCustomerInfo().getDriveName() != null && !invoiceModel.getCustomerInfo().getDriveName().isEmpty()) {
                printTextLine(200, 0, encodeText("Kierowca: " + invoiceModel.getCustomerInfo().getDriveName()), false, false, 0, true, 0);
            }
            if (invoiceModel.getCustomerInfo().getRegistrationNumber() != null && !invoiceModel.getCustomerInfo().getRegistrationNumber().isEmpty()) {
                printTextLine(200, 0, encodeText("Numer rejestracyjny: " + invoiceModel.getCustomerInfo().getRegistrationNumber()), false, false, 0, true, 0);
            }
            if (invoiceModel.getCustomerInfo().getMeterInfo() != null && !invoiceModel.getCustomerInfo().getMeterInfo().isEmpty()) {
                printTextLine(200, 0, encodeText("Stan licznika: " + invoiceModel.getCustomerInfo().getMeterInfo()), false, false, 0, true, 0);
            }
            if (invoiceModel.getCustomerInfo().getCarType() != null && !invoiceModel.getCustomerInfo().getCarType().isEmpty()) {
                printTextLine(200, 0, encodeText("Typ samochodu: " + invoiceModel.getCustomerInfo().getCarType()), false, false, 0, true, 0);
            }
            if (invoiceModel.getCustomerInfo().getComment() != null && !invoiceModel.getCustomerInfo().getComment().isEmpty()) {
                printTextLine(200, 0, encodeText("Uwagi: " + invoiceModel.getCustomerInfo().getComment()), false, false, 0, true, 0);
            }
            printTextLine(200, 0, encodeText("NIP: " + invoiceModel.getCustomerInfo().getNip()), false, false, 0, true, 0);
            printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0); // 38
            // The header wording follows isSourceRetailValueBrutto, matching the gross or net
            // price chosen for each line below.
            printTextLine(200, 0, (invoiceModel.isSourceRetailValueBrutto()) ? encodeText("Nazwa     Ilość JM * Cena Jedn. Brutto") : encodeText("Nazwa      Ilość JM * Cena Jedn. Netto"), false, false, 0, false, 0);
            printLine(200, 0, toPrinterCharset(" Wart.Netto Stawka Podatek Wart.Brutto"), false, false, 0, false, 0);
            printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
            for (PrinterModel.Line l: invoiceModel.getItems()) {
                compName = l.getProductName();
                // Names over 17 characters get a full-width line of their own. Any part beyond the
                // first getLineWidth() characters continues in the 17-column name field of the
                // quantity row. On a 38-column line, a 20-character name leaves that field blank,
                // and a 45-character name puts its last 7 characters there.
                if (compName.length() > 17) {
                    printLine(200, 0, toPrinterCharset(StringUtils.padRight(compName, getLineWidth(), getLineWidth(), ' ')), false, false, 0, false, 0);
                    compName = (compName.length() > getLineWidth()) ? compName.substring(getLineWidth()) : "";
                }
                // Without a discount, or with per-line discounts off, the row shows
                // getPriceNetto() or getPriceBrutto(). Otherwise it shows the base price and adds
                // a discount row. The row layout is name 17 + quantity 6 + unit 4 + " * " + price
                // 8 = 38.
                if (l.getDiscountValue().isZero() || !printLineDiscount) {
                    Decimal netto = l.getPriceNetto();
                    if (invoiceModel.isSourceRetailValueBrutto()) { netto = l.getPriceBrutto(); }
                    compName = StringUtils.padRight(compName, 17, 17, ' ') + StringUtils.padLeft(l.getQuantity().formatScale(3), 6, ' ');
                    compName += StringUtils.padLeft(l.getUnitName(), 4, ' ') + " * " + StringUtils.padRight(netto.format("0.00"), 8, 8, ' ');
                    printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
                }
                else {
                    compName = StringUtils.padRight(compName, 17, 17, ' ') + StringUtils.padLeft(l.getQuantity().formatScale(3), 6, ' ');
                    compName += StringUtils.padLeft(l.getUnitName(), 4, ' ') + " * " + StringUtils.padRight(((invoiceModel.isSourceRetailValueBrutto()) ? l.getPriceBaseBrutto() : l.getPriceBaseNetto()).format("0.00"), 8, 8, ' ');
                    printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
                    // A positive discount prints as "Rabat:" with the value negated. A zero or
                    // negative one prints as "Narzut:" only when printMarkup is set. Both use 22 +
                    // 16 columns.
                    if (l.getDiscountValue().isPositive()) {
                        compName = StringUtils.padRight("Rabat:", 22, 22, ' ') + StringUtils.padRight(l.getDiscountValue().negate().format("0.00"), 16, 16, ' ');
                        printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
                    }
                    else if (printMarkup) {
                        compName = StringUtils.padRight("Narzut:", 22, 22, ' ') + StringUtils.padRight(l.getDiscountValue().negate().format("0.00"), 16, 16, ' ');
                        printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
                    }
                }
                // Second row per item: a space, net amount in 9, VAT rate in 4 plus "%", VAT in 8
                // and gross in 15, again 38 columns.
                compName = " " + StringUtils.padRight(l.getAmountNetto().format("0.00"), 9, 9, ' ');
                compName += StringUtils.padLeft(l.getVatRate(), 4, ' ') + "%";
                compName += StringUtils.padLeft(l.getVatAmount().format("0.00"), 8, ' ');
                compName += StringUtils.padLeft(l.getAmountBrutto().format("0.00"), 15, ' ');
                printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
            }
            printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0); //38
            printLine(200, 0, toPrinterCharset("St.VAT Wart.Netto Wart.VAT Wart.Brutto"), false, false, 0, false, 0); // 38
            printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
            TaxSummary summ;
            // One row per VAT rate: the rate name plus "%" padded to 4 (for example "23% "), then
            // net 11, VAT 11 and gross 12. The totals row puts 4 spaces in place of the rate so
            // its columns line up.
            for (int i = 0; i < invoiceModel.getVatInfo().length; i++) {
                summ = invoiceModel.getVatInfo()[i];
                compName = StringUtils.padRight(summ.getVatRate().getName() + "%", 4, 4, ' ') + StringUtils.padLeft(summ.getNetto().format("0.00"), 11, ' ');
                compName += StringUtils.padLeft(summ.getVat().format("0.00"), 11, ' ');
                compName += StringUtils.padLeft(summ.getBrutto().format("0.00"), 12, ' ');
                printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
            }
            compName = "    " + StringUtils.padLeft(invoiceModel.getVatTotalNetto().format("0.00"), 11, ' ');
            compName += StringUtils.padLeft(invoiceModel.getVatTotalVat().format("0.00"), 11, ' ');
            compName += StringUtils.padLeft(invoiceModel.getVatTotalBrutto().format("0.00"), 12, ' ');
            printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
            printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
            compName = invoiceModel.getTotal().format("0.00");
            // The total is laid out in 19 columns, matching the half-width "Do zapłaty" line. For
            // 1234.56 the label is padded to 12 and the value fills the remaining 7.
            printLine(200, 0, StringUtils.padRight("Razem: ", 19 - compName.length(), 19 - compName.length(), ' ') + compName, true, false, 0, false, 0);
            // The returnable packages section appears when either amount is non-zero. The returned
            // and sold lists are each printed only when their own amount is non-zero.
            if (!invoiceModel.getPackagesReturnedAmount().isZero() || !invoiceModel.getPackagesSoldAmount().isZero()) {
                printEmptyLine(200);
                printLine(200, 0, toPrinterCharset("        Opakowania zwrotne            "), false, false, 0, false, 0);
                printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
                if (!invoiceModel.getPackagesReturnedAmount().isZero()) {
                    for (PrinterModel.Payment s: invoiceModel.getPackagesReturned()) {
                        // Returned entries print quantity and amount negated, so a stored -2 shows
                        // as 2. The layout is 6 + 12 + 4 + "*" + 7 + 8 = 38, and the sold rows
                        // below use the same widths without negation.
                        compName = "Zwrot " + StringUtils.padRight(s.getProductName(), 12, 12, ' ');
                        compName += StringUtils.padLeft(s.getQuantity().negate().format("0"), 4, ' ') + "*";
                        compName += StringUtils.padRight(s.getPrice().format("0.00"), 7, 7, ' ');
                        compName += StringUtils.padLeft(s.getAmount().negate().format("0.00"), 8, ' ');
                        printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
                    }
                }
                if (!invoiceModel.getPackagesSoldAmount().isZero()) {
                    for (PrinterModel.Payment s: invoiceModel.getPackagesSold()) {
                        compName = "Sprz. " + StringUtils.padRight(s.getProductName(), 12, 12, ' ');
                        compName += StringUtils.padLeft(s.getQuantity().format("0"), 4, ' ') + "*";
                        compName += StringUtils.padRight(s.getPrice().format("0.00"), 7, 7, ' ');
                        compName += StringUtils.padLeft(s.getAmount().format("0.00"), 8, ' ');
                        printLine(200, 0, toPrinterCharset(compName), false, false, 0, false, 0);
                    }
                }
                info = padRightText("Razem: ", invoiceModel.getTotalPackages().format("0.00"), getLineWidth());
                printLine(200, 0, toPrinterCharset(info), false, false, 0, false, 0);
                printLine(200, 0, toPrinterCharset("--------------------------------------"), false, false, 0, false, 0);
            }
            printEmptyLine(200);
            // Half-width layout for the amount due, printed with the first flag set like the
            // total.
            info = padRightText("Do zapłaty: ", invoiceModel.getValueToPay().format("0.00"), getLineWidth() / 2);
            printLine(200, 0, toPrinterCharset(info), true, false, 0, false, 0);
            // The split-payment block needs both its net and VAT figures to be non-zero; if either
            // is zero, the block is omitted.
            if (!invoiceModel.getTotalNettoSp().isZero() && !invoiceModel.getTotalVatSp().isZero()) {
                printLine(200, 0, StringUtils.padRight(toPrinterCharset("W tym minimum podzieloną płatnością:"), getLineWidth(), getLineWidth(), ' '), false, false, 0, false, 0);
                info = padRightText("Netto: " + invoiceModel.getTotalNettoSp().format("0.00"), "VAT: " + invoiceModel.getTotalVatSp().format("0.00"), getLineWidth());
                printLine(200, 0, toPrinterCharset(info), false, false, 0, false, 0);
            }
            printLine(200, 0, toPrinterCharset("Słownie:"), false, false, 0, false, 0);
            // The amount in words is truncated to one line rather than wrapped.
            String words = StringUtils.truncate(Amounts.toPolishWords(invoiceModel.getValueToPay()), getLineWidth());
            printLine(200, 0, toPrinterCharset(words), false, false, 0, false, 0);
            printEmptyLine(200);
            // The sign of getDeposit() picks the label: positive gives "Rabat: ", negative gives
            // "Narzut: ", and zero omits the line.
            if (!invoiceModel.getDeposit().isZero()) {
                info = (invoiceModel.getDeposit().isPositive()) ? "Rabat: " : "Narzut: ";
                String s2 = (invoiceModel.getDeposit().isPositive())
                    ? invoiceModel.getDeposit().format("0.00")
                    : invoiceModel.getDeposit().format("0.00");
                info = alignBothSides(info, s2, getLineWidth());
                printLine(200, 0, info, false, false, 0, false, 0);
            }
            if (invoiceModel.getPaymentDate() != null) {
                // PeriodType.DAY selects "Płatne w dniu", and any other period type selects
                // "Płatne w terminie"; both use the same date format.
                info = (invoiceModel.getPaymentType().equals(PrinterModel.PeriodType.DAY))
                    ? toPrinterCharset(alignBothSides("Płatne w dniu: ", invoiceModel.getPaymentDate().format2("dd.MM.yyyy"), getLineWidth()))
                    : toPrinterCharset(alignBothSides("Płatne w terminie: ", invoiceModel.getPaymentDate().format2("dd.MM.yyyy"), getLineWidth()));
                printLine(200, 0, info, false, false, 0, false, 0);
            }
            info = padRightText("Zapłacono: ", invoiceModel.getValuePaid().format("0.00"), getLineWidth());
            printLine(200, 0, toPrinterCharset(info), false, false, 0, false, 0);
            // This value is null-checked, unlike the other totals, and the line is skipped when it
            // is zero.
            if (invoiceModel.getPackagesDocTotalValue() != null && !invoiceModel.getPackagesDocTotalValue().isZero()) {
                info = padRightText(invoiceModel.getPackagesDocNo() + ":", invoiceModel.getPackagesDocTotalValue().format("0.00"), getLineWidth());
                printLine(200, 0, toPrinterCharset(info), false, false, 0, false, 0);
            }
            printLine(200, 0, toPrinterCharset("Forma płatności:"), false, false, 0, false, 0);
            String[] tab2;
            tab2 = StringUtils.wrapText(invoiceModel.getPaymentMethod(), getLineWidth());
            for (String st: tab2) { printLine(200, 0, toPrinterCharset(st), false, false, 0, false, 0); }
            // A 10-character label plus up to 28 characters fits one 38-column line; for example,
            // a 6-character value pads the label to 32. Longer GTU text gets its own heading and
            // is split to line width.
            if (invoiceModel.getCashier() != null && invoiceModel.getCashier().length() > 0) {
                if (invoiceModel.getCashier().length() > 28) {
                    printLine(200, 0, toPrinterCharset("Grupy GTU:"), false, false, 0, false, 0);
                    tab2 = StringUtils.splitText(invoiceModel.getCashier(), getLineWidth());
                    for (String st : tab2) { printLine(200, 0, toPrinterCharset(st), false, false, 0, false, 0); }
                } else {
                    String str = invoiceModel.getCashier();
                    info = toPrinterCharset(StringUtils.padRight("Grupy GTU:", getLineWidth() - str.length(), getLineWidth() - str.length(), ' ') + str);
                    printLine(200, 0, info, false, false, 0, false, 0);
                }
            }
            if (invoiceModel.getComment() != null && invoiceModel.getComment().length() > 0) {
                // Same 28-character threshold as the GTU groups, but the long form is wrapped
                // rather than split.
                if (invoiceModel.getComment().length() > 28) {
                    printLine(200, 0, toPrinterCharset("Komentarz:"), false, false, 0, false, 0);
                    tab2 = StringUtils.wrapText(invoiceModel.getComment(), getLineWidth());
                    for (String st : tab2) { printLine(200, 0, toPrinterCharset(st), false, false, 0, false, 0); }
                } else {
                    String str = invoiceModel.getComment();
                    info = toPrinterCharset(StringUtils.padRight("Komentarz:", getLineWidth() - str.length(), getLineWidth() - str.length(), ' ') + str);
                    printLine(200, 0, info, false, false, 0, false, 0);
                }
            }
            printEmptyLine(200);
            // The optional signature block prints getLabel() and then two dotted signature fields,
            // each preceded by two blank lines.
            if (vatInvoiceSignature) {
                printTextLine(200, 0, encodeText(invoiceModel.getLabel()), false, false, 0, true, 0);
                printEmptyLine(200);
                printEmptyLine(200);
                printLine(200, 0, toPrinterCharset("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, toPrinterCharset("     imię, nazwisko, podpis osoby     "), false, false, 0, false, 0);
                printLine(200, 0, toPrinterCharset("  upoważnionej do wystaw. faktury VAT "), false, false, 0, false, 0);
                printEmptyLine(200);
                printEmptyLine(200);
                printLine(200, 0, toPrinterCharset("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, toPrinterCharset("     imię, nazwisko, podpis osoby     "), false, false, 0, false, 0);
                printLine(200, 0, toPrinterCharset("  upoważnionej do odbioru faktury VAT "), false, false, 0, false, 0);
            }
            // getCity() holds the payload for the first code. If sending it raises any exception,
            // the same text is split to line width and printed instead. In either case
            // getVatNumber(), when present, is printed beneath it.
            if (invoiceModel.getCity() != null && invoiceModel.getCity().length() > 0) {
                printEmptyLine(200);
                printLine(200, 0, toPrinterCharset("Sprawdź fakturę w KSeF:"), false, false, 0, true, 0);
                try {
                    // kod QR, a gdy się nie uda - sam tekst adresu
                    sendRawLine(200, 249, invoiceModel.getCity());
                } catch (Exception e) {
                    tab2 = StringUtils.splitText(invoiceModel.getCity(), getLineWidth());
                    for (String st: tab2) { printLine(200, 0, toPrinterCharset(st), false, false, 0, true, 0); }
                }
                if (invoiceModel.getVatNumber() != null && invoiceModel.getVatNumber().length() > 0) {
                    tab2 = StringUtils.splitText(invoiceModel.getVatNumber(), getLineWidth());
                    for (String st: tab2) { printLine(200, 0, toPrinterCharset(st), false, false, 0, true, 0); }
                }
            }
            // The second code works the same way with getGroup(), but nothing is printed under it.
            if (invoiceModel.getGroup() != null && invoiceModel.getGroup().length() > 0) {
                printEmptyLine(200);
                printLine(200, 0, toPrinterCharset("Sprawdź wystawcę w KSeF:"), false, false, 0, true, 0);
                try {
                    sendRawLine(200, 249, invoiceModel.getGroup());
                } catch (Exception e) {
                    tab2 = StringUtils.splitText(invoiceModel.getGroup(), getLineWidth());
                    for (String st: tab2) { printLine(200, 0, toPrinterCharset(st), false, false, 0, true, 0); }
                }
            }
            // The document is ended before the method returns. If it fails, the PrinterException
            // is wrapped and nothing is returned.
            endNonFiscalPrint(200);
        }
        catch (PrinterException e) {
            throw new PrinterException("Błąd podczas wydruku faktury", e);
        }
        return PrinterFactory.createReport();
    }

    /**
     * Prints an order-number slip: heading, current date, cashier, optional table, the number in
     * large digits, and then the number as plain text. With orderNumberLimit set, the plain-text
     * line shows only the last two digits.
     */
    @Override
    public void notifyItemChanged(int orderNumber, String operator, String tableNumber) throws OrderException
    {
        try {
            startNonFiscalPrint(200, 1);
            printLine(200, 0, toPrinterCharset("NUMER ZAMÓWIENIA"), true, false, 0, true, 0);
            printEmptyLine(200);
            // "Data:" plus 17 spaces is 22 characters, and the 16-character date fills the line to
            // 38.
            printLine(200, 0, "Data:                 " + DateUtils.now().format2("dd.MM.yyyy HH:mm"), false, false, 0, false, 0);
            // An 8-character label with the operator padded to 30; the table line uses a
            // 14-character label with 24.
            String info = "Kasjer: " + StringUtils.padLeft(operator, 30, ' ');
            printLine(200, 0, info, false, false, 0, false, 0);
            if (tableNumber != null && tableNumber.length() > 0) {
                info = "Numer stolika:" + StringUtils.padLeft(tableNumber, 24, ' ');
                printText(200, 0, info);
            }
            printEmptyLine(200);
            String s;
            // bigDigits returns the rows of the large rendering, one printLine each.
            // orderNumberLimit chooses its second argument, 2 or -1.
            String[] tab = StringUtils.bigDigits(orderNumber, (orderNumberLimit) ? 2 : -1, 7);
            for (int i = 0; i < tab.length; i++) { printLine(200, 0, tab[i], true, false, 0, true, 0); }
            printEmptyLine(200);
            s = Integer.toString(orderNumber);
            // Keeps the last two characters: 1234 becomes "34", while 7 and 42 are unchanged.
            if (orderNumberLimit) { s = s.substring((s.length() > 2) ? s.length() - 2 : 0); }
            printLine(200, 0, "Numer: " + StringUtils.padLeft(s, 31, ' '), false, false, 0, false, 0);
            endNonFiscalPrint(200);
        } catch (PrinterException e) {
            throw new OrderException (MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), e);
        }
    }

    /**
     * Unless cashierShiftReportType is "EXTENDED", the base report is printed. The extended report
     * prints a header, shift statistics, cash movements, sales, discounts and document counts,
     * then one block per default-currency payment record and one per foreign currency. When
     * report.isDetailed() is true every optional row is printed, zeros included; otherwise each
     * optional row appears only when its figure is non-zero or positive.
     */
    @Override
    public void printCashStatus(FiscalPrinter.CashStatusReport report) throws PrinterException
    {
        // equals is called on cashierShiftReportType itself, so that field must not be null here.
        if (!cashierShiftReportType.equals("EXTENDED")) { super.printCashStatus(report); }
        else {
        boolean prn = report.isDetailed();
        startNonFiscalPrint(200, 1);
        // The JVM default locale decides the language of the cash-in/out group names: "en" uses
        // getOperationName, and any other language uses the Polish variant.
        String localeLanguage = Locale.getDefault().getLanguage();
        printLine(200, 0, toPrinterCharset("RAPORT KASJERA"), true, false, 0, true, 0);
        if (report.getSubtitle() != null && report.getSubtitle().length() > 0) {
            printTextLine(200, 0, encodeText(report.getSubtitle()), false, false, 0, true, 0);
        }
        printEmptyLine(200);
        // alignBothSides forwards to padRightText, so these rows and the sendRawLine rows have the
        // same left/right layout and differ only in the call that sends them.
        printText(200, 0, alignBothSides("Kasjer:", formatCashierName(report.getOperator()), getLineWidth()));
        printText(200, 0, alignBothSides("Data:", DateUtils.now().format2("dd.MM.yyyy HH:mm"), getLineWidth()));
        sendRawLine(200, 0, padRightText("Numer kasy:", report.getECRNumber(), getLineWidth()));
        printText(200, 0, alignBothSides("Zmianę otwarto:", report.getShiftBeginTime().format2("yyyy-MM-dd HH:mm:ss"), getLineWidth()));
        printText(200, 0, alignBothSides("Zmianę zamknięto:", report.getShiftEndTime().format2("yyyy-MM-dd HH:mm:ss"), getLineWidth()));
        printEmptyLine(200);
        printText(200, 0, "--------------------------------------");
        // The duration and receipts-per-hour figures both come from the same shift begin and end
        // times.
        printText(200, 0, alignBothSides("Czas trwania zmiany:",
            TimeUtils.formatDuration(report.getShiftBeginTime(), report.getShiftEndTime()), getLineWidth()));

        printText(200, 0, alignBothSides("Paragonów/godz.:",
            TimeUtils.formatRateDuration(report.getTotalReceiptCount(), report.getShiftBeginTime(), report.getShiftEndTime()), getLineWidth()));
        printText(200, 0, alignBothSides("Ilość parg. wystawionych:", String.valueOf(report.getTotalReceiptCount()), getLineWidth()));
        printText(200, 0, alignBothSides("Ilość parg. anulowanych:", String.valueOf(report.getTotalCanceledReceiptCount()), getLineWidth()));
        sendRawLine(200, 0, padRightText("Ilość pozycji wystornowanych:", String.valueOf(report.getTotalStornoCount()), getLineWidth()));
        printText(200, 0, alignBothSides("Ilość sprz. sztuk na parg.:", report.getItemsPerReceipt().formatScale(4), getLineWidth()));
        printText(200, 0, alignBothSides("Ilość faktur VAT wyst.:", String.valueOf(report.getInvoiceCount()), getLineWidth()));
        printText(200, 0, "--------------------------------------");

        // The group section shows when the report is detailed, when the total is non-zero, or when
        // there are group entries even if they sum to zero. Each group row pairs " - name" with
        // "count / value".
        if (prn || !report.getTotalCashIn().isZero() || report.getCashInByExtType().length > 0) {
            sendRawLine(200, 0, padRightText("Wpłaty (ilość/wartość):", report.getTotalCashIn().format("0.00"), getLineWidth()));
            for (FiscalPrinter.Group entry : report.getCashInByExtType()) {
                printText(200, 0, alignBothSides(localeLanguage.equalsIgnoreCase("en") ?
                    " - " + OperationNames.getOperationName(entry.getId()) : " - " + OperationNames.getOperationNamePl(entry.getId()),
                    Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00"), getLineWidth()));
            }
        }
        if (prn || !report.getTotalCashOut().isZero() || report.getCashOutByExtType().length > 0) {
            sendRawLine(200, 0, padRightText("Wypłaty (ilość/wartość):", report.getTotalCashOut().format("0.00"), getLineWidth()));
            for (FiscalPrinter.Group entry : report.getCashOutByExtType()) {
                printText(200, 0, alignBothSides(localeLanguage.equalsIgnoreCase("en") ?
                    " - " + OperationNames.getOperationName(entry.getId()) : " - " + OperationNames.getOperationNamePl(entry.getId()),
                    Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00"), getLineWidth()));
            }
        }
        if (prn || !report.getTotalCashSale().isZero()) {
            sendRawLine(200, 0, padRightText("Gotówka ze sprzedaży det.:", report.getTotalCashSale().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalChange().isZero()) {
            sendRawLine(200, 0, padRightText("Wydane reszty: (sprzed. det.)", report.getTotalChange().format("0.00"), getLineWidth()));
        }
        if (prn || report.getPrepaidCount() > 0) {
            sendRawLine(200, 0, padRightText("Ilość sprz. doładowań:", String.valueOf(report.getPrepaidCount()), getLineWidth()));
        }
        if (prn || !report.getTotalPrepaid().isZero()) {
            sendRawLine(200, 0, padRightText("Wartość doładowań:", report.getTotalPrepaid().format("0.00"), getLineWidth()));
        }
        if (prn || report.getBillCount() > 0) {
            printText(200, 0, alignBothSides("Ilość sprz. rachunków:", String.valueOf(report.getBillCount()), getLineWidth()));
        }
        if (prn || !report.getTotalBill().isZero()) {
            sendRawLine(200, 0, padRightText("Wartość rachunków:", report.getTotalBill().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalCashInForBill().isZero()) {
            sendRawLine(200, 0, padRightText("Gotówka z rachunków:", report.getTotalCashInForBill().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalDeposit().isZero()) {
            printText(200, 0, alignBothSides("Opakowania sprzedane:", report.getTotalDeposit().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalDepositReturned().isZero()) {
            printText(200, 0, alignBothSides("Opakowania zwrócone:", report.getTotalDepositReturned().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalKaucjaDrs().isZero()) {
            sendRawLine(200, 0, padRightText("Kaucje DRS sprzedane:", report.getTotalKaucjaDrsCount().format("0") + " / " + report.getTotalKaucjaDrs().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalKaucjaDrsReturned().isZero()) {
            sendRawLine(200, 0, padRightText("Kaucje DRS zwrócone:", report.getTotalKaucjaDrsReturnedCount().format("0") + " / " + report.getTotalKaucjaDrsReturned().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getCouponValue().isZero()) {
            sendRawLine(200, 0, padRightText("Wydane kupony DRS:", report.getCouponCount() + " / " + report.getCouponValue().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalSale().isZero()) {
            sendRawLine(200, 0, padRightText("Sprzedaż cał. det.:", report.getTotalSale().format("0.00"), getLineWidth()));
        }
        // Retail sale without packages is the sale minus deposits sold plus deposits returned:
        // 1000.00 - 50.00 + 20.00 = 970.00.
        if (prn || !report.getTotalSale().subtract(report.getTotalDeposit()).add2(report.getTotalDepositReturned()).isZero()) {
            printText(200, 0, alignBothSides("Sprzedaż cał.(bez opk) det.:",
                report.getTotalSale().subtract(report.getTotalDeposit()).add2(report.getTotalDepositReturned()).format("0.00"), getLineWidth()));
        }
        // Takings without returns subtract getReturnsTotal() from the total sale.
        if (prn || !report.getTotalSale().subtract(report.getReturnsTotal()).isZero()) {
            sendRawLine(200, 0, padRightText("Utarg bez zwrotów:", report.getTotalSale().subtract(report.getReturnsTotal()).format("0.00"), getLineWidth()));
        }
        printEmptyLine(200);
        if (prn || !report.getTotalDiscountRazem().isZero()) {
            sendRawLine(200, 0, padRightText("Rabaty łącznie:", report.getTotalDiscountRazem().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalDiscountParagony().isZero()) {
            sendRawLine(200, 0, padRightText("Rabaty łącznie (sprz. det.):", report.getTotalDiscountParagony().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalValueDiscount().isZero()) {
            sendRawLine(200, 0, padRightText("Rabaty kwotowe (sprz. det.):", report.getTotalValueDiscount().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalPercentDiscount().isZero()) {
            sendRawLine(200, 0, padRightText("Rabaty procentowe (sprz. det.):", report.getTotalPercentDiscount().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getTotalDiscountFaktury().isZero()) {
            sendRawLine(200, 0, padRightText("Rabaty łącznie (faktury):", report.getTotalDiscountFaktury().format("0.00"), getLineWidth()));
        }
        if (prn || report.getReceiptWithDiscountCount() > 0) {
            sendRawLine(200, 0, padRightText("Ilość paragonów z rabatami:", String.valueOf(report.getReceiptWithDiscountCount()), getLineWidth()));
        }
        // Counts of these kinds are tested through intValue() > 0, and money amounts through
        // isZero().
        if (prn || report.getFakturyWithDiscountCount().intValue() > 0) {
            sendRawLine(200, 0, padRightText("Ilość faktur z rabatami:", report.getFakturyWithDiscountCount().toString(), getLineWidth()));
        }
        if (prn || !report.getInvoiceValue().isZero()) {
            printText(200, 0, alignBothSides("Wartość faktur VAT:", report.getInvoiceValue().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getInvoicesPaidCash().isZero()) {
            sendRawLine(200, 0, padRightText(" - zapłacone gotówką", report.getInvoicesPaidCash().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getInvoicesPaidCard().isZero()) {
            sendRawLine(200, 0, padRightText(" - zapłacone kartą", report.getInvoicesPaidCard().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getInvoicesPaidDebitCard().isZero()) {
            sendRawLine(200, 0, padRightText("    - Karta płat.", report.getInvoicesPaidDebitCard().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getInvoicesPaidCreditCard().isZero()) {
            sendRawLine(200, 0, padRightText("    - Karta kred.", report.getInvoicesPaidCreditCard().format("0.00"), getLineWidth()));
        }
        if (prn || !report.getInvoicesPaidTransfer().isZero()) {
            sendRawLine(200, 0, padRightText(" - zapłacone przelewem", report.getInvoicesPaidTransfer().format("0.00"), getLineWidth()));
        }
        // The WZ heading carries count and value, followed by one row per entry with its own name
        // and preformatted value text.
        if (prn || report.getWzCount().intValue() > 0) {
            printText(200, 0, alignBothSides("WZ (ilość / wartość:)", report.getWzCount().toString() + " / " +
                report.getWzValue().format("0.00"), getLineWidth()));
            for (FiscalPrinter.WzEntry e : report.getWzEntries()) {
                sendRawLine(200, 0, padRightText(" " + e.getName(), e.getValueText(), getLineWidth()));
            }
        }
        if (prn || report.getWzReceiptCount().intValue() > 0) {
            sendRawLine(200, 0, padRightText("Ilość WZ parag.", report.getWzReceiptCount().toString(), getLineWidth()));
        }
        if (prn || !report.getWzReceiptValue().isZero()) {
            sendRawLine(200, 0, padRightText("Wartość WZ parg.", report.getWzReceiptValue().format("0.00"), getLineWidth()));
        }
        if (prn || report.getRwCount().intValue() > 0) {
            printText(200, 0, alignBothSides("Ilość RW", report.getRwCount().toString(), getLineWidth()));
        }
        if (prn || !report.getRwValue().isZero()) {
            printText(200, 0, alignBothSides("Wartość RW", report.getRwValue().format("0.00"), getLineWidth()));
        }
        if (prn || report.getGlobkurierShipmentCount().intValue() > 0) {
            sendRawLine(200, 0, padRightText("Il. przes. opł. w Globkurier", report.getGlobkurierShipmentCount().toString(), getLineWidth()));
        }
        if (prn || report.getOwnShipmentCount().intValue() > 0) {
            sendRawLine(200, 0, padRightText("Ilość przesyłek własnych", report.getOwnShipmentCount().toString(), getLineWidth()));
        }
        if (prn || !report.getOwnShipmentValue().isZero()) {
            sendRawLine(200, 0, padRightText("Wartość przesyłek własnych", report.getOwnShipmentValue().format("0.00"), getLineWidth()));
        }
        if (prn || report.getExternalShipmentCount().intValue() > 0) {
            sendRawLine(200, 0, padRightText("Ilość przes. klientów zewn.", report.getExternalShipmentCount().toString(), getLineWidth()));
        }
        if (prn || !report.getExternalShipmentValue().isZero()) {
            sendRawLine(200, 0, padRightText("Wartość przes. klientów zewn.", report.getExternalShipmentValue().format("0.00"), getLineWidth()));
        }

        printText(200, 0, "--------------------------------------");
        // The first pass over the payment records handles only the default currency. Foreign
        // currencies get a second pass afterwards, so they always follow all default-currency
        // blocks.
        for (FiscalPrinter.SaleItem i : report.getPaymentInfo()) {
            if (i.isDefaultCurrency()) {
                Decimal cardsOp = i.getCard();
                Decimal cardsCr = i.getCredit();
                Decimal cheques = i.getCheck();
                Decimal vouch = i.getCoupon();
                Decimal links = i.getMoneyTransfer();
                Decimal others = i.getResidual();
                Decimal cash = i.getChange();
                Decimal akt = i.getCash();
                // The block is skipped entirely unless the report is detailed or at least one of
                // the eight figures is non-zero.
                if (prn || !cardsOp.isZero() || !cardsCr.isZero() || !cheques.isZero() || !vouch.isZero() ||
                    !links.isZero() || !others.isZero() || !cash.isZero() || !akt.isZero()) {
                    printText(200, 0, StringUtils.center(toPrinterCharset("Waluta domyślna"), getLineWidth(), ' '));
                    // With a closing count, the recorded figures get a label printed with style 1
                    // across getFullWidth(), and closing figures and differences follow them.
                    if (report.hasClosingCount()) {
                        printText(200, 1, alignBothSides("   Według zapisów", "", getFullWidth()));
                    }
                    if (prn || !cardsOp.isZero()) {
                        printText(200, 0, alignBothSides("Karty płatnicze:", cardsOp.format("0.00"), getLineWidth()));
                    }
                    if (prn || !cardsCr.isZero()) {
                        printText(200, 0, alignBothSides("Karty kredytowe:", cardsCr.format("0.00"), getLineWidth()));
                    }
                    if (prn || !cheques.isZero()) {
                        printText(200, 0, alignBothSides("Czeki:", cheques.format("0.00"), getLineWidth()));
                    }
                    if (prn || !vouch.isZero()) {
                        printText(200, 0, alignBothSides("Bony:", vouch.format("0.00"), getLineWidth()));
                        for (FiscalPrinter.NamedAmount e : i.getCoupons()) {
                            printText(200, 0, alignBothSides(" - " + e.getName(), e.getValue().format("0.00"), getLineWidth()));
                        }
                    }
                    if (prn || !links.isZero()) {
                        sendRawLine(200, 0, padRightText("Przelewy (paragony + FV zapl.):", i.getMoneyTransfer().format("0.00"), getLineWidth()));
                    }
                    if (prn || !others.isZero()) {
                        printText(200, 0, alignBothSides("Inne f. płat.:", others.format("0.00"), getLineWidth()));
                    }
                    if (prn || !cash.isZero()) {
                        printText(200, 0, alignBothSides("Wydane reszty gotówką:", cash.format("0.00"), getLineWidth()));
                    }
                    if (prn || !akt.isZero()) {
                        printText(200, 0, alignBothSides("STAN KASY:", akt.format("0.00"), getLineWidth()));
                    }
                    // Closing rows use the same gate as the recorded figure, so when the report is
                    // not detailed, a payment kind whose recorded value is zero does not appear in
                    // this part either.
                    if (report.hasClosingCount()) {
                        printText(200, 0, alignBothSides("   Zamknięcie zmiany", "", getLineWidth()));
                        if (prn || !cardsOp.isZero()) {
                            sendRawLine(200, 0, padRightText("Karty płatnicze:", i.getClosingPaymentCards().format("0.00"), getLineWidth()));
                        }
                        if (prn || !cardsCr.isZero()) {
                            printText(200, 0, alignBothSides("Karty kredytowe:", i.getClosingCreditCards().format("0.00"), getLineWidth()));
                        }
                        if (prn || !cheques.isZero()) {
                            printText(200, 0, alignBothSides("Czeki:", i.getClosingCheques().format("0.00"), getLineWidth()));
                        }
                        if (prn || !vouch.isZero()) {
                            printText(200, 0, alignBothSides("Bony:", i.getClosingVouchers().format("0.00"), getLineWidth()));
                        }
                        if (prn || !links.isZero()) {
                            printText(200, 0, alignBothSides("Przelewy (paragony + FV zapl.):", i.getClosingTransfers().format("0.00"), getLineWidth()));
                        }
                        if (prn || !others.isZero()) {
                            printText(200, 0, alignBothSides("Inne f. płat.:", i.getClosingOtherPayments().format("0.00"), getLineWidth()));
                        }
                        if (prn || !akt.isZero()) {
                            sendRawLine(200, 0, padRightText("STAN KASY:", i.getClosingCashBalance().format("0.00"), getLineWidth()));
                        }
                        // Each difference is closing minus recorded. A closing balance of 500.00
                        // against a recorded 480.00 prints 20.00, and a shortfall prints as
                        // negative.
                        printText(200, 0, alignBothSides("   Różnice", "", getFullWidth()));
                        if (prn || !cardsOp.isZero()) {
                            sendRawLine(200, 0, padRightText("Karty płatnicze:", i.getClosingPaymentCards().subtract(i.getCard()).format("0.00"), getLineWidth()));
                        }
                        if (prn || !cardsCr.isZero()) {
                            sendRawLine(200, 0, padRightText("Karty kredytowe:", i.getClosingCreditCards().subtract(i.getCredit()).format("0.00"), getLineWidth()));
                        }
                        if (prn || !cheques.isZero()) {
                            sendRawLine(200, 0, padRightText("Czeki:", i.getClosingCheques().subtract(i.getCheck()).format("0.00"), getLineWidth()));
                        }
                        if (prn || !vouch.isZero()) {
                            sendRawLine(200, 0, padRightText("Bony:", i.getClosingVouchers().subtract(i.getCoupon()).format("0.00"), getLineWidth()));
                        }
                        if (prn || !links.isZero()) {
                            sendRawLine(200, 0, padRightText("Przelewy (paragony + FV zapl.):", i.getClosingTransfers().subtract(i.getMoneyTransfer()).format("0.00"), getLineWidth()));
                        }
                        if (prn || !others.isZero()) {
                            sendRawLine(200, 0, padRightText("Inne f. płat.:", i.getClosingOtherPayments().subtract(i.getResidual()).format("0.00"), getLineWidth()));
                        }
                        if (prn || !akt.isZero()) {
                            sendRawLine(200, 0, padRightText("STAN KASY:", i.getClosingCashBalance().subtract(i.getCash()).format("0.00"), getLineWidth()));
                        }
                        printEmptyLine(200);
                    }
                }
            }
        }
        // Foreign currencies show only the rate to 4 decimals, the change given and the balance.
        // They appear only when the report is detailed or one of the last two figures is non-zero.
        for (FiscalPrinter.SaleItem i : report.getPaymentInfo()) {
            if (!i.isDefaultCurrency()) {
                Decimal cash = i.getChange();
                Decimal akt = i.getCash();
                if (prn || !cash.isZero() || !akt.isZero()) {
                    sendRawLine(200, 0, StringUtils.center(encodeText(i.getCurrencyCode()), getLineWidth(), ' '));
                    printText(200, 0, alignBothSides("Aktualny kurs:", i.getCurrencyRate().format("0.0000"), getLineWidth()));
                    printText(200, 0, alignBothSides("Wydane reszty tą walutą:", cash.format("0.00"), getLineWidth()));
                    printText(200, 0, alignBothSides("STAN KASY:", akt.format("0.00"), getLineWidth()));
                }
            }
        }
        // Reached only in the extended branch, closing the document it opened.
        endNonFiscalPrint(200);
       }
    }

    // The names this driver's lines call for the base's members (FiscalPrinterBase: encodeText,
    // setTextStyle, endDocument, getLineWidth; AbstractFiscalPrinter: padRightText).
    private String toPrinterCharset(String text) { return encodeText(text); }
    /**
     * Every document in this class opens through this call with header 200 and style 1, and ends
     * with endNonFiscalPrint(200).
     */
    private void startNonFiscalPrint(int header, int style) throws PrinterException { setTextStyle(header, style); }
    private void endNonFiscalPrint(int header) throws PrinterException { endDocument(header); }
    /**
     * Same width as getLineWidth(), so separators centred with getFullWidth() line up with the
     * other rows.
     */
    private int getFullWidth() { return getLineWidth(); }
    /**
     * Argument order is left text, right text, width, exactly as padRightText takes them.
     */
    private String alignBothSides(String left, String right, int width) { return padRightText(left, right, width); }
}
