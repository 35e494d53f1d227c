/*
 * Lays out an invoice held in a PrinterModel as PrintLine rows for a printer with a fixed number
 * of characters per line. buildLines reads the model top to bottom and appends blocks: header with
 * an optional KSeF number, dates, seller, optional tax payer, customer, amounts and up to two QR
 * sections. Private helpers wrap text by words, cut it into fixed chunks or right-align a value
 * after a label, at full or half width. The builder keeps only the model and widths, so buildLines
 * can be called again, for example once for the original and once with copy set.
 */
package app.solsatra;

import fiscal.printer2.PrintLine;
import fiscal.printer2.PrinterModel;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiptLinesBuilder {

    private PrinterModel invoice;

    private int width;
    /**
     * Integer division, so a width of 33 gives 16.
     */
    private int halfWidth;

    public ReceiptLinesBuilder(PrinterModel invoice, int lineWidth) {
        this.invoice = invoice;
        this.width = lineWidth;
        this.halfWidth = this.width / 2;
    }

    private List<PrintLine> emptyLine() {
        List<PrintLine> result = new ArrayList<>();
        // EMPTY type with empty text prints a blank spacer row.
        result.add(new PrintLine(PrintLine.PrintLineType.EMPTY, ""));
        return result;
    }

    private List<PrintLine> wrapText(String text) {
        return wrapLines(text, false, false);
    }

    private List<PrintLine> labelValue(String label, String text) {
        return labelValueRow(label, text, false);
    }

    /**
     * Both label and text must be non-null because their lengths are read. With width 32, label
     * "Razem:" (6) and value "12.50" (5) fit, so one 32-character row is printed; if the sum
     * exceeded the width, label and value would each be wrapped onto their own rows.
     */
    private List<PrintLine> labelValueRow(String label, String text, boolean half) {
        List<PrintLine> result = new ArrayList<>();
        int lineWidth = half ? halfWidth : width;
        if ((label.length() + text.length()) > lineWidth) {
            result.addAll(wrapLines(label, false, half));
            result.addAll(wrapLines(text, false, half));
        } else {
            // label is padded so that the value ends at the right edge of the line
            text = StringUtils.truncate(text, lineWidth);
            result.add(new PrintLine(StringUtils.padRight(label, (lineWidth - text.length()), (lineWidth - text.length()), ' ') + text, half, false));
        }
        return result;
    }

    private List<PrintLine> wrapLines(String text, boolean bold, boolean half) {
        return splitLines(text, bold, half, true);
    }

    /**
     * Null or empty text yields no rows, which lets optional fields vanish silently. wrap true
     * breaks at words via wrapWords; wrap false cuts into fixed-width pieces via splitChunks.
     */
    private List<PrintLine> splitLines(String text, boolean bold, boolean half, boolean wrap) {
        List<PrintLine> result = new ArrayList<>();
        if (text != null && text.length() > 0) {
            for (String line : (wrap ? StringUtils.wrapWords(text, (half ? halfWidth : width)) : StringUtils.splitChunks(text, (half ? halfWidth : width)))) {
                result.add(new PrintLine(line, half, bold));
            }
        }
        return result;
    }

    /**
     * copy only inserts the "KOPIA" marker under the header; everything else is identical.
     */
    public PrintLine[] buildLines(boolean copy) {
        List<PrintLine> lines = new ArrayList<>();

        lines.addAll(wrapLines(invoice.getAddress(), true, false));
        lines.addAll(wrapLines(invoice.getPostCode() + " " + invoice.getDocumentNumber(), true, false));
        // The number is cut into fixed chunks rather than wrapped at words.
        if (invoice.getVatNumber() != null && invoice.getVatNumber().length() > 0) {
            lines.addAll(wrapLines("KSeF nr", true, false));
            lines.addAll(splitLines(invoice.getVatNumber(), true, false, false));
        }

        if (copy) {
            lines.addAll(wrapLines("KOPIA", true, false));
        }

        lines.addAll(emptyLine());

        if (invoice.getKsefStatus() != null && invoice.getKsefStatus().length() > 0) {
            lines.addAll(labelValue("Status KSeF:", invoice.getKsefStatus()));
        }
        if (invoice.getKsefDate() != null && invoice.getKsefDate().length() > 0) {
            lines.addAll(labelValue("Data wyst. KSeF:", invoice.getKsefDate()));
        }
        if (invoice.getDocumentDate() != null) {
            lines.addAll(labelValue("Data wystawienia:", invoice.getDocumentDate().format("dd-MM-yyyy")));
        }
        if (invoice.getDocumentDateOfSale() != null) {
            lines.addAll(wrapText("Data dokonania dostawy"));
            lines.addAll(labelValue("lub wykonania usługi:", invoice.getDocumentDateOfSale().format("dd-MM-yyyy")));
        }

        // A row of dashes exactly one line wide, used as a section separator.
        lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
        lines.addAll(wrapLines("Sprzedawca:", true, false));
        lines.addAll(wrapLines(invoice.getShopInfo().getName(), true, false));
        lines.addAll(wrapLines(invoice.getShopInfo().getStreetBuildingApartment(), true, false));
        lines.addAll(wrapLines(invoice.getShopInfo().getMiastoPoczta(), true, false));
        lines.addAll(wrapLines("NIP: " + invoice.getShopInfo().getNip(), true, false));

        // The tax payer block is optional, while shop info and customer info are read without a
        // null check and must be present.
        if (invoice.getTaxPayerInfo() != null) {
            lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
            lines.addAll(wrapLines(invoice.getTaxPayerInfo().getDescription() + ":", true, false));
            lines.addAll(wrapLines(invoice.getTaxPayerInfo().getName(), true, false));
            lines.addAll(wrapLines(invoice.getTaxPayerInfo().getStreetBuildingApartment(), true, false));
            lines.addAll(wrapLines(invoice.getTaxPayerInfo().getMiastoPoczta(), true, false));
            lines.addAll(wrapLines("NIP: " + invoice.getTaxPayerInfo().getNip(), true, false));
        }

        lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
        lines.addAll(wrapLines(invoice.getCustomerInfo().getDescription() + ":", true, false));
        lines.addAll(wrapLines(invoice.getCustomerInfo().getName(), true, false));
        lines.addAll(wrapLines(invoice.getCustomerInfo().getStreetBuildingApartment(), true, false));
        lines.addAll(wrapLines(invoice.getCustomerInfo().getMiastoPoczta(), true, false));
        lines.addAll(wrapLines("NIP: " + invoice.getCustomerInfo().getNip(), true, false));
        lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
        lines.addAll(emptyLine());

        lines.addAll(labelValue("Razem:", invoice.getValueToPay().format("0.00")));
        // Printed only when the packages total exists and is not zero.
        if (invoice.getPackagesDocTotalValue() != null && !invoice.getPackagesDocTotalValue().isZero()) {
            lines.addAll(labelValue(invoice.getPackagesDocNo() + ":", invoice.getPackagesDocTotalValue().format("0.00")));
        }
        if (invoice.getPaymentDate() != null) {
            String title, value;
            // Both branches format the same date; only the label differs, "Płatne w dniu:" for DAY
            // and "Płatne w terminie:" for any other type. getPaymentType must be non-null
            // whenever a payment date is set.
            if (invoice.getPaymentType().equals(PrinterModel.PeriodType.DAY)) {
                value = invoice.getPaymentDate().format("dd.MM.yyyy");
                title = "Płatne w dniu:";
            } else {
                value = invoice.getPaymentDate().format("dd.MM.yyyy");
                title = "Płatne w terminie:";
            }
            lines.addAll(labelValue(title, value));
        }

        // Total 100.00 with a packages total of 12.00 prints 88.00; a null packages total prints
        // the total alone, and a zero one subtracts nothing.
        lines.addAll(labelValue("Do zapłaty:", (invoice.getPackagesDocTotalValue() != null ? invoice.getTotal().subtract(invoice.getPackagesDocTotalValue()) : invoice.getTotal()).format("0.00")));
        lines.addAll(labelValue("Zapłacono:", invoice.getValuePaid().format("0.00")));
        lines.addAll(labelValue("Forma płatności:", invoice.getPaymentMethod()));
        // When getCity is non-empty, memo text goes above the QR row built from that value and the
        // note below it; a null memo or note adds no rows.
        if (invoice.getCity() != null && invoice.getCity().length() > 0) {
            lines.addAll(emptyLine());
            lines.addAll(wrapLines(invoice.getMemo(), true, false));
            lines.add(new PrintLine(PrintLine.PrintLineType.QR, invoice.getCity()));
            lines.addAll(wrapLines(invoice.getNote(), true, false));
        }
        // Second QR section with the same layout: prefix above, group as the QR content, customer
        // below.
        if (invoice.getGroup() != null && invoice.getGroup().length() > 0) {
            lines.addAll(emptyLine());
            lines.addAll(wrapLines(invoice.getPrefix(), true, false));
            lines.add(new PrintLine(PrintLine.PrintLineType.QR, invoice.getGroup()));
            lines.addAll(wrapLines(invoice.getCustomer(), true, false));
        }
        // Rows come out in the order they were appended.
        return lines.toArray(new PrintLine[lines.size()]);
    }
}
