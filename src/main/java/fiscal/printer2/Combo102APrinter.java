/*
 * Adds free-text invoice lines and closes receipts on this printer. printAdditionalLines collects
 * the paid amount and the vehicle, BDO and GTU details into one comment string and sends it with a
 * single "trfvcomment" command. endReceipt calls it first and then sends "trend" with the receipt
 * total. A failure of "trend" makes endReceipt cancel the print and rethrow.
 */
package fiscal.printer2;

import java.util.logging.Level;

import app.report.PrefStore;
import comm.CommPort;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;

class Combo102APrinter extends Combo101GPrinter {

    Combo102APrinter(PrefStore prefs, PrefStore scriptPrefs, AppLogger sLogger, CommPort sPort) {
        super(prefs, scriptPrefs, sLogger, sPort);
    }

    public void printAdditionalLines(SaleItem[] items,
            AdditionalInfo[] addInf, Decimal value) {
        try {
            // A payment counts as a transfer when any sale item has a non-zero money-transfer
            // amount. It also counts when invoiceCustomData contains "przelew" in any letter case;
            // the two checks are OR-ed.
            boolean payAsSale = false;
            if (items != null)
                for (SaleItem si: items)
                    if (si.getMoneyTransfer() != null && !si.getMoneyTransfer().isZero())
                        payAsSale = true;

            String sdk22 = "";
            if (invoiceCustomData != null)
                payAsSale |= invoiceCustomData.toLowerCase()
                        .contains("przelew");

            // The paid amount line is skipped for transfer payments
            if (!payAsSale) {
                sdk22 = encodeText(
                        MessageBundle.getInstance().getText("TFiscalPrinterCombo102.Zaplacono_")
                ) + value.format("0.00") + '\n';
            }

            // Each info line is fitted to 40 characters. Types not handled by the switch add
            // nothing.
            for (AdditionalInfo ai: addInf)
                switch (ai.getType()) {

                    case CAR_LICENSE_PLATE:
                        sdk22 += StringUtils.fitToWidth(encodeText(
                                MessageBundle.getInstance().getText("TFiscalPrinterCombo102.Nr_rejestracyjny_pojazdu_")
                                        + ai.getValue() + '\n'), 40);
                        break;

                    case CAR_MILEAGE:
                        sdk22 += StringUtils.fitToWidth(encodeText(
                                MessageBundle.getInstance().getText("TFiscalPrinterCombo102.Stan_licznika_pojazdu_")
                                        + ai.getValue() + '\n'), 40);
                        break;

                    case BDO_NUMBER:
                        // Only digits and dots survive in the BDO value, so "12-34.5" prints as
                        // "BDO 1234.5". Unlike the other lines, this one is not passed through
                        // encodeText.
                        if (printBdo)
                            sdk22 += StringUtils.fitToWidth("BDO " +
                                    ai.getValue().replaceAll("[^\\d.]", "") +
                                    '\n', 40);
                        break;

                    case GTU_GROUPS:
                        sdk22 += StringUtils.fitToWidth(encodeText(
                                "GTU " + ai.getValue() + '\n'), 40);
                        break;
                }

            // The whole collected text goes in one command as the "nc" parameter. When the payment
            // is a transfer and no info lines match, an empty string is sent.
            Param param = new Param("nc", sdk22);
            sendCommand(new Command("trfvcomment", param));

        } catch (PrinterException pex) {
            // Printer errors are only logged here. A failure in the extra lines never stops
            // endReceipt from closing the receipt.
            logger.logWithCause(Level.SEVERE, 
				MessageBundle.getInstance().getText(
					"TFiscalPrinterCombo102.Blad_podczas_drukowania_linii_dodatkowych_faktury"), pex);
        }
    }

    @Override
    public void endReceipt(final Receipt receipt,
            final Decimal realTotal, final Discount 	cashDiscount,
				SaleItem[] saleItems, AdditionalInfo[] info)
            throws PrinterException {
        checkTransaction(receipt);

        try {
			// realTotal is used only for the paid-amount line. The "trend" command takes the total
			// stored in the ReceiptState.
			printAdditionalLines(saleItems, info, realTotal);
			
			Param to = new Param("to", StringUtils.formatMoney(
            	((ReceiptState) receipt).total, 2));

            Param gr2 = new Param("fe", true);
            // readReply waits for the printer's answer with a wait argument of 20000, and "fe" is
            // sent as true.
            readReply(
                	new Command("trend", to, gr2), 20000);
        } catch (PrinterException pex) {
            // The print is cancelled before the original exception is rethrown. currentTransaction
            // then stays set, because the clearing below is never reached.
            sendCommand(new Command("prncancel"));
            throw pex;
        }

        logFine("", MessageBundle.getInstance().getText
                ("TFiscalPrinterCombo102.###_Zakonczono_poprawnie"), 0);

        currentTransaction = null;
    }
}
