/*
 * Prints a payment terminal's daily closing report as a text form and builds fiscal receipt lines.
 * printReport opens form 3 and writes a header, fixed-width count and amount rows, an optional DCC
 * block and an optional transaction list; it closes the form in a finally block and turns printer
 * errors into PaymentProcessException. addReceiptLine turns one sale line into a "trline" command
 * with keyed parameters. It then updates the amount and paid amount on the current transaction
 * state.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.tlv.DailyReport;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.List;

class ZReportPrinter extends FiscalPrinterCombo {

	ZReportPrinter(PrefStore storage, PrefStore altStorage, AppLogger logger, CommPort port) {
		super(storage, altStorage, logger, port);
	}
	
	@Override
	public void printReport (PaymentTerminal.ReportData report, PaymentTerminal.ReceiptFormat format)
			throws PaymentProcessException {
		// A PrinterException from any step, endForm included, is rethrown as
		// PaymentProcessException with the same message; other runtime exceptions pass through
		// unwrapped once endForm has run.
		try {
			beginForm(3, 0);
			try {
				printFormCommand(3, 0);
				// Literals containing non-ASCII letters go through encodeText; ASCII-only lines
				// are sent as written.
				printFormText(3, 0, "", encodeText("     ZAMKNIĘCIE DNIA      "));
				printFormText(3, 0, "", "    " + report.getClock().format("dd.MM.yyyy HH:mm"));
				printFormText(3, 0, "", "");
				printFormText(3, 0, "", "od rach.: " + report.getBeginTime());
				printFormText(3, 0, "", "do rach.: " + report.getEndTime());
				printFormText(3, 0, "", "TID: " + report.getTerminalId());
				printFormText(3, 0, "", "MID: " + report.getMerchantId());
				printFormText(3, 0, "", "");
				printFormText(3, 0, "", encodeText("            ilość   kwota"));
				// Each totals row is a 13-character label, the count padded left to 3, a space,
				// and the amount padded left to 8, for 25 characters. For example, 5 sales for
				// 12.30 print "  5" and "   12.30" after the label.
				printFormText(3, 0, "",
						encodeText("Sprzedaż     ") +
						StringUtils.padLeft(Integer.toString(report.getSaleCount()), 3, ' ') + " " +
						StringUtils.padLeft(report.getSaleAmount().format("0.00"), 8, ' ')
						);
				printFormText(3, 0, "",
						encodeText("Sprzedaż anul") +
						StringUtils.padLeft(Integer.toString(report.getSaleCancelCount()), 3, ' ') + " " +
						StringUtils.padLeft(report.getSaleCancelAmount().format("0.00"), 8, ' ')
						);
				printFormText(3, 0, "",
						"Zwrot        " +
						StringUtils.padLeft(Integer.toString(report.getRefundCount()), 3, ' ') + " " +
						StringUtils.padLeft(report.getRefundAmount().format("0.00"), 8, ' ')
						);
				printFormText(3, 0, "",
						"Zwrot anul.  " +
						StringUtils.padLeft(Integer.toString(report.getRefundCancelCount()), 3, ' ') + " " +
						StringUtils.padLeft(report.getRefundCancelAmount().format("0.00"), 8, ' ')
						);
				printFormText(3, 0, "", "--------------------------");
				printFormText(3, 0, "",
						"Razem        " +
						StringUtils.padLeft(Integer.toString(report.getTransactionCount()), 3, ' ') + " " +
						StringUtils.padLeft(report.getTotalAmount().format("0.00"), 8, ' ')
						);
				printFormText(3, 0, "", "");
				printFormText(3, 0, "",
						encodeText("Wypłata got. ") +
						StringUtils.padLeft(Integer.toString(report.getCashBackCount()), 3, ' ') + " " +
						StringUtils.padLeft(report.getCashBackAmount().format("0.00"), 8, ' ')
						);
				printFormText(3, 0, "", "");
				// The DCC block appears only when there is at least one DCC sale or refund; DCC
				// amounts with zero counts do not trigger it.
				if (report.getDccSaleCount() != 0 || report.getDccRefundCount() != 0) {
					printFormText(3, 0, "", "W tym DCC:");
					printFormText(3, 0, "",
							encodeText("Sprzedaż:    ") +
							StringUtils.padLeft(Integer.toString(report.getDccSaleCount()), 3, ' ') + " " +
							StringUtils.padLeft(report.getDccSaleAmount().format("0.00"), 8, ' ')
							);
					printFormText(3, 0, "",
							encodeText("Zwrot:       ") +
							StringUtils.padLeft(Integer.toString(report.getDccRefundCount()), 3, ' ') + " " +
							StringUtils.padLeft(report.getDccRefundAmount().format("0.00"), 8, ' ')
							);
					printFormText(3, 0, "", "");
				}
				// The section is skipped only for the SIMPLIFIED format with
				// printTransactionsOnSpReport off. With UNKNOWN and the flag off, or SIMPLIFIED
				// with it on, the heading and closing rule print with no rows, since neither row
				// branch below matches.
				if (printTransactionsOnSpReport || format != PaymentTerminal.ReceiptFormat.SIMPLIFIED) {
					printFormText(3, 0, "", "--------TRANSAKCJE--------");
					for (DailyReport.Transaction tx : report.getTransactions()) {
						String txType;
						// Short type codes; any type not listed prints as UN.
						switch (tx.getType()) {
							case SALE:
								txType = "S";
								break;
							case SALE_CANCEL:
								txType = "SC";
								break;
							case REFUND:
								txType = "R";
								break;
							case REFUND_CANCEL:
								txType = "RC";
								break;
							default:
								txType = "UN";
								break;
						}
						// Detailed layout: three to five 26-column lines per transaction, then a
						// blank line.
						if (format == PaymentTerminal.ReceiptFormat.EXTENDED ||
								(format == PaymentTerminal.ReceiptFormat.UNKNOWN && printTransactionsOnSpReport)) {
							printFormText(3, 0, "",
									StringUtils.padRight(String.format("%-2s %7s  %14s",
											txType,
											tx.getTransactionNumber(),
											tx.getDate().format("HH:mm dd.MM.yy")),
											26)
									);
							printFormText(3, 0, "",
									StringUtils.padRight(String.format("%16s %9s",
											StringUtils.padRight(tx.getCardNumber(), 16),
											tx.getAmount().format("0.00")), 26)
									);
							printFormText(3, 0, "",
									StringUtils.padRight(String.format("%-15s  %9s",
											tx.getCardName(),
											tx.getCashBackAmount().format("0.00")
											), 26)
									);
							// The authorization line is printed only when the code, the method or
							// the card read method is non-empty.
							if (tx.getAuthorizationCode().length() > 0 ||
									tx.getAuthorizationMethod().length() > 0 ||
									tx.getCardReadMethod().length() > 0) {
								printFormText(3, 0, "",
										StringUtils.padRight(String.format("%-16s %-4s %4s",
												StringUtils.padRight(tx.getAuthorizationCode(), 16),
												StringUtils.padRight(tx.getAuthorizationMethod(), 4),
												StringUtils.padRight(tx.getCardReadMethod(), 4)),
												26)
										);
							}
							// The currency line appears only for a non-zero DCC amount, with the
							// rate shown to three decimals.
							if (!tx.getDccAmount().isZero()) {
								printFormText(3, 0, "",
										StringUtils.padRight(String.format("%3s   %10s%10s",
												tx.getCurrencyName(),
												tx.getDccConversionRate().format("0.000"),
												tx.getDccAmount().format("0.00")), 26)
										);
							}
							printFormText(3, 0, "", "");
						} else if (format == PaymentTerminal.ReceiptFormat.NORMAL) {
							// NORMAL format: one line per transaction with number, cashback and
							// amount; 2+1+7+8+8 again makes 26 columns.
							printFormText(3, 0, "",
									StringUtils.padRight(String.format("%-2s %7s%8s%8s",
											txType,
											tx.getTransactionNumber(),
											tx.getCashBackAmount().format("0.00"),
											tx.getAmount().format("0.00")),
											26)
									);
						}
					}
					printFormText(3, 0, "", "--------------------------");
				}
			} finally {
				endForm(3);
			}
		} catch (PrinterException e) {
			throw new PaymentProcessException(e.getMessage(), e);
		}
	}	
	
	@Override
	protected void addReceiptLine(FiscalPrinter.Receipt receipt, String name, String sym, FiscalPrinter.VatRate vat, 
			Decimal qty, Decimal price, FiscalPrinter.Discount discount, String[] desc, String code, 
			boolean m, boolean applyDiscount) throws PrinterException {
		
		Decimal line;
		Decimal unitPrice = price;
		Decimal discountAmount = Amounts.ZERO;
		List<FiscalPrinter3.Param> params = new ArrayList<FiscalPrinter3.Param>();

		// A cancelled receipt drops the line before any check or command, and the totals stay
		// unchanged. A receipt of another type fails the cast with ClassCastException, while a
		// null receipt goes on to checkTransaction.
		if (receipt != null && ((FiscalPrinter3.ReceiptState) receipt).cancelled)
			return; // the receipt is cancelled, the line is dropped

		checkTransaction(receipt);
		
		String optext = new String();
		try {
			// The extra text follows the printLineDescription setting: DESC1–DESC5 pick
			// desc[0]–desc[4], DISPNO picks desc[5] when present, and TEXT uses the code. An
			// unknown setting, a null setting or desc, or a too-short desc array throws and is
			// swallowed, and the text stays empty.
			LineType lt = LineType.valueOf(printLineDescription.toUpperCase());
			switch (lt) {
				case DESC1:
					optext = desc[0];
					break;
				case DESC2:
					optext = desc[1];
					break;
				case DESC3:
					optext = desc[2];
					break;
				case DESC4:
					optext = desc[3];
					break;
				case DESC5:
					optext = desc[4];
					break;
				case DISPNO:
					optext = desc.length >= 6 ? desc[5] : "";
					break;
				case TEXT:
					if (code != null && code.length() > 0)
						optext = "KOD: " + code;
					break;
			}
		} catch (Throwable iae) {
			// just skip this
		}
	
		name = buildAmountLine(name, vat, "", 1, 40, ' ');
		params.add(new FiscalPrinter3.Param("na", name));
		params.add(new FiscalPrinter3.Param("vt", findVatRateIndex(vat)));
		// Without per-line discount printing, the discount is folded into the unit price sent as
		// pr, and discountAmount holds qty times that price at two decimals. For example, a
		// discounted value of 19.99 over qty 3 gives 6.66 (half-up) and 19.98. Otherwise pr is the
		// list price and discountAmount is what applyDiscount returns.
		if (!printLineDiscount && !applyDiscount) {
			Decimal discounted = applyDiscount(qty, price, discount, getDiscountMode());
			if (discount.getType() != FiscalPrinter.DiscountType.NONE && !discount.getValue().isZero())
				unitPrice = discounted.divideHalfUp(qty, 2);
			discountAmount = qty.multiply(unitPrice).roundHalfUp(2);
		} else {
			discountAmount = applyDiscount(qty, price, discount, getDiscountMode());
		}
		// line is the undiscounted value rounded to two places minus discountAmount. It decides
		// whether discount parameters are sent and feeds the paid-amount update.
		line = qty.multiply(price).roundHalfUp(2).subtract(discountAmount);
		params.add(new FiscalPrinter3.Param("pr", StringUtils.formatAmount(unitPrice, 2)));
		params.add(new FiscalPrinter3.Param("il", qty, 3));
		// Discount parameters go out only when line discounts are printed or requested, a non-zero
		// discount of some type exists and line is non-zero; rp is used for RATE discounts and rw
		// for all others.
		if ((printLineDiscount || applyDiscount) &&
				discount.getType() != FiscalPrinter.DiscountType.NONE && !discount.getValue().isZero() && !line.isZero()) {
			String discKey;
			FiscalPrinter3.Param discPos;
			if (discount.getType() == FiscalPrinter.DiscountType.RATE) {
				discKey = "rp";
			} else {
				discKey = "rw";
			}
			// rd carries the sign, and the value is always sent as a magnitude: -5 gives rd false
			// and 5, while 5 gives rd true and 5. A zero value cannot reach here.
			if (discount.getValue().signum() > 0) {
				params.add(new FiscalPrinter3.Param("rd", true));
				discPos = new FiscalPrinter3.Param(discKey, StringUtils.formatAmount(discount.getValue(), 2));
			} else {
				params.add(new FiscalPrinter3.Param("rd", false));
				discPos = new FiscalPrinter3.Param(discKey, StringUtils.formatAmount(discount.getValue().negate(), 2));
			}
			params.add(discPos);
			if (discount.getName() != null && discount.getName().length() > 0) {
				String discName = StringUtils.padRight(discount.getName(), 25);
				params.add(new FiscalPrinter3.Param("rn", encodeText(discName)));
			}
		}
	
		// The unit symbol is padded to 4 and the extra text to 35 before encoding; the extra text
		// is sent only when non-empty.
		sym = StringUtils.padRight(sym, 4);
		params.add(new FiscalPrinter3.Param("jm", encodeText(sym)));
		params.add(new FiscalPrinter3.Param("st", m));
		if(optext != null && optext.length() > 0) {
			params.add(new FiscalPrinter3.Param("op", encodeText(StringUtils.padRight(optext, 35))));
		}
		FiscalPrinter3.Param[] param_array = params.toArray(new FiscalPrinter3.Param[params.size()]);
	
		sendCommand(new FiscalPrinter3.Command("trline", param_array));

		// The totals come from currentTransaction, not from the receipt argument.
		FiscalPrinter3.ReceiptState stats = (FiscalPrinter3.ReceiptState) currentTransaction;
		Decimal total = stats.amount;
		
		if(m) { // Line has been annulated
			stats.amount = total.subtract(discountAmount);
			stats.paidAmount = stats.paidAmount.subtract(line);
		} else {
			stats.amount = total.add2(discountAmount);
			stats.paidAmount = stats.paidAmount.add2(line);
		}	
	}	
}
