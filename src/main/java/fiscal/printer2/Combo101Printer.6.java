package fiscal.printer2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import datetime.CalendarDate;
import decimal.Decimal;
import decimal.Amounts;
import fiscal.text.Crc16;
import fiscal.text.StringUtils;
import model.AdditionalInfo;
import model.CashStatusReport;
import model.Cashier;
import model.DeviceStatus;
import model.Discount;
import model.DiscountMode;
import model.DiscountType;
import model.PrintResult;
import model.Receipt;
import model.SaleItem;
import model.VatRate;

class Combo101Printer extends AbstractFiscalPrinter {
	
	protected class Param {
		protected final String name;
		protected final String value;
		
		protected Param(String name, int value) {
			this.name = name;
			this.value = String.valueOf(value);
		}
		
		protected Param(String name, CalendarDate date, boolean date_only) {
			this.name = name;
			this.value = date.format(date_only ? "yyyy-MM-dd" : "yyyy-MM-dd,HH:mm:ss");
		}
		
		protected Param(String name, Decimal value, int decimals) {
			this.name = name;
			this.value = value.formatWithDigits(decimals);
		}
		
		protected Param(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		protected Param(String name, boolean flag) {
			this.name = name;
			this.value = flag ? "1" : "0";
		}
		
		@Override
		public String toString() {
			return name + "=" + value;
		}
	}
	
	protected class Command {
		
		protected final String name;
		protected final Param[] params;
		
		protected Command(String name, Param... params) {
			this.name = name;
			this.params = params;
		}
		
		// frame: STX, command name, tab separated parameters, checksum, ETX
		protected byte[] encode() {
			StringBuilder s = new StringBuilder();
			s.append('\u0002');
			s.append(name);
			s.append('\t');
			for (Param p : params) {
				s.append(p.name);
				s.append(p.value);
				s.append('\t');
			}
			s.append(String.format("#%04X", Crc16.compute(s.substring(1))));
			s.append('\u0003');
			return StringUtils.toBytes(s.toString());
		}

		@Override
		public String toString() {
			return new String(encode(), 0)
				.replaceAll("\u0002", "[STX]")
				.replaceAll("\u0003", "[ETX]")
				.replaceAll("\t", "[TAB]")
				.replaceAll("\n", "[LF]");
		}
	}
	
	protected class ReceiptState implements Receipt {
		
		protected boolean cancelled = false;
		protected Decimal amount = Amounts.ZERO;
		protected Decimal paidAmount = Amounts.ZERO;
		protected Decimal total = Amounts.ZERO;
		protected ItemRegister headerBlock = new ItemRegister();
		protected ItemRegister discounts = new ItemRegister();
		protected final String label;
		protected final int receiptNumber;
		
		protected ReceiptState(String label, int receipt_number) {
			this.label = new String(label);
			this.receiptNumber = receipt_number;
			headerBlock.setMergeSame(false);
			discounts.setMergeSame(false);
		}
	}
	
	protected class ErrorCause extends Exception {
		
		private final int code;
		private final ErrorDetails error;
		
		protected ErrorCause(String text) {
			int error_code = -1;
			try {
				error_code = Integer.valueOf(text);
			} catch (NumberFormatException ignored) {}
			this.code = error_code;
			this.error = new ErrorDetails(PrinterException.ErrorCode.TRANSACTION_ERROR, this.code, describeError(this.code));
		}
	}
	
	protected Cashier port;
	protected String cashierId;


    protected boolean printing = false;
    protected long lastActivity = 0;
	
	@Override
	protected char getTaxRateLetter(VatRate rate) throws PrinterException {
		return (char) ('A' + findVatRateIndex(rate));
	}
	
	@Override
	public DiscountMode getDiscountType() {
		return printLineDiscount ? DiscountMode.DISCOUNT_IN_VALUE_1 : DiscountMode.DISCOUNT_IN_PRICE;
	}
	
	@Override
	public int getLineWidth() {
		return 26;
	}
	
	@Override
	public boolean isOnline() {
		return true;
	}
	
