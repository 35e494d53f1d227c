package fiscal.printer2;

import datetime.DateUtils;
import decimal.Decimal;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import java.util.Locale;
import fiscal.printer2.FiscalPrinter.CashStatusReport;
import fiscal.printer2.FiscalPrinter.NamedAmount;
import fiscal.printer2.FiscalPrinter.Group;
import fiscal.printer2.FiscalPrinter.SaleItem;
import fiscal.printer2.FiscalPrinter.WzEntry;
import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import datetime.CalendarDate;
import decimal.Amounts;
import fiscal.text.Crc16;
import io.printer.connection.AppLogger;
import java.util.logging.Level;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import fiscal.settings.FiscalSettings;
import app.info.CardIssueException;
import app.info.Quad;
import app.tlv.DailyReport;
import java.util.Calendar;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.VatRate;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.DiscountType;
import fiscal.printer2.FiscalPrinter.DeviceStatus;
import fiscal.printer2.FiscalPrinter.DocumentMode;
import item.OrderException;
import tax.TaxSummary;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import fiscal.printer2.FiscalPrinter.DiscountMode;
import fiscal.printer2.FiscalPrinter.PrintResult;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import app.rules.OrderType;
import app.tlv.PaymentTerminal.TransactionData;
import coupon.Coupon;
import coupon.CouponException;
import item.ItemProcessingException;
import item.TransportOrder;
import item.Item;
import item.KitchenOrderException;

/**
 * Prints the cashier shift report on a fiscal printer form. Every line goes through printFormText
 * with the same form id and flags, padded or laid out to RECEIPT_WIDTH columns.
 * <p>
 * Adapter drukarki Combo101
 * <p>
 * Combo101 driver that prints documents through the printer's numbered forms, 38 characters wide
 * for free text.
 * <p>
 * Printer driver class whose shown part is the nested exception type used when the printer replies
 * with an error code instead of a normal result.
 */
class FiscalPrinter3 extends AbstractFiscalPrinter {
    /**
     * Column width of one printed line; the dashed separators below are exactly 38 characters, so
     * changing this means changing them too.
     */
    private static final int RECEIPT_WIDTH = 38;
    /**
     * Flag value passed with every form line of the shift report; all lines share it, so they
     * print with the same settings.
     */
    private static final int PRINT_FLAGS = 19;

