/*
 * Prints card payment slips and reports on payment terminals and asks the customer or operator for
 * values needed during a card payment. The three copy-mode methods share one pattern: a chain of
 * ifs on the ReceiptCopyMode decides whether to print an original and whether to ask the customer
 * through CardPaymentUi, then either returns early or falls through to a final statement that
 * prints the copy. printByResultType picks the terminal print call for an authorization result,
 * and printImages and printLines skip null or empty arrays. printWithRetry repeats a report print,
 * askCashbackAmount and askTransactionNumber reopen their dialogs until a terminating button
 * arrives, and the ask methods return null or throw when nothing usable is entered.
 */
package app.tlv;

import fiscal.printer2.PrintLine;
import firstdata.FirstDataTransactionMapper;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;

/**
 * Has only static methods and no fields; every call depends solely on its arguments.
 */
public class CardSlipPrinter {

    // The SCO modes print the original on the second terminal; the copy always goes to the first one.
    public static void printReceipt(
            PaymentTerminal.ReceiptCopyMode copyMode,
            PaymentTerminal.AuthorizationResult result,
            PaymentTerminal terminal,
            PaymentTerminal terminal2,
            PaymentTerminal.TransactionData transactionData,
            CardPaymentUi cardPaymentUi) throws PaymentProcessException {

        // Prints the original and then falls through to the copy at the end without asking.
        if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY) {
            printByResultType(result, terminal, transactionData, false);
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_ASK_FOR_COPY) {
            printByResultType(result, terminal, transactionData, false);
            // The customer is asked only after the original has printed; answering no returns with
            // just the original.
            boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                            .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                    CardPaymentUi.DisplayTarget.CUSTOMER);
            if (!shouldPrintCopy) return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.NO_ORIGINAL_AND_ASK_FOR_COPY) {
            // No original is printed in this mode; a slip prints only if the customer says yes.
            boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                            .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                    CardPaymentUi.DisplayTarget.CUSTOMER);
            if (!shouldPrintCopy) return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORGINAL_ONLY) {
            // Returns before the final copy statement, so this mode prints exactly one slip.
            printByResultType(result, terminal, transactionData, false);
            return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.SCO) {
            printByResultType(result, terminal2, transactionData, false);
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.SCO_ASK_FOR_COPY) {
            printByResultType(result, terminal2, transactionData, false);
            boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                            .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                    CardPaymentUi.DisplayTarget.CUSTOMER);
            if (!shouldPrintCopy) return;
        } else {
            // Any other mode, and a null mode since every test uses ==, prints nothing.
            return;
        }

        // Reached only by branches that did not return; isCopy set to true marks this print as the
        // copy.
        printByResultType(result, terminal, transactionData, true);
    }

    public static void printReceiptContent(
            PaymentTerminal.ReceiptCopyMode copyMode,
            PaymentTerminal.AuthorizationResult result,
            PaymentTerminal terminal,
            PaymentTerminal terminal2,
            FirstDataTransactionMapper transactionData,
            CardPaymentUi cardPaymentUi) throws PaymentProcessException {

        // Same mode handling as printReceipt, but each print receives the object that maskPan
        // returns: called with false for the original prints and with true for the copy at the
        // end.
        if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY) {
            printByResultType(result, terminal, transactionData.maskPan(false), false);
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_ASK_FOR_COPY) {
            printByResultType(result, terminal, transactionData.maskPan(false), false);
            boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                            .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                    CardPaymentUi.DisplayTarget.CUSTOMER);
            if (!shouldPrintCopy) return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.NO_ORIGINAL_AND_ASK_FOR_COPY) {
            boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                            .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                    CardPaymentUi.DisplayTarget.CUSTOMER);
            if (!shouldPrintCopy) return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORGINAL_ONLY) {
            printByResultType(result, terminal, transactionData.maskPan(false), false);
            return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.SCO) {
            printByResultType(result, terminal2, transactionData.maskPan(false), false);
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.SCO_ASK_FOR_COPY) {
            printByResultType(result, terminal2, transactionData.maskPan(false), false);
            boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                            .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                    CardPaymentUi.DisplayTarget.CUSTOMER);
            if (!shouldPrintCopy) return;
        } else {
            return;
        }

        printByResultType(result, terminal, transactionData.maskPan(true), true);
    }

    public static void printImagesWithCopy(
            PaymentTerminal.ReceiptCopyMode copyMode,
            PaymentTerminal terminal,
            PrintLine[] lines,
            PrintLine[] additionalLines,
            CardPaymentUi cardPaymentUi) throws PaymentProcessException {

        if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY) {
            printImages(terminal, lines);
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_ASK_FOR_COPY) {
            printImages(terminal, lines);
            // Unlike the receipt methods, the ask modes prompt only when additionalLines has
            // entries; with null or empty additional lines they fall through to a final
            // printImages that prints nothing, so this mode then yields the original alone.
            if (additionalLines != null && additionalLines.length > 0) {
                boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                                .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                        CardPaymentUi.DisplayTarget.CUSTOMER);
                if (!shouldPrintCopy) return;
            }
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.NO_ORIGINAL_AND_ASK_FOR_COPY) {
            // With nothing to copy this mode prints nothing at all, since no original is printed
            // here either.
            if (additionalLines != null && additionalLines.length > 0) {
                boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                                .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                        CardPaymentUi.DisplayTarget.CUSTOMER);
                if (!shouldPrintCopy) return;
            }
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORGINAL_ONLY) {
            printImages(terminal, lines);
            return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.SCO ||
                (copyMode == PaymentTerminal.ReceiptCopyMode.SCO_ASK_FOR_COPY &&
                        cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                                        .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                                CardPaymentUi.DisplayTarget.CUSTOMER))) {
        } else {
            return;
        }

        // Reached by ORIGINAL_AND_COPY, by an ask mode after a yes or with no additional lines,
        // and by the SCO modes through their empty branch: SCO always, SCO_ASK_FOR_COPY only after
        // a yes. The SCO modes print no original here and show their prompt even when
        // additionalLines is empty; the question is evaluated only for SCO_ASK_FOR_COPY because &&
        // short-circuits, and a no leads to the else return.
        printImages(terminal, additionalLines);
    }

    public static void printLinesWithCopy(
            PaymentTerminal.ReceiptCopyMode copyMode,
            PaymentTerminal terminal,
            String[] lines,
            String[] additionalLines,
            CardPaymentUi cardPaymentUi) throws PaymentProcessException {

        // Mirrors printImagesWithCopy with text lines, which printLines sends through displayText;
        // the same rules about empty additional lines and the SCO prompt apply.
        if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_COPY) {
            printLines(terminal, lines);
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORIGINAL_AND_ASK_FOR_COPY) {
            printLines(terminal, lines);
            if (additionalLines != null && additionalLines.length > 0) {
                boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                                .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                        CardPaymentUi.DisplayTarget.CUSTOMER);
                if (!shouldPrintCopy) return;
            }
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.NO_ORIGINAL_AND_ASK_FOR_COPY) {
            if (additionalLines != null && additionalLines.length > 0) {
                boolean shouldPrintCopy = cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                                .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                        CardPaymentUi.DisplayTarget.CUSTOMER);
                if (!shouldPrintCopy) return;
            }
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.ORGINAL_ONLY) {
            printLines(terminal, lines);
            return;
        } else if (copyMode == PaymentTerminal.ReceiptCopyMode.SCO ||
                (copyMode == PaymentTerminal.ReceiptCopyMode.SCO_ASK_FOR_COPY &&
                        cardPaymentUi.requestInput(CardPaymentMessages.getInstance()
                                        .getText("TCardPaymentTools.Czy_drukowac_kopie"), null,
                                CardPaymentUi.DisplayTarget.CUSTOMER))) {
        } else {
            return;
        }

        // The copy text goes to the same terminal as the original, and is skipped by printLines
        // when empty.
        printLines(terminal, additionalLines);
    }

    public static void printByResultType(
            PaymentTerminal.AuthorizationResult result,
            PaymentTerminal terminal,
            PaymentTerminal.TransactionData transactionData,
            boolean isCopy) throws PaymentProcessException {

        // Switching on a null result throws NullPointerException; each listed result maps to one
        // terminal call, and a result without a case prints nothing. For example DECLINE goes to
        // printTransactionReceipt and CANCEL to printZReport, so the terminal call's name does not
        // follow the result name.
        switch (result) {
            case PIN:
                terminal.printLastTransaction(transactionData, isCopy);
                break;
            case SIGNATURE:
                terminal.printCancellation(transactionData, isCopy);
                break;
            case DECLINE:
                terminal.printTransactionReceipt(transactionData, isCopy);
                break;
            case ERROR:
                terminal.printCopy(transactionData, isCopy);
                break;
            case NON_APPROVAL:
                terminal.printSummary(transactionData, isCopy);
                break;
            case CANCEL:
                terminal.printZReport(transactionData, isCopy);
                break;
        }
    }

    public static void printImages(
            PaymentTerminal terminal,
            PrintLine[] lines) throws PaymentProcessException {
        // A null or empty array skips the terminal call, which lets the copy-mode methods call
        // this without checking first.
        if (lines != null && lines.length > 0) {
            terminal.printLines(lines);
        }
    }

    public static void printLines(
            PaymentTerminal terminal,
            String[] lines) throws PaymentProcessException {
        if (lines != null && lines.length > 0) {
            // Text lines go to displayText with a null second argument.
            terminal.displayText(lines, null);
        }
    }

    // Repeats the print until it succeeds or the cashier declines a retry.
    public static void printWithRetry(
            CardPaymentUi ui,
            PaymentTerminal terminal,
            DailyReport.ReportView reportType,
            PaymentTerminal.ReceiptFormat receiptFormat) throws PaymentProcessException {

        boolean success = false;
        while (!success) {
            try {
                // The terminal is configured with the same arguments before each attempt,
                // including retries.
                terminal.configure(false, false, "");
                terminal.printReport(reportType, receiptFormat);
                success = true;
            } catch (PaymentProcessException e) {
                // The prompt joins the problem text and the retry question, then adds the
                // exception message on a new line and, when present, the cause message after a
                // colon, e.g. an exception X caused by Y adds a line reading X: Y.
                String errorMessage = CardPaymentMessages.getInstance()
                        .getText("TCardPaymentTools.Wystapil_problem_z_wydrukiem") +
                        CardPaymentMessages.getInstance()
                                .getText("TCardPaymentTools.Czy_ponowic_operacje");

                errorMessage += "\n" + e.getLocalizedMessage();
                if (e.getCause() != null && e.getCause().getLocalizedMessage() != null) {
                    errorMessage += ": " + e.getCause().getLocalizedMessage();
                }

                // Only the cashier is asked; a no rethrows the most recent exception, and there is
                // no limit on the number of retries.
                boolean shouldRetry = ui.requestInput(errorMessage + ". ", null,
                        CardPaymentUi.DisplayTarget.CASHIER);

                if (!shouldRetry) {
                    throw e;
                }
            }
        }
    }

    public static String askBlikCode(
            CardPaymentUi ui,
            TransactionContext context) {

        String blikCode = null;
        // The BLIK prompt appears only when context.isSigned() is true; otherwise the method
        // returns null without any dialog.
        boolean hasPin = context.isSigned();

        if (hasPin) {
            CardPaymentUi.DialogButton blikButton = ui.createPaymentOperation(
                    CardPaymentUi.DialogType.OkCancel,
                    CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"),
                    CardPaymentMessages.getInstance().getText("TCardPaymentTools.Podaj_kod_BLIK"),
                    null,
                    CardPaymentUi.InputType.AlphaNum,
                    9, 0,
                    CardPaymentUi.OperatorRole.CUSTOMER,
                    null
            );

            // A null dialog result and any button other than Ok or Yes both give null; on Ok or
            // Yes the label text is returned as entered, with no length or format check here.
            if (blikButton == null) return null;
            if (blikButton.getResult() == CardPaymentUi.ButtonResult.Ok ||
                    blikButton.getResult() == CardPaymentUi.ButtonResult.Yes) {
                blikCode = blikButton.getLabel();
            }
        }

        return blikCode;
    }

    public static Decimal askCashbackAmount(
            CardPaymentUi ui,
            TransactionContext context,
            boolean allowCashback) {

        Decimal cashbackAmount = null;
        boolean cashbackAllowed = allowCashback;

        // All five conditions must hold to offer cashback: the flag, a CPD_Sale operation, no
        // reversal, and a cardholder action that is set and not CP_CB_SKIP.
        if (cashbackAllowed &&
                context.getOperationType() == TransactionContext.OperationType.CPD_Sale &&
                !context.isReversal() &&
                context.getCardholderAction() != null &&
                context.getCardholderAction() != TransactionContext.CardholderAction.CP_CB_SKIP) {

            // CP_CB_PROCESS skips the confirmation question, since || stops before
            // showConfirmation; any other allowed action asks first.
            boolean addCashback = context.getCardholderAction() ==
                    TransactionContext.CardholderAction.CP_CB_PROCESS ||
                    ui.showConfirmation(CardPaymentMessages.getInstance()
                            .getText("TCardPaymentTools.Czy_zaplata_z_wyplata_gotowki_CashBack"));

            if (addCashback) {
                boolean validAmount = false;
                while (!validAmount) {
                    CardPaymentUi.DialogButton cashbackButton = ui.createPaymentOperation(
                            CardPaymentUi.DialogType.OkCancel,
                            CardPaymentMessages.getInstance().getText("TCardPaymentTools.Platnosc_karta"),
                            CardPaymentMessages.getInstance()
                                    .getText("TCardPaymentTools.Podaj_kwote_wyplaty_CashBack"),
                            null,
                            CardPaymentUi.InputType.Amount,
                            7, 30,
                            CardPaymentUi.OperatorRole.OPERATOR,
                            null
                    );

                    // Null, Ok, Cancel and Yes end the loop; any other button result reopens the
                    // dialog.
                    if (cashbackButton == null ||
                            cashbackButton.getResult() == CardPaymentUi.ButtonResult.Ok ||
                            cashbackButton.getResult() == CardPaymentUi.ButtonResult.Cancel ||
                            cashbackButton.getResult() == CardPaymentUi.ButtonResult.Yes) {

                        validAmount = true;
                        if (cashbackButton != null) {
                            if (cashbackButton.getResult() == CardPaymentUi.ButtonResult.Ok ||
                                    cashbackButton.getResult() == CardPaymentUi.ButtonResult.Yes) {

                                Decimal enteredAmount = Amounts.parse(cashbackButton.getLabel());
                                // When the context tip amount is set, the entered amount may not
                                // exceed it. Example: with a limit of 50.00, entering 60 shows the
                                // maximum message with 50.00 and reopens the dialog, while 40 is
                                // returned; a zero or negative limit is shown as 0.00.
                                if (context.getTipAmount() != null &&
                                        enteredAmount.compareTo(context.getTipAmount()) > 0) {

                                    ui.showStatus(String.format(
                                            CardPaymentMessages.getInstance()
                                                    .getText("TCardPaymentTools.Maksymalna_wyplata_gotowki_CashBack"),
                                            (context.getTipAmount().isPositive() ?
                                                    context.getTipAmount() : Amounts.ZERO).format("0.00")));

                                    validAmount = false;
                                } else {
                                    // Cancel or a null dialog leaves cashbackAmount null, which is
                                    // also the result when cashback is not offered or is declined.
                                    cashbackAmount = enteredAmount;
                                }
                            }
                        }
                    } else {
                        validAmount = false;
                    }
                }
            }
        }

        return cashbackAmount;
    }

    public static int askTransactionNumber(
            CardPaymentUi ui,
            TransactionContext context) throws CardPaymentException {

        // A number already held in the card number field is used without a dialog, e.g. 123 is
        // returned directly; only a conversion result of 0 opens the dialog.
        int transactionId = StringUtils.toIntOrDefault(context.getCardNumber(), 0);
        if (transactionId == 0) {
            boolean validInput = false;
            CardPaymentUi.DialogButton transactionButton = null;
            while (!validInput) {
                transactionButton = ui.createPaymentOperation(
                        CardPaymentUi.DialogType.OkCancel,
                        "Płatność kartą",
                        "Podaj numer transakcji",
                        null,
                        CardPaymentUi.InputType.Num,
                        10, 60,
                        CardPaymentUi.OperatorRole.OPERATOR,
                        null
                );

                // The loop ends on null, Ok, Cancel or Yes, so validInput is always true after it
                // and the following test depends on the button alone.
                if (transactionButton == null ||
                        transactionButton.getResult() == CardPaymentUi.ButtonResult.Ok ||
                        transactionButton.getResult() == CardPaymentUi.ButtonResult.Cancel ||
                        transactionButton.getResult() == CardPaymentUi.ButtonResult.Yes) {
                    validInput = true;
                }
            }

            if (validInput && transactionButton != null
                    && (transactionButton.getResult() == CardPaymentUi.ButtonResult.Ok ||
                    transactionButton.getResult() == CardPaymentUi.ButtonResult.Yes)) {
                // The label goes through Amounts.parse and then intValue, so the number comes from
                // a decimal parse rather than an integer parse.
                transactionId = Amounts.parse(transactionButton.getLabel()).intValue();
            } else {
                // Cancel or a null dialog aborts with CardPaymentException instead of returning 0.
                throw new CardPaymentException("Brak podania numeru transakcji");
            }
        }

        return transactionId;
    }
}
