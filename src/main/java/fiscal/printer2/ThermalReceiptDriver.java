/*
 * Prints the extra lines under a receipt: an opening command, one line per supported info field,
 * two discount lines when a receipt discount exists, and a closing command. Each send failure is
 * only logged as a warning, so one failed line neither stops the rest nor reaches the caller.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.logging.Level;

public class ThermalReceiptDriver extends FiscalPrinterBase {
    public ThermalReceiptDriver(PrefStore props, PrefStore userProps, AppLogger logger, CommPort cp) {
        super(props, userProps, logger, cp);
    }

    @Override
    protected void printPaymentLines(FiscalPrinter.AdditionalInfo[] fiscalFields) {
        try {
            sendCommand(appendChecksum("\u001bP12$z"));
        } catch (PrinterException e) {
            this.logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterThermal201.Blad_podczas_drukowania_linii_platnosci"), e);
        }
        for (FiscalPrinter.AdditionalInfo field : fiscalFields) {
            String addInfo = field.getValue();
            // A negative command number means the field is not printed. This covers unlisted
            // types, a NIP when printNipOnCashier is set, and a BDO when printBdo is off.
            int paymentCmd = -1;
            switch (field.getType()) {
                case NIP_NUMBER:
                    if (!this.printNipOnCashier) {
                        paymentCmd = 25;
                        break;
                    } else {
                        break;
                    }
                case BDO_NUMBER:
                    if (this.printBdo) {
                        // Only the digits and dots of the BDO number are kept: "000-123.45a"
                        // becomes "BDO 000123.45".
                        addInfo = String.format("BDO %s", field.getValue().replaceAll("[^\\d.]", ""));
                        paymentCmd = 25;
                        break;
                    } else {
                        break;
                    }
                case TRANSACTION_NUMBER:
                    paymentCmd = 0;
                    break;
                case LS_POINTS:
                    paymentCmd = 1;
                    break;
                case LS_POINTS_TOTAL:
                    paymentCmd = 2;
                    break;
                case CUSTOMER_CARD:
                    paymentCmd = 6;
                    break;
                case ORDER_FROM_CUSTOMER_NUMBER:
                    // Both order number types print the same encoded prefix before the number.
                    addInfo = encodeText("zam\u00f3wienia ") + field.getValue();
                    paymentCmd = 25;
                    break;
                case ORDER_KITCHEN_NUMBER:
                    addInfo = encodeText("zam\u00f3wienia ") + field.getValue();
                    paymentCmd = 25;
                    break;
            }
            if (paymentCmd >= 0) {
                try {
                    // Each line carries its command number and the text fitted to 25 characters,
                    // ended by a carriage return.
                    sendCommand(appendChecksum(String.format("\u001bP20;%d$z%s\r", Integer.valueOf(paymentCmd), StringUtils.fit(addInfo, 25))));
                } catch (PrinterException e2) {
                    this.logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterThermal201.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e2);
                }
            }
        }
        // For a non-zero receipt discount total, a heading fitted to 40 characters and the total
        // as 0.00 are sent. If the heading fails, the total is skipped and one warning is logged.
        if (!this.receiptDiscountTotal.isZero()) {
            try {
                sendCommand(appendChecksum(String.format("\u001bP20;%d$z%s\r", 24, StringUtils.fit(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterThermal201.UDZIELONO_RABATU")), 40))));
                sendCommand(appendChecksum(String.format("\u001bP20;%d$z%s\r", 17, this.receiptDiscountTotal.format("0.00"), 25)));
            } catch (PrinterException e3) {
                this.logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterThermal201.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e3);
            }
        }
        String trailer = String.format("\u001bP28;0$z");
        try {
            // The closing command is sent even when earlier lines failed.
            sendCommand(appendChecksum(trailer));
        } catch (PrinterException e4) {
            this.logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterThermal201.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e4);
        }
    }
}