	@Override
	public void reset2() {
	}
	
	@Override
	public boolean supportsFiscalReceipts() {
		return true;
	}
	
	@Override
	public boolean isReceiptOpen() {
		boolean receipt_open = false;
		try {
			if (sendCommand(new Command("strns"))
					.findField("to").asDecimal("to").intValue() == 1
					) receipt_open = true;
		} catch (Exception e) {
		}

		return receipt_open;
	}
	
	protected void cancelIfOpen() throws PrinterException {
		if (isReceiptOpen()) {
			sendCommand(new Command("prncancel"));
		}
	}
	
	@Override
	public void setDateTime(CalendarDate value) throws PrinterException {
		sendCommand(new Command("rtcset", new Param("da", value, false)));
	}
	
	@Override
	public CalendarDate getDateTime() throws PrinterException {
		return sendCommand(new Command("rtcget")).findField("da").asDate("da");
	}
	
	@Override
	public void showMessage(String message, boolean beep) {}
	
	@Override
	public void printNonFiscal(String[] lines, String barcode) throws PrinterException {
		beginForm(3, 0);
		if (barcode != null && barcode.length() > 0) {
			Param b = new Param("bc", barcode);
			sendCommand(new Command("ftrcfg", b));
		}
		try {
			List<String> split_lines = new ArrayList<String>();
			int line_width = getLineWidth();
			for (String line : lines) split_lines.addAll(Arrays.asList(StringUtils.splitLines(line, line_width)));
			for (String line : split_lines) printFormText(3, 0, "",
					StringUtils.splitPadded(toPrinterCharset(line), line_width, line_width, ' '));
		} finally {
			endForm(3);
		}
    }

    @Override
    public PrintResult printReceipt(Receipt receipt, Decimal total, Discount headerDiscount, SaleItem[] payments, AdditionalInfo[] header) throws PrinterException {
		if (receipt != null && ((ReceiptState) receipt).cancelled) {
			currentTransaction = null;
			return PrintStatus.ok();
		}
		
		checkTransaction(receipt);
		
		try {
			Param bc = null;
			if (refresh) {
				String bc_val = formatDateNumber(((ReceiptState) receipt).label, cashierId, receiptShopNumber, null);
				bc = new Param("bc", bc_val);
			}

			String cashier;
			if (printNipOnCashier) {
				if (formatNipLine(header, 17, true) != null )
					cashier = formatNipLine(header, 17, true);
				else 
					cashier = StringUtils.truncate(toPrinterCharset(getCashierName(port)),17);
			} else 
				cashier = StringUtils.truncate(toPrinterCharset(getCashierName(port)),17);

			Param cc = new Param("cc", cashier);
			if (bc != null) {
				sendCommand(new Command("ftrcfg", cc, bc));
			} else {
				sendCommand(new Command("ftrcfg", cc));
			}
			
			applyDiscount(headerDiscount);
			Decimal sum = sumPayments(payments);
            Decimal cur_payment = sumCurrencyPayments(payments);
			
			Decimal payments2 = sum.add(cur_payment);
			try {
				closeReceipt(payments2, total.isZero());
			} catch (PrinterException pe) {
				// the receipt may already be accepted; verify it by the receipt counter
				if (!total.isZero() && pe.getCause() != null && pe.getCause() instanceof ErrorCause) {
					ErrorCause ec = (ErrorCause)pe.getCause();
					if (ec.getCode() == 2005 || ec.getCode() == 2064) {
						// receipt counters
						DeviceStatus st = readStatus(1);
						if (((ReceiptState)currentTransaction).receiptNumber == st.getReceiptNumber()-1) {
							logFine("", "Paragon zaakceptowany po weryfikacji licznik\u00f3w", 0);
						} else {
							throw pe;
						} 
					} else {
						throw pe;
					}
				} else {
					throw pe;
				}
			}

			if (total.isZero() == false) {
				findVatRateIndexReset();
				printExtraFooter(header);
				// clean the trends
				clearTrend();
			}

        } catch (PrinterException e) {
            sendCommand(new Command("prncancel"));
            throw e;
        }
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        
        // receipt has been closed. reset
		currentTransaction = null;
        
		try {
			printAdditionalText(header);
		} catch (Exception ex) {
			// additional text is optional
		}
		
        return PrintStatus.ok();
    }
	