    /**
     * Prints the cash shift report with all the statistics collected during the
     * shift.  The report is printed on form 42.
     */
    public void printShiftReport(CashStatusReport data) throws PrinterException {
        // Form id 42 is opened here and must be the same id passed to every printFormText call and
        // to endForm in the finally block.
        int form = 42;
        // In detailed mode every counter and amount line is printed even when it is zero;
        // otherwise zero lines are left out to keep the printout short.
        boolean detailed = data.isDetailed();
        try {
            // Read once so that all operation names on this report come out in one language:
            // English names only when the default locale language is "en", Polish names for any
            // other locale.
            String lang = Locale.getDefault().getLanguage();
            // Everything after this call runs inside try so that endForm always closes the form,
            // even when a line fails to print and a PrinterException propagates.
            beginForm(form, 1);

            printFormText(form, PRINT_FLAGS, StringUtils.pad(encodeText("RAPORT KASJERA"), RECEIPT_WIDTH, ' '));
            // The subtitle line is skipped both when the subtitle is null and when it is empty, so
            // no blank padded line is printed in its place.
            if (data.getSubtitle() != null && data.getSubtitle().length() > 0) {
                printFormText(form, PRINT_FLAGS, StringUtils.pad(encodeText(data.getSubtitle()), RECEIPT_WIDTH, ' '));
            }
            printFormText(form, PRINT_FLAGS, "");

            printFormText(form, PRINT_FLAGS, padRightText("Kasjer:", getCashierName(data.getOperator()), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, padRightText("Data:", DateUtils.now().format("dd.MM.yyyy HH:mm"), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, padRightText("Numer kasy:", data.getECRNumber(), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, padRightText("Zmianę otwarto:", data.getShiftBeginTime().format("yyyy-MM-dd HH:mm:ss"), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, padRightText("Zmianę zamknięto:", data.getShiftEndTime().format("yyyy-MM-dd HH:mm:ss"), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, "");
            printFormText(form, PRINT_FLAGS, "--------------------------------------");

            // Both statistics are derived from the shift start and end; both timestamps must be
            // non-null, since they are also formatted directly on the lines above.
            printFormText(form, PRINT_FLAGS, padRightText("Czas trwania zmiany:", TimeUtils.formatDuration(data.getShiftBeginTime(), data.getShiftEndTime()), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, padRightText("Paragonów/godz.:", TimeUtils.formatRateDuration(data.getTotalReceiptCount(), data.getShiftBeginTime(), data.getShiftEndTime()), RECEIPT_WIDTH));

            if (detailed || data.getTotalReceiptCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość parg. wystawionych:", String.valueOf(data.getTotalReceiptCount()), RECEIPT_WIDTH));
            }
            if (detailed || data.getTotalCanceledReceiptCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość parg. anulowanych:", String.valueOf(data.getTotalCanceledReceiptCount()), RECEIPT_WIDTH));
            }
            if (detailed || data.getTotalStornoCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość pozycji wystornowanych:", String.valueOf(data.getTotalStornoCount()), RECEIPT_WIDTH));
            }
            // Items per receipt is a Decimal average rather than a count, so it is tested with
            // isZero and printed with four digits.
            if (detailed || !data.getItemsPerReceipt().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość sprz. sztuk na parg.:", data.getItemsPerReceipt().formatWithDigits(4), RECEIPT_WIDTH));
            }
            if (detailed || data.getInvoiceCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość faktur VAT wyst.:", String.valueOf(data.getInvoiceCount()), RECEIPT_WIDTH));
            }

            printFormText(form, PRINT_FLAGS, "--------------------------------------");
            // Loop variables are shared by the deposit, withdrawal and WZ loops; each loop resets
            // them before use, so no state carries between sections.
            int entryCount;
            int entryIndex;
            WzEntry e;

            // The deposits block is also printed when the total is zero but entries exist, so
            // operations that net to zero still appear with their counts.
            if (detailed || !data.getTotalCashIn().isZero() || data.getCashInByExtType().length > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Wpłaty (ilość/wartość):", data.getTotalCashIn().format("0.00"), RECEIPT_WIDTH));
                FiscalPrinter.Group[] deposits = data.getCashInByExtType();
                entryCount = deposits.length;
                for (entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                    FiscalPrinter.Group entry = deposits[entryIndex];
                    // Each entry line reads "count / value", e.g. 3 deposits worth 150.00 print as
                    // "3 / 150.00" after the operation name.
                    printFormText(form, PRINT_FLAGS, padRightText(lang.equalsIgnoreCase("en") ? " - " + OperationNames.getOperationName(entry.getId()) : " - " + OperationNames.getOperationNamePl(entry.getId()), Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00"), RECEIPT_WIDTH));
                }
            }

            // Same rule as for deposits: shown when detailed, when the total is non-zero, or when
            // any withdrawal entry exists.
            if (detailed || !data.getTotalCashOut().isZero() || data.getCashOutByExtType().length > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Wypłaty (ilość/wartość):", data.getTotalCashOut().format("0.00"), RECEIPT_WIDTH));
                FiscalPrinter.Group[] withdrawals = data.getCashOutByExtType();
                entryCount = withdrawals.length;
                for (entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                    FiscalPrinter.Group entry = withdrawals[entryIndex];
                    printFormText(form, PRINT_FLAGS, padRightText(lang.equalsIgnoreCase("en") ? " - " + OperationNames.getOperationName(entry.getId()) : " - " + OperationNames.getOperationNamePl(entry.getId()), Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00"), RECEIPT_WIDTH));
                }
            }

            if (detailed || !data.getTotalCashSale().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Gotówka ze sprzedaży det.:", data.getTotalCashSale().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalChange().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wydane reszty (sprzed. det.):", data.getTotalChange().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getPrepaidCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość sprz. doładowań:", String.valueOf(data.getPrepaidCount()), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalPrepaid().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość doładowań:", data.getTotalPrepaid().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getBillCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość sprz. rachunków:", String.valueOf(data.getBillCount()), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalBill().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość rachunków:", data.getTotalBill().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalCashInForBill().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Gotówka z rachunków:", data.getTotalCashInForBill().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getTotalDeposit().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Opakowania sprzedane:", data.getTotalDeposit().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalDepositReturned().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Opakowania zwrócone:", data.getTotalDepositReturned().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalKaucjaDrs().isZero()) {
                // The visibility test checks only the value, so a non-zero count with a zero value
                // is hidden outside detailed mode. The count is cut to an int for display.
                printFormText(form, PRINT_FLAGS, padRightText("Kaucje DRS sprzedane:", data.getTotalKaucjaDrsCount().intValue() + " / " + data.getTotalKaucjaDrs().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalKaucjaDrsReturned().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Kaucje DRS zwrócone:", data.getTotalKaucjaDrsReturnedCount().intValue() + " / " + data.getTotalKaucjaDrsReturned().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getCouponValue().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wydane kupony DRS:", data.getCouponCount() + " / " + data.getCouponValue().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getTotalSale().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Sprzedaż cał. det.:", data.getTotalSale().format("0.00"), RECEIPT_WIDTH));
            }
            // Retail sales without packaging = total − packaging sold + packaging returned. For
            // example, 1000.00 − 40.00 + 10.00 prints 970.00. The same expression is computed
            // again for printing and must stay identical to this test.
            if (detailed || !data.getTotalSale().subtract(data.getTotalDeposit()).add2(data.getTotalDepositReturned()).isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Sprzedaż cał.(bez opk) det.:", data.getTotalSale().subtract(data.getTotalDeposit()).add2(data.getTotalDepositReturned()).format("0.00"), RECEIPT_WIDTH));
            }
            // Takings net of returns = retail total − returns total. For example, 1000.00 − 25.00
            // prints 975.00; the line appears whenever the difference is non-zero, even if it is
            // negative.
            if (detailed || !data.getTotalSale().subtract(data.getReturnsTotal()).isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Utarg bez zwrotów:", data.getTotalSale().subtract(data.getReturnsTotal()).format("0.00"), RECEIPT_WIDTH));
            }
            printFormText(form, PRINT_FLAGS, "");

            if (detailed || !data.getTotalDiscountRazem().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Rabaty łącznie:", data.getTotalDiscountRazem().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalDiscountParagony().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Rabaty łącznie (sprz. det.):", data.getTotalDiscountParagony().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalValueDiscount().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Rabaty kwotowe (sprz. det.):", data.getTotalValueDiscount().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTotalPercentDiscount().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Rabaty procentowe (sprz. det.):", data.getTotalPercentDiscount().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getTotalDiscountFaktury().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Rabaty łącznie (faktury):", data.getTotalDiscountFaktury().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getReceiptWithDiscountCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość paragonów z rabatami:", String.valueOf(data.getReceiptWithDiscountCount()), RECEIPT_WIDTH));
            }
            if (detailed || data.getFakturyWithDiscountCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość faktur z rabatami:", data.getFakturyWithDiscountCount().toString(), RECEIPT_WIDTH));
            }

            if (detailed || !data.getInvoiceValue().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość faktur VAT:", data.getInvoiceValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getInvoicesPaidCash().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText(" - zapłacone gotówką", data.getInvoicesPaidCash().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getInvoicesPaidCard().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText(" - zapłacone kartą", data.getInvoicesPaidCard().format("0.00"), RECEIPT_WIDTH));
            }
            // Debit and credit card lines are indented further because they break down the card
            // payment line above them.
            if (detailed || !data.getInvoicesPaidDebitCard().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("    - Karta płat.", data.getInvoicesPaidDebitCard().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getInvoicesPaidCreditCard().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("    - Karta kred.", data.getInvoicesPaidCreditCard().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getInvoicesPaidTransfer().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText(" - zapłacone przelewem", data.getInvoicesPaidTransfer().format("0.00"), RECEIPT_WIDTH));
            }
            WzEntry[] wzEntries;
            // The WZ header joins count and value; the entries below it are printed with their own
            // preformatted value text, not reformatted here.
            if (detailed || data.getWzCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("WZ (ilość / wartość):", data.getWzCount().toString() + " / " + data.getWzValue().format("0.00"), RECEIPT_WIDTH));
                wzEntries = data.getWzEntries();
                entryCount = wzEntries.length;
                for (entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                    e = wzEntries[entryIndex];
                    printFormText(form, PRINT_FLAGS, padRightText(" " + e.getName(), e.getValueText(), RECEIPT_WIDTH));
                }
            }

            // The WZ value is printed again on its own line and can appear even when the WZ count
            // is zero, because the value is tested separately.
            if (detailed || !data.getWzValue().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość WZ", data.getWzValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getWzReceiptCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość WZ parag.", data.getWzReceiptCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getWzReceiptValue().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość WZ parg.", data.getWzReceiptValue().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || data.getRwCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość RW", data.getRwCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getRwValue().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość RW", data.getRwValue().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || data.getGlobkurierShipmentCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Il. przes. opł. w Globkurier", data.getGlobkurierShipmentCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || data.getOwnShipmentCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość przesyłek własnych", data.getOwnShipmentCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getOwnShipmentValue().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość przesyłek własnych", data.getOwnShipmentValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getExternalShipmentCount() > 0) {
                printFormText(form, PRINT_FLAGS, padRightText("Ilość przes. klientów zewn.", data.getExternalShipmentCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getExternalShipmentValue().isZero()) {
                printFormText(form, PRINT_FLAGS, padRightText("Wartość przes. klientów zewn.", data.getExternalShipmentValue().format("0.00"), RECEIPT_WIDTH));
            }

            printFormText(form, PRINT_FLAGS, "--------------------------------------");
            // Two passes over the currency items: the default currency is always printed first,
            // then every other currency, whatever order the items come in.
            SaleItem[] payments = data.getPaymentInfo();
            int fmethods = payments.length;
            int index;

            // Default currency: recorded amounts and, with a closing count, the counted amounts and their differences
            for (index = 0; index < fmethods; ++index) {
                SaleItem item = payments[index];
                if (item.isDefaultCurrency()) {
                    Decimal fsum = item.getCard();
                    Decimal tsum = item.getCredit();
                    Decimal chsum = item.getCheck();
                    Decimal dvsum = item.getCoupon();
                    Decimal trsum = item.getMoneyTransfer();
                    Decimal oosum = item.getResidual();
                    Decimal dpsum = item.getChange();
                    Decimal stsum = item.getTotalInCurrency();
                    // The default currency block is skipped entirely only when every recorded
                    // amount is zero and the report is not detailed.
                    if (detailed || !fsum.isZero() || !tsum.isZero() || !chsum.isZero() || !dvsum.isZero() || !trsum.isZero() || !oosum.isZero() || !dpsum.isZero() || !stsum.isZero()) {
                        printFormText(form, PRINT_FLAGS, StringUtils.pad(encodeText("Waluta domyślna"), RECEIPT_WIDTH, ' '));
                        // With a closing count, the block has three parts: recorded amounts,
                        // counted closing amounts, and differences. Without it, only the recorded
                        // amounts are printed.
                        if (data.hasClosingCount()) {
                            printFormText(form, PRINT_FLAGS, padRightText("   Według zapisów", "", RECEIPT_WIDTH));
                        }
                        if (detailed || !fsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("Karty płatnicze:", fsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !tsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("Karty kredytowe:", tsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !chsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("Czeki:", chsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !dvsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("Bony:", dvsum.format("0.00"), RECEIPT_WIDTH));
                            // Voucher breakdown lines are printed only together with the voucher
                            // total, so they are hidden whenever that total is zero and the report
                            // is not detailed.
                            NamedAmount[] vouchers = item.getCoupons();
                            int voucherCount = vouchers.length;
                            for (int voucherIndex = 0; voucherIndex < voucherCount; ++voucherIndex) {
                                NamedAmount v = vouchers[voucherIndex];
                                printFormText(form, PRINT_FLAGS, padRightText(" - " + v.getName(), v.getValue().format("0.00"), RECEIPT_WIDTH));
                            }
                        }
                        if (detailed || !trsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("Przelewy (paragony + FV zapl.):", trsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !oosum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("Inne f. płat.:", oosum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !dpsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("Wydane reszty gotówką:", dpsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !stsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, padRightText("STAN KASY:", stsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (data.hasClosingCount()) {
                            printFormText(form, PRINT_FLAGS, padRightText("   Zamknięcie zmiany", "", RECEIPT_WIDTH));
                            // The closing and difference lines are shown only where the matching
                            // recorded sum is non-zero. A method with a zero recorded sum but a
                            // counted closing amount stays hidden unless the report is detailed.
                            if (detailed || !fsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Karty płatnicze:", item.getClosingPaymentCards().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !tsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Karty kredytowe:", item.getClosingCreditCards().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !chsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Czeki:", item.getClosingCheques().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !dvsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Bony:", item.getClosingVouchers().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !trsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Przelewy (paragony + FV zapl.):", item.getClosingTransfers().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !oosum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Inne f. płat.:", item.getClosingOtherPayments().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !stsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("STAN KASY:", item.getClosingCashBalance().format("0.00"), RECEIPT_WIDTH));
                            }
                            // Each difference is closing minus recorded, so a shortage prints as
                            // negative. For example, 95.00 counted against 100.00 recorded prints
                            // -5.00.
                            printFormText(form, PRINT_FLAGS, padRightText("   Różnice", "", RECEIPT_WIDTH));
                            if (detailed || !fsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Karty płatnicze:", item.getClosingPaymentCards().subtract(item.getCard()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !tsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Karty kredytowe:", item.getClosingCreditCards().subtract(item.getCredit()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !chsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Czeki:", item.getClosingCheques().subtract(item.getCheck()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !dvsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Bony:", item.getClosingVouchers().subtract(item.getCoupon()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !trsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Przelewy (paragony + FV zapl.):", item.getClosingTransfers().subtract(item.getMoneyTransfer()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !oosum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("Inne f. płat.:", item.getClosingOtherPayments().subtract(item.getResidual()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !stsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, padRightText("STAN KASY:", item.getClosingCashBalance().subtract(item.getTotalInCurrency()).format("0.00"), RECEIPT_WIDTH));
                            }
                            printFormText(form, PRINT_FLAGS, "");
                        }
                    }
                }
            }

            // The currency items are fetched again for the second pass; the loop index and count
            // are reused from the first pass.
            payments = data.getPaymentInfo();
            fmethods = payments.length;
            for (index = 0; index < fmethods; ++index) {
                SaleItem item = payments[index];
                if (!item.isDefaultCurrency()) {
                    Decimal dpsum = item.getChange();
                    Decimal stsum = item.getTotalInCurrency();
                    // For foreign currencies, only change given and cash balance decide
                    // visibility. The exchange rate is always printed with four decimals when the
                    // block is shown.
                    if (detailed || !dpsum.isZero() || !stsum.isZero()) {
                        printFormText(form, PRINT_FLAGS, StringUtils.pad(encodeText(item.getCurrencyCode()), RECEIPT_WIDTH, ' '));
                        printFormText(form, PRINT_FLAGS, padRightText("Aktualny kurs:", item.getCurrencyRate().format("0.0000"), RECEIPT_WIDTH));
                        printFormText(form, PRINT_FLAGS, padRightText("Wydane reszty tą walutą:", dpsum.format("0.00"), RECEIPT_WIDTH));
                        printFormText(form, PRINT_FLAGS, padRightText("STAN KASY:", stsum.format("0.00"), RECEIPT_WIDTH));
                    }
                }
            }
            printFormText(form, PRINT_FLAGS, "");
        } finally {
            // Always closes form 42, balancing the beginForm call, whether the report finished or
            // failed partway.
            endForm(form);
        }
    }

    @Override
    public boolean isEnabled() {
        // This printer variant reports itself as always enabled.
        return true;
    }

	protected Decimal[] vatRates = new Decimal[7];

	protected FiscalPrinter.Cashier cashier;
	protected String number;
	protected String cashierId;
	protected String lastMessage;
	protected boolean printing = false;
	protected boolean busy = false;
	protected long lastActivity = 0;

	protected FiscalPrinter3(PrefStore settings, PrefStore printerSettings, AppLogger appLogger, CommPort commPort) {
		super(settings, printerSettings, appLogger, commPort);
	}

	private String padLine(String text, String value) {
		if (value.length() > 26) {
			value = StringUtils.truncate(value, 26);
		} else {
			value = StringUtils.pad(text, 26 - value.length(), 26 - value.length(), ' ') + value;
		}

		return encodeText(value);
	}

	private Response readResponse() throws PrinterException {
		StringBuilder frame = new StringBuilder();

		try {
			while (true) {
				byte received = context.get();
				if (context.getLastReadCount() == 0) {
					break;
				}

				// STX starts a new frame, ETX ends it
				if (received == 2) {
					frame.setLength(0);
				}

				frame = frame.append((char) received);
				if (received == 3) {
					return new Response(StringUtils.toBytes(frame.toString()));
				}
			}

			this.logFine("DF:", frame.toString(), 0);
			this.logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
			throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
		} catch (ProtocolFailure e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
		} catch (ErrorReplyException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getInfo(), e);
		}
	}

	private Response sendCommand(String name) throws PrinterException {
		StringBuilder frame = new StringBuilder();

		try {
			Command command = new Command("!" + name);
			this.logFine("PC:", command.toString(), 0);
			context.write(command.encode(), true);

			while (true) {
				byte received = context.get();
				if (context.getLastReadCount() == 0) {
					break;
				}

				// STX starts a new frame, ETX ends it
				if (received == 2) {
					frame.setLength(0);
				}

				frame = frame.append((char) received);
				if (received == 3) {
					return new Response(StringUtils.toBytes(frame.toString()));
				}
			}

			this.logFine("DF:", frame.toString(), 0);
			this.logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
			throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
		} catch (ProtocolFailure e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
		} catch (CommException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
		} catch (ErrorReplyException e) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getInfo(), e);
		}
	}

	private void printPayments(boolean incoming, FiscalPrinter.Cashier cashier, String number, String description, String note, FiscalPrinter.Payment[] payments) throws PrinterException {
		this.beginForm(29, !incoming ? 1 : 0);

		try {
			this.printFormCommand(29, 0);

			for (FiscalPrinter.Payment payment : payments) {
				String symbol = StringUtils.pad(payment.getCode(), 3, 3, ' ');
				this.printFormText(29, incoming ? 7 : 14, payment.getValue().format("0.00") + symbol);
			}

			this.printFormCommand(29, 0);
			this.printFormText(29, 16, "");
			this.printFormCommand(29, 0);
			this.printFormCommand(29, 0);
			this.printFormText(29, 17, "");
			this.printFormText(29, 18, "");
		} finally {
			this.endForm(29);
		}

	}

	private boolean checkPrinterStatus() throws PrinterException {
		boolean retVal = false;
		String menuMessage;

		while (true) {
			Response deviceStatus = this.sendCommand("sdev");
			if (!"sdev".equals(deviceStatus.name)) {
				deviceStatus = this.readResponse();
			}

			Response printerStatus = this.sendCommand("sprn");
			if (!"sdev".equals(deviceStatus.name) && !"sprn".equals(printerStatus.name)) {
				return false;
			}

			if (deviceStatus.findField("ds").asDecimal("ds").intValue() == 3) {
				String message = null;
				switch (printerStatus.findField("pr").asDecimal("pr").intValue()) {
				case 1:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_dzwignia");
					retVal = true;
					break;
				case 2:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_dostepu_do_mechanizmu_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 3:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_pokrywa");
					retVal = true;
					break;
				case 4:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zabraklo_papieru_-_kopia");
					retVal = true;
					break;
				case 5:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zabraklo_papieru_-_oryginal");
					retVal = true;
					break;
				case 6:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieodpowiednia_temperatura_lub_zasilanie_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 7:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Chwilowy_zanik_zasilania_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 8:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_obcinacza_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 9:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zasilacza_-_drukowanie_anulowane!");
					retVal = false;
					break;
				case 10:
					message = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podniesiona_pokrywa_przy_obcinaniu");
					retVal = true;
					break;
				default:
					retVal = false;
				}

				// recoverable states: ask the user to unblock the printer and poll again
				if (message != null && retVal && !this.reportType) {
					this.logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + message, 0);
					this.listener.showMessage(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + message);
					StringUtils.sleep(1000);
					continue;
				}

				if (message != null) {
					throw new PrinterException(message);
				}

				return retVal;
			}

			if (deviceStatus.findField("ds").asDecimal("ds").intValue() != 1) {
				return retVal;
			}

			menuMessage = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_w_menu");
			this.logFine("PC:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(okienko_ODBLOKUJ_DRUKARKE)_") + menuMessage, 0);
			this.listener.showMessage(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + menuMessage);
			StringUtils.sleep(1000);
			if (this.reportType) {
				break;
			}

			retVal = true;
		}

		throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Odblokuj_drukarke_") + menuMessage);
	}

	private String formatRecipient(String name, String address1, String address2, int width) {
		String address = "!";
		String nameText = address;

		try {
			address = address1 + ", " + address2;
			String[] addressLines = StringUtils.splitLines(address, width);
			nameText = "";
			if (addressLines.length != 0) {
				if (addressLines.length == 1) {
					address = addressLines[0];
				} else {
					address = addressLines[0] + "\n" + addressLines[1];
				}
			} else {
				address = "";
			}

			try {
				String[] nameLines = StringUtils.splitLines(name, width);
				// a two-line address leaves room for one line of the name
				if (addressLines.length > 1) {
					nameText = nameLines[0];
				} else {
					if (nameLines.length != 0) {
						if (nameLines.length == 1) {
							nameText = nameLines[0];
						} else {
							nameText = nameLines[0] + "\n" + nameLines[1];
						}
					}
				}
			} catch (Throwable e) {
				nameText = name;
				throw e;
			}
		} catch (Throwable e) {
			this.logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_formatowania_danych_odbiorcy") + name + ", " + address1 + ", " + address2 + "\"", e);
		}

		return this.encodeText(nameText + "\n" + address);
	}

	public void reset() {
	}

	protected void sendTransaction(FiscalPrinter.Receipt receipt, String itemName, Decimal quantity, Decimal price, boolean storno) throws PrinterException {
		if (receipt == null || !((ReceiptState) receipt).cancelled) {
			this.checkTransaction(receipt);
			Param negative = new Param("ne", quantity.isNegative());
			Param amount = new Param("il", quantity.abs(), 3);
			Param unitPrice = new Param("pr", StringUtils.formatDecimal(price, 2));
			Param stornoParam = new Param("st", storno);
			Command command = new Command("trpack", negative, stornoParam, unitPrice, amount);
			this.sendCommand(command);
		}
	}

	protected class ReceiptState implements FiscalPrinter.Receipt {
		protected final String label;
		protected final int receiptNumber;
    protected boolean cancelled = false;
		protected Decimal amount = Amounts.ZERO;
		protected Decimal paidAmount = Amounts.ZERO;
		protected Decimal total = Amounts.ZERO;
		protected ItemRegister headerBlock = new ItemRegister();
    protected AbstractFiscalPrinter.ItemRegister discounts = new ItemRegister();

		protected ReceiptState(String label, int receiptNumber) {
			this.cancelled = false;
			this.amount = Amounts.ZERO;
			this.paidAmount = Amounts.ZERO;
			this.total = Amounts.ZERO;
			this.headerBlock = FiscalPrinter3.this.new ItemRegister();
			this.discounts = FiscalPrinter3.this.new ItemRegister();
			this.label = new String(label);
			this.receiptNumber = receiptNumber;
			this.headerBlock.setMergeSame(false);
			this.discounts.setMergeSame(false);
		}
    protected Decimal gross = Amounts.ZERO;
    protected Decimal paid = Amounts.ZERO;
    protected Decimal taxed = Amounts.ZERO;
    protected AbstractFiscalPrinter.ItemRegister lines = new ItemRegister();
	}

  protected class Param {
    protected final String name;
    protected final String value;

    protected Param(String name, String value) {
      this.name = name;
      this.value = value;
    }

    /**
     * The decimal is fixed to the given number of digits before sending, so the printer always
     * receives the same scale for a field.
     */
    protected Param(String name, Decimal value, int precision) {
      this.name = name;
      this.value = value.formatWithDigits(precision);
    }

    protected Param(String name, int value) {
      this.name = name;
      this.value = String.valueOf(value);
    }

    protected Param(String name, CalendarDate value, boolean dateOnly) {
      this.name = name;
      this.value = value.format2(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
    }

    /**
     * Booleans go out as "1" or "0", not as words.
     */
    protected Param(String name, boolean value) {
      this.name = name;
      this.value = value ? "1" : "0";
    }

    @Override
    public String toString() {
      return name + "=" + value;
    }
  }

  /**
   * Prints fiscal shift report.
   */
  @Override
  public void printCashierReport(ReceiptInfo shift) throws PrinterException {
    String b = "";
    Decimal d0 = Amounts.ZERO;
    // Operation names are printed in Polish unless the default locale language is English.
    boolean pl = !Locale.getDefault().getLanguage().equals("en");
    try {
      beginForm(42, 0x01);
      if (shift.isCancelled()) {
        printFormText(42, 0x13, StringUtils
            .centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.RAPORT_KASJERA")),
                38, ' '));
      } else {
        printFormText(42, 0x13, StringUtils
            .centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.STAN_KASY")),
                38, ' '));
      }
      // A discount count of -1 means the shift header block is left out entirely.
      if (shift.getDiscountCount() != -1) {
        printFormText(42, 0x13,
            padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Status_zmiany"),
                encodeText(!shift.isCancelled()
                    ? MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.otwarta")
                    : MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.zamknieta")), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiana_nr"),
                String.valueOf(shift.getDiscountCount()), 38));
        printFormText(42, 0x13, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"),
            shift.getCashierName(), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"),
                shift.getSaleDate().format2("yyyy-MM-dd HH:mm:ss"), 38));
        if (shift.getInvoiceDate() != null) {
          printFormText(42, 0x13,
                  padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_zakonczono"),
                  shift.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss"), 38));
        }
        printFormText(42, 0x13, padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czas_trwania"),
                shift.getCustomerName(), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcji_godz"),
                shift.getRefundTotal().format("0.00"), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Utarg_godz"),
                shift.getVatTotal().format("0.00"), 38));
        printFormText(42, 0x13,
                padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycji_godz"),
                shift.getSurchargeTotal().format("0.00"), 38));
        printFormText(42, 0x13, "");
      }
      // Only the first voided payment entry is used; its text and unit price feed the cash
      // settlement and the cash turnover header further down.
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (item.isVoided()) {
          Decimal declared = Amounts.ZERO;
          b = item.getText();
          d0 = item.getUnitPrice();
          // The last entry with operation code 2 gives the declared amount; with none it stays
          // zero.
          for (FiscalPrinter.Group pe : shift.getItems()) {
            if (pe.getId() == 2) {
              declared = pe.getValue();
            }
          }
          if (shift.isInvoice()) {
            printFormText(42, 0x13, StringUtils
                .centerText(encodeText(
                    MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + item.getText()),
                    38, ' '));
            printFormText(42, 0x13,
                StringUtils.centerText(encodeText(MessageBundle.getInstance()
                    .getText("TFiscalPrinterAldelinK17.na_zamkniecie_zmiany")), 38, ' '));
            // The expected amount is the unit price plus the declared amount, e.g. 12.50 and
            // 100.00 print 112.50.
            printFormText(42, 0x13,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Winno_byc"),
                    item.getUnitPrice().add2(declared).format("0.00"), 38));
            printFormText(42, 0x13,
                    padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zadeklarowano"),
                    declared.format("0.00"), 38));
            // A positive unit price is printed as a shortage and anything else as a surplus,
            // always as an absolute value.
            if (item.getUnitPrice().isPositive()) {
              printFormText(42, 0x13,
                      padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Manko"),
                      item.getUnitPrice().abs().format("0.00"), 38));
            } else {
              printFormText(42, 0x13,
                      padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Superata"),
                      item.getUnitPrice().abs().format("0.00"), 38));
            }
            printFormText(42, 0x13, "");
          }
          break;
        }
      }
      printFormText(42, 0x13, StringUtils
          .centerText(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie")),
              38, ' '));
      String s = "";
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (item.isVoided()) {
          s = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + " "
                  + MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.saldo") + ":";
          printFormText(42, 0x13, formatTransportLine(s, Integer.toString(item.getCode()),
              item.getUnitPrice().format("0.00"), 38));
          break;
        }
      }
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (!item.isVoided()) {
          s = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + item.getText() + ":";
          printFormText(42, 0x13, formatTransportLine(s, Integer.toString(item.getCode()),
              item.getUnitPrice().format("0.00"), 38));
        }
      }
      for (ReceiptInfo.ReceiptItem item : shift.getPayments()) {
        if (item.isVoided()) {
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_platnicze"),
                  Integer.toString(item.getItemType()), item.getGrossValue().format("0.00"), 38));
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_kredytowe"),
                  Integer.toString(item.getVatRate()), item.getNetValue().format("0.00"), 38));
          printFormText(42, 0x13, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony"),
                  Integer.toString(item.getLength()), item.getAmount().format("0.00"), 38));
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_platnosci"),
                  Integer.toString(item.getDiscount()), item.getDrsVoucherTotal().format("0.00"), 38));
          printFormText(42, 0x13, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Przelewy"),
                  Integer.toString(item.getFlags()), item.getTaxValue().format("0.00"), 38));
          printFormText(42, 0x13, formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czeki"),
                  Integer.toString(item.getSurcharge()), item.getQuantity().format("0.00"), 38));
          printFormText(42, 0x13,
                  formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Inne_platnosci"),
                  Integer.toString(item.getPosition()), item.getTotal().format("0.00"), 38));
        }
      }
      printFormText(42, 0x13, "");
      printFormText(42, 0x13,
          StringUtils.centerText(
              encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Obrot_gotowki") + " "
                  + b),
              38, ' '));
      // The cash from sales is d0 minus (tip total minus card total), e.g. d0 500, tips 80 and
      // cards 30 give 450.00.
      printFormText(42, 0x13, padRightText(
          MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"),
          d0.subtract(shift.getTipTotal().subtract(shift.getCardTotal())).format("0.00"), 38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplaty"),
              shift.getTipTotal().format("0.00"), 38));
      for (FiscalPrinter.Group pe : shift.getServices()) {
        printFormText(42, 0x13, padRightText(" - " + (pl ? OperationNames.getOperationNamePl(pe.getId()) : OperationNames.getOperationName(pe.getId())), pe.getValue().format("0.00"), 38));
      }
      printFormText(42, 0x13,
          padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplaty"),
              shift.getCardTotal().format("0.00"), 38));
      for (FiscalPrinter.Group pe : shift.getItems()) {
        printFormText(42, 0x13, padRightText(" - " + (pl ? OperationNames.getOperationNamePl(pe.getId()) : OperationNames.getOperationName(pe.getId())), pe.getValue().format("0.00"), 38));
      }
      printFormText(42, 0x13, padRightText(
          String.format(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_saldo"), b), d0.format("0.00"),
          38));
      printFormText(42, 0x13, "");
      printFormText(42, 0x13,
          StringUtils.centerText(
              encodeText(
                  MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy")),
              38, ' '));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Paragony_i_faktury"),
              String.valueOf(shift.getReceiptNumber()),
              shift.getAdvanceTotal().subtract(shift.getNetTotal()).subtract(shift.getTaxTotal())
                  .add2(shift.getPaidTotal()).add2(shift.getDepositTotal()).format("0.00"),
              38));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycje_towarowe"),
              String.valueOf(shift.getTaxRateCount() - shift.getVatRateCount() - shift.getLineTotalCount()), "", 38));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Anulowane_paragony"),
              String.valueOf(shift.getPaymentCount()),
              shift.getGrossTotal().format("0.00"), 38));
      printFormText(42, 0x13,
          formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stornowanye_pozycje"),
              String.valueOf(shift.getPointsCount()), shift.getVoidTotal().format("0.00"), 38));
      printFormText(42, 0x13, padRightText(
          MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rabaty_suma")
          + shift.getBonTotal().formatWithDigits(2) + "%:",
          shift.getRebateTotal().format("0.00"),
          38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.kwotowe"),
              shift.getCheckTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.procentowe"),
              shift.getDiscountTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcje_z_rabatem")
              + shift.getCouponTotal().formatWithDigits(2) + "%:",
              shift.getChangeTotal().format("0.00"),
              38));
      printFormText(42, 0x13,
          formatTransportLine(
              MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Opakowania_saldo"),
              String.valueOf(shift.getItemCount() - shift.getTransactionNumber()),
              shift.getNetTotal().subtract(shift.getPaidTotal()).format("0.00"),
              38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.wydane"),
              String.valueOf(shift.getItemCount()),
              shift.getNetTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.przyjete"),
              String.valueOf(shift.getTransactionNumber()),
              shift.getPaidTotal().format("0.00"), 38));
      printFormText(42, 0x13,
          formatTransportLine(
              MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kaucje_drs_saldo"),
              String.valueOf(shift.getCopyCount() - shift.getLineCount()),
              shift.getTaxTotal().subtract(shift.getDepositTotal()).format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_sprzedane"),
              String.valueOf(shift.getCopyCount()),
              shift.getTaxTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_zwrocone"),
              String.valueOf(shift.getLineCount()),
              shift.getDepositTotal().format("0.00"), 38));
      printFormText(42, 0x13,
              formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_wydane"),
              String.valueOf(shift.getPrintMode()),
              shift.getCashTotal().format("0.00"), 38));
      printFormText(42, 0x13, "");
    } catch (PrinterException e) {
      throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), e);
    } finally {
      // The form is closed in finally, so the printer leaves form mode even if a line fails and
      // the error is rewrapped.
      endForm(42);
    }
  }

  /**
   * Makes connection if connection has not been made yet
   *
   * @throws PrinterException
   *           error
   */
  protected void ensureConnected() throws PrinterException {
    if (context.isActive()) {
      return; // already connected
    }
    // The printing flag stops a nested call from opening the port again while a connection is
    // still being set up.
    if (printing) {
      return; // re-entered while connecting
    }
    printing = true;
    try {
      // establish connection
      try {
        // A name containing ':' is treated as a network address; anything else is opened as a
        // serial port at 9600 baud, 8 data bits, 1 stop bit, no parity.
        if (port.contains(":")) {
          context.openByConfig(port); // network address
        } else {
          context.open2(port,
              CommPort.BaudRate.BR__9600,
              CommPort.DataBits.DATABITS_8,
              CommPort.StopBits.STOPBITS_1,
              CommPort.Parity.PARITY_NONE);
        }
        context.setTimeout(5000);
      } catch (CommException x) {
        // The CommException is replaced by a printer error, so callers see one exception type for
        // a port that cannot be opened.
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_otwarcia_portu_komunikacyjnego"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
      }

      // no open transaction: cancel leftovers and re-initialize after 10 minutes of inactivity
      if (currentTransaction == null) {
        cancelIfOpen();
        // Re-initialisation happens only if the last activity is more than 600000 ms (10 minutes)
        // ago; with lastActivity still 0 it runs on the first connection.
        if (System.currentTimeMillis() - 10 * 60 * 1000 > lastActivity) {
          initialize();
        }
      }
    } finally {
      // The flag is cleared in finally so that a failed connection attempt does not block every
      // later one.
      printing = false;
    }
  }

  @Override
  public FiscalPrinter.Receipt beginTransaction(FiscalPrinter.Cashier cas, String casId, String id, boolean validate, FiscalPrinter.Flight fl, FiscalPrinter.Callback callback, String userMessage) throws PrinterException {
    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#############_Rozpoczecie_transakcji_nr_sys._") + id + " #################", 1); //here the process starts
    // Any receipt left open on the device is cancelled before the new one is started, so the
    // device and currentTransaction start from the same state.
    cancelIfOpen(); // discard any open receipt
    cashier = cas;
    cashierId = casId;
    lastMessage = userMessage;
    FiscalPrinter.DeviceStatus status = getFiscalReport(1);
    logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Numer_ostatniego_par._na_drukarce_") + status.getReceiptCount(), 1);
    if (currentTransaction != null) {
      logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Istnieje_niezniszczony_obiekt_IFPTransactionId_poprzedniego_paragonu!!!"), 0);
      // The same system id as the kept transaction means this transaction is being started again.
      if (id.compareTo(((ReceiptState) currentTransaction).label) == 0) {
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_numer_systemowy_zgadza_sie_z_biezacym"), 0);
        // If the device receipt number moved since the transaction was created, that receipt was
        // already printed; the kept transaction is marked cancelled and returned again so it is
        // not printed twice.
        if (status.getReceiptCount() != ((ReceiptState) currentTransaction).receiptNumber) {
          logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_zmiana_numeru_paragonu_na_drukarce_") + ((ReceiptState) currentTransaction).receiptNumber + MessageBundle.getInstance().getText("TFiscalPrinterCombo101._na") + status.getReceiptCount(), 0);
          logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_praca_w_trybie_symulacji_drukowania._Tego_paragonu_nie_nalezy_drukowac"), 0);
          ((ReceiptState) currentTransaction).cancelled = true;
        } else {
          logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_brak_zmiany_numeru_paragonu_na_drukarce._Czyli_poprzednim_razem_paragon_sie_nie_wydrukowal"), 0);
          // An unchanged receipt number means the earlier attempt printed nothing, so the state is
          // dropped and a new receipt is opened below.
          currentTransaction = null;
        }
      } else {
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.#_-_numer_systemowy_sie_nie_zgadza"), 0);
        currentTransaction = null;
      }
    }
    if (currentTransaction == null) {
      // The validate flag picks the command: "trpackinit" with no parameters, otherwise "trinit"
      // with bm=0.
      sendCommand(validate ? new Command("trpackinit") : new Command("trinit", new Param("bm", false)));
      // The device's last receipt number is stored so a later retry with the same id can tell
      // whether this receipt got printed.
      currentTransaction = new ReceiptState(id, status.getReceiptCount());
    }

    return currentTransaction;
  }

  @Override
  public void printTransactionReceipt(PaymentTerminal.TransactionData data, boolean customer) throws PaymentProcessException {
    // A card slip is printed only when both tip and amount are present and non-zero; otherwise the
    // short terminal receipt form is used.
    if (data.getTip() != null && !data.getTip().isZero() && data.getAmount() != null && !data.getAmount().isZero()) {
      printCardSlip(data, customer);
    } else {
      try {
        beginForm(22, 4);
        try {
          printShortReceipt(22, data);
          printFormText(22, 23);
          printFormCommand(22, 0);
          // The customer flag only chooses which copy header is printed; the rest of the form is
          // the same.
          if (customer) {
            printFormText(22, 30);
          } else {
            printFormText(22, 29);
          }
          printFormCommand(22, 0);
          printCardInfo(22, data);
          printOperationDate(22, data);
          if (data.getProcessorName() != null && data.getProcessorName().length() > 0) {
            printFormText(22, 14, "Operator: " + data.getProcessorName());
          }
        } finally {
          // The form is always closed, even when printing its content fails, before the error is
          // rethrown as a payment error.
          endForm(22);
        }
      } catch (PrinterException e) {
        throw new PaymentProcessException(e.getMessage(), e);
      }
    }
  }

  @Override
  public FiscalPrinter.Receipt beginReceipt(FiscalPrinter.Cashier cashier, String casId, String id, FiscalSettings cs, String letter, String number1, CalendarDate d, FiscalPrinter.Address buyer, FiscalPrinter.Address a2, String text, FiscalPrinter.InvoiceInfo invoiceInfo, FiscalPrinter.Callback callback) throws PrinterException {
    invoiceCustomData = number1;
    // A buyer without a tax id stops the invoice before anything is sent to the printer.
    if (buyer.getNip() == null || buyer.getNip().length() == 0) {
      throw new PrinterException("Brak NIP w danych nabywcy, wydruk przerwany.");
    }
    // Name, street and "postal code city" are folded into one recipient field with width 40.
    String recipient = formatRecipient(buyer.getName(), buyer.getStreetBuildingApartment(), buyer.getZipCode() + " " + buyer.getCity(), 40);
    // Each text field is cut to the length the command accepts before charset conversion: 15 for
    // the letter and tax id, 20 for the number, 26 for names.
    Param p0 = new Param("nb", encodeText(StringUtils.truncate(letter, 15)));
    Param p1 = new Param("ni", encodeText(StringUtils.truncate(buyer.getNip(), 15)));
    Param p2 = new Param("na", recipient);
    Param p3 = new Param("pd", d, true);
    Param p4 = new Param("pt", encodeText(StringUtils.truncate(number1, 20)));
    Param p5 = new Param("sc", encodeText(StringUtils.truncate(buyer.getNameAbbrev(), 26)));
    String cashierName = getCashierName(cashier);
    Param p6 = new Param("ss", encodeText(StringUtils.truncate(cashierName, 26)));
    Param p7 = new Param("ps", vatInvoiceSignature);
    Param p8 = new Param("cc", invoiceNumber);
    sendCommand(new Command("trfvinit", p0, p1, p2, p3, p4, p5, p6, p7, p8));
    // An invoice state has an empty label and receipt number 0, so a later beginTransaction never
    // finds a matching id for it unless that id is also empty.
    currentTransaction = new ReceiptState("", 0);
    return currentTransaction;
  }

    @Override
    public void printPreliminaryBill(ReportSource dr) throws PrinterException {
        try {
            Decimal balance = Amounts.ZERO;
            beginForm(3, 0);
            try {
                printFormText(3, 0, "", encodeText("        PODSUMOWANIE       "));
                Decimal discountAmount = balance;

                for (ReportItemView item : dr.getTotalizerItems()) {
                    printFormText(3, 0, "", StringUtils.fitToWidth(encodeText(item.getName()), 26, 26, ' '));
                    Decimal price = item.getVatRate();
                    Decimal quantity = item.getAmount();
                    Discount discount = item.getCounter();
                    Decimal amount = price.multiply(quantity).roundHalfUp(2);
                    Decimal gross = applyDiscount(quantity, price, discount, getDiscountMode());
                    Decimal diff = amount.subtract(gross);
                    discountAmount = discountAmount.add2(diff);

                    if (!item.getCounter().getValue().isZero()) {
                        if (printLineDiscount) {
                            String quantityText = quantity.format("0.00");
                            String priceText = price.format("0.00");
                            String amountText = amount.format("0.00");
                            printFormText(3, 0, "", String.format("  %5s x %7s  %7s", quantityText, priceText, amountText));
                            if (item.getCounter().getValue().isPositive()) {
                                diff = diff.negate();
                                String diffText = diff.format("0.00");
                                printFormText(3, 0, "", String.format("RABAT%21s", diffText));
                            } else {
                                String diffText = diff.format("0.00");
                                printFormText(3, 0, "", String.format("NARZUT%20s", diffText));
                            }
                        } else {
                            price = gross.divideHalfUp(quantity, 2);
                            String quantityText = quantity.format("0.00");
                            String priceText = price.format("0.00");
                            String amountText = gross.format("0.00");
                            printFormText(3, 0, "", String.format("  %5s x %7s  %7s", quantityText, priceText, amountText));
                        }
                    }
                    else {
                        String quantityText = quantity.format("0.00");
                        String priceText = price.format("0.00");
                        String amountText = amount.format("0.00");
                        printFormText(3, 0, "", String.format("  %5s x %7s  %7s", quantityText, priceText, amountText));
                    }
                    balance = balance.add2(gross);
                }
                printFormText(3, 0, "", "__________________________");
                String summaryText = String.format("          Warto\u015b\u0107:%8s", balance.format("0.00"));
                printFormText(3, 0, "", encodeText(summaryText));
                if (discountAmount.isZero() || printLineDiscount) {
                    // nic
                } else {
                    printFormText(3, 0, "", "");
                    printFormText(3, 0, "", "", encodeText(String.format("Udzielono rabat\u00f3w:%8s", discountAmount.format("0.00"))));
                }
            } finally {
                endForm(3);
            }
        } catch (Exception cr) {
            throw new PrinterException(cr.getMessage(), cr);
        }
    }

    protected void printOperationDate(int slipType, PaymentTerminal.TransactionData tr) throws PrinterException {
        printFormCommand(slipType, 0);
        printFormText(slipType, 37, String.format(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_operacji__%1$tF_%1$tT"), tr.getTransactionDate())); //$NON-NLS-1$
        printFormCommand(slipType, 0);
    }

    public boolean isReprintable() {
        return false;
    }

    protected void printEmvTagsAndCopy(int slipType, PaymentTerminal.TransactionData tr, boolean terminal) throws PrinterException {
        if (tr.getAid().length() != 0)
            printFormText(slipType, 0, "", padLine("AID:", tr.getAid()));
        if (tr.getResponseCode().length() != 0)
            printFormText(slipType, 0, "", padLine("TC:", tr.getResponseCode()));
        if (tr.getErrorMessage().length() != 0)
            printFormText(slipType, 0, "", padLine("ATC:", tr.getErrorMessage()));
        if (tr.getCurrencyName().length() != 0)
            printFormText(slipType, 0, "", padLine("AAC:", tr.getCurrencyName()));
        if (tr.getCardNumberMasked().length() != 0)
            printFormText(slipType, 0, "", padLine("ARQC:", tr.getCardNumberMasked()));
        if (tr.getOperator().length() > 0)
            printFormText(slipType, 0, "", padLine("Auth. code:", tr.getOperator()));
        printFormText(slipType, 0, "", padLine("Date:", String.format("%1$tF %1$tT", tr.getTransactionDate())));
        if (terminal) {
            printFormText(slipType, 0, "", "", encodeText("     CARDHOLDER COPY      "));
        }
        else {
            printFormText(slipType, 0, "", "", encodeText("         ORIGINAL         "));
        }
        printFormText(slipType, 0, "", "");
        printFormText(slipType, 0, "", encodeText("   Please retain receipt  "));
    }

    @Override
    public void printItem(Receipt receipt, String paymentType, String description, VatRate vatRate, Decimal amount, Decimal gross, Discount discount, String[] finalMsg, String customerCopy, boolean isOriginalRequired) throws PrinterException {
        addReceiptLine(receipt, paymentType, description, vatRate, amount, gross, discount, finalMsg, customerCopy, false, isOriginalRequired);
    }

    @Override
    public void printReport(PaymentTerminal.ReportData data, PaymentTerminal.ReceiptFormat format) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFormCommand(3, 0);
                printFormText(3, 0, "", encodeText("     ZAMKNI\u0118CIE DNIA      "));
                printFormText(3, 0, "", "    " + data.getClock().format2("dd.MM.yyyy HH:mm"));
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", "od rach.: " + data.getBeginTime());
                printFormText(3, 0, "", "do rach.: " + data.getEndTime());
                printFormText(3, 0, "", "TID: " + data.getTerminalId());
                printFormText(3, 0, "", "MID: " + data.getMerchantId());
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", encodeText("            ilo\u015b\u0107   kwota"));
                printFormText(3, 0, "", encodeText("Sprzeda\u017c     ") + StringUtils.padLeft(Integer.toString(data.getSaleCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getSaleAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", encodeText("Sprzeda\u017c anul") + StringUtils.padLeft(Integer.toString(data.getSaleCancelCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getSaleCancelAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "Zwrot        " + StringUtils.padLeft(Integer.toString(data.getRefundCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getRefundAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "Zwrot anul.  " + StringUtils.padLeft(Integer.toString(data.getRefundCancelCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getRefundCancelAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "--------------------------");
                printFormText(3, 0, "", "Razem        " + StringUtils.padLeft(Integer.toString(data.getTransactionCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getTotalAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", encodeText("Wyp\u0142ata got. ") + StringUtils.padLeft(Integer.toString(data.getCashBackCount()), 3, ' ') + " "
                        + StringUtils.padLeft(data.getCashBackAmount().format("0.00"), 8, ' '));
                printFormText(3, 0, "", "");
                if (data.getDccSaleCount() != 0 || data.getDccRefundCount() != 0) {
                    printFormText(3, 0, "", "W tym DCC:");
                    printFormText(3, 0, "", encodeText("Sprzeda\u017c:    ") + StringUtils.padLeft(Integer.toString(data.getDccSaleCount()), 3, ' ') + " "
                            + StringUtils.padLeft(data.getDccSaleAmount().format("0.00"), 8, ' '));
                    printFormText(3, 0, "", encodeText("Zwrot:       ") + StringUtils.padLeft(Integer.toString(data.getDccRefundCount()), 3, ' ') + " "
                            + StringUtils.padLeft(data.getDccRefundAmount().format("0.00"), 8, ' '));
                    printFormText(3, 0, "", "");
                }
                if (printTransactionsOnSpReport || format != PaymentTerminal.ReceiptFormat.SIMPLIFIED) {
                    printFormText(3, 0, "", "--------TRANSAKCJE--------");
                    for (DailyReport.Transaction entry : data.getTransactions()) {
                        String type;
                        switch (entry.getType()) {
                            case SALE:
                                type = "S";
                                break;
                            case SALE_CANCEL:
                                type = "SC";
                                break;
                            case REFUND:
                                type = "R";
                                break;
                            case REFUND_CANCEL:
                                type = "RC";
                                break;
                            default:
                                type = "UN";
                                break;
                        }
                        if (format == PaymentTerminal.ReceiptFormat.EXTENDED
                                || (format == PaymentTerminal.ReceiptFormat.UNKNOWN && printTransactionsOnSpReport)) {
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%-2s %7s  %14s", type, entry.getTransactionNumber(), entry.getDate().format2("HH:mm dd.MM.yy")), 26));
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%16s %9s", StringUtils.truncate(entry.getCardNumber(), 16), entry.getAmount().format("0.00")), 26));
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%-15s  %9s", entry.getCardName(), entry.getCashBackAmount().format("0.00")), 26));
                            if (entry.getAuthorizationCode().length() > 0 || entry.getAuthorizationMethod().length() > 0 || entry.getCardReadMethod().length() > 0) {
                                printFormText(3, 0, "", StringUtils.truncate(String.format("%-16s %-4s %4s", StringUtils.truncate(entry.getAuthorizationCode(), 16),
                                        StringUtils.truncate(entry.getAuthorizationMethod(), 4), StringUtils.truncate(entry.getCardReadMethod(), 4)), 26));
                            }
                            if (!entry.getDccAmount().isZero()) {
                                printFormText(3, 0, "", StringUtils.truncate(String.format("%3s   %10s%10s", entry.getCurrencyName(), entry.getDccConversionRate().format("0.000"),
                                        entry.getDccAmount().format("0.00")), 26));
                            }
                            printFormText(3, 0, "", "");
                        }
                        else if (format == PaymentTerminal.ReceiptFormat.NORMAL) {
                            printFormText(3, 0, "", StringUtils.truncate(String.format("%-2s %7s%8s%8s", type, entry.getTransactionNumber(), entry.getCashBackAmount().format("0.00"),
                                    entry.getAmount().format("0.00")), 26));
                        }
                    }
                    printFormText(3, 0, "", "--------------------------");
                }
            } finally {
                endForm(3);
            }
        }
        catch (PrinterException e) {
            throw new PaymentProcessException(e.getMessage(), e);
        }
    }
    
    protected void printShortReceipt(int slipType, PaymentTerminal.TransactionData tr) throws PrinterException {
        String message = StringUtils.truncate(encodeText(tr.getMessage()), 7);
        printFormText(slipType, 0, String.valueOf(tr.getTimeoutSeconds()), message);
        printFormText(slipType, 2, StringUtils.padLeft(String.valueOf(tr.getSequenceNumber()), 15, ' '));
        printFormText(slipType, 4, StringUtils.truncate(tr.getReferenceNumber(), 8), StringUtils.truncate(tr.getCardholderName(), 16));
        printFormCommand(slipType, 0);
        printFormText(slipType, 5, StringUtils.padLeft(String.valueOf(tr.getRetryCount()), 19, ' '));
        printFormText(slipType, 8, StringUtils.truncate(tr.getPaymentScheme(), 33));
        String terminalId = tr.getCardExpiry() + "(" + tr.getTerminalId() + ")";
        String year = String.format("%02d", tr.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("%02d", tr.getDateTime().get(Calendar.MONTH) + 1);
        if (year.equals("00")) {  //$NON-NLS-1$
            year = "**";  //$NON-NLS-1$
            month = "**";  //$NON-NLS-1$
        }
        printFormText(slipType, 9, terminalId, year, month);
        printFormCommand(slipType, 0);
        Decimal receiptCopies = Amounts.fromInt(tr.getReceiptCopies());
        Decimal fixedRate = Amounts.fromInt(100);
        Decimal original = receiptCopies.divideHalfUp(fixedRate, 2);
        String orignalStr = StringUtils.padLeft(original.format("0.00") + " PLN", 22, ' ');
        int command = tr.getLanguage().equals("R") ? 11 : 10;
        printFormText(slipType, command, orignalStr);
        if (!tr.getDccAmount().isZero()) {
            String dcc = StringUtils.padLeft(tr.getDccAmount().format("0.00") + " PLN", 22, ' ');
            command = 12;
            printFormText(slipType, command, dcc);
            Decimal total = tr.getDccAmount().add2(original);
            command = 57;
            String totalStr = StringUtils.padLeft(total.format("0.00"), 22, ' ');
            printFormText(slipType, command, "PLN", totalStr);
        }
        if (tr.getIssuer() != null && tr.getIssuer().length() > 0)
            printFormText(slipType, 14,  "Kod ref.: " + tr.getIssuer());

        if (tr.getOperator().length() > 0) {
            String operatorStr = StringUtils.truncate(tr.getOperator(), 16);
            printFormText(slipType, 17, operatorStr);
        }
        printFormCommand(slipType, 0);
    }

    @Override
    public void operatorLogOff(Cashier loginUser, String password) throws PrinterException {
        if (!printCashierLogins)
            return;
        String name = StringUtils.truncate(encodeText(getCashierName(loginUser)), 32);
        Param p1 = new Param("na", name);
        Param p2 = new Param("nk", StringUtils.truncate(password, 8));
        Command command = new Command("logout", p1, p2);
        sendCommand(command);
    }

    @Override
    public void configure(boolean cutter, boolean ejectReceipt, String posId) {
        if (cutter)
            closeConnection();
    }

    protected void printFullReceipt(int slipType, PaymentTerminal.TransactionData tr, boolean voidInfo) throws PrinterException {
        printFormText(slipType, 0, "", padLine("POS ID:", String.valueOf(tr.getTimeoutSeconds())));
        printFormText(slipType, 0, "", padLine("Cashier:", encodeText(tr.getMessage())));
        printFormText(slipType, 0, "", padLine("Slip number:", String.valueOf(tr.getSequenceNumber())));
        printFormText(slipType, 0, "", padLine("Tran. number:", String.valueOf(tr.getRetryCount())));
        printFormText(slipType, 0, "", padLine("TID:", tr.getReferenceNumber()));
        printFormText(slipType, 0, "", padLine("MID:", tr.getCardholderName()));
        printFormText(slipType, 0, "", padLine("Card:", StringUtils.truncate(tr.getPaymentScheme(), 26)));
        String year = String.format("%02d", tr.getDateTime().get(Calendar.YEAR) % 100);
        String month = String.format("%02d", tr.getDateTime().get(Calendar.MONTH) + 1);
        if (year.equals("00")) {  //$NON-NLS-1$
            year = "**";  //$NON-NLS-1$
            month = "**";  //$NON-NLS-1$
        }
        printFormText(slipType, 0, "", padLine("Valid to:", String.format("%s/%s", month, year)));
        printFormText(slipType, 0, "", padLine("", tr.getCardExpiry() + " (" + tr.getTerminalId() + ")"));
        printFormText(slipType, 0, "", "");
        if (voidInfo) {
            printFormText(slipType, 0, "", encodeText("    TRANSACTION VOIDED    "));
        }
        else {
            if (tr.getLanguage().compareTo("R") == 0 ) {
                printFormText(slipType, 0, "", encodeText("          REFUND          "));
            }
            else {
                printFormText(slipType, 0, "", encodeText("           SALE           "));
            }
        }
        Decimal receiptCopies = Amounts.fromInt(tr.getReceiptCopies());
        Decimal fixedRate = Amounts.fromInt(100);
        Decimal original = receiptCopies.divideHalfUp(fixedRate, 2);
        printFormText(slipType, 0, "", padLine("Transaction Amount:", ""));
        printFormText(slipType, 0, "", padLine("", original.format("0.00") + " PLN"));
        if (!tr.getDccAmount().isZero()) {
            printFormText(slipType, 0, "", padLine("Cashback:", tr.getDccAmount().format("0.00")));
        }
        printFormText(slipType, 0, "", padLine("Exchange Rate*:", ""));
        printFormText(slipType, 0, "", padLine(" 1PLN = ", tr.getAmount().formatWithDigits(6) + " " + tr.getAid()));
        if (!tr.getCashback().isZero()) {
            printFormText(slipType, 0, "", padLine("Commision:", tr.getCashback().format("0.00")));
        }
        if (tr.getReceiptNumber() != null && tr.getReceiptNumber().length() != 0) {
            if (tr.getTvr() != null && tr.getTvr().length() != 0) {
                String markUp = tr.getTvr() + " " + tr.getReceiptNumber() + "%";
                if (markUp.length() > 26) {
                    String[] lines = StringUtils.wrap(markUp, 26);
                    for (int idx = 0; idx < lines.length; ++idx)
                        printFormText(slipType, 0, "", lines[idx]);
                }
                else
                    printFormText(slipType, 0, "", padLine(tr.getTvr(), tr.getReceiptNumber() + "%"));
            }
            
            else
                printFormText(slipType, 0, "", padLine("Fee/Mark-Up:", tr.getReceiptNumber() + "%"));
        }
        printFormText(slipType, 0, "", padLine("Transaction currency:", tr.getAid()));

        printFormText(slipType, 0, "", "");
        printFormText(slipType, 0, "", encodeText(" Total Transaction Amount "));
        String amount = StringUtils.center(tr.getTip().format("0.00") + " " + tr.getAid(), 26, ' ');
        printFormText(slipType, 0, "", encodeText(amount));

        printFormText(slipType, 0, "", "");
        
        String signature = new String();
        
        if ((tr.getSignature() != null) && (tr.getSignature().length() > 0)) {
            signature = tr.getSignature().replace("\\n", "\n");
        }
        else {
            signature = "* THIS CURRENCY CONVERSION AND EXCHANGE RATE IS PROVIDED BY " + tr.getCardBrand() + "\n\n";
            if (tr.getReceiptNumber() != null && tr.getReceiptNumber().length() != 0) {
                signature += "** MARK-UP IS SHOWN AS A % AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY\n\n";
            }
            signature += "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE, THE FINAL AMOUNT AND THAT THE SELECTED TRANSACTION CURRENCY IS \"" + tr.getAid() + "\"";
        }
        
        String signatureLines[] = StringUtils.wrap(signature, 26);
        for (int idx = 0; idx < signatureLines.length; ++idx)
            printFormText(slipType, 0, "", signatureLines[idx]);
        if (!voidInfo) {
            printFormText(slipType, 0, "", "");
            if (tr.getLanguage().compareTo("R") == 0) {
                printFormText(slipType, 0, "", "", encodeText(" Please credit my account "));
            }
            else {
                printFormText(slipType, 0, "", "", encodeText(" Please charge my account "));
            }
        }
    }

    @Override
    public void apply(Quad r) throws CardIssueException {
        try {
            beginForm(3, 0);
            try {
                printFormCommand(3, 0);
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", StringUtils.center(encodeText("POTWIERDZENIE"), 26, ' '));
                printFormText(3, 0, "", StringUtils.center(encodeText("WYDANIA KARTY"), 26, ' '));
                printFormText(3, 0, "", StringUtils.center(encodeText("NR: ") + r.getSecond(), 26, ' '));
                String currentDate = DateUtils.now().format2("dd.MM.yyyy HH:mm");
                printFormText(3, 0, "", StringUtils.center(currentDate, 26, ' '));
                printFormText(3, 0, "", "");
                String[] strings = StringUtils.wrap(r.getFirst(), 26);
                if (strings.length > 0) {
                    for (String text : strings) {
                        printFormText(3, 0, "", encodeText(text));
                    }
                    printFormText(3, 0, "", "");
                }
                strings = StringUtils.wrap(r.getThird(), 26);
                if (strings.length > 0) {
                    for (String text : strings) {
                        printFormText(3, 0, "", encodeText(text));
                    }
                    printFormText(3, 0, "", "");
                }
                strings = StringUtils.wrap(r.getFourth(), 26);
                if (strings.length > 0) {
                    for (String text : strings) {
                        printFormText(3, 0, "", encodeText(text));
                    }
                    printFormText(3, 0, "", "");
                }
            } finally {
                endForm(3);
            }
        } catch (PrinterException e) {
            throw new CardIssueException(e.getMessage(), e);
        }
    }

  protected class Command {

    protected final String name;
    protected final Param[] params;

    protected Command(String name, Param... params) {
      this.name = name;
      this.params = params;
    }

    // frame: STX name TAB (param value TAB)... #CRC16 ETX
    protected byte[] encode() {
      StringBuilder sb = new StringBuilder();
      sb.append((char) 0x02);
      sb.append(name);
      sb.append((char) 0x09);
      // Every parameter, including the last, is followed by a TAB, so the CRC input always ends in
      // a TAB; a command with no parameters checksums as name plus one TAB.
      for (Param param : params) {
        // Name and value are concatenated with no separator, so a parameter "bm" with value false
        // is sent as "bm0".
        sb.append(param.name).append(param.value);
        sb.append((char) 0x09);
      }
      // The checksum covers everything after the leading STX up to and including the last TAB, so
      // STX, the "#XXXX" field and ETX are not part of it.
      String msg = sb.substring(1);
      int crc = Crc16.compute(msg);
      // The CRC goes out as '#' plus exactly four uppercase hex digits, e.g. a CRC of 0x1A3
      // becomes "#01A3".
      String crcs = String.format("#%04X", Integer.valueOf(crc));
      sb.append(crcs);
      sb.append((char) 0x03);

      String s = sb.toString();

      return StringUtils.toBytes(s);
    }

		@Override
		public String toString() {
			String text = new String(this.encode(), 0);
			text = text.replaceAll("\u0002", "[STX]");
			text = text.replaceAll("\u0003", "[ETX]");
			text = text.replaceAll("\t", "[TAB]");
			text = text.replaceAll("\n", "[LF]");
			return text;
		}

  }
    protected boolean initializing = false;

    @Override
    public void initialize() throws PrinterException {
        if (initializing) {
            return;
        }
        initializing = true;
        try {
            lastActivity = System.currentTimeMillis();
            ensureConnected();
            loadVatRates();
            try {
                sendCommand(new Command("discounttypeset", new Param("dt", false)));
            } catch (PrinterException ex) {
                PrinterException.ErrorInfo error = ex.getInfo();
                logger.logWithCause(Level.WARNING, error != null ? ex.getInfo().getDescription() : ex.getMessage(), ex);
            }
            try {
                StringBuilder builder = new StringBuilder();
                if (addressLines[0].length() > 0) {
                    builder.append(StringUtils.truncate(addressLines[0], 40)).append('\n');
                }
                if (addressLines[1].length() > 0) {
                    builder.append(StringUtils.truncate(addressLines[1], 40)).append('\n');
                }
                if (addressLines[2].length() > 0) {
                    builder.append(StringUtils.truncate(addressLines[2], 40)).append('\n');
                }
                if (builder.toString().endsWith("\n")) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                if (builder.length() > 0) {
                    Param textParam = new Param("tx", encodeText(builder.toString()));
                    Param rowParam = new Param("lb", true);
                    sendCommand(new Command("ftrinfoset", textParam, rowParam));
                }
            } catch (PrinterException ex) {
                PrinterException.ErrorInfo error = ex.getInfo();
                logger.logWithCause(Level.WARNING, error != null ? ex.getInfo().getDescription() : ex.getMessage(), ex);
            }
            try {
                syncClock(false);
            } catch (PrinterException ex) {
                PrinterException.ErrorInfo error = ex.getInfo();
                logger.logWithCause(Level.WARNING, error != null ? ex.getInfo().getDescription() : ex.getMessage(), ex);
            }
        } finally {
            initializing = false;
        }
    }

    @Override
    public void closeConnection() {
        CommPort port = context;
        if (port != null) {
            context.close();
        }
    }

    protected void loadVatRates() throws PrinterException {
        Response response = sendCommand(new Command("vatget"));
        vatRates[0] = response.findField("va").asDecimal("va");
        vatRates[1] = response.findField("vb").asDecimal("vb");
        vatRates[2] = response.findField("vc").asDecimal("vc");
        vatRates[3] = response.findField("vd").asDecimal("vd");
        vatRates[4] = response.findField("ve").asDecimal("ve");
        vatRates[5] = response.findField("vf").asDecimal("vf");
        vatRates[6] = response.findField("vg").asDecimal("vg");
    }

    @Override
    public DeviceStatus getFiscalReport(int options) throws PrinterException {
        if (vatRates[0] == null) {
            loadVatRates();
        }
        // rates equal to 101 are not counted as active tax groups
        int taxCount = 0;
        for (Decimal r : vatRates) {
            if (r.compareTo2(Amounts.fromInt(101)) != 0) {
                ++taxCount;
            }
        }
        FiscalReportImpl report = new FiscalReportImpl(taxCount, "Posnet Combo DF 1.01");
        if ((options & 1) > 0) {
            Response response = sendCommand(new Command("scnt"));
            report.transactionCount = response.findField("bn").asDecimal("bn").intValue();
            report.pageCount = response.findField("fn").asDecimal("fn").intValue();
            report.recordCount = response.findField("rd").asDecimal("rd").intValue();
            report.voidedFlag = true;
            report.cancelled = true;
            report.zeroFlag = true;
        }
        if ((options & 2) > 0) {
            report.totalized = false;
        }
        if ((options & 4) > 0) {
            Response response = sendCommand(new Command("stot"));
            Decimal[] taxes = new Decimal[7];
            taxes[0] = response.findField("pa").asDecimal("pa").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[1] = response.findField("pb").asDecimal("pb").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[2] = response.findField("pc").asDecimal("pc").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[3] = response.findField("pd").asDecimal("pd").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[4] = response.findField("pe").asDecimal("pe").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[5] = response.findField("pf").asDecimal("pf").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[6] = response.findField("pg").asDecimal("pg").divideHalfUp(Amounts.HUNDRED, 2);
            int taxIndex = 0;
            for (int i = 0; i < vatRates.length; i++) {
                if (vatRates[i].compareTo2(Amounts.fromInt(101)) != 0) {
                    Decimal vatRate;
                    boolean taxInfo;
                    if (vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
                        vatRate = Amounts.fromInt(0);
                        taxInfo = true;
                    } else {
                        vatRate = Amounts.copyOf(vatRates[i]);
                        taxInfo = false;
                    }
                    Decimal denominator = vatRate.divideHalfUp(Amounts.fromInt(100), 2).add2(Amounts.ONE);
                    report.setTaxItemNet(taxIndex,
                            vatRate,
                            taxInfo,
                            (char)('A' + i), taxes[i].divideHalfUp(denominator, 2), taxes[i]);
                    ++taxIndex;
                }
            }
            report.dailyFlag = true;
        }
        if ((options & 0x10) > 0) {
            Response response = sendCommand(new Command("stot"));
            Decimal[] taxes = new Decimal[7];
            taxes[0] = response.findField("fa").asDecimal("fa").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[1] = response.findField("fb").asDecimal("fb").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[2] = response.findField("fc").asDecimal("fc").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[3] = response.findField("fd").asDecimal("fd").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[4] = response.findField("fe").asDecimal("fe").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[5] = response.findField("ff").asDecimal("ff").divideHalfUp(Amounts.HUNDRED, 2);
            taxes[6] = response.findField("fg").asDecimal("fg").divideHalfUp(Amounts.HUNDRED, 2);
            int taxIndex = 0;
            for (int i = 0; i < vatRates.length; i++) {
                if (vatRates[i].compareTo2(Amounts.fromInt(101)) != 0) {
                    Decimal vatRate;
                    boolean taxInfo;
                    if (vatRates[i].compareTo2(Amounts.fromInt(100)) == 0) {
                        vatRate = Amounts.fromInt(0);
                        taxInfo = true;
                    } else {
                        vatRate = Amounts.copyOf(vatRates[i]);
                        taxInfo = false;
                    }
                    Decimal denominator = vatRate.divideHalfUp(Amounts.fromInt(100), 2).add2(Amounts.ONE);
                    report.setTaxItem(taxIndex,
                            vatRate,
                            taxInfo,
                            (char)('A' + i), taxes[i].divideHalfUp(denominator, 2), taxes[i]);
                    ++taxIndex;
                }
            }
            report.printedFlag = true;
        }
        if ((options & 8) > 0) {
            Response response = sendCommand(new Command("sfsk"));
            report.sequence = response.findField("cl").asDecimal("cl").intValue();
            report.text = response.findField("nu").valueAfter("nu");
            report.reportType = response.findField("fs").isTrue("fs") ? DocumentMode.FISCAL : DocumentMode.TRAINING;
            report.reset = true;
            report.closed = true;
            report.cashDrawer = true;
            report.paperOut = false;
        }
        return report;
    }

    protected void printExtraFooter(AdditionalInfo[] fields) {
        ReceiptState receipt = (ReceiptState) currentTransaction;
        try {
            for (AdditionalInfo field : fields) {
                int fieldID = -1;
                String fieldValue = "";
                switch (field.getType()) {
                    case NIP_NUMBER:
                        if (!printNipOnCashier) {
                            fieldID = 30;
                            fieldValue = new StringBuilder().append("NIP ").append(field.getValue()).toString();
                        }
                        break;
                    case CAR_LICENSE_PLATE:
                        fieldID = 3;
                        fieldValue = field.getValue();
                        break;
                    case CAR_MILEAGE:
                        fieldID = 34;
                        fieldValue = field.getValue();
                        break;
                    case CAR_DRIVER_NAME:
                        fieldID = 4;
                        fieldValue = field.getValue();
                        break;
                    case BDO_NUMBER:
                        if (printBdo) {
                            fieldID = 30;
                            fieldValue = new StringBuilder().append("BDO ").append(field.getValue().replaceAll("[^\\d.]", "")).toString();
                        }
                        break;
                    case TRANSACTION_NUMBER:
                        fieldID = 0;
                        fieldValue = field.getValue();
                        break;
                    case LS_POINTS:
                        fieldID = 1;
                        fieldValue = field.getValue();
                        break;
                    case LS_POINTS_TOTAL:
                        fieldID = 2;
                        fieldValue = field.getValue();
                        break;
                    case CUSTOMER_CARD:
                        fieldID = 6;
                        fieldValue = field.getValue();
                        break;
                    case ORDER_FROM_CUSTOMER_NUMBER:
                        fieldID = 30;
                        fieldValue = new StringBuilder().append(encodeText("zam\u00f3wienia ")).append(field.getValue()).toString();
                        break;
                    case ORDER_KITCHEN_NUMBER:
                        fieldID = 30;
                        fieldValue = new StringBuilder().append(encodeText("zam\u00f3wienia ")).append(field.getValue()).toString();
                        break;
                }
                if (fieldID != -1) {
                    Param arg1 = new Param("id", fieldID);
                    Param arg2 = new Param("na", StringUtils.truncate(fieldValue, 40));
                    sendCommand(new Command("trftrln", arg1, arg2));
                }
            }
            if (!receipt.paidAmount.isZero()) {
                Param arg1 = new Param("id", 29);
                Param arg2 = new Param("na", receipt.paidAmount.format("0.00"));
                sendCommand(new Command("trftrln", arg1, arg2));
            }
        } catch (PrinterException ex) {
            logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_drukowania_linii_dodatkowych_stopki"), ex);
        }
    }

    @Override
    public void openDrawer() {
        try {
            sendCommand(new Command("opendrwr"));
        } catch (PrinterException ex) {
            logger.logWithCause(Level.SEVERE, MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_podczas_otwierania_szuflady"), ex);
        }
    }

    protected Decimal sumCurrencyPayments(SaleItem[] invoices) throws PrinterException {
        Decimal sum = Amounts.ZERO;
        for (SaleItem record : invoices) {
            if (!record.isDefaultCurrency()) {
                if (!record.getCashInCurrency().isZero()) {
                    Param arg1 = new Param("wc", StringUtils.formatAmount(record.getCashInCurrency(), 2));
                    Param arg2 = new Param("ra", StringUtils.formatAmount(record.getCurrencyRate(), 4));
                    Param arg3 = new Param("na", "");
                    Param arg4 = new Param("sb", encodeText(StringUtils.truncate(record.getCurrencyCode(), 25)));
                    sendCommand(new Command("trpaymentcurr", arg1, arg2, arg3, arg4));
                    sum = sum.add2(record.getCashInCurrency().multiply(record.getCurrencyRate()).setScale(2, Decimal.Rounding.CEILING));
                }
            }
        }
        return sum;
    }

    protected Decimal sumPayments(SaleItem[] invoices) throws PrinterException {
        Decimal sum = Amounts.ZERO;
        for (SaleItem record : invoices) {
            if (record.isDefaultCurrency()) {
                if (!record.getCash().isZero()) {
                    printPayment(0, record.getCash(), "");
                    sum = sum.add2(record.getCash());
                }
                if (!record.getCard().isZero()) {
                    for (NamedAmount values : record.getCards()) {
                        printPayment(2, values.getValue(), values.getName());
                        sum = sum.add2(values.getValue());
                    }
                }
                if (!record.getCheck().isZero()) {
                    printPayment(3, record.getCheck(), record.getCheckNumber());
                    sum = sum.add2(record.getCheck());
                }
                if (!record.getCoupon().isZero()) {
                    for (NamedAmount values : record.getCoupons()) {
                        printPayment(4, values.getValue(), values.getName());
                        sum = sum.add2(values.getValue());
                    }
                }
                if (!record.getCredit().isZero()) {
                    printPayment(2, record.getCredit(), MessageBundle.getInstance().getText("TFiscalPrinterCombo101.kredytowa"));
                    sum = sum.add2(record.getCredit());
                }
                if (!record.getMoneyTransfer().isZero()) {
                    printPayment(6, record.getMoneyTransfer(), MessageBundle.getInstance().getText("TFiscalPrinterCombo101.przelew"));
                    sum = sum.add2(record.getMoneyTransfer());
                }
                if (!record.getResidual().isZero()) {
                    printPayment(6, record.getResidual(), "");
                    sum = sum.add2(record.getResidual());
                }
            }
        }
        return sum;
    }

    protected void printPayment(int paymentType, Decimal paymentAmount, String paymentName) throws PrinterException {
        Param arg1 = new Param("ty", paymentType);
        Param arg2 = new Param("wa", StringUtils.formatAmount(paymentAmount, 2));
        Param arg3 = new Param("na", encodeText(StringUtils.truncate(paymentName, 25)));
        sendCommand(new Command("trpayment", arg1, arg2, arg3));
    }

    protected void printPackageEnds() throws PrinterException {
        ReceiptState receipt = (ReceiptState) currentTransaction;
        for (int i = 0; i < receipt.headerBlock.size(); i++) {
            ItemRegister.RegisterItem item = receipt.headerBlock.get(i);
            Param arg1 = new Param("ne", false);
            Param arg2 = new Param("pr", StringUtils.formatAmount(item.getPrice(), 2));
            Param arg3 = new Param("il", item.getAmount(), 3);
            sendCommand(new Command("trpackprnend", arg1, arg2, arg3));
        }
        for (int i = 0; i < receipt.discounts.size(); i++) {
            ItemRegister.RegisterItem item = receipt.discounts.get(i);
            Param arg1 = new Param("ne", true);
            Param arg2 = new Param("pr", StringUtils.formatAmount(item.getPrice(), 2));
            Param arg3 = new Param("il", item.getAmount(), 3);
            sendCommand(new Command("trpackprnend", arg1, arg2, arg3));
        }
    }

    @Override
    public void printRecord(Receipt marker, String name, String code, VatRate vatGroup, Decimal price, Decimal quantity, Discount discount, String[] packing, String plu) throws PrinterException {
        Decimal itemTotal = applyDiscount(price, quantity, discount, DiscountMode.DISCOUNT_IN_PRICE);
        Decimal discountShare = itemTotal.divideHalfUp(price, 2);
        ReceiptState receipt = (ReceiptState) marker;
        receipt.total = receipt.total.add2(itemTotal);
        printItem(marker, name, code, vatGroup, price, discountShare, new fiscal.printer2.Discount(fiscal.printer2.Discount.typeCode(DiscountType.NONE), Amounts.ZERO.toBigDecimal()), new String[0], "", false);
    }

    public int getMaxTextWidth() {
        return 26;
    }

    protected Response sendCommand(Command frame) throws PrinterException {
        return readReply(frame, 5000);
    }

    protected void sendTrend(Decimal amount, boolean onScreen) throws PrinterException {
        ReceiptState receipt = (ReceiptState) currentTransaction;
        Param arg1 = new Param("to", StringUtils.formatAmount(receipt.amount, 2));
        Param arg2 = new Param("op", StringUtils.formatAmount(receipt.headerBlock.total(), 2));
        Param arg3 = new Param("om", StringUtils.formatAmount(receipt.discounts.total(), 2));
        Param arg4 = new Param("fp", StringUtils.formatAmount(amount, 2));
        Param arg5 = new Param("fe", onScreen);
        sendCommand(new Command("trend", arg1, arg2, arg3, arg4, arg5));
    }

    public boolean isTrendSupported() {
        return true;
    }

    protected void clearTrend() throws PrinterException {
        try {
            readReply(new Command("trftrend"), 30000);
        } catch (PrinterException ex) {
            // printer error 2064 is tolerated here
            PrinterException.ErrorInfo error = ex.getInfo();
            if (error == null || error.getErrorNumber() != 2064) {
                throw ex;
            }
        }
    }


	/**
	 * Every free-text line of the invoice form is laid out to this width; the fixed column widths
	 * below add up to it.
	 */
	private static final int MAX_LINE_WIDTH_FREE_TEXT = 38;

	// numery formatek drukarki
	private static final int INVOICE_FORM      = 42;
	private static final int ORDER_NUMBER_FORM = 3;

    @Override
    public FiscalPrinter.PrintResult queryStatus(PrinterModel model, FiscalPrinter.SaleItem[] invoices, boolean copy) throws PrinterException {
    	String text = "";
    	try {
	    	// --- nagłówek ---
	    	beginForm(INVOICE_FORM, 1);
	    	printFormText(INVOICE_FORM, 19, "");
			String[] tokens = StringUtils.wrapText(model.getPostCode() + " " + model.getDocumentNumber(), MAX_LINE_WIDTH_FREE_TEXT);
    	    for (String line : tokens) {
    	    	// Centering happens after charset conversion, so the width is counted on the text
    	    	// actually sent to the printer.
    	    	line = StringUtils.center(encodeText(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
        		printFormText(INVOICE_FORM, 19, line);
    	    }
			// The duplicate line carries the current date at the time of printing, not a date
			// taken from the model.
			if (model.isDuplicate()) {
				text = "DUPLIKAT Z DNIA" + ' ' + DateUtils.now().format("dd.MM.yyyy");
    	    	text = StringUtils.center(encodeText(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
        		printFormText(INVOICE_FORM, 19, text);
			}
			if (model.getOperator() != null && model.getOperator().length() > 0) {
				tokens = StringUtils.wrapText(model.getOperator(), MAX_LINE_WIDTH_FREE_TEXT);
	    	    for (String line : tokens) {
	    	    	line = StringUtils.center(encodeText(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	        		printFormText(INVOICE_FORM, 19, line);
	    	    }
			}
			if (model.getAddress() != null && model.getAddress().length() > 0) {
				tokens = StringUtils.wrapText(model.getAddress(), MAX_LINE_WIDTH_FREE_TEXT);
	    	    for (String line : tokens) {
	    	    	line = StringUtils.center(encodeText(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	        		printFormText(INVOICE_FORM, 19, line);
	    	    }
			}
			// The "KSeF nr." caption and the number itself are printed only when the number is
			// non-empty.
			if (model.getVatNumber() != null && model.getVatNumber().length() > 0) {
    	    	text = "KSeF nr.";
    	    	text = StringUtils.center(encodeText(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
        		printFormText(INVOICE_FORM, 19, text);
				tokens = StringUtils.wrapText(model.getVatNumber(), MAX_LINE_WIDTH_FREE_TEXT);
	    	    for (String line : tokens) {
	    	    	line = StringUtils.center(encodeText(line), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	        		printFormText(INVOICE_FORM, 19, line);
	    	    }
			}
    		printFormText(INVOICE_FORM, 19, "");
			if (model.getKsefStatus() != null && model.getKsefStatus().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, encodeText("Status KSeF: ") + encodeText(model.getKsefStatus()));
			}
			if (model.getKsefDate() != null && model.getKsefDate().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, encodeText("Data wyst. KSeF: ") + model.getKsefDate());
			}
			if (model.getDocumentDate() != null) {
	    		printFormText(INVOICE_FORM, 19, encodeText("Data wystawienia: ") + model.getDocumentDate().format("dd-MM-yyyy"));
			}
			if (model.getDocumentDateOfSale() != null) {
	    		printFormText(INVOICE_FORM, 19, encodeText("Data dokonania dostawy"));
	    		printFormText(INVOICE_FORM, 19, encodeText("lub wykonania usługi: ") + model.getDocumentDateOfSale().format("dd-MM-yyyy"));
			}
    		printFormText(INVOICE_FORM, 19, encodeText("Numer kasy: ") + model.getPosName()   );
			if (model.getFooter() != null && !model.getFooter().isEmpty()) {
				// Continuation lines are indented by 17 spaces, the length of "Numer systemowy: ",
				// so each piece is wrapped to 38 - 17 = 21 characters. Adding a space after each
				// comma gives the wrapper break points in comma-separated lists.
				tokens = StringUtils.wrapText(model.getFooter().replace(",", ", "), MAX_LINE_WIDTH_FREE_TEXT - 17);
				for (int i = 0; i < tokens.length; i++) {
					String line = tokens[i];
					if (i == 0) {
			    		printFormText(INVOICE_FORM, 19, encodeText("Numer systemowy: ") + line);
					} else {
			    		printFormText(INVOICE_FORM, 19, encodeText("                 ") + line);
					}
				}
			}
			if (model.getInvoiceSaleType() != null && !model.getInvoiceSaleType().isEmpty()) {
				// The width is 38 - 15 = 23 because "Typ sprzedaży: " is 15 characters; later
				// lines are indented by the same 15 spaces.
				tokens = StringUtils.wrapText(model.getInvoiceSaleType(), MAX_LINE_WIDTH_FREE_TEXT - 15);
				for (int i = 0; i < tokens.length; i++) {
					String line = tokens[i];
					if (i == 0) {
			    		printFormText(INVOICE_FORM, 19, encodeText("Typ sprzedaży: ") + line);
					} else {
			    		printFormText(INVOICE_FORM, 19, encodeText("               ") + line);
					}
				}
			}
    		printFormText(INVOICE_FORM, 19, "");
    		// Exactly one of KOPIA or ORYGINAŁ is printed, chosen by the copy flag.
    		if (copy) {
	    	    text = "KOPIA";
	        	text = StringUtils.center(encodeText(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	    		printFormText(INVOICE_FORM, 19, text);
    		} else {
	    	    text = "ORYGINAŁ";
	        	text = StringUtils.center(encodeText(text), MAX_LINE_WIDTH_FREE_TEXT, ' ');
	    		printFormText(INVOICE_FORM, 19, text);
    		}
    		printFormText(INVOICE_FORM, 19, "");

	    	// --- sprzedawca ---
    		printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
    		printFormText(INVOICE_FORM, 19, encodeText("Sprzedawca:"));
    	    tokens = StringUtils.wrapText(model.getShopInfo().getName(), MAX_LINE_WIDTH_FREE_TEXT);
    	    for (int i = 0; i < tokens.length; i++) {
    	        printFormText(INVOICE_FORM, 19, encodeText(tokens[i]));
    	    }
            printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth(model.getShopInfo().getStreetBuildingApartment(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth(model.getShopInfo().getMiastoPoczta(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, encodeText("NIP: " + model.getShopInfo().getNip()));
            // The bank account and BDO lines are optional and are skipped when null or empty.
            if (model.getShopInfo().getBankAccount() != null && model.getShopInfo().getBankAccount().length() > 0) {
                printFormText(INVOICE_FORM, 19, encodeText("Numer konta bankowego:"));
                printFormText(INVOICE_FORM, 19, encodeText(model.getShopInfo().getBankAccount()));
            }
            if (model.getShopInfo().getBdo() != null && model.getShopInfo().getBdo().length() > 0) {
                printFormText(INVOICE_FORM, 19, encodeText("Numer rejestrowy BDO: " + model.getShopInfo().getBdo()));
            }

	        // The third-party block is printed only when getMode returns an object.
	        if (model.getTaxPayerInfo() != null) {
	            printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
	            printFormText(INVOICE_FORM, 19, encodeText(model.getTaxPayerInfo().getDescription() + ":"));
	        	tokens = StringUtils.wrapText(model.getTaxPayerInfo().getName(), MAX_LINE_WIDTH_FREE_TEXT);
	            for (int i = 0; i < tokens.length; i++) {
	                printFormText(INVOICE_FORM, 19, encodeText(tokens[i]));
	            }
	            printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth(model.getTaxPayerInfo().getStreetBuildingApartment(), MAX_LINE_WIDTH_FREE_TEXT)));
	            printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth(model.getTaxPayerInfo().getMiastoPoczta(), MAX_LINE_WIDTH_FREE_TEXT)));
	            printFormText(INVOICE_FORM, 19, encodeText("NIP: " + model.getTaxPayerInfo().getNip()));
	        }

	    	// --- nabywca ---
    		printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
    		printFormText(INVOICE_FORM, 19, encodeText(model.getCustomerInfo().getDescription() + ":"));
        	tokens = StringUtils.wrapText(model.getCustomerInfo().getName(), MAX_LINE_WIDTH_FREE_TEXT);
            for (int i = 0; i < tokens.length; i++) {
                printFormText(INVOICE_FORM, 19, encodeText(tokens[i]));
            }
            printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth(model.getCustomerInfo().getStreetBuildingApartment(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth(model.getCustomerInfo().getZipCode() + " " + model.getCustomerInfo().getCity(), MAX_LINE_WIDTH_FREE_TEXT)));
    		// Each optional buyer field prints only when non-null and non-empty. Remarks are cut
    		// to the 38-character line width.
    		if (model.getCustomerInfo().getDriveName() != null && !model.getCustomerInfo().getDriveName().isEmpty())
    			printFormText(INVOICE_FORM, 19, encodeText("Kierowca: " + model.getCustomerInfo().getDriveName()));
    		if (model.getCustomerInfo().getRegistrationNumber() != null && !model.getCustomerInfo().getRegistrationNumber().isEmpty())
    			printFormText(INVOICE_FORM, 19, encodeText("Numer rejestracyjny: " + model.getCustomerInfo().getRegistrationNumber()));
    		if (model.getCustomerInfo().getMeterInfo() != null && !model.getCustomerInfo().getMeterInfo().isEmpty())
    			printFormText(INVOICE_FORM, 19, encodeText("Stan licznika: " + model.getCustomerInfo().getMeterInfo()));
    		if (model.getCustomerInfo().getCarType() != null && !model.getCustomerInfo().getCarType().isEmpty())
    			printFormText(INVOICE_FORM, 19, encodeText("Typ samochodu: " + model.getCustomerInfo().getCarType()));
    		if (model.getCustomerInfo().getComment() != null && !model.getCustomerInfo().getComment().isEmpty())
    			printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth("Uwagi: " + model.getCustomerInfo().getComment(), MAX_LINE_WIDTH_FREE_TEXT)));
            printFormText(INVOICE_FORM, 19, encodeText("NIP: " + model.getCustomerInfo().getNip()));
            printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));

	    	// --- pozycje ---
	        if (model.isSourceRetailValueBrutto()) {
	        	printFormText(INVOICE_FORM, 19, encodeText("Nazwa     Ilość JM *Cena Jedn. Brutto "));
	        } else {
	    	    printFormText(INVOICE_FORM, 19, encodeText("Nazwa      Ilość JM *Cena Jedn. Netto "));
	        }
    		printFormText(INVOICE_FORM, 19, encodeText(" Wart.Netto Stawka Podatek Wart.Brutto"));
    		printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
            for (PrinterModel.Line line : model.getItems()) {
            	// długa nazwa towaru drukowana w osobnym wierszu
            	String data = line.getProductName();
                // Item names longer than 18 characters do not fit the name column, so the first 38
                // characters go on a line of their own. Any rest beyond 38 goes back into the
                // 18-wide column below. For example, a 45-character name prints 38 characters
                // alone, then its last 7 in the column. A name of 19 to 38 characters leaves the
                // column empty.
                if (data.length() > 18) {
            		printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight(data, MAX_LINE_WIDTH_FREE_TEXT, MAX_LINE_WIDTH_FREE_TEXT, ' ')));
                	if (data.length() > MAX_LINE_WIDTH_FREE_TEXT)
	                	data = data.substring(MAX_LINE_WIDTH_FREE_TEXT);
	                else
	                	data = "";
                }
            	// With a nonzero discount and discounts enabled, the row shows the base price
            	// (before discount) and a separate Rabat or Narzut row follows. Otherwise the row
            	// shows the final price and no extra row is added.
            	if (!line.getDiscountValue().isZero() && printLineDiscount) {
            		text = StringUtils.padRight(data, 18, 18, ' ');
                	// The row adds up to 18 + 6 + 4 + 2 + 8 = 38 characters, the full form width.
                	// Column widths here must stay in step with the header lines above.
                	text += StringUtils.padLeft(line.getQuantity().formatScaled(3), 6, ' ');
                	text += StringUtils.padLeft(line.getUnitName(), 4, ' ');
                	text += " *";
                    if (model.isSourceRetailValueBrutto()) {
                    	text += StringUtils.padRight(line.getPriceBaseBrutto().format("0.00"), 8, 8, ' ');
                    } else {
                        text += StringUtils.padRight(line.getPriceBaseNetto().format("0.00"), 8, 8, ' ');
                    }
                    printFormText(INVOICE_FORM, 19, encodeText(text));
                    // A negative discount is a rebate and is printed negated, so it shows as a
                    // positive amount. A positive one is printed as a markup only when
                    // printMarkups is set, again negated, and is silently skipped otherwise.
                    if (line.getDiscountValue().isNegative()) {
                    	text = StringUtils.padRight("Rabat:", 26, 26, ' ');
                    	text += StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' ');
                        printFormText(INVOICE_FORM, 19, encodeText(text));
                    } else if (printMarkup) {
                    	text = StringUtils.padRight("Narzut:", 26, 26, ' ');
                    	text += StringUtils.padRight(line.getDiscountValue().negate().format("0.00"), 12, 12, ' ');
                        printFormText(INVOICE_FORM, 19, encodeText(text));
                    }
            	} else {
                	text = StringUtils.padRight(data, 18, 18, ' ');
                	text += StringUtils.padLeft(line.getQuantity().formatScaled(3), 6, ' ');
                	text += StringUtils.padLeft(line.getUnitName(), 4, ' ');
                	text += " *";
                    if (model.isSourceRetailValueBrutto()) {
                        text += StringUtils.padRight(line.getPriceBrutto().format("0.00"), 8, 8, ' ');
                    } else {
                    	text += StringUtils.padRight(line.getPriceNetto().format("0.00"), 8, 8, ' ');
                    }
                    printFormText(INVOICE_FORM, 19, encodeText(text));
            	}
            	// The second row per item adds up to 2 + 9 + 3 + 1 + 8 + 15 = 38 characters,
            	// matching the " Wart.Netto Stawka Podatek Wart.Brutto" header.
            	text = "  " + StringUtils.padRight(line.getAmountNetto().format("0.00"), 9, 9, ' ');
            	text += StringUtils.padLeft(line.getVatRate(), 3, ' ');
            	text += '%';
            	text += StringUtils.padLeft(line.getVatAmount().format("0.00"), 8, ' ');
            	text += StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 15, ' ');
                printFormText(INVOICE_FORM, 19, encodeText(text));
            }
    		printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));

    		// --- podsumowanie podatków ---
    		printFormText(INVOICE_FORM, 19, encodeText("St.VAT Wart.Netto Wart.VAT Wart.Brutto"));
    		printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
            for (int i = 0; i < model.getVatInfo().length; i++) {
                TaxSummary summary = model.getVatInfo()[i];
            	// The tax summary row adds up to 3 + 12 + 11 + 12 = 38 characters. The rate name
            	// plus '%' is cut or padded to exactly 3.
            	text = StringUtils.padRight(summary.getVatRate().getName() + '%', 3, 3, ' ');
            	text += StringUtils.padLeft(summary.getNetto().format("0.00"), 12, ' ');
            	text += StringUtils.padLeft(summary.getVat().format("0.00"), 11, ' ');
            	text += StringUtils.padLeft(summary.getBrutto().format("0.00"), 12, ' ');
                printFormText(INVOICE_FORM, 19, encodeText(text));
            }
        	// The totals row leaves the 3-character rate column blank, so its figures line up
        	// under the per-rate columns.
        	text = "   " + StringUtils.padLeft(model.getVatTotalNetto().format("0.00"), 12, ' ');
        	text += StringUtils.padLeft(model.getVatTotalVat().format("0.00"), 11, ' ');
        	text += StringUtils.padLeft(model.getVatTotalBrutto().format("0.00"), 12, ' ');
            printFormText(INVOICE_FORM, 19, encodeText(text));
            printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
        	String amount = model.getTotal().format("0.00");
    	    // Right-aligns the amount by padding the label to 38 minus the amount length. For
    	    // example, "1234.56" (7 characters) pads "Razem: " to 31, giving a 38-character line.
    	    printFormText(INVOICE_FORM, 19, StringUtils.padRight("Razem: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount);

    		// --- opakowania zwrotne ---
	        if (!model.getPackagesReturnedAmount().isZero() || !model.getPackagesSoldAmount().isZero()) {
	    		printFormText(INVOICE_FORM, 19, encodeText(""));
	    		printFormText(INVOICE_FORM, 19, encodeText("        Opakowania zwrotne            "));
	    		printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
	        	if (!model.getPackagesReturnedAmount().isZero())
		            for (PrinterModel.Payment payment : model.getPackagesReturned()) {
		            	// A packaging row is 6 + 12 + 4 + 1 + 7 + 8 = 38 characters. Returns print
		            	// quantity and value with the sign flipped, while sales print them as
		            	// stored.
		            	text = "Zwrot " + StringUtils.padRight(payment.getProductName(), 12, 12, ' ');
		            	text += StringUtils.padLeft(payment.getQuantity().negate().format("0"), 4, ' ') + "*";
		            	text += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
		            	text += StringUtils.padLeft(payment.getAmount().negate().format("0.00"), 8, ' ');
		                printFormText(INVOICE_FORM, 19, encodeText(text));
		            }
	        	if (!model.getPackagesSoldAmount().isZero())
		            for (PrinterModel.Payment payment : model.getPackagesSold()) {
		            	text = "Sprz. " + StringUtils.padRight(payment.getProductName(), 12, 12, ' ');
		            	text += StringUtils.padLeft(payment.getQuantity().format("0"), 4, ' ') + "*";
		            	text += StringUtils.padRight(payment.getPrice().format("0.00"), 7, 7, ' ');
		            	text += StringUtils.padLeft(payment.getAmount().format("0.00"), 8, ' ');
		                printFormText(INVOICE_FORM, 19, encodeText(text));
		            }
	        	amount = model.getTotalPackages().format("0.00");
	    	    printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight("Razem: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(),
	    	    		MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
	    		printFormText(INVOICE_FORM, 19, encodeText("--------------------------------------"));
	        }

	    	// --- do zapłaty ---
    		printFormText(INVOICE_FORM, 19, "");
        	amount = model.getValueToPay().format("0.00");
	    	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight("Do zapłaty: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(),
	    			MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
        	// The split-payment lines are printed only when both the net and VAT parts are
        	// nonzero.
        	if (!model.getTotalNettoSp().isZero() && !model.getTotalVatSp().isZero()) {
	    		printFormText(INVOICE_FORM, 19, StringUtils.padRight(encodeText("W tym minimum podzieloną płatnością:"), MAX_LINE_WIDTH_FREE_TEXT, MAX_LINE_WIDTH_FREE_TEXT, ' '));
		    	printFormText(INVOICE_FORM, 19, encodeText(padRightText("Netto: " + model.getTotalNettoSp().format("0.00"), "VAT: " + model.getTotalVatSp().format("0.00"), MAX_LINE_WIDTH_FREE_TEXT)));
	    	}

	    	// --- część słowna ---
	    	printFormText(INVOICE_FORM, 19, encodeText("Słownie:"));
	        // The amount in words is cut to a single 38-character line.
	        printFormText(INVOICE_FORM, 19, encodeText(StringUtils.fitToWidth(Amounts.toPolishWords(model.getValueToPay()), MAX_LINE_WIDTH_FREE_TEXT)));

    		// --- rabat lub narzut ---
	    	printFormText(INVOICE_FORM, 19, "");
    		// A zero deposit prints nothing. A negative one is labelled Rabat, otherwise Narzut.
    		// Unlike the per-item rebate, the amount keeps its own sign.
    		if (!model.getDeposit().isZero()) {
	        	amount = model.getDeposit().format("0.00");
	        	if (model.getDeposit().isNegative())
	        		text = StringUtils.padRight("Rabat: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount;
	        	else
	        		text = StringUtils.padRight("Narzut: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount;
	    		printFormText(INVOICE_FORM, 19, text);
	    	}
			// The due date line appears only when a date is set. PeriodType DAY selects the "on
			// the day" wording, and any other type selects "within the term" wording.
			if (model.getPaymentDate() != null) {
				if (model.getPaymentType().equals(PrinterModel.PeriodType.DAY)) {
		        	amount = model.getPaymentDate().format("dd.MM.yyyy");
			    	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight("Płatne w dniu: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
				else {
		        	amount = model.getPaymentDate().format("dd.MM.yyyy");
			    	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight("Płatne w terminie: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
			}
        	amount = model.getValuePaid().format("0.00");
	    	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight("Zapłacono: ", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));

			// A null or zero amount skips this line; otherwise the terminal id becomes its label.
			if (model.getPackagesDocTotalValue() != null && !model.getPackagesDocTotalValue().isZero()) {
				amount = model.getPackagesDocTotalValue().format("0.00");
		    	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight(model.getPackagesDocNo() + ":", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
			}
			printFormText(INVOICE_FORM, 19, encodeText("Forma płatności:"));
		    tokens = StringUtils.wrapText(model.getPaymentMethod(), MAX_LINE_WIDTH_FREE_TEXT );
		    for (String line : tokens) {
				printFormText(INVOICE_FORM, 19, encodeText(line));
			}

	    	// --- adnotacje --
    		if (model.getCashier() != null && model.getCashier().length() > 0) {
				// Up to 28 characters fit on one line after the 10-character label. Longer values
				// get the label on its own line and the value cut into fixed 38-character pieces.
				if (model.getCashier().length() > 28) {
			    	printFormText(INVOICE_FORM, 19, encodeText("Grupy GTU:"));
					tokens = StringUtils.splitFixed(model.getCashier(), MAX_LINE_WIDTH_FREE_TEXT );
				    for (String line : tokens) {
						printFormText(INVOICE_FORM, 19, encodeText(line));
					}
				} else {
					amount = model.getCashier();
			    	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight("Grupy GTU:", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
			}
			if (model.getComment() != null && model.getComment().length() > 0) {
				// Same 28-character threshold as above, but long comments are wrapped rather than
				// cut at fixed positions.
				if (model.getComment().length() > 28) {
			    	printFormText(INVOICE_FORM, 19, encodeText("Komentarz:"));
					tokens = StringUtils.wrapText(model.getComment(), MAX_LINE_WIDTH_FREE_TEXT);
				    for (String line : tokens) {
						printFormText(INVOICE_FORM, 19, encodeText(line));
					}
				} else {
					amount = model.getComment();
			    	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.padRight("Komentarz:", MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), MAX_LINE_WIDTH_FREE_TEXT  - amount.length(), ' ') + amount));
				}
			}

    		printFormText(INVOICE_FORM, 19, "");
            // The signature area is printed only when printSignatures is set.
            if (vatInvoiceSignature) {
            	// --- miejsca na podpisy ---
            	printFormText(INVOICE_FORM, 19, encodeText(StringUtils.center(model.getLabel(), MAX_LINE_WIDTH_FREE_TEXT, ' ')));
	    		printFormText(INVOICE_FORM, 19, encodeText(""));
	    		printFormText(INVOICE_FORM, 19, encodeText(""));
	    		printFormText(INVOICE_FORM, 19, encodeText("  ..................................  "));
	    		printFormText(INVOICE_FORM, 19, encodeText("     imię, nazwisko, podpis osoby     "));
	    		printFormText(INVOICE_FORM, 19, encodeText(" upoważnionej do wystaw. faktury VAT  "));
	    		printFormText(INVOICE_FORM, 19, encodeText(""));
	    		printFormText(INVOICE_FORM, 19, encodeText(""));
	    		printFormText(INVOICE_FORM, 19, encodeText("  ..................................  "));
	    		printFormText(INVOICE_FORM, 19, encodeText("     imię, nazwisko, podpis osoby     "));
	    		printFormText(INVOICE_FORM, 19, encodeText(" upoważnionej do odbioru faktury VAT  "));
            }

	    	// --- weryfikacja w KSeF --
			if (model.getCity() != null && model.getCity().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, encodeText(""));
	    		printFormText(INVOICE_FORM, 19, encodeText("        Sprawdź fakturę w KSeF:       "));
				// The check value is cut into fixed 38-character pieces, so it prints exactly as
				// given, split only at the line width.
				tokens = StringUtils.splitFixed(model.getCity(), MAX_LINE_WIDTH_FREE_TEXT);
			    for (String line : tokens) {
			    	printFormText(INVOICE_FORM, 19, encodeText(line));
				}
				// The KSeF number printed in the header is repeated here, directly under the check
				// value, and only when that value is present.
				if (model.getVatNumber() != null && model.getVatNumber().length() > 0) {
					tokens = StringUtils.splitFixed(model.getVatNumber(), MAX_LINE_WIDTH_FREE_TEXT);
				    for (String line : tokens) {
				    	printFormText(INVOICE_FORM, 19, encodeText(line));
					}
				}
			}
			if (model.getGroup() != null && model.getGroup().length() > 0) {
	    		printFormText(INVOICE_FORM, 19, encodeText(""));
	    		printFormText(INVOICE_FORM, 19, encodeText("        Sprawdź wystawcę w KSeF:      "));
				tokens = StringUtils.splitFixed(model.getGroup(), MAX_LINE_WIDTH_FREE_TEXT);
			    for (String line : tokens) {
			    	printFormText(INVOICE_FORM, 19, encodeText(line));
				}
			}
	        endForm(INVOICE_FORM);
	    } catch (PrinterException ex) {
	    	throw new PrinterException("Błąd podczas wydruku faktury", ex);
	    }
        return PrinterFactory.createReport();
    }

    @Override
    public void notifyItemChanged(int order, String operator, String table) throws OrderException {
    	try {
			beginForm(ORDER_NUMBER_FORM, 0);
	    	try {
	    		printFormText(ORDER_NUMBER_FORM, 0, "", "");
	    		printFormText(ORDER_NUMBER_FORM, 0, "", encodeText("     NUMER ZAMÓWIENIA     "));
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
		        printFormText(ORDER_NUMBER_FORM, 0, "", "Data:    " + DateUtils.now().format("dd.MM.yyyy HH:mm"));
		        // Label and padded value come to 25 characters, one less than the 26 columns the
		        // big digits are centred in.
		        printFormText(ORDER_NUMBER_FORM, 0, "", "Kasjer:" + StringUtils.padLeft(operator, 18, ' '));
		        if (table != null && table.length() > 0)
		        	printFormText(ORDER_NUMBER_FORM, 0, "", "Numer stolika:" + StringUtils.padLeft(table, 12, ' '));
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
		        // With shortOrderNumber, the number is limited to its last 2 digits; otherwise
		        // every digit is printed.
		        String[] lines = StringUtils.bigNumberLines(order, (orderNumberLimit ? 2 : -1), 5);
		        for (int i = 0; i < lines.length; i++) {
					printFormText(ORDER_NUMBER_FORM, 0, "", StringUtils.center(lines[i], 26, ' '));
		        }
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
				String hial = Integer.toString(order);
		        // Keeps the last two digits when the number is longer than 2. For example, 1234
		        // prints "34", and 7 prints "7" unchanged.
		        printFormText(ORDER_NUMBER_FORM, 0, "", "Numer: " + StringUtils.padLeft((orderNumberLimit ? hial.substring(hial.length() > 2 ? hial.length() - 2 : 0) : hial), 17, ' '));
		        printFormText(ORDER_NUMBER_FORM, 0, "", "");
			} finally {
			    endForm(ORDER_NUMBER_FORM);
			}
	    } catch (PrinterException ex) {
	        throw new OrderException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), ex);
	    }
    }
	
	
	@Override
	protected char getVatLetter(VatRate rate) throws PrinterException {
		return (char) ('A' + findVatRateIndex(rate));
	}
	
	@Override
	public DiscountMode getDiscountMode() {
		return printLineDiscount ? DiscountMode.DISCOUNT_IN_VALUE_1 : DiscountMode.DISCOUNT_IN_PRICE;
	}
	
	public int getLineWidth() {
		return 26;
	}
	
	@Override
	public boolean isOnline() {
		return true;
	}
	
	public void reset2() {
	}
	
	public boolean supportsFiscalReceipts() {
		return true;
	}
	
	@Override
	public boolean isReceiptOpen() {
		boolean receipt_open = false;
		try {
			if (sendCommand(new Command("strns"))
					.findField("to").asDecimal("to").intValue() == 1
					) receipt_open = true;
		} catch (Exception e) {
		}

		return receipt_open;
	}
	
	protected void cancelIfOpen() throws PrinterException {
		if (isReceiptOpen()) {
			sendCommand(new Command("prncancel"));
		}
	}
	
	@Override
	public void setClock(CalendarDate value) throws PrinterException {
		sendCommand(new Command("rtcset", new Param("da", value, false)));
	}
	
	@Override
	public CalendarDate getClock() throws PrinterException {
		return sendCommand(new Command("rtcget")).findField("da").asDate("da");
	}
	
	@Override
	public void displayMessage(String message, boolean beep) {}
	
	public void printNonFiscal(String[] lines, String barcode) throws PrinterException {
		beginForm(3, 0);
		if (barcode != null && barcode.length() > 0) {
			Param b = new Param("bc", barcode);
			sendCommand(new Command("ftrcfg", b));
		}
		try {
			List<String> split_lines = new ArrayList<String>();
			int line_width = getLineWidth();
			for (String line : lines) split_lines.addAll(Arrays.asList(StringUtils.splitLines(line, line_width)));
			for (String line : split_lines) printFormText(3, 0, "",
					StringUtils.splitPadded(encodeText(line), line_width, line_width, ' '));
		} finally {
			endForm(3);
		}
    }

    @Override
    public PrintResult finishReceipt(Receipt receipt, Decimal total, Discount headerDiscount, SaleItem[] payments, AdditionalInfo[] header) throws PrinterException {
		if (receipt != null && ((ReceiptState) receipt).cancelled) {
			currentTransaction = null;
			return PrinterFactory.createReport();
		}
		
		checkTransaction(receipt);
		
		try {
			Param bc = null;
			if (printBarcodeSystemNo) {
				String bc_val = formatDateNumber(((ReceiptState) receipt).label, cashierId, receiptShopNumber, null);
				bc = new Param("bc", bc_val);
			}

			String cashier;
			if (printNipOnCashier) {
				if (formatNipLine(header, 17, true) != null )
					cashier = formatNipLine(header, 17, true);
				else 
					cashier = StringUtils.truncate(encodeText(getCashierName(this.cashier)),17);
			} else 
				cashier = StringUtils.truncate(encodeText(getCashierName(this.cashier)),17);

			Param cc = new Param("cc", cashier);
			if (bc != null) {
				sendCommand(new Command("ftrcfg", cc, bc));
			} else {
				sendCommand(new Command("ftrcfg", cc));
			}
			
			applyDiscount(headerDiscount);
			Decimal sum = sumPayments(payments);
            Decimal cur_payment = sumCurrencyPayments(payments);
			
			Decimal payments2 = sum.add(cur_payment);
			try {
				sendTrend(payments2, total.isZero());
			} catch (PrinterException pe) {
				// the receipt may already be accepted; verify it by the receipt counter
				if (!total.isZero() && pe.getCause() != null && pe.getCause() instanceof ErrorReplyException) {
					ErrorReplyException ec = (ErrorReplyException)pe.getCause();
					if (ec.getCode() == 2005 || ec.getCode() == 2064) {
						// receipt counters
						DeviceStatus st = getFiscalReport(1);
						if (((ReceiptState)currentTransaction).receiptNumber == st.getReceiptCount()-1) {
							logFine("", "Paragon zaakceptowany po weryfikacji licznik\u00f3w", 0);
						} else {
							throw pe;
						} 
					} else {
						throw pe;
					}
				} else {
					throw pe;
				}
			}

			if (total.isZero() == false) {
				findVatRateIndexReset();
				printExtraFooter(header);
				// clean the trends
				clearTrend();
			}

        } catch (PrinterException e) {
            sendCommand(new Command("prncancel"));
            throw e;
        }
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        
        // receipt has been closed. reset
		currentTransaction = null;
        
		try {
			printAdditionalTexts(header);
		} catch (Exception ex) {
			// additional text is optional
		}
		
        return PrinterFactory.createReport();
    }
	
	@Override
	public void cancelReceipt() throws PrinterException {
		if (currentTransaction != null) {
			DeviceStatus st = getFiscalReport(1);
			// a receipt already counted by the printer cannot be cancelled any more
			if (((ReceiptState) currentTransaction).receiptNumber == st.getReceiptCount() - 1) {
				logFine("", MessageBundle.getInstance()
						.getText("TFiscalPrinterCombo101.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
				throw new PrinterException(MessageBundle.getInstance()
						.getText("TFiscalPrinterCombo101.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
						createPrinterError(PrinterException.ErrorCode.TRANSACTION_ERROR, 0));
			}
		}
		sendCommand(new Command("prncancel"));
	}
	
	@Override
	public void endReceipt(Receipt receipt, Decimal total, Discount discount, SaleItem[] payments,
	AdditionalInfo[] footer) throws PrinterException {

		checkTransaction(receipt);
		
		try {
			Param to = new Param("to", StringUtils.formatAmount(((ReceiptState)receipt).total, 2));
			Param fe = new Param("fe", true);
			readReply(new Command("trend", to, fe), /* timeout */ 20 * 1000);
        } catch (PrinterException e) {
            sendCommand(new Command("prncancel"));
            throw e;
		}
		
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        
        // receipt has been closed. reset
		currentTransaction = null;
		
	}
	
	@Override
	public void printCashStatus(CashStatusReport report) throws PrinterException {
		if ( cashierShiftReportType.equals("EXTENDED")) {
			printShiftReport(report);
		} else {
			
			beginForm(26, 0);
			try {
				printFormText(26, 1,
					encodeText(StringUtils.truncate(StringUtils.padLeft(getCashierName(report.getOperator()), 22, ' '), 22)));
				printFormCommand(26, 1);
				printFormText(26, 2, report.getTotalSale().format("0.00"));
				printFormText(26, 3, report.getReturnsTotal().format("0.00"));
				for (SaleItem item : report.getPaymentInfo()) {
					if (item.isDefaultCurrency()) {
						if (!item.getCard().isZero()) printFormText(26, 4,
								encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.platnicza")), item.getCard().format("0.00"));
						if (!item.getCredit().isZero()) printFormText(26, 4,
								MessageBundle.getInstance().getText("TFiscalPrinterCombo101.kredytowa"), item.getCredit().format("0.00"));
						if (!item.getCoupon().isZero()) printFormText(26, 5,
								"", item.getCoupon().format("0.00"));
						if (!item.getCheck().isZero()) printFormText(26, 6,
								"", item.getCheck().format("0.00"));
						if (!item.getMoneyTransfer().isZero()) printFormText(26, 6,
								MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(przelewy)"), item.getMoneyTransfer().format("0.00"));
						if (!item.getResidual().isZero()) printFormText(26, 6,
								encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(inne_f._platn.)")), 
								item.getResidual().format("0.00"));
					}
				}
				printFormCommand(26, 0);
				printFormText(26, 7, report.getTotalCashIn().format("0.00"));
				printFormText(26, 8, report.getTotalCashOut().format("0.00"));
		
				if (!report.getTotalBill().isZero() || ! report.getTotalPrepaid().isZero()) {
					printFormCommand(26, 0);
					if (!report.getTotalBill().isZero()) printFormText(26, 6,
						encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(Moje_Rachunki)")), 
						report.getTotalBill().format("0.00"));
					if (!report.getTotalPrepaid().isZero()) printFormText(26, 6,
						encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(Moje_Doladow.)")), report.getTotalPrepaid().format("0.00"));
				}
				
				printFormCommand(26, 1);
				printFormText(26, 9, report.getTotalDiscountRazem().format("0.00"));
				printFormText(26, 10, report.getReturnsTotal().format("0.00"));
				printFormText(26, 11, report.getVoidsTotal().format("0.00"));

				printFormCommand(26, 1);

				printFormText(26, 18);
				for (SaleItem vat : report.getPaymentInfo()) {
					String sum = vat.getTotal().format("0.00");
					printFormText(26, 19, vat.getCurrencyCode() + " " + sum);
				}
				printFormText(26, 19, report.getTotalCash().format("SUM 0.00"));

				printFormCommand(26, 1);
				printFormText(26, 20,  String.valueOf(report.getTotalReceiptCount()));
				printFormText(26, 21, String.valueOf(report.getTotalCanceledReceiptCount()));
				printFormText(26, 22, String.valueOf(report.getInvoiceCount()));

				printFormText(26, 23, report.getShiftBeginTime().format(" MM-dd HH:mm"));
				printFormText(26, 24, report.getShiftEndTime().format(" MM-dd HH:mm"));
		
			} finally {
				endForm(26);
			}
		}
	}
	
	@Override
	public void displayText(String[] textLines, String barcode) throws PaymentProcessException {
		try {
			printNonFiscal(textLines, barcode);
		} catch (PrinterException e) {
			throw new PaymentProcessException(e.getMessage(), e);
		}
	}
	
	@Override
	public void feedPaper(int clicks) throws PrinterException {
		int lines = clicks * 5;
		if (lines > 20) {
			lines = 20;
		}
		Param ln = new Param("ln", lines);
		sendCommand(new Command("papfeed", ln));
	}
	
	@Override
	public void printZReport(PaymentTerminal.TransactionData transactionData, boolean isCopy) throws PaymentProcessException {
		printTransactionReceipt(transactionData, isCopy);
	}
	
	@Override
	public void printLastTransaction(PaymentTerminal.TransactionData transactionData, boolean isCopy) throws PaymentProcessException {
		if ( transactionData.getTip() != null   
			 && !transactionData.getTip().isZero() 
		     && transactionData.getAmount() != null  
		     && !transactionData.getAmount().isZero() )
			printPinSlip(transactionData, isCopy);
		else
			try {
				if ( transactionData.getLanguage().compareTo("R") == 0)
					beginForm(22, 3);
				else
					beginForm(22, 0);
				try {
					printShortReceipt(22, transactionData);
					if ( transactionData.getLanguage().compareTo("R") == 0)
						printFormText(22, 22);
					else	
						printFormText(22, 21);
					printFormCommand(22, 0);
					printFormText(22, 24);
					printFormCommand(22, 0);
					if (isCopy) {
						printFormText(22, 30);
					} else {
						printFormText(22, 29);
					}
					printFormCommand(22, 0);
					printCardInfo(22, transactionData);
					printOperationDate(22, transactionData);
					if (transactionData.getProcessorName() != null && transactionData.getProcessorName().length() > 0) {
						printFormText(22, 14, "Operator: " + transactionData.getProcessorName());
					}
				} finally {
					endForm(22);
				}
			} catch (PrinterException e) {
				throw new PaymentProcessException(e.getMessage(), e);
			} 
	}
	
	@Override
	public void stornoRecItem(Receipt receipt, String label, String unit, VatRate vatRate, Decimal quantity,
			Decimal unitPrice, Discount discount) throws PrinterException {
		addReceiptLine(receipt, label, unit, vatRate, quantity, unitPrice, discount, new String[0], "", true, true);
	}
	
	@Override
	public void printRecPackage(Receipt receipt, String name, Decimal value, Decimal amount, Discount discount) throws PrinterException {
		sendTransaction(receipt, name, value, amount, false);
		ReceiptState state = (ReceiptState) currentTransaction;
		(value.signum() > 0 ? state.headerBlock : state.discounts).addSimple(name, value.abs(), amount);
	}
	
	@Override
	public void stornoRecPackage(Receipt receipt, String name, Decimal value, Decimal amount) throws PrinterException {
		sendTransaction(receipt, name, value, amount, true);
		ReceiptState state = (ReceiptState) currentTransaction;
		(value.signum() > 0 ? state.headerBlock : state.discounts).subtract(name, value.abs(), amount);
	}
	
	protected void addReceiptLine(Receipt receipt, String label, String unit, VatRate vatRate, Decimal quantity,
			Decimal unitPrice, Discount discount, String[] barcodes, String department, boolean refund,
			boolean forceDiscount) throws PrinterException {
		Decimal sbtotal;
		Decimal discounted_price = unitPrice;
		Decimal discount_value = Amounts.ZERO;
		
		ArrayList<Param> params = new ArrayList<Param>();
		
		if (receipt != null && ((ReceiptState) receipt).cancelled) return;
		checkTransaction(receipt);
		
		String name = buildAmountLine(label, vatRate, "", 1, 40, ' ');
		
		params.add(new Param("na", name));
		params.add(new Param("vt", findVatRateIndex(vatRate)));
		if (printLineDiscount || forceDiscount) {
			sbtotal = quantity.multiply(unitPrice).roundHalfUp(2);
			discount_value = applyDiscount(quantity, unitPrice, discount, getDiscountMode());
			sbtotal = sbtotal.subtract(discount_value);
		} else {
			Decimal discounted = applyDiscount(quantity, unitPrice, discount, getDiscountMode());
			if (discount.getType() != DiscountType.NONE && !discount.getValue().isZero()) {
				discounted_price = discounted.divideHalfUp(quantity, 2);
			}
			discount_value = quantity.multiply(discounted_price).roundHalfUp(2);
			sbtotal = quantity.multiply(unitPrice).roundHalfUp(2)
					.subtract(discount_value);
		}
		params.add(new Param("pr", StringUtils.formatAmount(discounted_price, 2)));
		params.add(new Param("il", quantity, 3));
		
		String disctype;
		if ((printLineDiscount || forceDiscount) && discount.getType() != DiscountType.NONE && !discount.getValue().isZero() && !sbtotal.isZero()) {
			disctype =  discount.getType() == DiscountType.RATE ? "rp" : "rw";
			Param rd;
			if (discount.getValue().signum() > 0) {
				params.add(new Param("rd", true));
				rd = new Param(disctype, StringUtils.formatAmount(discount.getValue(), 2));	
			} else {
				params.add(new Param("rd", false));
				rd = new Param(disctype, StringUtils.formatAmount(discount.getValue().negate(), 2));
			}
			params.add(rd);
			if (discount.getName() != null && discount.getName().length() > 0) {
				String r1 = StringUtils.truncate(discount.getName(), 25);
				params.add(new Param("rn", encodeText(r1)));
			}
		}

		String markup = StringUtils.truncate(unit, 4);
		params.add(new Param("jm", encodeText(markup)));

		params.add(new Param("st", refund));
		
		// create param list.
		Param[] pl = new Param[params.size()];
		params.toArray(pl);
		sendCommand(new Command("trline", pl));

		ReceiptState state = (ReceiptState) currentTransaction;
		Decimal previousAmount = state.amount;
		if (refund) 
		{
			state.amount = previousAmount.subtract(discount_value);
			state.paidAmount = state.paidAmount.subtract(sbtotal);
		}
		else
		{
			state.amount = previousAmount.add(discount_value);
			state.paidAmount = state.paidAmount.add(sbtotal);
		}
	}


	/**
	 * Exception raised for an error reply from the printer. It is declared protected and
	 * non-static, so it can only be created through an instance of the enclosing printer class. It
	 * keeps the reply's ErrorDetails in a final field, so the error cannot be swapped out after
	 * construction.
	 */
	protected class ErrorReplyException extends Exception {
		/**
		 * Set once per exception instance. This is the structured form of the error; describeError
		 * only produces a human-readable text from a numeric code.
		 */
		private final ErrorDetails error;

		// Maps an error code reported by the printer to its message
		private String describeError(int code) {
			// The switch is a pure lookup with no side effects. Every case returns, so no case
			// falls through to the next one. Any code without a case, including zero and negative
			// values, goes to the default branch and never throws. Codes are grouped in numeric
			// ranges, so a new code should be placed in the range it belongs to.
			switch (code) {
			// Codes 1 to 15 are frame and protocol level errors: an unknown command, a missing
			// field, a bad checksum, a bad token, or a full buffer or queue. They are returned as
			// fixed Polish text and are not looked up in the bundle, so the locale never changes
			// them.
			case 1:
				return "Nierozpoznana komenda";
			case 2:
				return "Brak obowiązkowego pola";
			case 3:
				return "Błąd konwersji pola";
			case 4:
				return "Błędny token";
			case 5:
				return "Zła suma kontrolna";
			case 6:
				return "Błąd budowy ramki, brak mnemonika parametru";
			case 10:
				return "Niewłaściwa długość pola danych";
			case 11:
				return "Zapełniony bufor odbiorczy";
			case 12:
				return "Nie można wykonać rozkazu w trybie natychmiastowym";
			case 13:
				return "Nie znaleziono rozkazu o podanym tokenie";
			case 14:
				return "Zapełnina kolejka wejściowa";
			case 15:
				return "Błąd budowy ramki, brak sumy kontrolnej";
			// From here on, some cases read their text from MessageBundle by key and others return
			// a fixed string. Bundle-backed texts follow the bundle's locale and depend on the key
			// existing there. Literal texts are always in Polish. A new code should follow the
			// same choice as its neighbours, or messages in one group will switch language.
			case 30:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_nietypowy_-_rezygnacja,_przerwanie_funkcji_(30)");
			case 40:
				return "Komenda niedozwolona dla danego interfejsu";
			case 41:
				return "Zasoby zajęte przez inny interfejs";
			case 50:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			// Codes 50 to 56 all map to the same bundle key. Callers that need to tell these codes
			// apart must use the numeric code, because the message text is identical for all of
			// them.
			case 51:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 52:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 53:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 54:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 55:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			case 56:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonywania_operacji_przez_kase.");
			// Codes in the 300s cover configuration locks, the service jumper and key checks,
			// password validation, and missing daily reports or memory records.
			case 323:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Funkcja_zablokowana_w_konfiguracji");
			case 360:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Znaleziono_zwore_serwisowa");
			case 361:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_znaleziono_zwory");
			case 362:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_danych_klucza");
			case 363:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Uplynal_czas_na_odpowiedz_od_klucza");
			case 364:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_poprawnoscia_skladniowa");
			case 365:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_haslo_w_sensie_niezgodnosci_z_tym_z_bazy");
			case 382:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.proba_wykonania_raportu_zerowego");
			case 383:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_raportu_dobowego.");
			case 384:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_rekordu_w_pamieci.");
			// 387 and 388 block sale and other operations for lack of memory space. These texts
			// are literal and not looked up in the bundle.
			case 387:
				return "Sprzedaż zablokowana. Brak miejsca w pamięci";
			case 388:
				return "Operacja zablokowana. Brak miejsca w pamięci";
			case 400:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc");
			case 404:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wprowadzono_nieprawidlowy_kod_kontrolny");
			// The 460s are clock errors: fiscal mode, non-fiscal mode, server synchronisation, a
			// date that does not exist, and time zone.
			case 460:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zegara_w_trybie_fiskalnym");
			case 461:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zegara_w_trybie_niefiskalnym");
			case 462:
				return "Błąd synchronizacji zegara z serwerem";
			case 463:
				return "Podana data nie istnieje";
			case 464:
				return "Nieprawidłowa strefa czasowa";
			// The 480s are authorisation and subscription states. Several of them, such as 484 and
			// 488, mean that sale is blocked rather than that the input was wrong.
			case 480:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_juz_autoryzowana,_bezterminowo");
			case 481:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_rozpoczeto_jeszcze_autoryzacji");
			case 482:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Kod_juz_wprowadzony");
			case 483:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wprowadzenia_blednych_wartosci");
			case 484:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Minal_czas_pracy_kasy,_sprzedaz_zablokowana");
			case 485:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_kod_autoryzacji");
			case 486:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blokada_autoryzacji._Wprowadz_kod_z_klawiatury.");
			case 487:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Uzyto_juz_maksymalnej_liczby_kodow");
			case 488:
				return "Subskrypcja wygasła, sprzedaż zablokowana";
			case 499:
				return "Aktywny protokół Thermal. Proszę zmienić protokół";
			// The 500s are statistic and cash-state overflows. 503 says the printer treats a cash
			// state that would go negative after a payout as zero.
			case 500:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_statystyki_minimalnej");
			case 501:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_statystyki_maksymalnej");
			case 502:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_stanu_kasy");
			case 503:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_stanu_kasy_po_wyplacie_staje_sie_ujemna_(przyjmuje_sie_stan_zerowy_kasy)");
			// The 700s are configuration errors: IP address, tone, drawer pulse, VAT rate,
			// timeouts, display settings, header length, ports, Ethernet, DHCP and code page.
			// Codes 730 to 736 report which user currently holds the port.
			case 700:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_adres_IP");
			case 701:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_numeru_tonu");
			case 702:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_dlugosci_impulsu_szuflady");
			case 703:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_stawki_VAT");
			case 704:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_czasu_wylogowania");
			case 705:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_czasu_uspienia");
			case 706:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_czasu_wylaczenia");
			case 709:
				return "Błędny atrybut nagłówka";
			case 713:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_parametry_konfiguracji");
			case 714:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_kontrastu_wyswietlacza");
			case 715:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_podswietlenia_wyswietlacza");
			case 716:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_czasu_zaniku_podswietlenia");
			case 717:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Za_dluga_linia_naglowka_albo_stopki");
			case 718:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_komunikacji");
			case 719:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_protokolu_kom.");
			case 720:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_portu");
			case 721:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_numer_tekstu_reklamowego");
			case 722:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podany_czas_wychodzi_poza_wymagany_zakres");
			case 723:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Podana_data/czas_niepoprawne");
			case 724:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Inna_godzina_w_roznicach_czasowych_023");
			case 726:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_zawartosc_tekstu_w_linii_wyswietlacza");
			case 727:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_dla_przewijania_na_wyswietlaczu");
			case 728:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_portu");
			case 729:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_monitora_transakcji");
			case 730:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_komputer");
			case 731:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_TCP/IP");
			case 732:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_monitor");
			case 733:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety");
			case 734:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Port_zajety_przez_tunelowanie");
			case 735:
				return "Port zajęty przez usługi systemowe";
			case 736:
				return "Port zajęty przez PC2";
			case 738:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_konfiguracja_Ethernetu");
			case 739:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_typ_wyswietlacza");
			case 740:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Dla_tego_typu_wyswietlacza_nie_mozna_ustawic_czasu_zaniku_podswietlenia");
			case 741:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_czasu_spoza_zakresu");
			case 745:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_numer_strony_kodowej");
			case 746:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_konfiguracja_ramki_monitora_transakcji");
			case 747:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.DHCP_aktywne._Funkcja_niedostepna");
			case 748:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.DHCP_dozwolone_tylko_przy_transmisji_ethernet");
			case 752:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Protokol_Thermal_jest_niedostepny_po_interfejsie_TCP/IP");
			case 762:
				return "Nie znaleziona adresu IP";
			// 820 and 821 are self-test results, and 857 is a memory shortage while initialising
			// the printer database.
			case 820:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Negatywny_wynik_testu");
			case 821:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_testowanej_opcji_w_konfiguracji");
			case 857:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pamieci_na_inicjalizacje_bazy_drukarkowej");
			// The 900s are local database record errors: the record already exists, the record is
			// missing, the database is full, the name is not unique, or the context is invalid.
			case 901:
				return "Rekord już zaprogramowany";
			case 903:
				return "Rekord nie istnieje";
			case 905:
				return "Baza jest pełna";
			case 910:
				return "Nazwa nie jest unikalna";
			case 974:
				return "Niepoprawny kontekst bazy danych";
			case 975:
				return "Nie ma więcej rekordów wg kontekstu";
			// Codes from 1000 up are fiscal memory faults: write and read failures, checksums, the
			// unique number, the NIP, counter limits, the electronic copy, invoices and
			// fiscalisation. Unlike protocol errors, these usually cannot be cured by resending
			// the command.
			case 1000:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_fatalny_modulu_fiskalnego.");
			case 1001:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wypieta_pamiec_fiskalna");
			case 1002:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu");
			case 1003:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_nie_ujety_w_specyfikacji_bios");
			case 1004:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_sumy_kontrolne");
			case 1005:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_pierwszym_bloku_kontrolnym");
			case 1006:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_drugim_bloku_kontrolnym");
			case 1007:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_id_rekordu");
			case 1008:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_inicjalizacji_adresu_startowego");
			case 1009:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Adres_startowy_zainicjalizowany");
			case 1010:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_unikatowy_juz_zapisany");
			case 1011:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_numeru_w_trybie_fiskalnym");
			case 1012:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_numeru_unikatowego");
			case 1013:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przepelnienie_numerow_unikatowych");
			case 1014:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_jezyk_w_numerze_unikatowym");
			case 1015:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wiecej_niz_jeden_NIP");
			case 1016:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_w_trybie_do_odczytu_bez_rekordu_fiskalizacji");
			case 1017:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_liczbe_zerowan_RAM");
			case 1018:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_liczbe_raportow_dobowych");
			case 1019:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_numeru_unikatowego");
			case 1020:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_statystyk_z_RD.");
			case 1021:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_danych_z_NVR_do_weryfikacji_FM");
			case 1022:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_danych_z_NVR_do_weryfikacji_FM");
			case 1023:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pamiec_fiskalna_jest_mala_1Mb_zamiast_2Mb");
			case 1024:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_zainicjalizowany_obszar_danych_w_pamieci_fiskalnej");
			case 1025:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_format_numeru_unikatowego");
			case 1026:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Za_duzo_blednych_blokow_w_FM");
			case 1027:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_oznaczenia_blednego_bloku");
			case 1028:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_nie_istnieje_-_obszar_pusty");
			case 1029:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Rekord_w_pamieci_fiskalnej_z_data_pozniejsza_od_poprzedniego");
			case 1030:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_skrotu_raportu_dobowego");
			case 1031:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_skrotu_raportu_dobowego");
			case 1032:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			case 1033:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_informacji_o_weryfikacji_skrotu_raportu_dobowego");
			case 1034:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_etykiety_nosnika");
			case 1035:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_etykiety_nosnika");
			case 1036:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niezgodnosc_danych_kopii_elektronicznej");
			case 1037:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_dane_w_obszarze_bitow_faktur,_brak_ciaglosci,_zaplatany_gdzies_bit_lub_podobne");
			case 1038:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_obszarze_faktur._Obszar_nie_jest_pusty");
			case 1039:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_miejsca_na_nowe_faktury");
			case 1040:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Suma_faktur_z_raportow_dobowych_jest_wieksza_od_licznika_faktur");
			case 1041:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_w_obszarze_ID_modulu_kopii");
			case 1042:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_ID_modulu_kopii");
			case 1043:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Obszar_ID_modulu_kopii_zapelniony");
			case 1044:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieudana_fiskalizacja");
			case 1045:
				return "Data i czas wcześniejsze od daty ostatniego zapisu do pamięci fiskalnej";
			case 1050:
				return "Przekroczona liczba zapisów trybu pracy";
			case 1051:
				return "Obszar konfiguracji trybów pracy jest pusty";
			case 1052:
				return "Błąd odczytu trybu pracy";
			case 1053:
				return "Błąd odczytu";
			case 1054:
				return "Brak numeru fabrycznego!";
			case 1055:
				return "Numer fabryczny już zapisany!";
			case 1056:
				return "Nieprawidłowy foramt numeru fabrycznego";
			case 1057:
				return "Dane niekompletne";
			case 1060:
				return "Brak pliku w pamięci fiskalnej";
			case 1061:
				return "Błąd otwarcia pliku w pamięci fiskalnej";
			case 1062:
				return "Brak zasobów do otwarcia pliku";
			case 1063:
				return "Plik w pamięci fiskalnej już otwarty";
			case 1064:
				return "Błąd odczytu pliku w pamięci fiskalnej";
			case 1066:
				return "Błąd zapisu pliku w pamięci fiskalnej";
			case 1067:
				return "Błąd utworzenia pliku w pamięci fiskalnej";
			case 1068:
				return "Plik w pamięci fiskalnej już instnieje";
			case 1069:
				return "Brak wolnej przestrzeni w pamięci fiskalnej";
			case 1070:
				return "Brak wolnej przestrzenie w pliku";
			case 1071:
				return "Błąd ustawienia offsetu w pliku";
			case 1072:
				return "Suma kontrolna niewyliczona";
			case 1073:
				return "Próba zapisu do zablokowanej pamięci fiskalnej";
			case 1074:
				return "Wykryto podmianę pamięci fiskalnej";
			case 1075:
				return "Wykryto zmiany w pamięci fiskalnej";
			case 1076:
				return "Błąd utworzenia transakcji w pamięci fiskalnej";
			// 1077 returns the same text as 1072. The two codes can only be told apart by their
			// number.
			case 1077:
				return "Suma kontrolna niewyliczona";
			case 1078:
				return "Pamięć fiskalna niegotowa";
			case 1079:
				return "Niezgodny firmware pamięci fiskalnej";
			// The 1100s are read and write failures on ticket groups, categories, daily reports
			// and sale records.
			case 1100:
				return "Błąd odczytu grupy biletowej";
			case 1101:
				return "Błąd zapisu grupy biletowej";
			case 1102:
				return "Błąd odczytu kategorii biletowej";
			case 1103:
				return "Błąd zapisu kategorii biletowej";
			case 1104:
				return "Błąd odczytu raportu dziennego biletowego";
			case 1105:
				return "Błąd zapisu raportu dziennego biletowego";
			case 1106:
				return "Błąd odczytu rekordu sprzedaży biletowej";
			case 1107:
				return "Błąd zapisu rekordu sprzedaży biletowej";
			case 1200:
				return "Niewłaściwy tryb pracy";
			case 1210:
				return "Pamięć fiskalna niezgodna z typem urządzenia";
			case 1211:
				return "Błąd odczytu identyfikatora typu urządzenia";
			// The 1950s and 1960s are receipt total and payment limits: payment forms, change,
			// packaging deposits and advance payments. They are raised while a transaction is
			// being built.
			case 1950:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_paragonu.");
			case 1951:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_forma_platnosci_przekracza_max._wplate.");
			case 1952:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			case 1953:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Formy_platnosci_pokrywaja_juz_do_zaplaty.");
			case 1954:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_reszty_przekracza_max._wplate.");
			case 1955:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Suma_form_platnosci_przekracza_max._wplate.");
			case 1956:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_total.");
			case 1957:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_maksymalny_zakres_paragonu.");
			case 1958:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan.");
			case 1959:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_wartosci_opakowan_przy_stornowaniu.");
			case 1961:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_reszty_zbyt_duza");
			case 1962:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wplata_forma_platnosci_wartosci_0");
			case 1963:
				return "Przekroczony zakres zaliczki";
			case 1964:
				return "Przekroczony zakres podstawowy zaliczki";
			case 1965:
				return "Przekroczona ilość różnych opakowań zwrotnych";
			case 1966:
				return "Zaliczka zerowa";
			// The 1980s are discount and surcharge calculation limits. They include zero or
			// negative base values and results.
			case 1980:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_bazowej_rabatu/narzutu");
			case 1981:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_kwoty_po_rabacie_/_narzucie");
			case 1982:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_obliczania_rabatu/narzutu");
			case 1983:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_bazowa_ujemna_lub_rowna_0");
			case 1984:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_zerowa");
			case 1985:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_po_rabacie_ujemna_lub_rowna_0");
			// 1990 to 1992 reject a void or a discount made in the wrong transaction state, or a
			// receipt with no items.
			case 1990:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niedozwolone_stornowanie_towaru._Bledny_stan_transakcji.");
			case 1991:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niedozwolony_rabat/narzut._Bledny_stan_transakcji.");
			case 1992:
				return "Brak pozycji na paragonie";
			// The 2000s are transaction, clock, VAT and report-range validation errors. Many of
			// them depend on the device mode, such as fiscal, non-fiscal, read-only or
			// transaction, rather than on field values alone.
			case 2000:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_VAT.");
			case 2001:
				return "Ilość niecałkowita";
			case 2002:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_naglowka");
			case 2003:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zaprogramowany_naglowek");
			case 2004:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_aktywnych_stawek_VAT.");
			case 2005:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_trybu_transakcji.");
			case 2006:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_cena_(_cena__0_)");
			case 2007:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_ilosc_(_ilosc__0_)");
			case 2008:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_kwoty_total");
			case 2009:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_kwoty_total,_rowna_zero");
			case 2010:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_zakres_totalizerow_dobowych.");
			case 2019:
				return "Data wykracza poza zakres ważności certyfikatów";
			case 2020:
				return "Zmiana daty niedozwolona";
			case 2021:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_ponownego_ustawienia_zegara.");
			case 2022:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zbyt_duza_roznica_dat");
			// The 2020s cover clock changes. Whether they are allowed depends on fiscal mode and
			// on the date of the last fiscal memory write, so the same request can succeed or fail
			// depending on device state.
			case 2023:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Roznica_wieksza_niz_godzina_w_trybie_uzytkownika_w_trybie_fiskalnym.");
			case 2024:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zly_format_daty_(np._13_miesiac_)");
			case 2025:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_wczesniejsza_od_ostatniego_zapisu_do_modulu");
			case 2026:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zegara.");
			case 2027:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_stawek_VAT");
			case 2028:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zdefiniowana_identycznych_stawek_VAT");
			case 2029:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledne_wartosci_stawek_VAT");
			case 2030:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_wszystkich_nieaktywnych");
			case 2031:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_pola_NIP.");
			case 2032:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_numeru_unikatowego_pamieci_fiskalnej.");
			case 2033:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_trybie_fiskalnym.");
			case 2034:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_trybie_niefiskalnym.");
			case 2035:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niezerowe_totalizery.");
			case 2036:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_stanie_tylko_do_odczytu.");
			case 2037:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_nie_jest_w_stanie_tylko_do_odczytu.");
			case 2038:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Urzadzenie_w_trybie_transakcji.");
			case 2039:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zerowe_totalizery.");
			case 2040:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_obliczen_walut,_przepelnienie_przy_mnozeniu_lub_dzieleniu.");
			// 2041 rejects a positive receipt closed with a value of zero. It is different from
			// 2009, which concerns the total amount being zero.
			case 2041:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zakonczenia_pozytywnego_paragonu_z_wartoscia_0");
			case 2042:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledy_format_daty_poczatkowej");
			case 2043:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledy_format_daty_koncowej");
			case 2044:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wykonania_raportu_miesiecznego_w_danym_miesiacu");
			case 2045:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_biezacej_daty");
			case 2046:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_koncowa_wczesniejsza_od_daty_fiskalizacji");
			// 2042 to 2050 validate report ranges by date or by number. They require start values
			// that are not zero, start not after end, and dates within the fiscal period.
			case 2047:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_poczatkowy_lub_koncowy_rowny_zero");
			case 2048:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_poczatkowy_wiekszy_od_numeru_koncowego");
			case 2049:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_raportu_zbyt_duzy");
			case 2050:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_poczatkowa_pozniejsza_od_daty_koncowej");
			case 2051:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_tekstow.");
			case 2052:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pamieci_w_buforze_transakcji");
			case 2054:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Formy_platnosci_nie_pokrywaja_kwoty_do_zaplaty_lub_reszty");
			case 2055:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_linia");
			case 2056:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Tekst_pusty");
			case 2057:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_rozmiar");
			case 2058:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_liczba_linii.");
			case 2059:
				return "Błędny kod kreskowy";
			case 2060:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_stan_transakcji");
			case 2062:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Jest_wydrukowana_czesc_jakiegos_dokumentu");
			case 2063:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_parametru");
			case 2064:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_rozpoczecia_wydruku_lub_transakcji");
			case 2066:
				return "Brak rozpoczęcia stopki wydruku";
			case 2067:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_ustawien_konfiguracyjnych_wydrukow_/_drukarki");
			case 2070:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Data_przegladu_wczesniejsza_od_systemowej");
			case 2074:
				return "Błędna długość numeru ID serwisanta";
			// 2080 and 2081 reject hex-encoded data with an odd digit count or an invalid digit.
			case 2080:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieparzysta_liczba_danych_w_formacie_HEX");
			case 2081:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niepoprawna_wartosc_dla_formatu_HEX");
			// 2090 to 2098 cover settlement report media, the header, and NIP length. 2096
			// requires exactly 10 digits.
			case 2090:
				return "Raport rozliczeniowy - brak nośnika";
			case 2091:
				return "Raport rozliczeniowy - nośnik nieprawidłowy";
			case 2093:
				return "Raport rozliczeniowy - nośnik nie do zapisu";
			case 2094:
				return "Występuje forma płatności jako reszta";
			case 2095:
				return "Nagłówek za długi";
			case 2096:
				return "Błędna długość NIP. Wymagane dokładnie 10 cyfr";
			case 2097:
				return "Wydrukowany nagłówek. Wyłącz oszczędność papieru, i wykonaj raport okresowy";
			case 2098:
				return "Pamięć fiskalna zapełniona";
			// The 2100s are printer database errors for goods: the database is full, the rate is
			// inactive or invalid, the name is wrong, or the item is blocked at a given VAT rate.
			case 2101:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zapelnienie_bazy");
			case 2102:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Stawka_nieaktywna");
			case 2103:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_stawka_VAT");
			case 2104:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_nazwy");
			case 2105:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_przypisania_stawki");
			case 2106:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Towar_zablokowany_przez_drukarke_(nie_mozna_sprzedac_tego_towaru_w_takiej_stawce_VAT)");
			case 2107:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_znaleziono_w_bazie_drukarkowej");
			case 2108:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Baza_nie_jest_zapelniona");
			case 2110:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_autoryzacji");
			// The 2500s are formatted report and invoice printing errors. 2522 and 2505 use the
			// same bundle key.
			case 2501:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_raportu");
			case 2502:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_linii_raportu");
			case 2503:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_naglowka_raportu");
			case 2504:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zbyt_malo_parametrow_raportu");
			case 2505:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			case 2506:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_rozpoczety");
			case 2507:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_komendy");
			case 2508:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wydrukowania_szerokiej_formatki_na_papierze_57mm");
			case 2509:
				return "Maska zakrywa zbyt dużo tekstu";
			case 2521:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_juz_rozpoczety");
			case 2522:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Raport_nie_rozpoczety");
			case 2523:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_stawka_VAT");
			case 2532:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_liczba_kopii_faktur");
			case 2533:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pusty_numer_faktury");
			case 2534:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_format_wydruku");
			case 2535:
				return "Puste dane nabywcy";
			// The 2600s to 2800s are discount type checks, tax, footer, payment-form and power
			// checks, and value verification failures for sale lines, packaging, payments and
			// change.
			case 2600:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_typ_rabatu/narzutu");
			case 2601:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Wartosc_rabatu/narzutu_spoza_zakresu");
			case 2701:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_identyfikatora_stawki_podatkowej.");
			case 2702:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_dodatkowej_stopki.");
			case 2703:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczona_liczba_dodatkowych_stopek.");
			case 2704:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zbyt_slaby_akumulator.");
			case 2705:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_identyfikator_typu_formy_platnosci.");
			case 2706:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_zasilacza");
			case 2710:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Usluga_o_podanym_identyfikatorze_nie_jest_uruchomiona");
			case 2712:
				return "Wartość czasu poza zakresem";
			case 2801:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_rabatu/narzutu");
			case 2802:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_linii_sprzedazy");
			case 2803:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowania");
			case 2804:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_formy_platnosci");
			case 2805:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_fiskalnej");
			case 2806:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_dodatnich");
			case 2807:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_opakowan_ujemnych");
			case 2808:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_wplaconych_form_platnosci");
			case 2809:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_weryfikacji_wartosci_reszt");
			case 2810:
				return "Próba zakończenia rozliczenia opakowań przyjętych z wartościami 0 (przyjetych i wydanych)";
			// The 2850s are packaging void errors: a wrong quantity, a wrong value, or packaging
			// not found.
			case 2851:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_stornowania,_bledna_ilosc");
			case 2852:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_stornowania,_bledna_wartosc");
			case 2853:
				return "Błąd stornowania, nie znaleziono opakowania";
			// The 2900s are electronic copy and protected memory states. Several of them, such as
			// 2901 and 2916, report that an operation on the medium is still running, so a later
			// retry can succeed.
			case 2900:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Stan_kopii_elektronicznej_nie_pozwala_na_wydrukowanie_tego_dokumentu");
			case 2901:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_nosnika_lub_operacja_na_nosniku_trwa");
			case 2902:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nosnik_nie_jest_poprawnie_zweryfikowany");
			case 2903:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pamiec_podreczna_kopii_elektronicznej_zawiera_zbyt_duza_ilosc_danych");
			case 2904:
				return "Pamięć chroniona zapełniona";
			case 2906:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Uszkodzony_bufor_kopii_elektronicznej._Nie_powinien_byc_tutaj_level_SDN");
			case 2907:
				return "Brak dostępu do pamięci chronionej";
			case 2908:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nosnik_nieprawidlowy_-_nieodpowiedni_dla_wybranej_operacji");
			case 2911:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pliku_na_nosniku");
			case 2913:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_wynik_testu");
			case 2915:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Pusta_pamiec_podreczna");
			case 2916:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Trwa_weryfikacja_nosnika");
			case 2917:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_typ_dokumentu");
			case 2918:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Dane_niedostepne_(nieaktualne)");
			case 2930:
				return "Nie znaleziono dokumentu";
			// The 3050s are currency changes, the 3080s VAT rate dates, and the 3090s and 3100s
			// form and fiscalisation authorisation. 3102 to 3107 are literal, lower-case texts
			// about destination, transition and block parameters.
			case 3051:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_mozna_zmienic_dwa_razy_waluty_ewidencyjnej_po_raporcie_dobowym");
			case 3052:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_ustawienia_juz_ustawionej_waluty");
			case 3053:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_nazwa_waluty");
			case 3054:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Automatyczna_zmiana_waluty");
			case 3055:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledna_wartosc_licznika_kursu");
			case 3056:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczono_maksymalna_liczbe_zmian_walut");
			case 3080:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_zdefiniowania_stawek_VAT_ze_stara_data");
			case 3084:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Automatyczna_zmiana_stawek_VAT");
			case 3085:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_pola_daty");
			case 3090:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_formatki");
			case 3091:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Autoryzacja_formatki_zablokowana");
			case 3092:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Formatka_zablokowana");
			case 3098:
				return "Błąd parametru własności kasy";
			case 3099:
				return "Błąd parametru użytkowania kasy";
			case 3100:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_parametru_autoryzacji_fiskalizacji");
			case 3101:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowy_kod_autoryzacji_fiskalizacji");
			case 3102:
				return "za krótka nazwa parametru destination";
			case 3103:
				return "za krótka nazwa parametru transition";
			case 3104:
				return "niedozwolone znaki w porcie docelowym";
			case 3105:
				return "niedozwolone znaki w porcie tranzytowym";
			case 3106:
				return "błędne parametry w bloku 1";
			case 3107:
				return "błędne parametry w bloku 2";
			case 3110:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_napiecia_szuflady");
			// The 3200s are barcode and 2D code printing limits: scale, ratio, columns, rows,
			// error correction level and pixels per module.
			case 3200:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Proba_wydruku_pustego_kodu");
			case 3201:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Kod_przekracza_obszar_papieru");
			case 3202:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_skali_wydruku");
			case 3203:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_Y2X_ratio");
			case 3205:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Kod_przekracza_dopuszczalny_obszar_pamieci");
			case 3206:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Strumien_wejsciowy_przekracza_dopuszczalna_dlugosc");
			case 3207:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Liczba_kolumn_poza_zakresem");
			case 3208:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Liczba_wierszy_poza_zakresem");
			case 3209:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Poziom_korekcji_bledow_poza_zakresem");
			case 3210:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Liczba_pikseli_na_modul_poza_zakresem");
			case 3220:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieobslugiwany_typ_kodu_kreskowego");
			case 3221:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_kodu_kreskowego");
			case 3222:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_odczytu_kodu_kreskowego");
			// The 3250s and 3260s are graphics slots and formats, RAW and BMP. 3264 and 3265 are
			// mutually exclusive conditions: a missing size for RAW and a size given for BMP.
			case 3250:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Numer_grafiki_poza_zakresem");
			case 3251:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_grafiki_w_slocie");
			case 3252:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Grafika_tylko_do_odczytu");
			case 3253:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niepoprawny_rozmiar_grafiki");
			case 3254:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Przekroczony_rozmiar_pamieci_przeznaczony_na_grafike");
			case 3255:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_grafiki_na_kopie_elektroniczna");
			case 3256:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_zapisu_grafiki");
			case 3257:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Poziom_drukowalnosci_grafik_z_kopii_poza_zakresem");
			case 3258:
				return MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niepoprawny_rozmiar_danych");
			case 3260:
				return "Niepoprawna nazwa grafiki";
			case 3261:
				return "Błąd odczytu grafiki";
			case 3262:
				return "Grafika już istnieje";
			case 3263:
				return "Błąd archiwizowania grafiki";
			case 3264:
				return "Brak podanego rozmiaru dla grafiki w formacie RAW";
			case 3265:
				return "Konflikt parametrów: podano rozmiar dla grafiki BMP";
			case 3266:
				return "Niepoprawny nagłówek dla grafiki BMP";
			case 3267:
				return "Niepoprawny format grafiki";
			case 3268:
				return "Programowanie grafiki w toku";
			case 3269:
				return "Nieudany odczyt grafiki przy odbudowie bazy danych";
			// The 3280s are work mode programming errors. These texts start in lower case, unlike
			// most others.
			case 3280:
				return "tryb pracy już zaprogramowany";
			case 3281:
				return "tryb pracy poza zakresem";
			case 3282:
				return "Błąd zapisu trybu pracy";
			case 3283:
				return "Błędny kod zmiany trybu pracy";
			// The 3400s are network, WiFi and Bluetooth interface errors. 3471 returns the same
			// text as 3442, so the two can only be told apart by code.
			case 3432:
				return "Brak aktywnego połączenia z siecią";
			case 3440:
				return "Błąd modułu WiFi";
			case 3441:
				return "Błąd połączenia z siecią WiFi";
			case 3442:
				return "Interfejs WiFi nieaktywny";
			case 3444:
				return "Niepoprawny SSID";
			case 3445:
				return "Moduł WiFi niegotowy";
			case 3446:
				return "Nieznany błąd modułu WiFi";
			case 3447:
				return "Nie można skasować połączonej sieci";
			case 3448:
				return "Nieznana nazwa sieci";
			case 3449:
				return "Pusty rekord";
			case 3450:
				return "Niepoprawny zestaw znaków";
			case 3451:
				return "Numer wersji modułu WiFi niedostępny";
			case 3459:
				return "Błędna długość kodu PIN";
			case 3460:
				return "Błąd modułu Bluetooth";
			case 3461:
				return "Interfejs Bluetooth nieaktywny";
			case 3465:
				return "Nie można skasować urządzenia";
			case 3466:
				return "Upłynął czas parowania urządzeń";
			case 3470:
				return "Interfejs Bluetooth niedostępny";
			case 3471:
				return "Interfejs WiFi nieaktywny";
			case 3472:
				return "Interfejs COM nieaktywny";
			// The 3500s are file and mass storage errors, and 3520 is a missing log directory.
			case 3500:
				return "Błąd otwarcia pliku";
			case 3501:
				return "Błąd odczytu nośnika";
			case 3502:
				return "Błąd zapisu na nośnik";
			case 3503:
				return "Brak pamięci zewnętrznej";
			case 3504:
				return "Błąd operacji na pamięci masowej";
			case 3520:
				return "Nie znaleziono katalogu z logami";
			// The 3700s are firmware update errors. 3707 and 3714 report a state, checking in
			// progress or ready to install, rather than a failure.
			case 3700:
				return "Błąd pobierania aktualizacji";
			case 3701:
				return "Błąd otwarcia pliku aktualizacji";
			case 3702:
				return "Błąd odczytu z pliku aktualizacji";
			case 3703:
				return "Błąd zapisu do pliku aktualizacji";
			case 3704:
				return  "Błąd połączenia z serwerem aktualizacji";
			case 3705:
				return "Błąd deszyfrowania aktualizacji";
			case 3706:
				return "Niewłaściwa zawartość pobranego pliku aktualizacji";
			case 3707:
				return "Trwa sprawdzanie aktualizacji. Spróbuj ponownie później";
			case 3708:
				return  "Niekompletny plik z aktualizacją";
			case 3709:
				return "Brak weryfikacji wersji";
			case 3710:
				return "Nieprawidłowy adres url aktualizacji";
			case 3711:
				return  "Nie można wykonać RD!";
			case 3712:
				return "Aktualizacja zakończona błędem";
			case 3713:
				return "Brak możliwości wymiany kluczy. Zakończ aktualizację";
			case 3714:
				return "Aktualizacja gotowa do instalacji";
			// The 3720s and 3730s are certificate storage and validity errors. 3733 and 3735 block
			// sale until keys or certificates are supplied.
			case 3720:
				return "Błąd utworzenia pliku z certyfikatem";
			case 3721:
				return "Błąd kopiowania certyfikatu";
			case 3722:
				return "Błąd kasowania certyfikatu";
			case 3723:
				return "Zbyt duży rozmiar pliku z certyfikatem";
			case 3724:
				return "Błąd odczytu pliku z certyfikatem";
			case 3725:
				return "Certyfikat nie istnieje";
			case 3726:
				return "Błąd utworzenia pliku csr";
			case 3727:
				return "Nieprawidłowy plik certyfikatu";
			case 3728:
				return "Upłynął termin ważności certyfikatu";
			case 3729:
				return "Błąd weryfikacji certyfikatu";
			case 3730:
				return "Certyfikat nie jest jeszcze ważny";
			case 3731:
				return "Nie znaleziono katalogu z certyfikatami";
			case 3732:
				return "Osiągnięto maksymalną ilość wymiany kluczy publicznych";
			case 3733:
				return "Sprzedaż zablokowana. Brak przekazanych kluczy do Repozytorium";
			case 3734:
				return "Za mało zdarzeń do wykonania operacji";
			case 3735:
				return "Sprzedaż zablokowana. Wgraj nowe certyfikaty";
			case 3738:
				return "Błąd wymiany certyfikatów. Wykonaj synchronizację czasu";
			// The 3750s are encryption module errors.
			case 3750:
				return "Błąd modułu szyfrującego";
			case 3751:
				return "Błąd podczas generowania kluczy";
			case 3752:
				return "Za mało pamięci w module szyfrującym";
			case 3753:
				return "Niepoprawny stan modułu szyfrującego";
			// The 3900s are server communication and fiscalisation refusals. 3903 and 3926 ask for
			// a retry later rather than reporting a permanent refusal.
			case 3901:
				return "Błąd odczytu z pliku";
			case 3902:
				return "Błąd utworzenia pliku";
			case 3903:
				return "Operacja w toku. Spróbuj ponownie";
			case 3904:
				return "Błąd komunikacji z serwerem CPD";
			case 3905:
				return "Odmowa fiskalizacji, błędny numer fabryczny";
			case 3906:
				return "Odmowa fiskalizacji, błędny numer unikatowy";
			case 3907:
				return "Odmowa fiskalizacji, błędny numer ewidencyjny";
			case 3908:
				return "Odmowa fiskalizacji, błędny numer NIP";
			case 3909:
				return "Odmowa fiskalizacji, brak uprawnień serwisanta";
			case 3910:
				return "Odmowa fiskalizacji, błędny numer fabryczny lub unikatowy";
			case 3911:
				return "Odmowa fiskalizacji, błędny numer fabryczny lub ewidencyjny";
			case 3912:
				return "Odmowa fiskalizacji, operacja niedopuszczalna";
			case 3913:
				return "Odmowa fiskalizacji, kasa w trakcie fiskalizacji z innym NIP";
			case 3914:
				return  "Odmowa fiskalizacji, brak lub błędny numer ewidencyjny";
			case 3915:
				return "Odmowa fiskalizacji, kasa nie wyrejestrowana";
			case 3916:
				return "Odmowa fiskalizacji, pamięć fiskalna zamknięta";
			case 3917:
				return "Odmowa fiskalizacji, błędny numer NIP lub numer ewidencyjny";
			case 3918:
				return "Odmowa fiskalizacji, poprzednia pamięć fiskalna nie zamknięta";
			case 3919:
				return "Odmowa fiskalizacji, błąd techniczny, skontaktuj się z administratorem";
			case 3920:
				return "Operacja nieudana";
			case 3921:
				return "Błędne dane z Ministerstwa";
			case 3922:
				return "Zbyt krótki identyfikator Urzędu Skarbowego";
			case 3923:
				return "Dozwolone tylko cyfry w ident. Urzędu Skarbowego";
			case 3924:
				return "Adres zbyt krótki";
			case 3926:
				return "Zbyt wczesne wywołanie połączenia z serwerem";
			case 3927:
				return "Nieprawidłowy adres url";
			case 3929:
				return "Sprzedaż zablokowana. Brak klucza współdzielonego";
			case 3930:
				return "Odmowa fiskalizacji, kasa zafiskalizowana";
			case 3931:
				return "Odmowa fiskalizacji, brak certyfikatów kasy";
			case 3932:
				return "Odmowa fiskalizacji, NIP właściciela inny niż w certyfikacie";
			case 3933:
				return "Odmowa fiskalizacji, brak weryfikacji oprogramowania";
			// 4000 returns the same text as 2930.
			case 4000:
				return "Nie znaleziono dokumentu";
			case 4100:
				return "Brak zdarzeń w podanym zakresie";
			case 4105:
				return "Błędny typ zdarzenia";
			// The 4200s are taxpayer data fields: company name, postal code, city, street and
			// numbers.
			case 4201:
				return "Brak lub błędna nazwa firmy w danych podatnika";
			case 4202:
				return "Brak lub błędny kod pocztowy w danych podatnika";
			case 4203:
				return "Brak lub błędna nazwa miasta w danych podatnika";
			case 4204:
				return "Brak lub błędna nazwa urzędu pocztowego w danych podatnika";
			case 4205:
				return "Brak lub błędna nazwa ulicy w danych podatnika";
			case 4206:
				return "Brak lub błędny numer domu w danych podatnika";
			case 4207:
				return "Brak lub błędny numer lokalu w danych podatnika";
			case 4208:
				return "Brak lub błędne dodatkowe dane w danych podatnika";
			case 4209:
				return "Błędny format kodu pocztowego";
			// The 4250s and 4270s are electronic document queue, signing, URL and test connection
			// errors.
			case 4250:
				return "Kolejka danych do eDokumentu pełna";
			case 4251:
				return "Błąd wysyłania danych";
			case 4252:
				return "Błąd otwarcia pliku";
			case 4253:
				return "Błąd zapisu do pliku";
			case 4254:
				return "Błąd podczas podpisywania pliku";
			case 4255:
				return "Nieprawidłowy adres url";
			case 4256:
				return "eDokument w trakcie wysyłki";
			case 4257:
				return "Zarejestrowano eDokument dla ostatniego paragonu";
			case 4258:
				return "Zdefiniowano parametr IDZ dla kolejnego eDokument";
			case 4259:
				return "Nieprawidłowy rozmiar adresu url";
			case 4260:
				return "Nieprawidłowy rodzaj certyfikatu";
			case 4271:
				return "Nieprawidłowy rozmiar odcisku";
			case 4272:
				return "Pusty adres URL";
			case 4273:
				return "Nie ma skonfigurowanego adresu serwera";
			case 4275:
				return "Nieudana próba połączenia testowego";
			case 4276:
				return "Brak grafiki do wysłania";
			case 4277:
				return "Nieprawidłowe pole IDZ";
			// Fallback for any code not listed above. The bundle pattern is expected to contain
			// %d, into which the code is placed. String.format ignores extra arguments, so if the
			// pattern has no %d the number is dropped from the text. A pattern with a non-numeric
			// specifier would throw instead. For example, code 9999 gives the pattern's text with
			// 9999 in place of %d.
			default:
				return String.format(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_przyslala_nieznany_kod_bledu_%d"), code);
			}
		}

        private final int code;
		
		protected ErrorReplyException(String text) {
			int error_code = -1;
			try {
				error_code = Integer.valueOf(text);
			} catch (NumberFormatException ignored) {}
			this.code = error_code;
			this.error = new ErrorDetails(PrinterException.ErrorCode.TRANSACTION_ERROR, this.code, describeError(this.code));
		}

        protected int getCode() {
            return code;
        }

        protected PrinterException.ErrorInfo getInfo() {
            return error;
        }

        @Override
        public String getMessage() {
            return error.getDescription();
        }
	}


    protected enum ProtocolError {
        PROTO_00_ERR_OK,
        PROTO_01_ERR_CMD_UNKNOWN,
        PROTO_02_ERR_CMD_MANDATORY_FIELDS,
        PROTO_03_ERR_DATA_CONVERSION,
        PROTO_04_ERR_TOKEN_INVALID,
        PROTO_05_ERR_CRC_INVALID,
        PROTO_06_ERR_FLD_INVALID,
        PROTO_07_ERR_CMD_LENGTH,
        PROTO_08_ERR_TOKEN_LENGTH,
        PROTO_09_ERR_CRC_LENGTH,
        PROTO_10_ERR_DATA_LENGTH,
        PROTO_11_ERR_INPUT_BUFFER_OVERRUN,
        PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN,
        PROTO_13_ERR_TOKEN_NOT_FOUND,
        PROTO_14_ERR_INPUT_QUEUE_FULL,
        PROTO_15_ERR_SYNTAX,
        PROTO_99_UNKNOWN
    }

    protected class Response {
        protected final byte[] raw;
        protected final String name;
        protected final ResponseField[] fields;

        protected Response() {
            this.raw = new byte[0];
            this.name = "";
            this.fields = new ResponseField[0];
        }

        protected Response(byte[] raw) throws ErrorReplyException, ProtocolFailure {
            this.raw = raw;
            logFine("DF:", toString(), 0);

            if ((raw.length < 7) || (raw[0] != 2) || (raw[raw.length - 1] != 3)) {
                throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
            }

            String h[] = StringUtils.split(new String(
                    StringUtils.subArray(raw, 1, raw.length - 2), 0), "\t");
            if (h.length < 2) {
                throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
            }

            this.name = h[0];
            // the last element is the checksum, the one before it carries the printer status
            String status = h[h.length - 2];
            this.fields = new ResponseField[h.length - 2];
            for (int i = 1; i <= fields.length; ++i) {
                fields[i - 1] = new ResponseField(h[i]);
            }

            if (name.equals("ERR")) {
                ResponseField errField = findField("?");
                if (errField != null) {
                    throw new ProtocolFailure(errField.valueAfter("?"));
                }
                throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
            }

            if (status.startsWith("?")) {
                throw new ErrorReplyException(status.substring(1));
            }
        }

        protected String getName() {
            return name;
        }

        protected ResponseField findField(String name) {
            for (ResponseField field : fields) {
                if (field.value.startsWith(name)) {
                    return field;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return new String(raw, 0)
                    .replaceAll("\u0002", "[STX]")
                    .replaceAll("\u0003", "[ETX]")
                    .replaceAll("\t", "[TAB]")
                    .replaceAll("\n", "[LF]");
        }
    }

    protected class ResponseField {
        protected final String value;

        protected ResponseField(String value) {
            this.value = value;
        }

        protected boolean isTrue(String name) {
            return valueAfter(name).equals("T");
        }

        protected String valueAfter(String name) {
            return value.substring(name.length());
        }

        protected CalendarDate asDate(String name) throws PrinterException {
            try {
                return DateUtils.fromDate(new SimpleDateFormat("yyyy-MM-dd;HH:mm").parse(valueAfter(name)));
            } catch (ParseException e) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), e);
            }
        }

        protected Decimal asDecimal(String name) throws PrinterException {
            try {
                return Amounts.parse(valueAfter(name));
            } catch (NumberFormatException e) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nieprawidlowa_wartosc_parametru_odebranego_z_drukarki"), e);
            }
        }

        @Override
        public String toString() {
            return value;
        }
    }

    protected class ProtocolFailure extends Exception {
        private final ProtocolError error;
        private final ErrorDetails details;

        protected ProtocolFailure(String code) {
            ProtocolError error;
            try {
                error = fromCode(Integer.valueOf(code));
            } catch (NumberFormatException e) {
                error = ProtocolError.PROTO_99_UNKNOWN;
            }
            this.error = error;
            this.details = new ErrorDetails(PrinterException.ErrorCode.TRANSACTION_ERROR, numberOf(this.error), messageOf(this.error));
        }

        protected ProtocolFailure(ProtocolError error) {
            this.error = error;
            this.details = new ErrorDetails(PrinterException.ErrorCode.TRANSACTION_ERROR, numberOf(error), messageOf(error));
        }

        private int numberOf(ProtocolError error) {
            int r;
            switch (error) {
                case PROTO_00_ERR_OK:
                    r = 0;
                    break;
                case PROTO_01_ERR_CMD_UNKNOWN:
                    r = 1;
                    break;
                case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
                    r = 2;
                    break;
                case PROTO_03_ERR_DATA_CONVERSION:
                    r = 3;
                    break;
                case PROTO_04_ERR_TOKEN_INVALID:
                    r = 4;
                    break;
                case PROTO_05_ERR_CRC_INVALID:
                    r = 5;
                    break;
                case PROTO_06_ERR_FLD_INVALID:
                    r = 6;
                    break;
                case PROTO_07_ERR_CMD_LENGTH:
                    r = 7;
                    break;
                case PROTO_08_ERR_TOKEN_LENGTH:
                    r = 8;
                    break;
                case PROTO_09_ERR_CRC_LENGTH:
                    r = 9;
                    break;
                case PROTO_10_ERR_DATA_LENGTH:
                    r = 10;
                    break;
                case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
                    r = 11;
                    break;
                case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
                    r = 12;
                    break;
                case PROTO_13_ERR_TOKEN_NOT_FOUND:
                    r = 13;
                    break;
                case PROTO_14_ERR_INPUT_QUEUE_FULL:
                    r = 14;
                    break;
                case PROTO_15_ERR_SYNTAX:
                    r = 15;
                    break;
                default:
                    r = 99;
                    break;
            }
            return r;
        }

        private ProtocolError fromCode(int code) {
            ProtocolError r;
            switch (code) {
                case 0:
                    r = ProtocolError.PROTO_00_ERR_OK;
                    break;
                case 1:
                    r = ProtocolError.PROTO_01_ERR_CMD_UNKNOWN;
                    break;
                case 2:
                    r = ProtocolError.PROTO_02_ERR_CMD_MANDATORY_FIELDS;
                    break;
                case 3:
                    r = ProtocolError.PROTO_03_ERR_DATA_CONVERSION;
                    break;
                case 4:
                    r = ProtocolError.PROTO_04_ERR_TOKEN_INVALID;
                    break;
                case 5:
                    r = ProtocolError.PROTO_05_ERR_CRC_INVALID;
                    break;
                case 6:
                    r = ProtocolError.PROTO_06_ERR_FLD_INVALID;
                    break;
                case 7:
                    r = ProtocolError.PROTO_07_ERR_CMD_LENGTH;
                    break;
                case 8:
                    r = ProtocolError.PROTO_08_ERR_TOKEN_LENGTH;
                    break;
                case 9:
                    r = ProtocolError.PROTO_09_ERR_CRC_LENGTH;
                    break;
                case 10:
                    r = ProtocolError.PROTO_10_ERR_DATA_LENGTH;
                    break;
                case 11:
                    r = ProtocolError.PROTO_11_ERR_INPUT_BUFFER_OVERRUN;
                    break;
                case 12:
                    r = ProtocolError.PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN;
                    break;
                case 13:
                    r = ProtocolError.PROTO_13_ERR_TOKEN_NOT_FOUND;
                    break;
                case 14:
                    r = ProtocolError.PROTO_14_ERR_INPUT_QUEUE_FULL;
                    break;
                case 15:
                    r = ProtocolError.PROTO_15_ERR_SYNTAX;
                    break;
                default:
                    r = ProtocolError.PROTO_99_UNKNOWN;
                    break;
            }
            return r;
        }

        private String messageOf(ProtocolError error) {
            String r;
            switch (error) {
                case PROTO_00_ERR_OK:
                    r = "OK";
                    break;
                case PROTO_01_ERR_CMD_UNKNOWN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nierozpoznana_komenda");
                    break;
                case PROTO_02_ERR_CMD_MANDATORY_FIELDS:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Brak_obowiazkowego_pola");
                    break;
                case PROTO_03_ERR_DATA_CONVERSION:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_konwersji_pola_(np._przeslana_zostala_wartosc_z_przecinkiem_w_polu_ktorego_wartosc_przesyla_sie_w_czesciach_setnych_np._12,34_zamiast_1234,_lub_przekroczony_zakres_danych)");
                    break;
                case PROTO_04_ERR_TOKEN_INVALID:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Bledny_token");
                    break;
                case PROTO_05_ERR_CRC_INVALID:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zla_suma_kontrolna");
                    break;
                case PROTO_06_ERR_FLD_INVALID:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Puste_pole_(kolejno_dwa_tabulatory)");
                    break;
                case PROTO_07_ERR_CMD_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_nazwy_rozkazu");
                    break;
                case PROTO_08_ERR_TOKEN_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_tokena");
                    break;
                case PROTO_09_ERR_CRC_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_sumy_kontrolnej");
                    break;
                case PROTO_10_ERR_DATA_LENGTH:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niewlasciwa_dlugosc_pola_danych");
                    break;
                case PROTO_11_ERR_INPUT_BUFFER_OVERRUN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zapelniony_bufor_odbiorczy");
                    break;
                case PROTO_12_ERR_CMD_IMMEDIATE_FORBIDDEN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_mozna_wykonac_rozkazu_w_trybie_natychmiastowym");
                    break;
                case PROTO_13_ERR_TOKEN_NOT_FOUND:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Nie_znaleziono_rozkazu_o_podanym_tokenie");
                    break;
                case PROTO_14_ERR_INPUT_QUEUE_FULL:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Zapelniona_kolejka_wejsciowa");
                    break;
                case PROTO_15_ERR_SYNTAX:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_budowy_ramki");
                    break;
                case PROTO_99_UNKNOWN:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.PC-POS_Drukarka_nie_odpowiada_lub_odpowiada_nieprawidlowo");
                    break;
                default:
                    r = MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niezidentyfikowany_kod_bledu");
            }
            return r;
        }

        protected PrinterException.ErrorInfo getInfo() {
            return details;
        }

        @Override
        public String getMessage() {
            return error.toString();
        }
    }


    // ---------------------------------------------------------------------------------


    // characters the printer cannot print are replaced with '_'
    @Override
    protected String encodeText(String text) {
        return StringUtils.convert(text, StringUtils.Encoding.UTF8, StringUtils.Encoding.WINDOWS).replaceAll("[^\\x20-\\xFF^\\x0A^\\x0D]", "_");
    }


    // ---------------------------------------------------------------------------------


    public boolean supportsText() {
        return true;
    }

    public boolean supportsBarcodes() {
        return true;
    }

    protected void printBarcode(int form, String text) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param barcodeParam = new Param("bc", text);

        Command frame = new Command("formbarcode", formParam, barcodeParam);
        sendCommand(frame);
    }

    protected void printQrCode(int form, String text) throws PrinterException {

        int size = text.length() > 20 ? 4 : 8;
        Param pxParam = new Param("px", size);
        Param txParam = new Param("tx", text);

        Command frame = new Command("qrcode", txParam, pxParam); // CREATE QR CODE IN CORE
        sendCommand(frame);

        Param formParam = new Param("fn", form);
        frame = new Command("formbarcode2d", formParam); // USE QR CODE FROM CORE
        sendCommand(frame);
    }

    protected void printFormText(int form, int line, String... texts) throws PrinterException {

        StringBuilder text = new StringBuilder();

        for (String s : texts) {
            s = s.length() == 0 ? " " : s;
            text.append(s);
            text.append("\n");
        }

        if (text.toString().endsWith("\n")) {
            text.deleteCharAt(text.length() - 1);
        }

        Param textParam = new Param("s1", text.toString());
        Param formParam = new Param("fn", form);
        Param lineParam = new Param("fl", line);

        Command frame;

        if (texts.length == 0) {
            frame = new Command("formline", formParam, lineParam);
        } else {
            frame = new Command("formline", textParam, formParam, lineParam);
        }

        sendCommand(frame);
    }

    protected void printFormImage(int form, String name) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param imParam = new Param("no", name);

        Command frame = new Command("formimage", formParam, imParam);
        sendCommand(frame);
    }

    protected void printFormLine(int form, int line, boolean wide, boolean tall, String... texts) throws PrinterException {

        StringBuilder text = new StringBuilder();

        for (String s : texts) {
            s = s.length() == 0 ? " " : s;
            text.append(s);
            text.append("\n");
        }

        if (text.toString().endsWith("\n")) {
            text.deleteCharAt(text.length() - 1);
        }

        Param textParam = new Param("s1", text.toString());
        Param formParam = new Param("fn", form);
        Param lineParam = new Param("fl", line);
        Param widthParam = new Param("sw", wide);
        Param heightParam = new Param("sh", tall);

        Command frame;

        if (texts.length == 0) {
            frame = new Command("formline", formParam, lineParam);
        } else {
            frame = new Command("formline", textParam, formParam, lineParam, widthParam, heightParam);
        }

        sendCommand(frame);
    }

    protected void printFormCommand(int form, int cmd) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param cmdParam = new Param("cm", cmd);

        Command frame = new Command("formcmd", formParam, cmdParam);
        sendCommand(frame);
    }

    protected void beginForm(int form, int type) throws PrinterException {

        Param formParam = new Param("fn", form);
        Param typeParam = new Param("fh", type);

        Command frame = new Command("formstart", formParam, typeParam);
        sendCommand(frame);
    }

    protected void endForm(int form) throws PrinterException {

        Param formParam = new Param("fn", form);

        Command frame = new Command("formend", formParam);
        sendCommand(frame);
    }

    protected void printCardInfo(int form, TransactionData transactionData) throws PrinterException {

        if (transactionData.getAtc().length() != 0) {
            printFormText(form, 36, StringUtils.truncate(transactionData.getAtc(), 33));
        }

        if (transactionData.getResponseCode().length() != 0) {
            printFormText(form, 37, StringUtils.truncate(transactionData.getResponseCode(), 35));
        }

        if (transactionData.getCurrencyName().length() != 0) {
            printFormText(form, 38, StringUtils.truncate(transactionData.getCurrencyName(), 35));
        }

        if (transactionData.getErrorMessage().length() != 0) {
            printFormText(form, 40, StringUtils.truncate(transactionData.getErrorMessage(), 35));
        }

        if (transactionData.getCardNumberMasked().length() != 0) {
            printFormText(form, 41, StringUtils.truncate(transactionData.getCardNumberMasked(), 35));
        }
    }

    // -----------------------------------------------------------------------------


    public int getMaxLength() {
        return 250;
    }


    // -----------------------------------------------------------------------------


    @Override
    public void printCancellation(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {

        if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
            printSignatureCheck(transactionData, merchantCopy);
            return;
        }

        try {
            if (transactionData.getLanguage().compareTo("R") == 0) {
                beginForm(22, 3);
            } else {
                beginForm(22, 0);
            }
            try {
                printShortReceipt(22, transactionData);

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(22, 22);
                } else {
                    printFormText(22, 21);
                }

                printFormCommand(22, 0);
                printFormCommand(22, 0);
                printFormText(22, 25);
                printFormText(22, 26);
                printFormCommand(22, 0);

                if (merchantCopy) {
                    printFormText(22, 30);
                } else {
                    printFormText(22, 29);
                }
                printFormCommand(22, 0);
                printCardInfo(22, transactionData);
                printOperationDate(22, transactionData);

                if (transactionData.getProcessorName() != null && transactionData.getProcessorName().length() > 0) {
                    printFormText(22, 14, "Operator: " + transactionData.getProcessorName());
                }

            } finally {
                endForm(22);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printSummary(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {

        if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
            printSignatureSlip(transactionData, merchantCopy);
            return;
        }

        try {
            if (transactionData.getLanguage().compareTo("R") == 0) {
                beginForm(22, 3);
            } else {
                beginForm(22, 0);
            }
            try {
                printShortReceipt(22, transactionData);

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(22, 22);
                } else {
                    printFormText(22, 21);
                }

                if (transactionData.getInvoiceNumber() != null && transactionData.getInvoiceNumber().length() > 0) {

                    printFormCommand(22, 0);

                    String[] split = StringUtils.wrap(transactionData.getInvoiceNumber(), 31);
                    for (String str : split) {
                        printFormText(22, 14, encodeText(str));
                    }

                    printFormCommand(22, 0);
                }

                printFormCommand(22, 0);
                printFormText(22, 14, encodeText(" Transakcja potwierdzona       "));

                if (transactionData.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printFormText(22, 14, encodeText("  Karta bezstykowa             "));
                    printFormCommand(22, 0);
                }

                if (merchantCopy) {
                    printFormText(22, 30);
                } else {
                    printFormText(22, 29);
                }
                printFormCommand(22, 0);
                printCardInfo(22, transactionData);
                printOperationDate(22, transactionData);

                if (transactionData.getProcessorName() != null && transactionData.getProcessorName().length() > 0) {
                    printFormText(22, 14, "Operator: " + transactionData.getProcessorName());
                }

            } finally {
                endForm(22);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printSignatureSlip(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, false);
                String invoice = transactionData.getInvoiceNumber();
                if (invoice != null && transactionData.getInvoiceNumber().length() > 0) {

                    printFormText(3, 0, "", "");

                    String[] split = StringUtils.wrap(transactionData.getInvoiceNumber(), 31);
                    for (String str : split) {
                        printFormText(3, 0, "", encodeText(str));
                    }
                }

                printFormText(3, 0, "", "");

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(3, 0, "", encodeText("    Signature not required     "));
                }

                if (transactionData.getVerificationMethod() == TransactionData.CardholderVerification.CONTACTLESS) {
                    printFormText(3, 0, "", encodeText("    Contactless                "));
                    printFormText(3, 0, "", "");
                }

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printSignatureCheck(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, false);

                printFormText(3, 0, "", "");

                if (merchantCopy) {
                    printFormText(3, 0, "", encodeText("   Signature is correct  "));
                    printFormText(3, 0, "", "");
                } else {
                    printFormText(3, 0, "", "");
                    printFormText(3, 0, "", encodeText(" ....................... "));
                    printFormText(3, 0, "", encodeText("   Cardholder signature  "));
                    printFormText(3, 0, "", "");
                }

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printPinSlip(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, false);

                printFormText(3, 0, "", "");

                if (transactionData.getLanguage().compareTo("R") == 0) {
                    printFormText(3, 0, "", encodeText("    Signature not required     "));
                }

                printFormText(3, 0, "", encodeText("       PIN Verified      "));
                printFormText(3, 0, "", "");

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    @Override
    public void printCopy(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {

        if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
            printCardSlip(transactionData, merchantCopy);
            return;
        }

        try {
            beginForm(22, 4);
            try {

                String waitMessage = StringUtils.truncate(encodeText(transactionData.getMessage()), 7);
                printFormText(22, 0, String.valueOf(transactionData.getTimeoutSeconds()), waitMessage);
                printFormCommand(22, 0);
                printFormText(22, 5, StringUtils.padRight(String.valueOf(transactionData.getRetryCount()), 19, ' '));

                printFormText(22, 23);
                printFormCommand(22, 0);

                if (merchantCopy) {
                    printFormText(22, 30);
                } else {
                    printFormText(22, 29);
                }
                printFormCommand(22, 0);
                printCardInfo(22, transactionData);
                printOperationDate(22, transactionData);

            } finally {
                endForm(22);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    public void printCardSlip(TransactionData transactionData, boolean merchantCopy) throws PaymentProcessException {
        try {
            beginForm(3, 0);
            try {
                printFullReceipt(3, transactionData, true);

                printFormText(3, 0, "", "");

                if (transactionData.getMerchantName() != null && transactionData.getMerchantName().length() > 0) {
                    String[] split = StringUtils.wrap(transactionData.getMerchantName(), 26);

                    for (String str : split) {
                        printFormText(3, 0, "", str);
                    }

                    printFormText(3, 0, "", "");
                }

                printEmvTagsAndCopy(3, transactionData, merchantCopy);

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new PaymentProcessException(ex.getMessage(), ex);
        }
    }

    // -----------------------------------------------------------------------------

    @Override
    public void printSale(FiscalPrinter.Cashier receipt, String salesmanTitle, String shiftTitle, String operatorTitle, FiscalPrinter.Payment[] payLabels) throws PrinterException {
        printPayments(false, receipt, salesmanTitle, shiftTitle, operatorTitle, payLabels);
    }

    @Override
    public void printPeriodicReport(CalendarDate start, CalendarDate end, FiscalPrinter.ReportType type) throws PrinterException {
        getClock();
        Param fdp = new Param("fd", start, true);
        Param tdp = new Param("td", end, true);
        Param sup = new Param("su", type == FiscalPrinter.ReportType.SUMMARY);
        Command frame = new Command("periodicrepbydates", fdp, tdp, sup);
        readReplyWaiting(frame, 60000);
        try {
            getClock();
        } catch (Exception ignore) {}
    }

    @Override
    public void printPaymentWithMethods(FiscalPrinter.Cashier receipt, String salesmanTitle, String shiftTitle, String operatorTitle, FiscalPrinter.Payment[] payLabels) throws PrinterException {
        printPayments(true, receipt, salesmanTitle, shiftTitle, operatorTitle, payLabels);
    }

    @Override
    public void printDailyReport(FiscalPrinter.Payment2[] entries, FiscalPrinter.Cashier receipt, String pluItem) throws PrinterException {
        getClock();
        Param fdp = new Param("da", DateUtils.now(), true);
        Command frame = new Command("dailyrep", fdp);
        readReplyWaiting(frame, 60000);
        try {
            getClock();
        } catch (Exception ignore) {}
    }

    @Override
    public void applyCoupon(Coupon coupon, String couponDescriptionTitle) throws CouponException {

        try {
            beginForm(42, 2);

            Param barcodeParam = new Param("bc", coupon.getNumber());
            sendCommand(new Command("ftrcfg", barcodeParam));

            String startDate = coupon.getStartDate() != null ? coupon.getStartDate().format2("dd-MM-yyyy") : "-";
            String endDate = coupon.getEndDate() != null ? coupon.getEndDate().format2("dd-MM-yyyy") : "-";

            printFormText(42, 3, encodeText(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.wazny_od_") + startDate
                    + MessageBundle.getInstance().getText("TFiscalPrinterCombo101._do_") + endDate));

            printFormText(42, 8, "", couponDescriptionTitle);

            if (coupon.getDescription() != null && coupon.getDescription().length()>0) {
                printFormText(42, 10, encodeText(StringUtils.truncate(coupon.getDescription().replaceAll("\n", " "), 35)));
            }

            if (coupon.getValueType() == Coupon.ValueType.procent) {
                printFormText(42, 35, coupon.getAmount().format("0.00") + " %");
            } else {
                printFormText(42, 35, coupon.getAmount().format("0.00") + (coupon.getCurrency() != null && coupon.getCurrency().length() > 0 ? " " + coupon.getCurrency() : " PLN"));
            }

            endForm(42);
        } catch (PrinterException ex) {
            throw new CouponException(ex.getMessage(), ex, false);
        }
    }

    @Override
    public void printTransportOrder(TransportOrder.CustomerAddress customer, String kitchenOrderNumber, String driverName, boolean pickup, boolean changed, CalendarDate deliveryDate, OrderType orderType, String phoneNumber) throws ItemProcessingException {

        try {
            beginForm(3, 0);
            try {
                printFormCommand(3, 0);

                if (orderType == OrderType.EAT_IN) {
                    printFormText(3, 0, "", encodeText("        NA MIEJSCU        "));
                } else if (orderType == OrderType.TAKEAWAY) {
                    printFormText(3, 0, "", encodeText("         NA WYNOS         "));
                } else if (pickup) {
                    printFormText(3, 0, "", encodeText("      ODBI\u00d3R W\u0141ASNY      "));
                } else {
                    printFormText(3, 0, "", encodeText("   ZLECENIE TRANSPORTU    "));
                }

                if (changed) {
                    printFormText(3, 0, "", encodeText("     NAST\u0104PI\u0141Y ZMIANY     "));
                }

                printFormText(3, 0, "", StringUtils.padLeft(DateUtils.now().format2("dd.MM.yyyy HH:mm"), 26, ' '));

                if (deliveryDate != null) {
                    printFormText(3, 0, "", StringUtils.pad("Data dostawy:", 26, 26, ' '));
                    printFormText(3, 0, "", StringUtils.truncate(deliveryDate.format2("dd.MM.yyyy HH:mm"), 26));
                }

                printFormText(3, 0, "", "");

                if (customer != null && customer.getCustomerName() != null) {
                    printFormText(3, 0, "", StringUtils.pad("Nazwa klienta:", 26, 26, ' '));
                    printFormText(3, 0, "", StringUtils.truncate(encodeText(customer.getCustomerName()), 26));
                }

                if (driverName != null && driverName.length() > 0) {
                    printFormText(3, 0, "", StringUtils.pad("Nazwa kierowcy:", 26, 26, ' '));
                    printFormText(3, 0, "", StringUtils.truncate(encodeText(driverName), 26));
                }

                if (driverName == null && phoneNumber != null) {
                    printFormText(3, 0, "", StringUtils.pad("Numer telefonu:", 26, 26, ' '));
                    printFormText(3, 0, "", phoneNumber);
                } else if (customer != null && customer.getPhoneNumber() != null) {
                    printFormText(3, 0, "", StringUtils.pad("Numer telefonu:", 26, 26, ' '));
                    printFormText(3, 0, "", customer.getPhoneNumber());
                }

                String street;
                if (customer != null && customer.getStreetBuildingApartment() != null) {
                    street = customer.getStreetBuildingApartment() + "\n";
                } else {
                    street = "";
                }
                String address = customer != null && customer.getCity() != null ? street + customer.getCity() : street;

                printFormText(3, 0, "", StringUtils.pad("Adres:", 26, 26, ' '));
                String[] split = StringUtils.wrap(address, 26);
                for (String str : split) {
                    printFormText(3, 0, "", encodeText(str));
                }

                if (kitchenOrderNumber != null && kitchenOrderNumber.length() > 0) {
                    printFormText(3, 0, "", "");
                    printFormText(3, 0, "", encodeText(String.format("Zam\u00f3wienie kuchenne:%-6s", kitchenOrderNumber)));
                }

            } finally {
                endForm(3);
            }
        } catch (PrinterException ex) {
            throw new ItemProcessingException(ex.getMessage(), ex);
        }
    }

    // -----------------------------------------------------------------------------


    protected void applyDiscount(FiscalPrinter.Discount d) throws PrinterException {

        if (!d.getValue().isZero()) {

            Decimal total;
            ReceiptState r = (ReceiptState) currentTransaction;

            if (d.getType() == FiscalPrinter.DiscountType.RATE) {
                total = Amounts.ONE;
                Param rateParam = new Param("rp", StringUtils.formatAmount(d.getValue(), 2));
                Command frame = new Command("trdiscntbill", rateParam);
                sendCommand(frame);
                total = applyDiscount(total, r.amount, d, getDiscountMode());
            } else if (d.getType() == FiscalPrinter.DiscountType.VALUE) {
                Param rateParam = new Param("rw", StringUtils.formatAmount(d.getValue(), 2));
                Command frame = new Command("trdiscntbill", rateParam);
                sendCommand(frame);
                total = r.amount.subtract(d.getValue());
            } else {
                return; // UNKNOWN DISCOUNT TYPE
            }

            r.amount = total;
        }
    }

    @Override
    public void handleItem(Item item) throws KitchenOrderException {
        try {
            beginForm(3, 0);
            try {
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", encodeText("   ZAMÓWIENIE KUCHENNE    "));
                printFormText(3, 0, "", "");
                boolean orderAllSeats = true;
                if (item.getPrinterNumber() != -1) {
                    orderAllSeats = false;
                }
                printFormText(3, 0, "", "Kasa: " + (!orderAllSeats ? "" + item.getSeatNumber() : "Kuchnia"));
                printFormText(3, 0, "", "Dok.: " + item.getDescriptionText());
                printFormText(3, 0, "", "Czas: " + item.getKitchenTime().format2("HH:mm:ss"));
                if (item.getProductInfo() == OrderType.EAT_IN) {
                    printFormText(3, 0, "", encodeText("Na miejscu"));
                } else if (item.getProductInfo() == OrderType.TAKEAWAY) {
                    printFormText(3, 0, "", encodeText("Na wynos"));
                } else if ((item.getParentUuid() != null) && (item.getParentUuid().length() > 0)) {
                    if (item.getParentUuid().toLowerCase().equals("customerpickup")) {
                        printFormText(3, 0, "", encodeText("Odbiór własny"));
                    } else {
                        printFormText(3, 0, "", encodeText("Kierowca: " + item.getParentUuid()));
                    }
                }
                if ((item.getDescription2() != null) && item.getDescription2().length() > 0) {
                    printFormText(3, 0, "", encodeText("Numer pagera: " + item.getDescription2()));
                }
                printFormText(3, 0, "", "");
                printFormText(3, 0, "", !orderAllSeats
                        ? (encodeText("Zlecenie nr ") + item.getDescription1())
                        : encodeText("Wszystkie zamówienia"));
                if ((item.getComments() != null) && (item.getComments().length() > 0) && !item.getComments().equals(
                        "-1")) {
                    printFormText(3, 0, "", "Stolik nr " + item.getComments());
                }
                printFormText(3, 0, "", ((item.getDescription5() != null) && (item.getDescription5()
                        .length() > 0))
                        ? encodeText(item.getDescription5()) : "");
                boolean isRemove = false;
                if (item.isDeleted()) {
                    isRemove = true;
                    printFormText(3, 0, "", "Anulowano");
                }
                if (!item.isDeleted() && item.isFinalized()) {
                    printFormText(3, 0, "",
                            encodeText("Zaktualizowano nr stolika"));
                }
                if (item.isChanged() && !item.isDeleted()) {
                    printFormText(3, 0, "", encodeText("Nastąpiły zmiany"));
                }
                if (item.isFormulaItem()) {
                    printFormText(3, 0, "", encodeText("Przerwa w łączności"));
                }

                printFormText(3, 0, "", "");
                printFormText(3, 0, "---", StringUtils.padTo("", 26, 26, '-'));
                printFormText(3, 0, "---",
                        encodeText(" PRODUKT          | ILOŚĆ "));
                printFormText(3, 0, "---", StringUtils.padTo("", 26, 26, '-'));
                item.clearChanges();
                int lastGroup = 0;
                for (int i = 0; i < item.getPriority(); i++) {
                    boolean isInItem = false;
                    for (int j = 0; j < item.getItems().length; j++) {
                        if (item.getItem(i).getDescription1() != null) {
                            if (item.getItem(i).getDescription1().equals(item.getItems()[j].getDescription1())) {
                                isInItem = true;
                            }
                        }
                    }
                    String[] modifiers = item.getItem(i).getGastroComments();
                    final int group = item.getItem(i).getItemOrder();
                    String itemName = encodeText(item.getItem(i).getName());
                    if (item.getItem(i).isChanged()) {
                        if (!isInItem) {
                            itemName = "# " + itemName;
                        }
                    }
                    if (item.getItem(i).isFormulaItem()) {
                        itemName = "-" + itemName;
                    } else if (item.getItem(i).isStorno()) {
                        itemName = "-" + itemName;
                    }
                    String itemPriceS = "";
                    String itemPriceStatus = "";
                    if (item.getItem(i).getPrice() != null) {
                        if ((item.getItem(i).isStorno() && "Normal".equals(item.getItem(i).getStornoType())) || isRemove) {
                            itemPriceS = "anu.";
                        } else {
                            if (!isInItem) {
                                if (item.getItem(i).getItemId() != -6) {
                                    Decimal itemPrice = item.getItem(i).getPrice();
                                    if (item.isChanged()) {
                                        itemPriceStatus = itemPrice.isPositive() ? "+" : "-";
                                        if (itemPrice.isNegative()) {
                                            itemPrice = itemPrice.negate();
                                        }
                                    }
                                    itemPriceS = itemPrice.format("0.00");
                                }
                            } else {
                                itemPriceS = "wyk.";
                            }
                        }
                    }
                    if (group != lastGroup) {
                        if (group != 0) {
                            if (group == 999) {
                                if (lastGroup != 0) {
                                    String header = StringUtils.center("-", 26, ' ');
                                    printFormText(3, 0, "", header);
                                }
                            } else {
                                String header = StringUtils.center("- " + group + " -", 26, ' ');
                                printFormText(3, 0, "", header);
                            }
                        }
                    }
                    String itemNameS = StringUtils.padTo(itemName.trim(), 18, 18, ' ');
                    itemPriceStatus = " " + itemPriceStatus;
                    itemNameS += itemPriceStatus + StringUtils.padLeft(itemPriceS, 8 - itemPriceStatus.length(), ' ');
                    printFormText(3, 0, "", encodeText(itemNameS));
                    String note = item.getItem(i).getCommentsToItem();
                    if (note != null) {
                        if (note.length() > 0) {
                            String[] rawNote = StringUtils.wrapLines(note, 22);
                            String spacer = "  - ";
                            for (int j = 0; j < rawNote.length; j++) {
                                rawNote[j] = rawNote[j].replaceAll("(\\r|\\n)", "");
                                rawNote[j] = spacer + encodeText(rawNote[j]);
                                rawNote[j] = StringUtils.padTo(rawNote[j], 26, 26, ' ');
                                printFormText(3, 0, "", rawNote[j]);
                                spacer = "    ";
                            }
                        }
                    }
                    if (!item.getItem(i).isStorno()) {
                        if (modifiers != null) {
                            for (int j = 0; j < modifiers.length; j++) {
                                itemName = "  * " + encodeText(modifiers[j].replaceAll("(\\r|\\n)", ""));
                                itemName = StringUtils.padTo(itemName, 26, 26, ' ');
                                printFormText(3, 0, "", itemName);
                            }
                        }
                    }
                    lastGroup = group;
                }
                printFormText(3, 0, "---", StringUtils.padTo("", 26, 26, '-'));
                if ((item.getDescription4() != null) && (item.getDescription4().length() > 0)) {
                    if (item.isMelviLixItem()) {
                        printFormText(3, 0, "", "# Komentarz");
                    } else {
                        printFormText(3, 0, "", "Komentarz");
                    }
                    String[] lines = StringUtils.wrapLines(encodeText(item.getDescription4()), 26);
                    for (String s : lines) {
                        printFormText(3, 0, "", s);
                    }
                }
                printFormText(3, 0, "", "");
            } finally {
                endForm(3);
            }
        } catch (PrinterException e) { throw new KitchenOrderException("Błąd podczas wydruku zamówienia kuchennego", e); }
    }

    protected Response readReply(Command request, int timeout) throws PrinterException {
        ensureConnected();
        int oldTimeout = context.getTimeout();
        context.setTimeout(timeout);
        try {
            int cnt = 0;
            while (true) {
                try {
                    logFine("PC:", request.toString(), 0);
                    context.write(request.encode(), true);
                    byte ch = 0;
                    StringBuilder line = new StringBuilder();
                    while (true) {
                        try {
                            ch = context.get();
                        } catch (Exception ignored) {
                        }
                        if (context.getLastReadCount() == 0) {
                            break;
                        }
                        if (ch == 2) {
                            line.setLength(0);
                        }
                        line.append((char) ch);
                        if (ch == 0x03) {
                            return new Response(StringUtils.toBytes(line.toString()));
                        }
                    }
                    logFine("DF:", line.toString(), 0);
                    logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
                    // whether or not the printer was unblocked, the command is sent again (up to three attempts)
                    checkPrinterStatus();
                    throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
                } catch (ProtocolFailure e) {
                    if (++cnt >= 3) {
                        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e.getInfo(), e);
                    }
                }
            }
        } catch (CommException e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"), e);
        } catch (ErrorReplyException e) {
            if (e.getCode() == 0x9CA || e.getCode() == 0x80E) {
                sendCommand(new Command("prncancel"));
            }
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), e.getInfo(), e);
        } finally {
            context.setTimeout(oldTimeout);
        }
    }

    @Override
    public void operatorLogOn(Cashier user, String password) throws PrinterException {
        String name = StringUtils.truncate(encodeText(getCashierName(user)), 32);
        Param na = new Param("na", name);
        Param nk = new Param("nk", StringUtils.truncate(password, 8));
        Param dr = new Param("dr", printCashierLogins);
        Command frame = new Command("login", na, nk, dr);
        sendCommand(frame);
    }

    protected Response readReplyWaiting(Command request, int timeout) throws PrinterException {
        ensureConnected();
        int oldTimeout = context.getTimeout();
        context.setTimeout(timeout);
        try {
            try {
                logFine("PC:", request.toString(), 0);
                context.write(request.encode(), true);
                byte ch;
                StringBuilder line = new StringBuilder();
                while (true) {
                    ch = context.get();
                    if (context.getLastReadCount() == 0) {
                        // no reply: fail unless the printer reports itself busy, then wait until it is free
                        Response r = sendCommand("sdev");
                        if ((r.findField("ds").asDecimal("ds").intValue() != 0) || r.findField("qe").isTrue("qe")) {
                            checkPrinterStatus();
                            logFine("DF:", line.toString(), 0);
                            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
                            throw new ProtocolFailure(ProtocolError.PROTO_99_UNKNOWN);
                        }
                        while (r.findField("ds").asDecimal("ds").intValue() == 0 && !r.findField("qe").isTrue("qe")) {
                            logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_zajeta,_wydluzono_czas_oczekiwania_o_5_sekund"), 0);
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            r = sendCommand("sdev");
                        }
                        try {
                            context.setTimeout(500);
                            ch = context.get();
                            if ((context.getLastReadCount() == 0) || (ch != 2)) {
                                return null;
                            }
                        } catch (Exception ignored) {
                            return null;
                        }
                    }
                    if (ch == 2) {
                        line.setLength(0);
                    }
                    line.append((char) ch);
                    if (ch == 0x03) {
                        return new Response(StringUtils.toBytes(line.toString()));
                    }
                }
            } catch (ProtocolFailure e) {
                throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"),
                        e.getInfo(), e);
            }
        } catch (CommException e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_komunikacji_z_drukarka"),
                    e);
        } catch (ErrorReplyException e) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"),
                    e.getInfo(), e);
        } finally {
            context.setTimeout(oldTimeout);
        }
    }

    protected int findVatRateIndex(VatRate vat) throws PrinterException {
        if (vatRates[0] == null) {
            throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Lista_stawek_VAT_nie_zostala_sciagnieta_z_drukarki"));
        }
        for (int i = 0; i < vatRates.length; i++) {
            if (vat.isExempt() && vatRates[i].equals(Amounts.fromInt(100))) {
                return i;
            }
            if (!vat.isExempt() && vat.getValue().equals(vatRates[i])) {
                return i;
            }
        }
        throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Niezdefiniowana_stawka_VAT"));
    }

    /**
     * When set, a printer blocked in a recoverable state (lever, cover, paper) makes the status
     * check give up at once instead of asking the operator to unblock it and polling again.
     * Nothing in this driver sets it, so the operator is always asked.
     */
    private boolean reportType;

    /**
     * Starts the footer of a receipt with a non-zero total, before its extra footer lines
     * (printExtraFooter) and the closing "trftrend" (clearTrend); the Combo HD driver calls it at
     * the same point as printFooterStart. No printer command for it is in this code, so it sends
     * nothing.
     */
    protected void findVatRateIndexReset() {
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
    public boolean isZeroTotalizersAllowed() {
        return false;
    }

    @Override
    public boolean isPackageFractionalQuantityAllowed() {
        return false;
    }

    @Override
    public void startFiscalThread() {
    }

    @Override
    public void printSubTotal() throws PrinterException {
    }

    @Override
    public void printTotalCash() throws PrinterException {
    }
}
