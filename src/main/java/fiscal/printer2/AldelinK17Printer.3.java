package fiscal.printer2;

import app.display.Display2;
import datetime.DateUtils;
import decimal.Amounts;
import fiscal.text.StringUtils;
import model.NamedAmount;
import model.PrintResult;
import model.SaleItem;
import service.Executor;
import tax.TaxSummary;

/**
 * Prints a VAT invoice as a sequence of document lines; every content line is laid out for a
 * 38-column paper width, so labels and amounts are padded to fill exactly 38 characters.
 */
public class AldelinK17Printer extends BasePrinter implements Display2, Executor {

    private int lineWidth;

    @Override
    public PrintResult printInvoice(PrinterModel result, SaleItem[] items, boolean flip) throws PrinterException {
        new String();

        try {
            // The document is opened before any line is printed; every later call uses the same
            // 200 as its first argument.
            openDocument(200, 1);
            if ((result.getAddress() != null) && (result.getAddress().length() > 0)) {
                String[] address_lines = StringUtils.wrap(result.getAddress(), getLineWidth());
                for (String line : address_lines) {
                    printLine(200, 0, encode(line), false, false, 0, true, 0);
                }
            }


            if (!result.getPostCode().isEmpty()) {
                // The post code is wrapped to half the line width because it is printed with the
                // fourth printLine argument set to true, the same flag used for the total lines.
                String[] address_lines = StringUtils.wrap(result.getPostCode(), getLineWidth() / 2);
                for (String line : address_lines) {
                    printLine(200, 0, encode(line), true, false, 0, true, 0);
                }
            }

            if (result.isCardPayment()) {
                // The duplicate header carries today's date, not the invoice date, and is printed
                // only when isCardPayment() is true.
                printLine(200, 0, encode("DUPLIKAT Z DNIA " + DateUtils.now().format("dd.MM.yyyy")), true, false, 0, true, 0);
            }

            if ((result.getOperator() != null) && (result.getOperator().length() > 0)) {
                String[] lines = StringUtils.wrap(result.getOperator(), getLineWidth());
                for (String line : lines) {
                    printLine(200, 0, encode(line), false, false, 0, true, 0);
                }
            }

            if ((result.getVatNumber() != null) && (result.getVatNumber().length() > 0)) {
                printLine(200, 0, encode("KSeF nr."), false, false, 0, true, 0);
                String[] lines = StringUtils.wrap(result.getVatNumber(), getLineWidth());
                for (String line : lines) {
                    printLine(200, 0, encode(line), false, false, 0, true, 0);
                }
            }

            // Only the label passes through encode; the reference is appended as is, so any
            // characters that need encoding in it are sent unconverted. The same holds for the
            // company, invoice and report numbers below.
            printLine(200, 0, encode("Numer dokumentu: ") + result.getReference(), false, false, 0, false, 0);

            if ((result.getRemark() != null) && (result.getRemark().length() > 0)) {
                printLine(200, 0, encode("Status KSeF: ") + encode(result.getRemark()), false, false, 0, false, 0);
            }

            if ((result.getOwner() != null) && (result.getOwner().length() > 0)) {
                printLine(200, 0, encode("Data wyst. KSeF: ") + result.getOwner(), false, false, 0, false, 0);
            }

            if (result.getPayment() != null) {
                printLine(200, 0, encode("Data wystawienia: ") + result.getPayment().format("dd-MM-yyyy"), false, false, 0, false, 0);
            }

            if (result.getRefund() != null) {
                printLine(200, 0, encode("Data sprzeda\u017cy: ") + result.getRefund().format("dd-MM-yyyy"), false, false, 0, false, 0);
            }

            printLine(200, 0, encode("Numer kasy: ") + result.getCompany(), false, false, 0, false, 0);

            String invoice_number = result.getName2();
            if ((invoice_number != null) && (!invoice_number.isEmpty())) {
                printLine(200, 0, encode("Do paragonu nr: ") + invoice_number, false, false, 0, false, 0);
            }

            String report_number = result.getStatus();
            if ((report_number != null) && (!report_number.isEmpty())) {
                printLine(200, 0, encode("Nr raportu dobowego: ") + report_number, false, false, 0, false, 0);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            printLine(200, 0, encode("Sprzedawca:"), false, false, 0, false, 0);
            // Seller, buyer and recipient names are wrapped to 38 columns, while streets and city
            // lines are truncated to 38, so only names may span several lines.
            String[] seller = StringUtils.wrap(result.getSummary().getName(), 38);
            for (int i = 0; i < seller.length; i++) {
                printLine(200, 0, encode(seller[i]), false, false, 0, true, 0);
            }
            printLine(200, 0, encode(result.getSummary().getStreet()), false, false, 0, true, 0);
            printLine(200, 0, encode(result.getSummary().getPostalCode() + " " + result.getSummary().getCity()), false, false, 0, true, 0);
            printLine(200, 0, encode("NIP: " + result.getSummary().getNip()), false, false, 0, true, 0);
            if ((result.getSummary().getBankAccount() != null) && (result.getSummary().getBankAccount().length() > 0)) {
                printLine(200, 0, encode("Numer rachunku bankowego:"), false, false, 0, true, 0);
                printLine(200, 0, encode(result.getSummary().getBankAccount()), false, false, 0, true, 0);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            printLine(200, 0, encode("Nabywca:"), false, false, 0, false, 0);
            String[] name = StringUtils.wrap(result.getReceiptDetails().getName(), 38);
            for (int i = 0; i < name.length; i++) {
                printLine(200, 0, encode(name[i]), false, false, 0, true, 0);
            }
            printLine(200, 0, encode(StringUtils.truncate(result.getReceiptDetails().getStreet(), 38)), false, false, 0, true, 0);
            printLine(200, 0, encode(StringUtils.truncate(result.getReceiptDetails().getPostalCode() + " " + result.getReceiptDetails().getCity(), 38)), false, false, 0, true, 0);
            if ((result.getReceiptDetails().getDriver() != null) && (!result.getReceiptDetails().getDriver().isEmpty())) {
                printLine(200, 0, encode("Kierowca: " + result.getReceiptDetails().getDriver()), false, false, 0, true, 0);
            }

            if ((result.getReceiptDetails().getRegistrationNumber() != null) && (!result.getReceiptDetails().getRegistrationNumber().isEmpty())) {
                printLine(200, 0, encode("Numer rejestracyjny: " + result.getReceiptDetails().getRegistrationNumber()), false, false, 0, true, 0);
            }

            if ((result.getReceiptDetails().getOdometer() != null) && (!result.getReceiptDetails().getOdometer().isEmpty())) {
                printLine(200, 0, encode("Stan licznika: " + result.getReceiptDetails().getOdometer()), false, false, 0, true, 0);
            }

            if ((result.getReceiptDetails().getCarType() != null) && (!result.getReceiptDetails().getCarType().isEmpty())) {
                printLine(200, 0, encode("Typ samochodu: " + result.getReceiptDetails().getCarType()), false, false, 0, true, 0);
            }

            if ((result.getReceiptDetails().getRemarks() != null) && (!result.getReceiptDetails().getRemarks().isEmpty())) {
                printLine(200, 0, encode("Uwagi: " + result.getReceiptDetails().getRemarks()), false, false, 0, true, 0);
            }

            printLine(200, 0, encode("NIP: " + result.getReceiptDetails().getNip()), false, false, 0, true, 0);

            if (result.getRecipient() != null) {
                printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
                printLine(200, 0, encode("Odbiorca:"), false, false, 0, false, 0);
                String[] delivery = StringUtils.wrap(result.getRecipient().getName(), 38);
                for (int i = 0; i < delivery.length; i++) {
                    printLine(200, 0, encode(delivery[i]), false, false, 0, true, 0);
                }
                printLine(200, 0, encode(StringUtils.truncate(result.getRecipient().getStreet(), 38)), false, false, 0, true, 0);
                printLine(200, 0, encode(StringUtils.truncate(result.getRecipient().getPostalCode() + " " + result.getRecipient().getCity(), 38)), false, false, 0, true, 0);
                printLine(200, 0, encode("NIP: " + result.getRecipient().getNip()), false, false, 0, true, 0);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

            // These two header lines describe the two rows printed per item: name, quantity and
            // unit price first, then net, rate, tax and gross.
            printLine(200, 0, encode("Nazwa       Ilo\u015b\u0107 JM*Cena Jedn. Brutto"), false, false, 0, false, 0);
            printLine(200, 0, encode(" Wart.Netto Stawka Podatek Wart.Brutto"), false, false, 0, false, 0);
            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

            /*
             * Pentla wyswietlajaca szczegolowo szczegoly kazdej pozycji
             */
            String description1 = "";
            String description2 = "";
            for (PrinterModel.Line it : result.getLines()) {

                // descriptionType is the same for every line, so all items use the same branch; a
                // value that is not a LineType constant makes valueOf throw
                // IllegalArgumentException, which is not caught here.
                LineType type = LineType.valueOf(descriptionType.toUpperCase());
                switch (type) {
                    case DISPNO:
                        description1 = "Nr dystrybutora " + it.getDispenserNumber();
                        break;

                    case DESC1:
                        description1 = it.getDescription1();
                        break;

                    case DESC2:
                        description1 = it.getDescription2();
                        break;

                    case DESC3:
                        description1 = it.getDescription3();
                        break;

                    case DESC4:
                        description1 = it.getDescription4();
                        break;

                    case DESC5:
                        description1 = it.getDescription5();
                        break;

                    case TEXT:
                        description2 = it.getText();
                        break;
                }

                /*
                 * Wyświetlenie całego wiersza pozycji dokumentu
                 * z uwzględnieniem rabatów i narzutów
                 */
                if (it.getDiscount().isZero() || (!showDiscounts)) {

                    /*
                     * Wyświetlenie bez rabatów i narzutów
                     */
                    String itemSuffix = " " + it.getQuantity().formatScale(3) + " " + it.getUnit() + "*" + it.getPrice().format("0.00");
                    // The name field is padded or cut to exactly 38 minus the suffix length, so
                    // the suffix ends at column 38. For example, a suffix " 2.000 l*5.99" of 13
                    // characters leaves 25 columns for the name.
                    printLine(200, 0, encode(StringUtils.padRight(it.getName(), 38 - itemSuffix.length(), 38 - itemSuffix.length(), ' ') + itemSuffix), false, false, 0, false, 0);

                } else {

                    /*
                     * Wyświetlenie z rabatami i narzutami
                     */
                    String itemSuffix = " " + it.getQuantity().formatScale(3) + " " + it.getUnit() + "*" + it.getBasePrice().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight(it.getName(), 38 - itemSuffix.length(), 38 - itemSuffix.length(), ' ') + itemSuffix), false, false, 0, false, 0);

                    if (it.getDiscount().isNegative()) {
                        // Both branches print the negated discount, so a negative discount appears
                        // as a positive "Rabat" amount and a positive markup appears with a minus
                        // sign.
                        printLine(200, 0, encode(StringUtils.padRight("Rabat:", 26, 26, ' ') + StringUtils.padRight(it.getDiscount().negate().format("0.00"), 12, 12, ' ')), false, false, 0, false, 0);
                    } else {
                        printLine(200, 0, encode(StringUtils.padRight("Narzut:", 26, 26, ' ') + StringUtils.padRight(it.getDiscount().negate().format("0.00"), 12, 12, ' ')), false, false, 0, false, 0);
                    }

                }
                if (description1.length() > 0) {
                    // Descriptions of up to 32 characters fit after the 6-character "Opis: " label
                    // on one 38-column line; longer ones are wrapped onto their own lines below
                    // the label.
                    if (description1.length() <= 32) {
                        printLine(200, 0, encode("Opis: ") + description1, false, false, 0, false, 0);
                    } else {
                        printLine(200, 0, encode("Opis: "), false, false, 0, false, 0);
                        String[] lines = StringUtils.wrap(description1, 38);
                        for (int i = 0; i < lines.length; i++) {
                            printLine(200, 0, encode(lines[i]), false, false, 0, false, 0);
                        }
                    }
                }

                if (description2.length() > 0) {
                    printLine(200, 0, encode("Kod: ") + description2, false, false, 0, false, 0);
                }

                // Column widths here are 1 + 9 + 5 + 8 + 14, which adds up to 37 characters.
                String taxLine = " " + StringUtils.padRight(it.getNetValue().format("0.00"), 9, 9, ' ');
                taxLine += StringUtils.padLeft(it.getTaxRate() + "%", 5, ' ');
                taxLine += StringUtils.padLeft(it.getTaxValue().format("0.00"), 8, ' ');
                taxLine += StringUtils.padLeft(it.getGrossValue().format("0.00"), 14, ' ');
                printLine(200, 0, encode(taxLine), false, false, 0, false, 0); // rozliczenie podatku od pozycji

                // A 40-unit pause after each item, presumably to pace output to the device.
                StringUtils.delay(40);
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            printLine(200, 0, encode("St.VAT Wart.Netto Wart.VAT Wart.Brutto"), false, false, 0, false, 0);
            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

            for (int i = 0; i < result.getTaxRates().length; i++) {

                TaxSummary tax = result.getTaxRates()[i];
                // Widths are 5 + 11 + 11 + 11, giving exactly 38 columns per rate row.
                String rateLine = StringUtils.padRight(tax.getRate().getName() + "%", 5, 5, ' ');
                rateLine += StringUtils.padLeft(tax.getNet().format("0.00"), 11, ' ');
                rateLine += StringUtils.padLeft(tax.getTax().format("0.00"), 11, ' ');
                rateLine += StringUtils.padLeft(tax.getGross().format("0.00"), 11, ' ');
                printLine(200, 0, encode(rateLine), false, false, 0, false, 0); // Drukowanie wierszy z danymi o podatkach poszczególnych stawek
            }

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            // Totals line up under the rate table: 3 + 12 + 11 + 12 = 38 columns.
            String totals = "   " + StringUtils.padLeft(result.getNet().format("0.00"), 12, ' ');
            totals += StringUtils.padLeft(result.getBalance().format("0.00"), 11, ' ');
            totals += StringUtils.padLeft(result.getSubtotal().format("0.00"), 12, ' ');
            printLine(200, 0, encode(totals), false, false, 0, false, 0); 		// Rozliczenie: suma netto, suma podatku, suma brutto

            printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);
            String total = result.getCashAmount().format("0.00");
            // Only 19 columns are padded here because the line is printed with the fourth
            // printLine argument set to true; 19 is half of 38. This line is not passed through
            // encode.
            printLine(200, 0, StringUtils.padRight("Suma: ", 19 - total.length(), 19 - total.length(), ' ') + total, true, false, 0, false, 0);

            // The returnable-packaging block prints when either the discount or the rounding
            // amount is non-zero. The discount selects the return rows and the rounding selects
            // the sale rows.
            if ((!result.getDiscount().isZero()) || (!result.getRounding().isZero())) {

                feedLine(200);
                printLine(200, 0, encode("        Opakowania zwrotne            "), false, false, 0, false, 0);
                printLine(200, 0, encode("--------------------------------------"), false, false, 0, false, 0);

                if (!result.getDiscount().isZero()) {
                    for (PrinterModel.Payment payment : result.getItems()) {
                        String s = "Zwrot " + StringUtils.padRight(payment.getName(), 12, 12, ' ');
                        // Returned quantities are negated and values are forced positive, so
                        // returns print as positive numbers after the "Zwrot" label.
                        s += StringUtils.padLeft(payment.getQuantity().negate().format("0"), 4, ' ') + "*";
                        s += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
                        s += StringUtils.padLeft(((payment.getValue().isPositive()) ? payment.getValue() : payment.getValue().negate()).format("0.00"), 8, ' ');
                        printLine(200, 0, encode(s), false, false, 0, false, 0);
                    }
                }

                if (!result.getRounding().isZero()) {
                    for (PrinterModel.Payment payment : result.getPayments()) {
                        String s = "Sprz. " + StringUtils.padRight(payment.getName(), 12, 12, ' ');
                        s += StringUtils.padLeft(payment.getQuantity().format("0"), 4, ' ') + "*";
                        s += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
                        s += StringUtils.padLeft(payment.getValue().format("0.00"), 8, ' ');
                        printLine(200, 0, encode(s), false, false, 0, false, 0);
                    }
                }

                String returnsTotal = result.getChange().format("0.00");
                printLine(200, 0, encode(StringUtils.padRight("Suma: ", 19 - returnsTotal.length(), 19 - returnsTotal.length(), ' ') + returnsTotal), false, false, 0, false, 0);
                // The closing rule of this block goes through printLargeText with 0 as its second
                // argument, unlike the other separators.
                printLargeText(200, 0, encode("--------------------------------------"));

            }

            if (!result.getDeposit().isZero()) {
                String s = result.getDeposit().format("0.00");
                if (result.getDeposit().isNegative()) {
                    // The padding is cut to 38 minus the amount length so the amount ends at
                    // column 38; a negative value already carries its minus sign in that length.
                    // This line is not passed through encode.
                    s = StringUtils.padRight("Rabat: ", 38 - s.length(), 38 - s.length(), ' ') + s;
                } else {
                    s = StringUtils.padRight("Narzut: ", 38 - s.length(), 38 - s.length(), ' ') + s;
                }
                printLine(200, 0, s, false, false, 0, false, 0);

            }

            String paymentForms = result.getCardNumber();
            // The label is padded to the full 38 columns, so the payment forms always start on
            // column 39 and run past the 38-column layout.
            printLine(200, 0, encode(StringUtils.padRight("Formy p\u0142atno\u015bci: ", 38, 38, ' ') + paymentForms), false, false, 0, false, 0);

            // Tylko pierwszy zestaw płatności w walucie podstawowej
            SaleItem change = null;
            for (SaleItem item : items) {
                if (!item.isLocalCurrency()) {
                    continue;
                }

                if (!item.getChange().isZero()) {
                    change = item;
                }

                if (!item.getCash().isZero()) {
                    String amount = item.getCash().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight("Got\u00f3wka ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getCardTotal().isZero()) {
                    for (NamedAmount x : item.getCards()) {
                        String cardName = x.getName();
                        // A leading "karta " is stripped without regard to case so the label does
                        // not repeat the word; substring(6) matches the length of that prefix. The
                        // "bon " and "inna " cases below work the same way, with 4 and 5.
                        if (x.getName().toLowerCase().startsWith("karta ")) {
                            cardName = cardName.substring(6);
                        }

                        String label = "Karta " + cardName;
                        String amount = x.getValue().format("0.00");
                        printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                    }
                }

                if (!item.getCheque().isZero()) {
                    // The cheque number is encoded here and then encoded again together with the
                    // whole line; the customer-card number below is handled the same way.
                    String label = "Czek " + encode(item.getChequeNumber());
                    String amount = item.getCheque().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getVoucherTotal().isZero()) {
                    for (NamedAmount x : item.getVouchers()) {

                        String voucherName = x.getName();
                        if (x.getName().toLowerCase().startsWith("bon ")) {
                            voucherName = voucherName.substring(4);
                        }

                        String label = "Bon " + voucherName;
                        String amount = x.getValue().format("0.00");
                        printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);

                    }
                }

                if (!item.getTransfer().isZero()) {
                    String amount = item.getTransfer().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight("Przelew ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getCustomerCard().isZero()) {
                    String label = "Karta k. " + encode(item.getCustomerCardNumber());
                    String amount = item.getCustomerCard().format("0.00");
                    printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }

                if (!item.getOtherTotal().isZero()) {
                    NamedAmount[] array = item.getOthers();
                    // With no named entries the total is printed once under "Inna"; otherwise each
                    // entry is printed with the total amount, not its own value.
                    if ((array == null) || (array.length == 0)) {
                        String amount = item.getOtherTotal().format("0.00");
                        printLine(200, 0, encode(StringUtils.padRight("Inna ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                    } else {
                        for (NamedAmount x : array) {
                            String otherName = x.getName();
                            if (x.getName().toLowerCase().startsWith("inna ")) {
                                otherName = otherName.substring(5);
                            }

                            String label = "Inna " + otherName;
                            String amount = item.getOtherTotal().format("0.00");
                            printLine(200, 0, encode(StringUtils.padRight(label, 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                        }
                    }

                }

                break;
            }

            // Płatności w innych walutach
            for (SaleItem item : items) {
                if (item.isLocalCurrency()) {
                    continue;
                }

                if (!item.getCurrencyAmount().isZero()) {
                    String amount = item.getConvertedAmount().format("0.00");
                    // Shows the foreign amount, the currency and the rate, e.g. "20EURx4.3215"; it
                    // is truncated to 38 before padding, and the converted amount ends at column
                    // 38.
                    String conversion = String.format("%s%sx%s", item.getCurrencyAmount().format("#.##"), item.getCurrency(), item.getExchangeRate().format("#.####"));
                    printLine(200, 0,
                            encode(StringUtils.padRight(StringUtils.truncate(conversion, 38), 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
                }
            }

            // Wydruk reszty
            if (change != null) {
                String amount = change.getChange().format("0.00");
                printLine(200, 0, encode(StringUtils.padRight("Reszta ", 38 - amount.length(), 38 - amount.length(), ' ') + amount), false, false, 0, false, 0);
            }

            if (result.getGroup() != null) {
                printLine(200, 0, padLabelValue(encode("Termin p\u0142atno\u015bci: "), result.getGroup().format("dd-MM-yyyy"), 38), false, false, 0, false, 0);
            }

            String toPay = result.getMargin().format("0.00");
            // Printed with the fourth printLine argument set to true, so it is padded to 19
            // columns like the "Suma" line.
            printLine(200, 0, encode(StringUtils.padRight("Do zap\u0142aty: ", 19 - toPay.length(), 19 - toPay.length(), ' ') + toPay), true, false, 0, false, 0);
            printLine(200, 0, encode("S\u0142ownie:"), false, false, 0, false, 0);

            // The amount in words is encoded before wrapping, and the wrapped lines are then
            // printed without encode.
            String[] winners = StringUtils.wrap(encode(Amounts.toPolishWords(result.getMargin())), 38);
            for (String word : winners) {
                printLine(200, 0, word, false, false, 0, false, 0);
            }

            feedLine(200);

            if ((result.getKind() != null) && (result.getKind().length() > 0)) {
                // Up to 28 characters fit on the same line after the 10-character "Grupy GTU:"
                // label; longer lists get their own lines.
                if (result.getKind().length() > 28) {
                    printLine(200, 0, encode("Grupy GTU:"), false, false, 0, false, 0);
                    String[] gtu = StringUtils.splitLines(result.getKind(), 38);
                    for (String line : gtu) {
                        printLine(200, 0, encode(line), false, false, 0, false, 0);
                    }

                } else {

                    String groups = result.getKind();
                    printLine(200, 0, encode(StringUtils.padRight("Grupy GTU:", 38 - groups.length(), 38 - groups.length(), ' ') + groups), false, false, 0, false, 0);
                }

            }

            // getDate() is used as free comment text here, not as a date.
            if ((result.getDate() != null) && (result.getDate().length() > 0)) {
                printLine(200, 0, encode("Komentarz:"), false, false, 0, false, 0);
                String[] comment = StringUtils.wrap(result.getDate(), 38);
                for (int i = 0; i < comment.length; i++) {
                    printLine(200, 0, encode(comment[i]), false, false, 0, false, 0);
                }
                feedLine(200);
            }

            // Miejsca na podpisy
            if (printSignatures) {
                // Signature blocks print only when the printSignatures flag is set; two blank
                // feeds before each dotted line leave room to sign.
                printLine(200, 0, encode(result.getLabel()), false, false, 0, true, 0);
                feedLine(200);
                feedLine(200);
                printLine(200, 0, encode("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, encode("     imi\u0119, nazwisko, podpis osoby     "), false, false, 0, false, 0);
                printLine(200, 0, encode(" upowa\u017cnionej do wystawienia dokumentu"), false, false, 0, false, 0);
                feedLine(200);
                feedLine(200);
                printLine(200, 0, encode("  ..................................  "), false, false, 0, false, 0);
                printLine(200, 0, encode("     imi\u0119, nazwisko, podpis osoby     "), false, false, 0, false, 0);
                printLine(200, 0, encode("   upowa\u017cnionej do odbioru dokumentu  "), false, false, 0, false, 0);

            }

            if ((result.getMemo() != null) && (result.getMemo().length() > 0)) {

                feedLine(200);

                // The header is split with different flags from the body text, so the two may
                // break lines differently.
                String[] comments = TimeUtils.splitText(result.getMemoHeader(), 38, true, true);

                for (String text : comments) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }

                // Gdy wydruk się nie powiedzie, tekst drukowany jest zwykłymi liniami
                try {

                    printLargeText(200, 249, result.getMemo());
                } catch (Exception e) {

                    String[] comments2 = TimeUtils.splitText(result.getMemo(), 38, false, true);

                    for (String text : comments2) {

                        printLine(200, 0, encode(text), false, false, 0, true, 0);
                    }
                }

                // The trailing lines after the memo come from getCompany2() and always print
                // whenever a memo is present.
                String[] comments2 = TimeUtils.splitText(result.getCompany2(), 38, true, true);

                for (String text : comments2) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }
            }

            // Same structure as the memo block: header lines, large-text print with a fallback to
            // plain lines, then trailer lines.
            if ((result.getNote() != null) && (result.getNote().length() > 0)) {

                feedLine(200);

                String[] credata = TimeUtils.splitText(result.getRemark2(), 38, true, true);

                for (String text : credata) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }

                try {

                    printLargeText(200, 249, result.getNote());
                } catch (Exception e) {

                    String[] credata2 = TimeUtils.splitText(result.getNote(), 38, false, true);

                    for (String text : credata2) {

                        printLine(200, 0, encode(text), false, false, 0, true, 0);
                    }
                }

                String[] credata2 = TimeUtils.splitText(result.getCustomer(), 38, true, true);

                for (String text : credata2) {

                    printLine(200, 0, encode(text), false, false, 0, true, 0);
                }
            }

            // The paper is cut only when every earlier step succeeds; any PrinterException skips
            // the cut.
            cutPaper(200);


        } catch (PrinterException e) {

            throw new PrinterException("B\u0142\u0105d podczas wydruku faktury VAT", e);
        }

        // The success status is returned only when no exception escaped the try block.
        return PrintStatus.ok();
    }

}