	@Override
	public void cancelReceipt() throws PrinterException {
		if (currentTransaction != null) {
			DeviceStatus st = readStatus(1);
			// a receipt already counted by the printer cannot be cancelled any more
			if (((ReceiptState) currentTransaction).receiptNumber == st.getReceiptNumber() - 1) {
				logFine("", MessageBundle.getInstance()
						.getText("TFiscalPrinterCombo101.###_proba_anulacji_na_drukarce_paragonu_wczesniej_wydrukowanego"), 0);
				throw new PrinterException(MessageBundle.getInstance()
						.getText("TFiscalPrinterCombo101.Tego_paragonu_nie_mozna_juz_anulowac._Zostal_juz_poprawnie_wydrukowany_na_drukarce._Ten_paragon_nalezy_ZAPISAC."),
						createError(PrinterException.ErrorCode.TRANSACTION_ERROR, 0));
			}
		}
		sendCommand(new Command("prncancel"));
	}
	
	@Override
	public void readTransactionTotals(Receipt receipt, Decimal total, Discount discount, SaleItem[] payments,
	AdditionalInfo[] footer) throws PrinterException {

		checkTransaction(receipt);
		
		try {
			Param to = new Param("to", StringUtils.formatAmount(((ReceiptState)receipt).total, 2));
			Param fe = new Param("fe", true);
			readReply(new Command("trend", to, fe), /* timeout */ 20 * 1000);
        } catch (PrinterException e) {
            sendCommand(new Command("prncancel"));
            throw e;
		}
		
        logFine("", MessageBundle.getInstance().getText("TFiscalPrinterCombo101.###_Zakonczono_poprawnie"), 0);
        
        // receipt has been closed. reset
		currentTransaction = null;
		
	}
	
