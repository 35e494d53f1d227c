package fiscal.printer2;

import datetime.DateUtils;
import decimal.Decimal;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import java.util.Locale;
import report.CashStatusReport;
import report.NamedAmount;
import report.PaymentEntry;
import report.SaleItem;
import report.WzEntry;

/**
 * Prints the cashier shift report on a fiscal printer form. Every line goes through printFormText
 * with the same form id and flags, padded or laid out to RECEIPT_WIDTH columns.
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

            printFormText(form, PRINT_FLAGS, StringUtils.pad(toPrinterCharset("RAPORT KASJERA"), RECEIPT_WIDTH, ' '));
            // The subtitle line is skipped both when the subtitle is null and when it is empty, so
            // no blank padded line is printed in its place.
            if (data.getSubtitle() != null && data.getSubtitle().length() > 0) {
                printFormText(form, PRINT_FLAGS, StringUtils.pad(toPrinterCharset(data.getSubtitle()), RECEIPT_WIDTH, ' '));
            }
            printFormText(form, PRINT_FLAGS, "");

            printFormText(form, PRINT_FLAGS, formatLine("Kasjer:", getCashierName(data.getCashier()), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, formatLine("Data:", DateUtils.now().format("dd.MM.yyyy HH:mm"), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, formatLine("Numer kasy:", data.getRegisterNumber(), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, formatLine("Zmianę otwarto:", data.getShiftStart().format("yyyy-MM-dd HH:mm:ss"), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, formatLine("Zmianę zamknięto:", data.getShiftEnd().format("yyyy-MM-dd HH:mm:ss"), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, "");
            printFormText(form, PRINT_FLAGS, "--------------------------------------");

            // Both statistics are derived from the shift start and end; both timestamps must be
            // non-null, since they are also formatted directly on the lines above.
            printFormText(form, PRINT_FLAGS, formatLine("Czas trwania zmiany:", ShiftStatistics.formatDuration(data.getShiftStart(), data.getShiftEnd()), RECEIPT_WIDTH));
            printFormText(form, PRINT_FLAGS, formatLine("Paragonów/godz.:", ShiftStatistics.receiptsPerHour(data.getReceiptCount(), data.getShiftStart(), data.getShiftEnd()), RECEIPT_WIDTH));

            if (detailed || data.getReceiptCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość parg. wystawionych:", String.valueOf(data.getReceiptCount()), RECEIPT_WIDTH));
            }
            if (detailed || data.getCancelledReceiptCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość parg. anulowanych:", String.valueOf(data.getCancelledReceiptCount()), RECEIPT_WIDTH));
            }
            if (detailed || data.getVoidedItemCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość pozycji wystornowanych:", String.valueOf(data.getVoidedItemCount()), RECEIPT_WIDTH));
            }
            // Items per receipt is a Decimal average rather than a count, so it is tested with
            // isZero and printed with four digits.
            if (detailed || !data.getItemsPerReceipt().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość sprz. sztuk na parg.:", data.getItemsPerReceipt().formatWithDigits(4), RECEIPT_WIDTH));
            }
            if (detailed || data.getInvoiceCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość faktur VAT wyst.:", String.valueOf(data.getInvoiceCount()), RECEIPT_WIDTH));
            }

            printFormText(form, PRINT_FLAGS, "--------------------------------------");
            // Loop variables are shared by the deposit, withdrawal and WZ loops; each loop resets
            // them before use, so no state carries between sections.
            int entryCount;
            int entryIndex;
            WzEntry e;

            // The deposits block is also printed when the total is zero but entries exist, so
            // operations that net to zero still appear with their counts.
            if (detailed || !data.getDepositsTotal().isZero() || data.getDeposits().length > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Wpłaty (ilość/wartość):", data.getDepositsTotal().format("0.00"), RECEIPT_WIDTH));
                PaymentEntry[] deposits = data.getDeposits();
                entryCount = deposits.length;
                for (entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                    PaymentEntry entry = deposits[entryIndex];
                    // Each entry line reads "count / value", e.g. 3 deposits worth 150.00 print as
                    // "3 / 150.00" after the operation name.
                    printFormText(form, PRINT_FLAGS, formatLine(lang.equalsIgnoreCase("en") ? " - " + OperationNames.getOperationName(entry.getType()) : " - " + OperationNames.getOperationNamePl(entry.getType()), Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00"), RECEIPT_WIDTH));
                }
            }

            // Same rule as for deposits: shown when detailed, when the total is non-zero, or when
            // any withdrawal entry exists.
            if (detailed || !data.getWithdrawalsTotal().isZero() || data.getWithdrawals().length > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Wypłaty (ilość/wartość):", data.getWithdrawalsTotal().format("0.00"), RECEIPT_WIDTH));
                PaymentEntry[] withdrawals = data.getWithdrawals();
                entryCount = withdrawals.length;
                for (entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                    PaymentEntry entry = withdrawals[entryIndex];
                    printFormText(form, PRINT_FLAGS, formatLine(lang.equalsIgnoreCase("en") ? " - " + OperationNames.getOperationName(entry.getType()) : " - " + OperationNames.getOperationNamePl(entry.getType()), Integer.toString(entry.getCount()) + " / " + entry.getValue().format("0.00"), RECEIPT_WIDTH));
                }
            }

            if (detailed || !data.getRetailCash().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Gotówka ze sprzedaży det.:", data.getRetailCash().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getRetailChange().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wydane reszty (sprzed. det.):", data.getRetailChange().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getTopUpCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość sprz. doładowań:", String.valueOf(data.getTopUpCount()), RECEIPT_WIDTH));
            }
            if (detailed || !data.getTopUpValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość doładowań:", data.getTopUpValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getBillCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość sprz. rachunków:", String.valueOf(data.getBillCount()), RECEIPT_WIDTH));
            }
            if (detailed || !data.getBillValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość rachunków:", data.getBillValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getBillCash().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Gotówka z rachunków:", data.getBillCash().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getPackagingSold().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Opakowania sprzedane:", data.getPackagingSold().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getPackagingReturned().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Opakowania zwrócone:", data.getPackagingReturned().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getDrsDepositsSoldValue().isZero()) {
                // The visibility test checks only the value, so a non-zero count with a zero value
                // is hidden outside detailed mode. The count is cut to an int for display.
                printFormText(form, PRINT_FLAGS, formatLine("Kaucje DRS sprzedane:", data.getDrsDepositsSoldCount().intValue() + " / " + data.getDrsDepositsSoldValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getDrsDepositsReturnedValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Kaucje DRS zwrócone:", data.getDrsDepositsReturnedCount().intValue() + " / " + data.getDrsDepositsReturnedValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getDrsCouponsValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wydane kupony DRS:", data.getDrsCouponCount() + " / " + data.getDrsCouponsValue().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getRetailSalesTotal().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Sprzedaż cał. det.:", data.getRetailSalesTotal().format("0.00"), RECEIPT_WIDTH));
            }
            // Retail sales without packaging = total − packaging sold + packaging returned. For
            // example, 1000.00 − 40.00 + 10.00 prints 970.00. The same expression is computed
            // again for printing and must stay identical to this test.
            if (detailed || !data.getRetailSalesTotal().subtract(data.getPackagingSold()).add2(data.getPackagingReturned()).isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Sprzedaż cał.(bez opk) det.:", data.getRetailSalesTotal().subtract(data.getPackagingSold()).add2(data.getPackagingReturned()).format("0.00"), RECEIPT_WIDTH));
            }
            // Takings net of returns = retail total − returns total. For example, 1000.00 − 25.00
            // prints 975.00; the line appears whenever the difference is non-zero, even if it is
            // negative.
            if (detailed || !data.getRetailSalesTotal().subtract(data.getReturnsTotal()).isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Utarg bez zwrotów:", data.getRetailSalesTotal().subtract(data.getReturnsTotal()).format("0.00"), RECEIPT_WIDTH));
            }
            printFormText(form, PRINT_FLAGS, "");

            if (detailed || !data.getDiscountsTotal().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Rabaty łącznie:", data.getDiscountsTotal().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getRetailDiscounts().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Rabaty łącznie (sprz. det.):", data.getRetailDiscounts().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getAmountDiscounts().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Rabaty kwotowe (sprz. det.):", data.getAmountDiscounts().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getPercentDiscounts().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Rabaty procentowe (sprz. det.):", data.getPercentDiscounts().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getInvoiceDiscounts().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Rabaty łącznie (faktury):", data.getInvoiceDiscounts().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getDiscountedReceiptCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość paragonów z rabatami:", data.getDiscountedReceiptCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || data.getDiscountedInvoiceCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość faktur z rabatami:", data.getDiscountedInvoiceCount().toString(), RECEIPT_WIDTH));
            }

            if (detailed || !data.getInvoiceValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość faktur VAT:", data.getInvoiceValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getInvoicesPaidCash().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine(" - zapłacone gotówką", data.getInvoicesPaidCash().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getInvoicesPaidCard().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine(" - zapłacone kartą", data.getInvoicesPaidCard().format("0.00"), RECEIPT_WIDTH));
            }
            // Debit and credit card lines are indented further because they break down the card
            // payment line above them.
            if (detailed || !data.getInvoicesPaidDebitCard().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("    - Karta płat.", data.getInvoicesPaidDebitCard().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || !data.getInvoicesPaidCreditCard().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("    - Karta kred.", data.getInvoicesPaidCreditCard().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || !data.getInvoicesPaidTransfer().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine(" - zapłacone przelewem", data.getInvoicesPaidTransfer().format("0.00"), RECEIPT_WIDTH));
            }
            WzEntry[] wzEntries;
            // The WZ header joins count and value; the entries below it are printed with their own
            // preformatted value text, not reformatted here.
            if (detailed || data.getWzCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("WZ (ilość / wartość):", data.getWzCount().toString() + " / " + data.getWzValue().format("0.00"), RECEIPT_WIDTH));
                wzEntries = data.getWzEntries();
                entryCount = wzEntries.length;
                for (entryIndex = 0; entryIndex < entryCount; ++entryIndex) {
                    e = wzEntries[entryIndex];
                    printFormText(form, PRINT_FLAGS, formatLine(" " + e.getName(), e.getValueText(), RECEIPT_WIDTH));
                }
            }

            // The WZ value is printed again on its own line and can appear even when the WZ count
            // is zero, because the value is tested separately.
            if (detailed || !data.getWzValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość WZ", data.getWzValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getWzReceiptCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość WZ parag.", data.getWzReceiptCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getWzReceiptValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość WZ parg.", data.getWzReceiptValue().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || data.getRwCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość RW", data.getRwCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getRwValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość RW", data.getRwValue().format("0.00"), RECEIPT_WIDTH));
            }

            if (detailed || data.getGlobkurierShipmentCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Il. przes. opł. w Globkurier", data.getGlobkurierShipmentCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || data.getOwnShipmentCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość przesyłek własnych", data.getOwnShipmentCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getOwnShipmentValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość przesyłek własnych", data.getOwnShipmentValue().format("0.00"), RECEIPT_WIDTH));
            }
            if (detailed || data.getExternalShipmentCount() > 0) {
                printFormText(form, PRINT_FLAGS, formatLine("Ilość przes. klientów zewn.", data.getExternalShipmentCount().toString(), RECEIPT_WIDTH));
            }
            if (detailed || !data.getExternalShipmentValue().isZero()) {
                printFormText(form, PRINT_FLAGS, formatLine("Wartość przes. klientów zewn.", data.getExternalShipmentValue().format("0.00"), RECEIPT_WIDTH));
            }

            printFormText(form, PRINT_FLAGS, "--------------------------------------");
            // Two passes over the currency items: the default currency is always printed first,
            // then every other currency, whatever order the items come in.
            SaleItem[] payments = data.getCurrencyItems();
            int fmethods = payments.length;
            int index;

            // Default currency: recorded amounts and, with a closing count, the counted amounts and their differences
            for (index = 0; index < fmethods; ++index) {
                SaleItem item = payments[index];
                if (item.isDefaultCurrency()) {
                    Decimal fsum = item.getPaymentCards();
                    Decimal tsum = item.getCreditCards();
                    Decimal chsum = item.getCheques();
                    Decimal dvsum = item.getVouchers();
                    Decimal trsum = item.getTransfers();
                    Decimal oosum = item.getOtherPayments();
                    Decimal dpsum = item.getChangeGiven();
                    Decimal stsum = item.getCashBalance();
                    // The default currency block is skipped entirely only when every recorded
                    // amount is zero and the report is not detailed.
                    if (detailed || !fsum.isZero() || !tsum.isZero() || !chsum.isZero() || !dvsum.isZero() || !trsum.isZero() || !oosum.isZero() || !dpsum.isZero() || !stsum.isZero()) {
                        printFormText(form, PRINT_FLAGS, StringUtils.pad(toPrinterCharset("Waluta domyślna"), RECEIPT_WIDTH, ' '));
                        // With a closing count, the block has three parts: recorded amounts,
                        // counted closing amounts, and differences. Without it, only the recorded
                        // amounts are printed.
                        if (data.hasClosingCount()) {
                            printFormText(form, PRINT_FLAGS, formatLine("   Według zapisów", "", RECEIPT_WIDTH));
                        }
                        if (detailed || !fsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("Karty płatnicze:", fsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !tsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("Karty kredytowe:", tsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !chsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("Czeki:", chsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !dvsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("Bony:", dvsum.format("0.00"), RECEIPT_WIDTH));
                            // Voucher breakdown lines are printed only together with the voucher
                            // total, so they are hidden whenever that total is zero and the report
                            // is not detailed.
                            NamedAmount[] vouchers = item.getVoucherEntries();
                            int voucherCount = vouchers.length;
                            for (int voucherIndex = 0; voucherIndex < voucherCount; ++voucherIndex) {
                                NamedAmount v = vouchers[voucherIndex];
                                printFormText(form, PRINT_FLAGS, formatLine(" - " + v.getName(), v.getValue().format("0.00"), RECEIPT_WIDTH));
                            }
                        }
                        if (detailed || !trsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("Przelewy (paragony + FV zapl.):", trsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !oosum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("Inne f. płat.:", oosum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !dpsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("Wydane reszty gotówką:", dpsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (detailed || !stsum.isZero()) {
                            printFormText(form, PRINT_FLAGS, formatLine("STAN KASY:", stsum.format("0.00"), RECEIPT_WIDTH));
                        }
                        if (data.hasClosingCount()) {
                            printFormText(form, PRINT_FLAGS, formatLine("   Zamknięcie zmiany", "", RECEIPT_WIDTH));
                            // The closing and difference lines are shown only where the matching
                            // recorded sum is non-zero. A method with a zero recorded sum but a
                            // counted closing amount stays hidden unless the report is detailed.
                            if (detailed || !fsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Karty płatnicze:", item.getClosingPaymentCards().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !tsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Karty kredytowe:", item.getClosingCreditCards().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !chsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Czeki:", item.getClosingCheques().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !dvsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Bony:", item.getClosingVouchers().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !trsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Przelewy (paragony + FV zapl.):", item.getClosingTransfers().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !oosum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Inne f. płat.:", item.getClosingOtherPayments().format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !stsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("STAN KASY:", item.getClosingCashBalance().format("0.00"), RECEIPT_WIDTH));
                            }
                            // Each difference is closing minus recorded, so a shortage prints as
                            // negative. For example, 95.00 counted against 100.00 recorded prints
                            // -5.00.
                            printFormText(form, PRINT_FLAGS, formatLine("   Różnice", "", RECEIPT_WIDTH));
                            if (detailed || !fsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Karty płatnicze:", item.getClosingPaymentCards().subtract(item.getPaymentCards()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !tsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Karty kredytowe:", item.getClosingCreditCards().subtract(item.getCreditCards()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !chsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Czeki:", item.getClosingCheques().subtract(item.getCheques()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !dvsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Bony:", item.getClosingVouchers().subtract(item.getVouchers()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !trsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Przelewy (paragony + FV zapl.):", item.getClosingTransfers().subtract(item.getTransfers()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !oosum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("Inne f. płat.:", item.getClosingOtherPayments().subtract(item.getOtherPayments()).format("0.00"), RECEIPT_WIDTH));
                            }
                            if (detailed || !stsum.isZero()) {
                                printFormText(form, PRINT_FLAGS, formatLine("STAN KASY:", item.getClosingCashBalance().subtract(item.getCashBalance()).format("0.00"), RECEIPT_WIDTH));
                            }
                            printFormText(form, PRINT_FLAGS, "");
                        }
                    }
                }
            }

            // The currency items are fetched again for the second pass; the loop index and count
            // are reused from the first pass.
            payments = data.getCurrencyItems();
            fmethods = payments.length;
            for (index = 0; index < fmethods; ++index) {
                SaleItem item = payments[index];
                if (!item.isDefaultCurrency()) {
                    Decimal dpsum = item.getChangeGiven();
                    Decimal stsum = item.getCashBalance();
                    // For foreign currencies, only change given and cash balance decide
                    // visibility. The exchange rate is always printed with four decimals when the
                    // block is shown.
                    if (detailed || !dpsum.isZero() || !stsum.isZero()) {
                        printFormText(form, PRINT_FLAGS, StringUtils.pad(toPrinterCharset(item.getCurrencyName()), RECEIPT_WIDTH, ' '));
                        printFormText(form, PRINT_FLAGS, formatLine("Aktualny kurs:", item.getExchangeRate().format("0.0000"), RECEIPT_WIDTH));
                        printFormText(form, PRINT_FLAGS, formatLine("Wydane reszty tą walutą:", dpsum.format("0.00"), RECEIPT_WIDTH));
                        printFormText(form, PRINT_FLAGS, formatLine("STAN KASY:", stsum.format("0.00"), RECEIPT_WIDTH));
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
}
