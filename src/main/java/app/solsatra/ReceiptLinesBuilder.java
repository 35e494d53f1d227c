package app.solsatra;

import fiscal.printer2.PrintLine;
import fiscal.printer2.PrinterModel;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the printable lines of an invoice receipt, sized to a fixed character width per line.
 */
public class ReceiptLinesBuilder {

    private PrinterModel invoice;

    private int width;
    private int halfWidth;

    public ReceiptLinesBuilder(PrinterModel invoice, int lineWidth) {
        this.invoice = invoice;
        this.width = lineWidth;
        // Half-width rows use width / 2, e.g. 48 gives 24; odd widths round down.
        this.halfWidth = this.width / 2;
    }

    private List<PrintLine> emptyLine() {
        List<PrintLine> result = new ArrayList<>();
        result.add(new PrintLine(PrintLine.PrintLineType.EMPTY, ""));
        return result;
    }

    private List<PrintLine> wrapText(String text) {
        return wrapLines(text, false, false);
    }

    private List<PrintLine> labelValue(String label, String text) {
        return labelValueRow(label, text, false);
    }

    private List<PrintLine> labelValueRow(String label, String text, boolean half) {
        List<PrintLine> result = new ArrayList<>();
        int lineWidth = half ? halfWidth : width;
        // When label and value together exceed the line, each is wrapped on its own lines rather
        // than truncated.
        if ((label.length() + text.length()) > lineWidth) {
            result.addAll(wrapLines(label, false, half));
            result.addAll(wrapLines(text, false, half));
        } else {
            // label is padded so that the value ends at the right edge of the line
            text = StringUtils.truncate(text, lineWidth);
            // Example: width 20, label "Razem:", value "12.50" pads the label to 15 characters so
            // the value ends in column 20.
            result.add(new PrintLine(StringUtils.padRight(label, (lineWidth - text.length()), (lineWidth - text.length()), ' ') + text, half, false));
        }
        return result;
    }

    private List<PrintLine> wrapLines(String text, boolean bold, boolean half) {
        return splitLines(text, bold, half, true);
    }

    private List<PrintLine> splitLines(String text, boolean bold, boolean half, boolean wrap) {
        List<PrintLine> result = new ArrayList<>();
        // Null or empty text yields no lines at all, so absent optional fields simply vanish from
        // the printout.
        if (text != null && text.length() > 0) {
            // Word wrapping is used for prose; splitChunks cuts at fixed width, which keeps long
            // identifiers unbroken by spaces.
            for (String line : (wrap ? StringUtils.wrapWords(text, (half ? halfWidth : width)) : StringUtils.splitChunks(text, (half ? halfWidth : width)))) {
                result.add(new PrintLine(line, half, bold));
            }
        }
        return result;
    }

