package fiscal.printer2;

import app.display.Display2;
import app.tlv.DailyReport.Transaction;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.ReceiptFormat;
import app.tlv.PaymentTerminal.ReportData;
import app.tlv.PaymentTerminal.TransactionData;
import comm.CommException;
import comm.CommPort;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import java.util.Calendar;
import model.Discount;
import model.DiscountType;
import fiscal.printer2.Marker;
import fiscal.printer2.Vat;
import service.Executor;

public class AldelinK17Printer extends BasePrinter implements Display2, Executor {

	protected CommandQueue helper = null;
	private final int lineWidth;

	@Override
	public void printPaymentLine(Marker marker, String name, String codeType, Vat vat, Decimal qty, Decimal price, Discount discount, boolean voidLine, String[] docRows, String productCode) throws PrinterException {		
		Decimal unitPrice = price;
		String prefixCode = "";
		String postfixCode;
		try {
			// The switch reads lineCodeType, not the codeType parameter; an unknown name, a null
			// value or a docRows array that is too short falls through to the catch, which leaves
			// the postfix empty.
			switch (LineType.valueOf(lineCodeType.toUpperCase())) {
				case BEER_CODE:
					postfixCode = docRows[0] + "\r";
					break;
				case VIN_CODE:
					postfixCode = docRows[1] + "\r";
					break;
				case SPIRIT_CODE:
					postfixCode = docRows[2] + "\r";
					break;
				case TABACO_CODE:
					postfixCode = docRows[3] + "\r";
					break;
				case DNI_APTEKI_CODE:
					postfixCode = docRows[4] + "\r";
					break;
				case BOCIANIE_CODE:
					// This case tolerates a docRows array with fewer than six rows, unlike the
					// cases above it.
					postfixCode = ((docRows.length >= 6) ? docRows[5] : "") + "\r";
					break;
				case USLUGA_CODE:
					prefixCode = "#" + productCode;
					postfixCode = "";
					break;
				case EXCISE_CODE:
					prefixCode = productCode + " ";
					postfixCode = "";
					break;
				default:
					postfixCode = "";
					break;
			}
		} catch (Throwable th) {
			postfixCode = "";
		}
		printMarker(marker);
		String preparedName = formatTitle(name, vat, (docRows != null && docRows.length >= 6) ? docRows[5] : "", 1, 40, ' ');
		String displayInfo = toPrinterText(((codeType != null) && (codeType.length() > 0)) ? " " + codeType : "");
		Decimal originalSubtotal;
		Decimal calculatedSubtotal;
		if (discountsOnPrinter) {
			originalSubtotal = qty.multiply(price).roundHalfUp(2);
			// With printer-side discounts the printer receives the list total and the discount
			// amount separately; for example qty 2, price 5.00 and a discounted total of 9.00 give
			// an original subtotal of 10.00 and a calculated subtotal of 1.00.
			calculatedSubtotal = qty.multiply(price).roundHalfUp(2).subtract(computeLineTotal(qty, price, discount, vatIncluded()));
		} else {
			originalSubtotal = computeLineTotal(qty, price, discount, vatIncluded());
			// Without printer-side discounts the discount is folded into the unit price; for
			// example qty 3, price 10.00 and a line total of 27.00 give a unit price of 9.00, and
			// the remainder of 3.00 becomes calculatedSubtotal.
			unitPrice = ((discount.getType() == DiscountType.NONE) || ((discount.getValue().isZero()))) ? unitPrice : ((originalSubtotal.divideHalfUp(qty, 2)));
			calculatedSubtotal = qty.multiply(price).roundHalfUp(2).subtract(qty.multiply(unitPrice).roundHalfUp(2));
		}
		String cmd;
		// The discount form of the command is used only when the printer applies discounts, the
		// discount is non-zero, and it changes the rounded line total; otherwise the plain item
		// command is sent.
		if (((discountsOnPrinter) && (discount.getType() != DiscountType.NONE && !discount.getValue().isZero())
				&& (!calculatedSubtotal.isZero()))) {
			int opCode;
			switch (discount.getType()) {
				case VALUE:
					// Opcodes 1 and 3 mark a value discount or markup by the sign of the value,
					// and 2 and 4 do the same for a rate; the printed value is always the absolute
					// amount.
					opCode = ((discount.getValue().signum() > 0)) ? 1 : 3;
					break;
				case RATE:
					opCode = ((discount.getValue().signum() > 0)) ? 2 : 4;
					break;
				default:
					opCode = 0;
			}
			String discountPrintout = StringUtils.truncate(discount.getName(), 40);
			// Lines with a prefix code use the "^l" command with the code on its own row; the
			// others use "$l", where the fourth parameter flags whether a postfix row follows.
			cmd = ((prefixCode.length() != 0)) ? String.format("" + (((char) 27)) + "P%d;%d;%d^l%s\r%s\r%s\r%c/%s/%s/%s/%s\r", !voidLine ? itemNumber : 0, opCode, (discountPrintout.isEmpty() ? 0 : 16), preparedName, prefixCode, (qty.formatWithDigits(3) + displayInfo), vatCode(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), (discount.getValue().signum() < 0 ? discount.getValue().negate() : discount.getValue()).format("0.00"), toPrinterText(discountPrintout)) : String.format("" + (((char) 27)) + "P%d;%d;%d;%d$l%s\r%s\r%c/%s/%s/%s/%s\r%s", !voidLine ? itemNumber : 0, opCode, (discountPrintout.isEmpty() ? 0 : 16), (postfixCode.length() > 0 ? 1 : 0), preparedName, (qty.formatWithDigits(3) + displayInfo), vatCode(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), (discount.getValue().signum() < 0 ? discount.getValue().negate() : discount.getValue()).format("0.00"), toPrinterText(discountPrintout), toPrinterText(postfixCode));
		} else {
			cmd = ((prefixCode.length() != 0)) ? String.format("" + (((char) 27)) + "P%d;%d;%d^l%s\r%s\r%s\r%c/%s/%s/%s\r", !voidLine ? itemNumber : 0, 0, 0, preparedName, prefixCode, (qty.formatWithDigits(3) + displayInfo), vatCode(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), discount.getValue().format("0.00"), "") : String.format("" + (((char) 27)) + "P%d;%d;%d;%d$l%s\r%s\r%c/%s/%s/%s", !voidLine ? itemNumber : 0, 0, 0, (postfixCode.length() > 0 ? 1 : 0), preparedName, (qty.formatWithDigits(3) + displayInfo), vatCode(vat), unitPrice.format("0.00"), originalSubtotal.format("0.00"), toPrinterText(postfixCode));
		}
		// A void line is sent with item number 0, but the counter still advances for every line.
		itemNumber++;
		String printedLine = appendChecksum(cmd);
		// The field is copied to a local so that the null check and the enqueue see the same
		// queue; without a queue the line is written straight to the port.
		CommandQueue helper = this.helper;
		if (helper == null) {
			sendText(printedLine);
		} else {
			helper.enqueue(new ReceiptLine(ReceiptLine.RecordType.fs_RecItem, printedLine, name));
		}
		// receiptListView accumulates the discounted line total computed without rounding to the
		// printer's subtotal, while cardCheck accumulates only the discount part (list price minus
		// charged price).
		Decimal beforeLine = receiptListView;
		Decimal finalSubtotal = computeLineTotal(qty, price, discount, vatIncluded());
		Decimal newlineCheck;
		if (voidLine) {
			receiptListView = beforeLine.subtract(finalSubtotal);
			newlineCheck = cardCheck.subtract(calculatedSubtotal);
		} else {
			receiptListView = beforeLine.add(finalSubtotal);
			newlineCheck = cardCheck.add(calculatedSubtotal);
		}
		cardCheck = newlineCheck;
	}		

