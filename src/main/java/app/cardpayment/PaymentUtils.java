/*
 * Static helpers for the payment flow: operator dialogs that collect the payment method, a BLIK
 * code, a user number or a payment number; conversion between decimal amounts and integer
 * hundredths; builders that turn response content into PrintLine arrays for receipts and a day
 * report and send them to the slip printer; and an auth token kept in a file under a caller-given
 * directory. Dialog helpers throw PaymentException when the UI returns null, the operator cancels
 * or the input is empty, so the caller's operation stops. Print helpers catch
 * PaymentProcessException and log it through the dialogs rather than failing a finished
 * transaction. Two status checks define which states end a polling loop.
 */
package app.cardpayment;

import fiscal.printer2.PrintLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tlv.CardPaymentException;
import app.tlv.CardPaymentMessages;
import app.tlv.CardPaymentUi;
import app.tlv.CardSlipPrinter;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import app.tlv.TransactionContext;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

public class PaymentUtils {

    // ------------------------------------------------------------------------
    // Rozmowa z operatorem
    // ------------------------------------------------------------------------

    /** Pyta o kod BLIK i zwraca podaną wartość. */
    protected static String askBlikCode(CardPaymentUi dialogs, HoppayApiClient.PaymentMethod method) throws PaymentException {
        // Any other method needs no code, so an empty string is returned and passed on to the
        // request unchanged.
        if (method != HoppayApiClient.PaymentMethod.BLIK)
            return "";

        // Asks the customer role for numeric input; the returned button carries both the choice
        // made and the typed text as its label.
        CardPaymentUi.DialogButton button = dialogs.createPaymentOperation(
                CardPaymentUi.DialogType.OkCancel,
                CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"),
                "Podaj kod BLIK", null,
                CardPaymentUi.InputType.Num, 9, 0,
                CardPaymentUi.OperatorRole.CUSTOMER,
                null);

        // A null button means the running UI cannot show this question, and treating it as an
        // error keeps a BLIK sale from going ahead without a code.
        if (button == null)
            throw new PaymentException("Brak wsparcia pytań dla uruchomionego interfejsu");

        // Both Ok and Yes count as confirmation; any other result, such as cancel, aborts with an
        // exception.
        if (button.getResult() != CardPaymentUi.ButtonResult.Ok && button.getResult() != CardPaymentUi.ButtonResult.Yes)
            throw new PaymentException("Nie podano kodu BLIK");

        // An empty entry is rejected like a cancel, so the returned code is never null or empty.
        if (button.getLabel() == null || button.getLabel().length() == 0)
            throw new PaymentException("Nie podano kodu BLIK");

        return button.getLabel();
    }

    /** Zwraca numer identyfikacyjny użytkownika dla płatności Aplikacją (opcjonalnie użyty kod karty lojalnościowej). */
    protected static String askLoyaltyCode(CardPaymentUi dialogs, HoppayApiClient.PaymentMethod method, TransactionContext transaction) throws PaymentException {
        // Only the APPLICATION method needs a user number; for BLIK an empty string is returned.
        if (method != HoppayApiClient.PaymentMethod.APPLICATION)
            return "";

        // When the transaction already carries receipt text, the operator may reuse it as the
        // identifier, which skips the input dialog; declining falls through to manual entry.
        if (transaction.getReceiptText() != null && transaction.getReceiptText().length() > 0) {
            if (dialogs.showConfirmation("Czy wykorzystać użyty kod karty lojalnościowej do płatności Aplikacją?")) {
                return transaction.getReceiptText();
            }
        }

        CardPaymentUi.DialogButton button = dialogs.createPaymentOperation(
                CardPaymentUi.DialogType.OkCancel,
                CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"),
                "Podaj numer identyfikacyjny użytkownika", null,
                CardPaymentUi.InputType.Num, 18, 0,
                CardPaymentUi.OperatorRole.CUSTOMER,
                null);

        // Same checks as in askBlikCode: missing dialog support, cancel and empty input all throw.
        if (button == null)
            throw new PaymentException("Brak wsparcia pytań dla uruchomionego interfejsu");

        if (button.getResult() != CardPaymentUi.ButtonResult.Ok && button.getResult() != CardPaymentUi.ButtonResult.Yes)
            throw new PaymentException("Nie podano numer identyfikacyjnego");

        if (button.getLabel() == null || button.getLabel().length() == 0)
            throw new PaymentException("Nie podano numer identyfikacyjnego");

        return button.getLabel();
    }