    /**
     * The copy flag only adds the "KOPIA" marker; all other content is identical.
     */
    public PrintLine[] buildLines(boolean copy) {
        List<PrintLine> lines = new ArrayList<>();

        lines.addAll(wrapLines(invoice.getAddress(), true, false));
        lines.addAll(wrapLines(invoice.getPostCode() + " " + invoice.getReference(), true, false));
        if (invoice.getVatNumber() != null && invoice.getVatNumber().length() > 0) {
            lines.addAll(wrapLines("KSeF nr", true, false));
            // The number is chunked rather than word-wrapped so it is cut at exact width with no
            // reflow.
            lines.addAll(splitLines(invoice.getVatNumber(), true, false, false));
        }

        if (copy) {
            lines.addAll(wrapLines("KOPIA", true, false));
        }

        lines.addAll(emptyLine());

        if (invoice.getRemark() != null && invoice.getRemark().length() > 0) {
            lines.addAll(labelValue("Status KSeF:", invoice.getRemark()));
        }
        if (invoice.getOwner() != null && invoice.getOwner().length() > 0) {
            lines.addAll(labelValue("Data wyst. KSeF:", invoice.getOwner()));
        }
        if (invoice.getPayment() != null) {
            lines.addAll(labelValue("Data wystawienia:", invoice.getPayment().format("dd-MM-yyyy")));
        }
        if (invoice.getRefund() != null) {
            lines.addAll(wrapText("Data dokonania dostawy"));
            lines.addAll(labelValue("lub wykonania usługi:", invoice.getRefund().format("dd-MM-yyyy")));
        }

        // A full-width row of dashes separates the party blocks.
        lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
        lines.addAll(wrapLines("Sprzedawca:", true, false));
        lines.addAll(wrapLines(invoice.getSummary().getName(), true, false));
        lines.addAll(wrapLines(invoice.getSummary().getAddressLine1(), true, false));
        lines.addAll(wrapLines(invoice.getSummary().getAddressLine2(), true, false));
        lines.addAll(wrapLines("NIP: " + invoice.getSummary().getTaxId(), true, false));

        // The third-party block is optional and printed only when present.
        if (invoice.getThirdParty() != null) {
            lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
            lines.addAll(wrapLines(invoice.getThirdParty().getTitle() + ":", true, false));
            lines.addAll(wrapLines(invoice.getThirdParty().getName(), true, false));
            lines.addAll(wrapLines(invoice.getThirdParty().getAddressLine1(), true, false));
            lines.addAll(wrapLines(invoice.getThirdParty().getAddressLine2(), true, false));
            lines.addAll(wrapLines("NIP: " + invoice.getThirdParty().getTaxId(), true, false));
        }

        lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
        lines.addAll(wrapLines(invoice.getHeader().getTitle() + ":", true, false));
        lines.addAll(wrapLines(invoice.getHeader().getName(), true, false));
        lines.addAll(wrapLines(invoice.getHeader().getAddressLine1(), true, false));
        lines.addAll(wrapLines(invoice.getHeader().getAddressLine2(), true, false));
        lines.addAll(wrapLines("NIP: " + invoice.getHeader().getTaxId(), true, false));
        lines.addAll(wrapLines(StringUtils.padRight("-", width, width, '-'), true, false));
        lines.addAll(emptyLine());

        lines.addAll(labelValue("Razem:", invoice.getCashAmount().format("0.00")));
        // A zero or null amount is treated as absent and its row is omitted.
        if (invoice.getAmount() != null && !invoice.getAmount().isZero()) {
            lines.addAll(labelValue(invoice.getTerminalId() + ":", invoice.getAmount().format("0.00")));
        }
        if (invoice.getDiscount() != null) {
            String title, value;
            // Both branches format the date the same way; only the label differs by period type.
            if (invoice.getPeriodType().equals(PrinterModel.PeriodType.DAY)) {
                value = invoice.getDiscount().format("dd.MM.yyyy");
                title = "Płatne w dniu:";
            } else {
                value = invoice.getDiscount().format("dd.MM.yyyy");
                title = "Płatne w terminie:";
            }
            lines.addAll(labelValue(title, value));
        }

        // The amount due subtracts the extra amount only when it is present; otherwise the total
        // is shown unchanged.
        lines.addAll(labelValue("Do zapłaty:", (invoice.getAmount() != null ? invoice.getTotal().subtract(invoice.getAmount()) : invoice.getTotal()).format("0.00")));
        lines.addAll(labelValue("Zapłacono:", invoice.getQuantity().format("0.00")));
        lines.addAll(labelValue("Forma płatności:", invoice.getCardNumber()));
        // Each QR block is printed only when its code text is non-empty, framed by caption lines
        // above and below.
        if (invoice.getCity() != null && invoice.getCity().length() > 0) {
            lines.addAll(emptyLine());
            lines.addAll(wrapLines(invoice.getMemo(), true, false));
            lines.add(new PrintLine(PrintLine.PrintLineType.QR, invoice.getCity()));
            lines.addAll(wrapLines(invoice.getNote(), true, false));
        }
        if (invoice.getGroup() != null && invoice.getGroup().length() > 0) {
            lines.addAll(emptyLine());
            lines.addAll(wrapLines(invoice.getPrefix(), true, false));
            lines.add(new PrintLine(PrintLine.PrintLineType.QR, invoice.getGroup()));
            lines.addAll(wrapLines(invoice.getCustomer(), true, false));
        }
        // Returned as an array in the exact print order built above.
        return lines.toArray(new PrintLine[lines.size()]);
    }
}