	@Override
	public void printSummaryReport(CashStatusReport report) throws PrinterException {
		if ( cashierShiftReportType.equals("EXTENDED")) {
			printShiftReport(report);
		} else {
			
			beginForm(26, 0);
			try {
				printFormText(26, 1,
					toPrinterCharset(StringUtils.truncate(StringUtils.padLeft(getCashierName(report.getCashier()), 22, ' '), 22)));
				printFormCommand(26, 1);
				printFormText(26, 2, report.getSalesTotal().format("0.00"));
				printFormText(26, 3, report.getReturnsTotal().format("0.00"));
				for (SaleItem item : report.getSaleItems()) {
					if (item.isPaid()) {
						if (!item.getCashAmount().isZero()) printFormText(26, 4,
								toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.platnicza")), item.getCashAmount().format("0.00"));
						if (!item.getCardAmount().isZero()) printFormText(26, 4,
								MessageBundle.getInstance().getText("TFiscalPrinterCombo101.kredytowa"), item.getCardAmount().format("0.00"));
						if (!item.getVoucherAmount().isZero()) printFormText(26, 5,
								"", item.getVoucherAmount().format("0.00"));
						if (!item.getOtherAmount().isZero()) printFormText(26, 6,
								"", item.getOtherAmount().format("0.00"));
						if (!item.getTransferAmount().isZero()) printFormText(26, 6,
								MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(przelewy)"), item.getTransferAmount().format("0.00"));
						if (!item.getOtherPaymentAmount().isZero()) printFormText(26, 6,
								toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(inne_f._platn.)")), 
								item.getOtherPaymentAmount().format("0.00"));
					}
				}
				printFormCommand(26, 0);
				printFormText(26, 7, report.getDeposits().format("0.00"));
				printFormText(26, 8, report.getWithdrawals().format("0.00"));
		
				if (!report.getMyAccountsTotal().isZero() || ! report.getTopUpTotal().isZero()) {
					printFormCommand(26, 0);
					if (!report.getMyAccountsTotal().isZero()) printFormText(26, 6,
						toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(Moje_Rachunki)")), 
						report.getMyAccountsTotal().format("0.00"));
					if (!report.getTopUpTotal().isZero()) printFormText(26, 6,
						toPrinterCharset(MessageBundle.getInstance().getText("TFiscalPrinterCombo101.(Moje_Doladow.)")), report.getTopUpTotal().format("0.00"));
				}
				
				printFormCommand(26, 1);
				printFormText(26, 9, report.getDiscountsTotal().format("0.00"));
				printFormText(26, 10, report.getRefundsTotal().format("0.00"));
				printFormText(26, 11, report.getVoidsTotal().format("0.00"));

				printFormCommand(26, 1);

				printFormText(26, 18);
				for (SaleItem vat : report.getSaleItems()) {
					String sum = vat.getValue().format("0.00");
					printFormText(26, 19, vat.getLabel() + " " + sum);
				}
				printFormText(26, 19, report.getGrandTotal().format("SUM 0.00"));

				printFormCommand(26, 1);
				printFormText(26, 20,  String.valueOf(report.getReceiptCount()));
				printFormText(26, 21, String.valueOf(report.getCorrectionCount()));
				printFormText(26, 22, String.valueOf(report.getInvoiceCount()));

				printFormText(26, 23, report.getOpenedAt().format(" MM-dd HH:mm"));
				printFormText(26, 24, report.getClosedAt().format(" MM-dd HH:mm"));
		
			} finally {
				endForm(26);
			}
		}
	}
	
	@Override
	public void printNonFiscalText(String[] textLines, String barcode) throws PaymentProcessException {
		try {
			printNonFiscal(textLines, barcode);
		} catch (PrinterException e) {
			throw new PaymentProcessException(e.getMessage(), e);
		}
	}
	
	@Override
	public void feedPaper(int clicks) throws PrinterException {
		int lines = clicks * 5;
		if (lines > 20) {
			lines = 20;
		}
		Param ln = new Param("ln", lines);
		sendCommand(new Command("papfeed", ln));
	}
	
	@Override
	public void printInvoice(PaymentTerminal.TransactionData transactionData, boolean isCopy) throws PaymentProcessException {
		printReceipt(transactionData, isCopy);
	}
	
	@Override
	public void printDocument(PaymentTerminal.TransactionData transactionData, boolean isCopy) throws PaymentProcessException {
		if ( transactionData.getTip() != null   
			 && !transactionData.getTip().isZero() 
		     && transactionData.getAmount() != null  
		     && !transactionData.getAmount().isZero() )
			printPinSlip(transactionData, isCopy);
		else
			try {
				if ( transactionData.getLanguage().compareTo("R") == 0)
					beginForm(22, 3);
				else
					beginForm(22, 0);
				try {
					printShortReceipt(22, transactionData);
					if ( transactionData.getLanguage().compareTo("R") == 0)
						printFormText(22, 22);
					else	
						printFormText(22, 21);
					printFormCommand(22, 0);
					printFormText(22, 24);
					printFormCommand(22, 0);
					if (isCopy) {
						printFormText(22, 30);
					} else {
						printFormText(22, 29);
					}
					printFormCommand(22, 0);
					printCardInfo(22, transactionData);
					printOperationDate(22, transactionData);
					if (transactionData.getProcessorName() != null && transactionData.getProcessorName().length() > 0) {
						printFormText(22, 14, "Operator: " + transactionData.getProcessorName());
					}
				} finally {
					endForm(22);
				}
			} catch (PrinterException e) {
				throw new PaymentProcessException(e.getMessage(), e);
			} 
	}
	
	@Override
	public void addRefundLine(Receipt receipt, String label, String unit, VatRate vatRate, Decimal quantity,
			Decimal unitPrice, Discount discount) throws PrinterException {
		addReceiptLine(receipt, label, unit, vatRate, quantity, unitPrice, discount, new String[0], "", true, true);
	}
	
	@Override
	public void recordSale(Receipt receipt, String name, Decimal value, Decimal amount, Discount discount) throws PrinterException {
		sendTransaction(receipt, name, value, amount, false);
		ReceiptState state = (ReceiptState) currentTransaction;
		(value.signum() > 0 ? state.headerBlock : state.discounts).addSimple(name, value.abs(), amount);
	}
	
	@Override
	public void recordRefund(Receipt receipt, String name, Decimal value, Decimal amount) throws PrinterException {
		sendTransaction(receipt, name, value, amount, true);
		ReceiptState state = (ReceiptState) currentTransaction;
		(value.signum() > 0 ? state.headerBlock : state.discounts).subtract(name, value.abs(), amount);
	}
	
	protected void addReceiptLine(Receipt receipt, String label, String unit, VatRate vatRate, Decimal quantity,
			Decimal unitPrice, Discount discount, String[] barcodes, String department, boolean refund,
			boolean forceDiscount) throws PrinterException {
		Decimal sbtotal;
		Decimal discounted_price = unitPrice;
		Decimal discount_value = Amounts.ZERO;
		
		ArrayList<Param> params = new ArrayList<Param>();
		
		if (receipt != null && ((ReceiptState) receipt).cancelled) return;
		checkTransaction(receipt);
		
		String name = buildAmountLine(label, vatRate, "", 1, 40, ' ');
		
		params.add(new Param("na", name));
		params.add(new Param("vt", findVatRateIndex(vatRate)));
		if (printLineDiscount || forceDiscount) {
			sbtotal = quantity.multiply(unitPrice).roundHalfUp(2);
			discount_value = applyDiscount(quantity, unitPrice, discount, getDiscountType());
			sbtotal = sbtotal.subtract(discount_value);
		} else {
			Decimal discounted = applyDiscount(quantity, unitPrice, discount, getDiscountType());
			if (discount.getType() != DiscountType.NONE && !discount.getValue().isZero()) {
				discounted_price = discounted.divideHalfUp(quantity, 2);
			}
			sbtotal = quantity.multiply(unitPrice).roundHalfUp(2)
					.subtract(quantity.multiply(discounted_price).roundHalfUp(2));
		}
		params.add(new Param("pr", StringUtils.formatAmount(discounted_price, 2)));
		params.add(new Param("il", quantity, 3));
		
		String disctype;
		if ((printLineDiscount || forceDiscount) && discount.getType() != DiscountType.NONE && !discount.getValue().isZero() && !sbtotal.isZero()) {
			disctype =  discount.getType() == DiscountType.RATE ? "rp" : "rw";
			Param rd;
			if (discount.getValue().signum() > 0) {
				params.add(new Param("rd", true));
				rd = new Param(disctype, StringUtils.formatAmount(discount.getValue(), 2));	
			} else {
				params.add(new Param("rd", false));
				rd = new Param(disctype, StringUtils.formatAmount(discount.getValue().negate(), 2));
			}
			params.add(rd);
			if (discount.getName() != null && discount.getName().length() > 0) {
				String r1 = StringUtils.truncate(discount.getName(), 25);
				params.add(new Param("rn", toPrinterCharset(r1)));
			}
		}

		String markup = StringUtils.truncate(unit, 4);
		params.add(new Param("jm", toPrinterCharset(markup)));

		params.add(new Param("st", refund));
		
		// create param list.
		Param[] pl = new Param[params.size()];
		params.toArray(pl);
		sendCommand(new Command("trline", pl));

		ReceiptState state = (ReceiptState) currentTransaction;
		Decimal s0 = state.amount;
		Decimal discount0 = applyDiscount(quantity, unitPrice, discount, getDiscountType());
		if (refund) 
		{
			state.amount = s0.subtract(discount0);
			state.paidAmount = state.paidAmount.subtract(sbtotal);
		}
		else
		{
			state.amount = s0.add(discount0);
			state.paidAmount = state.paidAmount.add(sbtotal);
		}
	}

}