	@Override
	protected void printCardDetails(int group, TransactionData data, boolean isReceipt) throws PrinterException {
		startSection(group);
		String text = MessageBundle.getInstance().getText(isReceipt ? "TFiscalPrinterAldelinK17.KOPIA" : "TFiscalPrinterAldelinK17.ORYGINAL");
		printLine(group, 0, toPrinterText(text), true, false, 0, true, 0);		
		startSection(group);
		// Each optional field is printed only when it is non-empty; the labels do not match the
		// getters they print.
		if (data.getAtc().length() != 0) {
			text = padLabelValue(toPrinterText("AID:"), data.getAtc(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getResponseCode().length() != 0) {
			text = padLabelValue(toPrinterText("TC:"), data.getResponseCode(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getCurrencyName().length() != 0) {
			text = padLabelValue(toPrinterText("AAC:"), data.getCurrencyName(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getCardNumberMasked().length() != 0) {
			text = padLabelValue(toPrinterText("ARQC:"), data.getCardNumberMasked(), 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}
		
		if (data.getMessage() != null && data.getMessage().length() > 0) {
			startSection(group);
			String[] lines = StringUtils.wrapText(data.getMessage(), getLineWidth());
			for (String line : lines)
				printLine(group, 0, toPrinterText(line), false, false, 0, false, 0);
		}
	}

	@Override
	protected void openPort() throws PrinterException {
		if (port.isOpen()) {
			return;
		}

		try {
			// A port name containing ':' is treated as a full configuration string; any other name
			// opens at 9600 baud, 8 data bits, no parity and 1 stop bit.
			if (portName.contains(":")) {
				port.openByConfig(portName);
			} else {
				port.open2(portName, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
			}
			port.setRTS(true);
			port.setDTR(true);
			port.setTimeout(5000);
		} catch (CommException e) {
			// Any failure while opening or configuring the port is reported as
			// OPERATION_NOT_POSSIBLE, and the CommException itself is not passed on.
			throw new PrinterException(
					MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_otwarcia_portu_komunikacyjnego"),
					createError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
		}

		// This is sent when a session is active but no session object exists yet, before any other
		// command is issued on the newly opened port.
		if (isSessionActive() && session == null) {			
			sendRaw(appendChecksum("" + (char) 27 + "P0$" + (char) 101));
		}		
		long termTS = System.currentTimeMillis();
		// The printer is reinitialised through open() at most once every 600000 ms (ten minutes)
		// after a port open.
		if ((termTS - 600000) > rowLayoutRes) {
			rowLayoutRes = termTS;			
			open();			
		}
	}

	/*Wydrukowanie szczegolow karty*/
	@Override
	protected void printTransactionSlip(int group, TransactionData data, boolean isReceipt) throws PrinterException {
		startSection(group);
		String text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.POTWIERDZENIE");
		printLine(group, 0, toPrinterText(text), true, false, 0, true, 0);

		if (data.getLanguage().compareTo("R") == 0)
			text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.TRANSAKCJI_UZNANIA");
		else
			text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.ZAPLATY_KARTA");
		printLine(group, 0, toPrinterText(text), true, false, 0, true, 0);
		
		startSection(group);		
		if (data.getTransactionDate() != null) {
			text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Data_transakcji"), String.format("%1$tF %1$tT", data.getTransactionDate()), 38);
			printLine(group, 0, text, false, false, 0, false, 0);
		}
		
		text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasa") + " " + String.valueOf(data.getTimeoutSeconds()), MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer") + " " + data.getCashierName(), 38);		
		printLine(group, 0, text, false, false, 0, false, 0);
		
		text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Nr_transakcji"), String.valueOf(data.getSequenceNumber()), 38);
		printLine(group, 0, text, false, false, 0, false, 0);
		
		// TID and MID share one 38-column row, padded to 17 and 21 columns.
		text = padLabelValue(padLabelValue(toPrinterText("TID:"), data.getReferenceNumber(), 17) , padLabelValue(toPrinterText(" MID:"), data.getCustomerName() , 21), 38);
		printLine(group, 0, text, false, false, 0, false, 0);
		
		text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Nr_rachunku"), String.valueOf(data.getRetryCount()), 38);		
		printLine(group, 0, text, false, false, 0, false, 0);		
		
		if (data.getPaymentScheme().length() > 0) {
			text = StringUtils.truncate(data.getPaymentScheme(), 26);
			text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karta"), text, 38);
			printLine(group, 0, text, false, false, 0, false, 0);			
		}

		if (data.getCardExpiry().length() > 0) {			
			String endYear = String.format("%02d", data.getDateTime().get(Calendar.YEAR) % 100);
			String endMonth = String.format("%02d", data.getDateTime().get(Calendar.MONTH) + 1);			
			// A year of 00 is taken to mean that no expiry date is available, so both the month
			// and the year are masked.
			if (endYear.equals("00")) {
				endYear = "**";
				endMonth = "**";
			}			
			text = padLabelValue(data.getCardExpiry() + " (" + data.getTerminalId() + ")", MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wazna_do") + String.format("%s/%s", endMonth, endYear), 38);
			printLine(group, 0, text, false, false, 0, false, 0);
		}

		startSection(group);		
		if (!isReceipt) {
			// The amount is stored in hundredths; for example 1234 is printed as 12.34.
			Decimal total = Amounts.fromInt(data.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
			if (!total.isZero()) {
				if (!data.getLanguage().equals("R"))
					text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Sprzedaz");
				else
					text = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Uznanie");
				text = padLabelValue(text, total.format("0.00"), 19);
				printLine(group, 0, text, true, false, 0, false, 0);				
			}
			
			if (!data.getDccAmount().isZero()) {
				text = padLabelValue(toPrinterText("Cashback:"), data.getDccAmount().format("0.00"), 19);				
				printLine(group, 0, text, true, false, 0, false, 0);												
			}

			if (data.getOperator().length() > 0) {
				text = padLabelValue(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kod_autoryzacji"), data.getOperator(), 38);
				printLine(group, 0, text, false, false, 0, false, 0);				
			}
		}
	}

/*Wydrukowanie raportu zamknięcia*/
	@Override
	public void printClosingReport(ReportData report, ReceiptFormat type) throws PaymentProcessException {
		try {
			int sectionId = 200;
			setFormat(sectionId, 1, 12);
			printLine(sectionId, 0, toPrinterText("ZAMKNIĘCIE DNIA"), true, false, 0, true, 0);
			printLine(sectionId, 0, report.getClock().format("dd.MM.yyyy HH:mm"), true, false, 0, true, 0);

			String text;
			startSection(sectionId);
			text = padLabelValue("od rach.:", report.getBeginTime(), 38);			
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("do rach.:", report.getEndTime(), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("TID:", report.getTerminalId(), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("MID:", report.getMerchantId(), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			

			startSection(sectionId);
			text = padLabelValue("", "ilość   kwota", 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);
			
			text = padLabelValue("Sprzedaż", StringUtils.padLeft(Integer.toString(report.getSaleCount()), 3, ' ') + " " + StringUtils.padLeft(report.getSaleAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("Sprzedaż anul", StringUtils.padLeft(Integer.toString(report.getSaleCancelCount()), 3, ' ') + " " + StringUtils.padLeft(report.getSaleCancelAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
			text = padLabelValue("Zwrot", StringUtils.padLeft(Integer.toString(report.getRefundCount()), 3, ' ') + " " + StringUtils.padLeft(report.getRefundAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
			text = padLabelValue("Zwrot anul.", StringUtils.padLeft(Integer.toString(report.getRefundCancelCount()), 3, ' ') + " " + StringUtils.padLeft(report.getRefundCancelAmount().format("0.00"), 8, ' '), 38);			
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
			text = "-------------------------------------";
			printLine(sectionId, 0, text, false, false, 0, false, 0);			
			text = padLabelValue("Razem", StringUtils.padLeft(Integer.toString(report.getTransactionCount()), 3, ' ') + " " + StringUtils.padLeft(report.getTotalAmount().format("0.00"), 8, ' '), 38);
			printLine(sectionId, 0, text, false, false, 0, false, 0);

			startSection(sectionId);
			text = padLabelValue("Wypłata got.", StringUtils.padLeft(Integer.toString(report.getCashBackCount()), 3, ' ') + " " + StringUtils.padLeft(report.getCashBackAmount().format("0.00"), 8, ' '), 38);			
			printLine(sectionId, 0, text, false, false, 0, false, 0);						
												
			startSection(sectionId);
			if (report.getDccSaleCount() != 0 || report.getDccRefundCount() != 0) {
				text = padLabelValue("W tym DCC:", "", 38);
				printLine(sectionId, 0, text, false, false, 0, false, 0);
				text = padLabelValue("Sprzedaż:", StringUtils.padLeft(Integer.toString(report.getDccSaleCount()), 3, ' ') + " " + StringUtils.padLeft(report.getDccSaleAmount().format("0.00"), 8, ' '), 38);
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
				text = padLabelValue("Zwrot:", StringUtils.padLeft(Integer.toString(report.getDccRefundCount()), 3, ' ') + " " + StringUtils.padLeft(report.getDccRefundAmount().format("0.00"), 8, ' '), 38);
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
				startSection(sectionId);
			}
			
			if (verbose || type != ReceiptFormat.SIMPLIFIED) {
				text ="--------------TRANSAKCJE-------------";
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
				// The counter approximates the number of printed rows; the header is counted as
				// about 26 rows. Past 950 rows the printout is closed and a numbered continuation
				// is started.
				int counter = 26;
				int part = 1;
				for(Transaction tr : report.getTransactions()) {
					if (counter > 950) {
						printLine(sectionId, 0, toPrinterText("KONIEC " + part + " WYDRUKU"), true, false, 0, true, 0);						
						finishReceipt(sectionId);
						setFormat(sectionId, 1, 12);
						printLine(sectionId, 0, toPrinterText("KONTYNUACJA WYDRUKU"), true, false, 0, true, 0);						
						part++;
						counter = 1;
					}

					String trt;
					switch (tr.getType()) {
						case SALE:
							trt = "S";
							break;
						case SALE_CANCEL:
							trt = "SC";
							break;
						case REFUND:
							trt = "R";
							break;
						case REFUND_CANCEL:
							trt = "RC";
							break;
						default:
							trt = "UN";
							break;
					}
					String rowStr;
					// The extended layout prints four rows per transaction, with the section break
					// counted as one; the normal layout prints one row. Any other format prints
					// only the separators.
					if (type == ReceiptFormat.EXTENDED || (type == ReceiptFormat.UNKNOWN && verbose)) {
						text = StringUtils.truncate(String.format("%-2s %10s %24s",
									trt,
									tr.getTransactionNumber(),
									tr.getDate().format("HH:mm dd.MM.yy")), 38);
						printLine(sectionId, 0, text, false, false, 0, false, 0);
						counter++;
						rowStr = String.format("%16s %11s %9s",
									StringUtils.truncate(tr.getCardNumber(), 16),
									StringUtils.truncate(tr.getCardName(), 11),
									tr.getAmount().format("0.00"));
						text = StringUtils.truncate(rowStr, 38);
						printLine(sectionId, 0, text, false, false, 0, false, 0);											

						counter++;
						// When all three fields are empty, rowStr still holds the card, name and
						// amount row, and that row is printed again ahead of the cashback amount.
						if ((tr.getAuthorizationCode().length() > 0) || (tr.getAuthorizationMethod().length() > 0) || (tr.getCardReadMethod().length() > 0)) {
							rowStr = String.format("%-16s %-4s %4s",
									StringUtils.truncate(tr.getAuthorizationCode(), 16),
									StringUtils.truncate(tr.getAuthorizationMethod(), 4),
									StringUtils.truncate(tr.getCardReadMethod(), 4));
						}
						text = StringUtils.truncate(String.format("%26s %11s", rowStr, tr.getCashBackAmount().format("0.00")), 38);						
						printLine(sectionId, 0, text, false, false, 0, false, 0);											

						counter++;
						startSection(sectionId);
						counter++;
					}
					else
					if (type == ReceiptFormat.NORMAL) {
						text = StringUtils.truncate(String.format("%-2s %7s%8s %9s %9s",
								trt,
								StringUtils.truncate(tr.getCardName(), 7),
								tr.getTransactionNumber(),							
								tr.getCashBackAmount().format("0.00"),
								tr.getAmount().format("0.00")), 38);							
						printLine(sectionId, 0, text, false, false, 0, false, 0);											
						counter++;
					}
				}
				text ="-------------------------------------";
				printLine(sectionId, 0, text, false, false, 0, false, 0);				
			}
			finishReceipt(sectionId);
		} catch (PrinterException ex) {
			throw new PaymentProcessException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), ex);
		}
	}

}
