/*
 * Overrides two steps of ComboPrinterDriver: sending a payment line and closing a receipt.
 * printPayment builds a trpayment command. Payment type 2 goes through sendAndAwaitReply, which
 * raises the port timeout to 120000 and lets the operator keep waiting; other types use
 * sendCommand. finishReceipt sends cashier configuration, discount, payment total and closing
 * commands in that order, and sends prncancel if a PrinterException interrupts it.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import decimal.Decimal;

class PaymentPrinter extends ComboPrinterDriver {

	PaymentPrinter(PrefStore prefs, PrefStore dev, AppLogger fisLog, CommPort port) {
		super(prefs, dev, fisLog, port);
	}

	@Override
	protected void printPayment(int paymentType, Decimal payment, String paymentPriceKind) throws PrinterException {
		Param type = new Param("ty", paymentType);
		Param amount = new Param("wa", StringUtils.formatDecimal(payment, 2));
		// The name is cut to 25 before encodeText, whereas finishReceipt encodes the cashier name
		// first and cuts it to 17 afterwards.
		String name = StringUtils.fitToLength(paymentPriceKind, 25);
		name = encodeText(name);
		Param par = new Param("na", name);
		Command fr = new Command("trpayment", type, amount, par);
		// Only type 2 blocks until a full reply frame arrives; every other type goes out through
		// sendCommand.
		if (paymentType == 2) {
			sendAndAwaitReply(fr);
		} else {
			sendCommand(fr);
		}
	}

	@Override
	public PrintResult finishReceipt(Receipt receipt, Decimal priceSum, Discount discount, SaleItem[] positions, AdditionalInfo[] infos) throws PrinterException {
		Command fr;
		Param par;
		String cashier;
		Command fr2;
		// A cancelled receipt prints nothing. The transaction is cleared and an empty report is
		// returned. A non-null receipt must be a FiscalPrinter3.ReceiptState or the cast fails.
		if ((receipt != null) && ((FiscalPrinter3.ReceiptState) receipt).cancelled) {
			currentTransaction = null;
			return PrinterFactory.createReport();
		}
		checkTransaction(receipt);

		try {
			par = null;
			// When printBarcodeSystemNo is set, the receipt label is formatted into a bc parameter
			// and sent together with cc in the ftrcfg command.
			if (printBarcodeSystemNo) {
				String barcode = formatDateNumber(((FiscalPrinter3.ReceiptState) receipt).label, receiptPrinterName, receiptShopNumber, null);
				par = new Param("bc", barcode);
			}

			cashier = getCashierName(receiptCashier);
			cashier = encodeText(cashier);
			cashier = StringUtils.fitToLength(cashier, 17);
			Param parm = new Param("cc", cashier);
			if (par != null) {
				fr = new Command("ftrcfg", parm, par);
			} else {
				fr = new Command("ftrcfg", parm);
			}
			sendCommand(fr);

			applyDiscount(discount);
			// The total sent to the printer is the sum of both payment sums, joined with add2.
			Decimal total = sumPayments(positions);
			Decimal totalInCurrency = sumCurrencyPayments(positions);
			total = total.add2(totalInCurrency);
			printNipLines(infos);

			// sendTrend also receives whether priceSum is zero. For a zero sum, the package ends,
			// extra footer and trftrend steps are skipped.
			sendTrend(total, priceSum.isZero());
			if (!priceSum.isZero()) {
				printPackageEnds();
				printExtraFooter(infos);
				fr2 = new Command("trftrend");
				readReply(fr2, 60000);
			}
		} catch (PrinterException err) {
			// Only a PrinterException triggers this best-effort prncancel. A failure of the cancel
			// itself is swallowed, so the original error is the one thrown.
			try {
				sendCommand(new Command("prncancel"));
			} catch (Exception exc) {
				// Ignore errors in cleanup
			}
			throw err;
		}
		logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
		// currentTransaction is cleared only here and on the cancelled path. After a
		// PrinterException it is left as it was.
		currentTransaction = null;
		try {
			// Runs after the transaction is cleared, and its failures do not change the returned
			// report.
			printAdditionalTexts(infos);
		} catch (Exception exc) {
			// Ignore errors
		}
		return PrinterFactory.createReport();
	}

	/**
	 * Reads one frame byte by byte. Byte 2 clears the buffer, every byte including 2 and 3 is
	 * appended, and byte 3 ends the frame. For example, 2, 'O', 'K', 3 gives a four-character
	 * string that is passed to cleanText. The finally block restores the saved timeout on every
	 * exit.
	 */
	protected FiscalPrinter3.Response sendAndAwaitReply(FiscalPrinter3.Command fr) throws PrinterException {
		ensureConnected();
		int save = context.getTimeout();
		context.setTimeout(120000);
		try {
			try {
				logFine("PC:", fr.toString(), 0);
				context.write(fr.encode(), true);
				StringBuilder builder = new StringBuilder();
				byte i = 0;
				while (true) {
					try {
						i = context.get();
						// A zero-length read is thrown as ProtocolFailure inside the inner try, so
						// the operator prompt below handles it first.
						if (context.getLastReadCount() == 0) {
							logFine("DF:", builder.toString(), 0);
							logFine("DF:", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Drukarka_nie_odpowiada"), 0);
							throw new FiscalPrinter3.ProtocolFailure(FiscalPrinter3.ProtocolError.PROTO_99_UNKNOWN);
						}
						if (i == 2) {
							builder.setLength(0);
						}
						builder.append((char) i);
					} catch (Exception ex) {
						// The operator decides whether to keep waiting for the card payment to finish
						if (listener.confirm("Brak potwierdzenia zakończenia płatności kartą. Czekać dalej?")) {
							logFine("DF:", "Wydłużono oczekiwanie na odpowiedź", 0);
						} else {
							// When the operator declines, the exception reaches the outer catches;
							// ProtocolFailure and CommException both become the same
							// PrinterException.
							throw ex;
						}
					}
					if (i == 3) {
						String response = builder.toString();
						response = StringUtils.cleanText(response);
						return new FiscalPrinter3.Response(StringUtils.toBytes(response));
					}
				}
			} catch (FiscalPrinter3.ProtocolFailure ex2) {
				throw new PrinterException("Brak potwierdzenia płatności kartą!", ex2.getInfo());
			} catch (CommException ex4) {
				throw new PrinterException("Brak potwierdzenia płatności kartą!", ex4);
			} catch (FiscalPrinter3.ErrorReplyException ex) {
				// Codes 2506 and 2062 send prncancel and then fall through to the generic error.
				// Code 1962 gets its own message. All other codes use the bundle text with the
				// cause.
				if (ex.getCode() == 2506 || ex.getCode() == 2062) {
					sendCommand(new FiscalPrinter3.Command("prncancel"));
				}
				if (ex.getCode() == 1962) {
					throw new PrinterException("Płatność kartą odrzucona", ex.getInfo());
				}

				throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.Blad_wykonania_rozkazu_na_drukarce"), ex.getInfo(), ex);
			}
		} finally {
			context.setTimeout(save);
		}
	}

}