    /**
     * Shows a two-item menu whose items are separated by a semicolon and maps the chosen label to
     * a method. Only the exact label BLIK selects BLIK; any other confirmed label yields
     * APPLICATION. A null button or a result other than Ok or Yes throws.
     */
    protected static HoppayApiClient.PaymentMethod askPaymentMethod(CardPaymentUi dialogs) throws PaymentException {
        CardPaymentUi.DialogButton button = dialogs.createPaymentOperation(
                CardPaymentUi.DialogType.MenuCancel,
                "Typ płatności", "Aplikacja;BLIK", null,
                CardPaymentUi.InputType.None, 100, 0,
                CardPaymentUi.OperatorRole.CUSTOMER,
                null);

        if (button == null)
            throw new PaymentException("Brak wsparcia pytań dla uruchomionego interfejsu");

        if (button.getResult() != CardPaymentUi.ButtonResult.Ok && button.getResult() != CardPaymentUi.ButtonResult.Yes)
            throw new PaymentException("Nie wybrano typu płatności");

        return "BLIK".equals(button.getLabel()) ? HoppayApiClient.PaymentMethod.BLIK : HoppayApiClient.PaymentMethod.APPLICATION;
    }

    /**
     * Converts a decimal amount to integer hundredths, e.g. 12.34 times 100 gives 1234, the unit
     * used by formatAmount and the day report.
     */
    protected static int getAmountUnits(Decimal amount) {
        return amount.multiply(Amounts.HUNDRED).intValue();
    }

    /**
     * Inverse of getAmountUnits: 1234 is divided by 100 with half-up rounding to two places and
     * formatted as 12.34.
     */
    protected static String formatAmount(int amountUnits) {
        return Amounts.fromInt(amountUnits).divideHalfUp(Amounts.HUNDRED, 2).format("0.00");
    }


    /**
     * Asks for the number of the payment to refund and turns the typed text into an int; cancel,
     * empty input and missing dialog support throw as in the other prompts.
     */
    protected static int askPaymentId(CardPaymentUi dialogs) throws PaymentException {
        CardPaymentUi.DialogButton button = dialogs.createPaymentOperation(
                CardPaymentUi.DialogType.OkCancel,
                CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"),
                "Podaj numer identyfikacyjny płatności", null,
                CardPaymentUi.InputType.Num, 18, 0,
                CardPaymentUi.OperatorRole.CUSTOMER,
                null);

        if (button == null)
            throw new PaymentException("Brak wsparcia pytań dla uruchomionego interfejsu");

        if (button.getResult() != CardPaymentUi.ButtonResult.Ok && button.getResult() != CardPaymentUi.ButtonResult.Yes)
            throw new PaymentException("Nie podano numer identyfikacyjnego");

        if (button.getLabel() == null || button.getLabel().length() == 0)
            throw new PaymentException("Nie podano numer identyfikacyjnego");

        return StringUtils.toInt(button.getLabel(), 0);
    }


    /**
     * Parses the raw response body as a JSON array of payments and builds a header of title,
     * today's date and separator, then two lines per payment and two per refund, closing each
     * payment block with a separator. Any exception is printed and the lines collected so far are
     * returned, so a body that fails to parse yields no lines at all.
     */
    protected static PrintLine[] buildDayReport(PaymentResponse result, int lineSize, int lineWidthSmall) {
        List<PrintLine> lines = new ArrayList<PrintLine>();
        try {
            JSONArray payments = new JSONArray(result.getRawBody());
            PrintLine line = new PrintLine("RAPORT TRANSAKCJI", true, true); lines.add(line);
            line = new PrintLine("z dnia "+DateUtils.now().format2("yyyy-MM-dd"), false, true); lines.add(line);
            line = new PrintLine("--- ", false, true); lines.add(line);
            if (payments.length() > 0) {
                // Walks the array backwards, so the last element is printed first.
                for (int idx = payments.length() - 1; idx >= 0; idx--) {
                    JSONObject payment = payments.getJSONObject(idx);

                    String createdDate = payment.getString("createdDate");
                    String status = payment.getString("status");
                    // Keeps only the first four characters of the method name; a shorter string
                    // throws, and the outer catch then ends the report at that point.
                    String method = payment.getString("method").substring(0, 4);
                    int paymentId = payment.getInt("paymentId");
                    String documentId = payment.getString("documentId");
                    int paymentAmount = payment.getInt("paymentAmount");
                    String currency = payment.getString("currency");
                    // First line: method and creation date on the left, amount and currency on the
                    // right; e.g. paymentAmount 1250 with PLN gives 12.50 PLN. The second line
                    // puts status and document id left and the payment id right.
                    String lineText = formatReceiptLine(method+"   "+createdDate, formatAmount(paymentAmount)+" "+currency, lineSize);
                    line = new PrintLine(lineText, false, false); lines.add(line);
                    lineText = formatReceiptLine(status+" "+documentId, Integer.toString(paymentId), lineSize);
                    line = new PrintLine(lineText, false, false); lines.add(line);


                    if (payment.has("refunds")) {
                        JSONArray refunds = payment.getJSONArray("refunds");
                        for (int j = 0; j < refunds.length(); j++) {
                            JSONObject ref = refunds.getJSONObject(j);
                            createdDate = ref.getString("createdDate");
                            status = ref.getString("status");
                            // The paymentId variable is reused to hold the refund id for the right
                            // column of the status line.
                            paymentId = ref.getInt("refundId");
                            // A refund without its own amount or currency inherits the parent
                            // payment's values.
                            int refundAmount = ref.has("refundAmount") ? ref.getInt("refundAmount") : paymentAmount;
                            String refundCurrency = ref.has("currency") ? ref.getString("currency") : currency;

                            lineText = formatReceiptLine("Zwrot: "+createdDate, formatAmount(refundAmount)+" "+refundCurrency, lineSize);
                            line = new PrintLine(lineText, false, false); lines.add(line);
                            lineText = formatReceiptLine(status, Integer.toString(paymentId), lineSize);
                            line = new PrintLine(lineText, false, false); lines.add(line);
                        }
                    }
                    line = new PrintLine("--- ", false, true); lines.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }




        return lines.toArray(new PrintLine[lines.size()]);
    }

    /**
     * Turns print-content entries into PrintLines. Only entries that start with L and contain a
     * double quote are used; the text before the first quote is the mode. LG and LQ are skipped,
     * LE is centered, LU is masked, LI and plain L print as they are, LN or any mode containing H
     * or W prints small and centered, and any other mode is skipped. Content is wrapped to the
     * small or normal width.
     */
    protected static PrintLine[] buildReceiptLines(String[] background, int lineSize, int lineWidthSmall) {
        PrintLine line;
        List<PrintLine> lines = new ArrayList<PrintLine>();
        for (int idx=0; idx<background.length; idx++) {
            String text = background[idx];
            if (text.startsWith("L") && text.contains("\"")) {
                // A malformed entry throws inside this block and is skipped by the empty catch;
                // e.g. L" has its quote at index 1, so the substring would start at 2 and end at
                // 1.
                try {
                    String mode = text.substring(0, text.indexOf("\""));
                    // The last character is dropped as the closing quote; for LE"ABC" the mode is
                    // LE and the content is ABC.
                    String content = text.substring(text.indexOf("\"") + 1, text.length() - 1);
                    if (mode.equals("LG") || mode.equals("LQ")) {
                        //skipp
                    } else {
                        boolean small = false, center = false;
                        if (mode.equals("LE")) {
                            center = true;
                        } else if (mode.equals("LU")) {
                            // Every character except line breaks becomes an asterisk, so ABC
                            // prints as ***.
                            content = content.replaceAll(".", "*");
                        } else if (mode.equals("LI")) {
                        } else if (mode.equals("LN") || mode.contains("H") || mode.contains("W")) {
                            small = true;
                            center = true;
                        } else if (mode.equals("L")) {
                        } else continue;

                        // Small lines wrap at lineWidthSmall and all others at lineSize; each
                        // wrapped piece keeps the entry's small and center flags.
                        String[] texts = StringUtils.splitToLines(content, small ? lineWidthSmall: lineSize);
                        for (String lineText : texts) {
                            line = new PrintLine(lineText, small, center);
                            lines.add(line);
                        }
                    }
                } catch (Exception e) {
                }

            }
        }
        return lines.toArray(new PrintLine[lines.size()]);
    }

    /**
     * The right part is truncated to the line size and the left part is padded to the width that
     * remains, so the right part ends at the line's end; for lineSize 32 and 12.50 PLN (9
     * characters) the left part gets 23.
     */
    private static String formatReceiptLine(String left, String right, int lineSize) {
        right = StringUtils.truncate(right, lineSize);
        int leftMaxLength = lineSize-right.length();
        left = StringUtils.pad(left, leftMaxLength, lineSize-right.length(), ' ');
        return left+right;
    }


    /**
     * Lets the cashier decide whether polling goes on after an unexpected error. Refusing throws
     * CardPaymentException with the error text, which ends the operation; agreeing shows a
     * processing message and returns, so the loop polls again.
     */
    protected static void askContinueAfterError(CardPaymentUi dialogs, Exception e) throws CardPaymentException {
        if (!dialogs.showConfirmation("Wystąpił błąd: "+e.getLocalizedMessage()+". Czy kontynuować weryfikację stanu operacji?"))
            throw new CardPaymentException("Operacja odrzucona przez kasjera po błędzie: "+e.getLocalizedMessage());
        dialogs.showMessage("Przetwarzanie...");
    }

    /**
     * Builds cashier and customer copies from the two print-content arrays of the response and
     * prints the original with its copy; nothing is printed when both are empty. Printer failures
     * are logged, not thrown, so the caller's status check still decides the outcome.
     */
    protected static void printTransactionReceipt(PaymentTerminal context, CardPaymentUi dialogs, PaymentResponse result) {
        try {
            int lineWidthSmall = context.getStatus();
            int lineWidthBig = context.getCount2();
            PrintLine[] linesCashier = PaymentUtils.buildReceiptLines(result.getStringArray(PaymentResponse.paymentConfirmationPrintContentForCashierKey), lineWidthSmall, lineWidthBig);
            PrintLine[] linesCustomer = PaymentUtils.buildReceiptLines(result.getStringArray(PaymentResponse.paymentConfirmationPrintContentKey), lineWidthSmall, lineWidthBig);
            if (linesCashier.length == 0 && linesCustomer.length == 0) return;
            // The second configure argument is true only for a FULLY_COMPLETED payment; every
            // other status passes false.
            if (result.getStatus() == PaymentResponse.PaymentStatus.FULLY_COMPLETED) {
                context.configure(false, true, "");
            } else context.configure(false, false, "");

            CardSlipPrinter.printImagesWithCopy(PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY, context, linesCashier, linesCustomer, dialogs);
        } catch (PaymentProcessException e) {
            dialogs.logError("Transakcja zakończona. Wydruk  z powodu problemu z drukarką.", e);
        }
    }

    /**
     * Works like printTransactionReceipt but reads the print content of the refund with the given
     * id, and always configures the printer with both flags false.
     */
    protected static void printRefundReceipt(PaymentTerminal context, CardPaymentUi dialogs, PaymentResponse result, int refundId) {
        try {
            int lineWidthSmall = context.getStatus();
            int lineWidthBig = context.getCount2();

            PrintLine[] linesCashier = buildReceiptLines(result.getRefundStringArray(PaymentResponse.paymentConfirmationPrintContentForCashierKey, refundId), lineWidthSmall, lineWidthBig);
            PrintLine[] linesCustomer = buildReceiptLines(result.getRefundStringArray(PaymentResponse.paymentConfirmationPrintContentKey, refundId), lineWidthSmall, lineWidthBig);

            if (linesCashier.length == 0 && linesCustomer.length == 0) return;
            context.configure(false, false, "");


            CardSlipPrinter.printImagesWithCopy(PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY, context, linesCashier, linesCustomer, dialogs);
        } catch (PaymentProcessException e) {
            dialogs.logError("Transakcja zakończona. Wydruk  z powodu problemu z drukarką.", e);
        }
    }

    /**
     * Prints the report once, without a copy; an empty result, as from a body that failed to
     * parse, prints nothing.
     */
    protected static void printDayReport(PaymentTerminal context, CardPaymentUi dialogs, PaymentResponse result) {
        try {
            int lineWidthSmall = context.getStatus();
            int lineWidthBig = context.getCount2();
            PrintLine[] lines = PaymentUtils.buildDayReport(result, lineWidthSmall, lineWidthBig);
            if (lines.length == 0) return;

            context.configure(false, false, "");
            CardSlipPrinter.printImages(context, lines);
        } catch (PaymentProcessException e) {
            dialogs.logError("Transakcja zakończona. Wydruk  z powodu problemu z drukarką.", e);
        }
    }


    // ------------------------------------------------------------------------
    // Zapis i odczyt info z pliku
    // ------------------------------------------------------------------------


    protected static String readToken(String directory) {
        // The file name is appended straight to directory, so directory must end with a path
        // separator.
        return readFile(directory, "hoppay_token.dat");
    }

    /**
     * Reads the file line by line and joins the lines without separators. A missing or unreadable
     * file yields whatever was read before the failure, often an empty string, so callers cannot
     * tell a missing token from an empty one.
     */
    private static String readFile(String directory, String fileName) {
        StringBuilder result = new StringBuilder();
        try {
            BufferedReader br
                    = new BufferedReader(new FileReader(new File(directory + fileName)));

            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {

        }
        try {
            return result.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A refund is final when fully completed, completed, rejected or cancelled; any other value,
     * null included, returns false and keeps the refund loop polling.
     */
    protected static boolean isRefundFinished(PaymentResponse r, int refundId) {
        PaymentResponse.PaymentStatus st = r.getRefundStatus(refundId);
        return st == PaymentResponse.PaymentStatus.FULLY_COMPLETED
                || st == PaymentResponse.PaymentStatus.COMPLETED
                || st == PaymentResponse.PaymentStatus.REJECTED
                || st == PaymentResponse.PaymentStatus.CANCELLED;
    }

    /**
     * Uses the same four final states as isRefundFinished, read from the payment status; COMPLETED
     * ends polling even though runSale still confirms it afterwards.
     */
    protected static boolean isFinished(PaymentResponse r) {
        PaymentResponse.PaymentStatus st = r.getStatus();
        return st == PaymentResponse.PaymentStatus.FULLY_COMPLETED
                || st == PaymentResponse.PaymentStatus.COMPLETED
                || st == PaymentResponse.PaymentStatus.REJECTED
                || st == PaymentResponse.PaymentStatus.CANCELLED;
    }

    protected static void saveToken(String directory, String value) {
        // Uses the same fixed name as readToken, so the next readToken returns this value.
        writeFile(directory,  "hoppay_token.dat", value);
    }

    /**
     * Creates the directory tree, deletes any existing file and writes the content anew. Any
     * exception is ignored and the caller is not told.
     */
    private static void writeFile(String directory, String fileName, String content) {
        try {
            File f = new File(directory);
            f.mkdirs();
            f = new File(directory + fileName);
            if (f.exists()) f.delete();
            FileWriter fw = new FileWriter(new File(directory + fileName));
            //zapis string
            fw.write(content);
            fw.close();
        } catch (Exception e) {

        }
    }
}
