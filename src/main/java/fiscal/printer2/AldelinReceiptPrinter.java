/*
 * Closes a sale on the receipt printer when returnable packaging lines are pending, and otherwise
 * leaves closing to the inherited code. printReceiptBody gathers header lines, a discount kind,
 * packaging amounts and payment lines into one escape-sequence close command. It then prints
 * footer lines and ends the receipt. It reads state kept by the superclass (pendingLines,
 * pendingTotals, receiptLineTotal, address lines, print flags) and clears currentTransaction when
 * done.
 */
package fiscal.printer2;

import comm.CommPort;
import app.report.PrefStore;
import decimal.Amounts;
import decimal.Decimal;
import java.util.logging.Level;
import io.printer.connection.AppLogger;
import fiscal.printer2.FiscalPrinter.AdditionalInfo;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.NamedAmount;
import fiscal.printer2.FiscalPrinter.PrintResult;
import fiscal.printer2.FiscalPrinter.Receipt;
import fiscal.printer2.FiscalPrinter.SaleItem;
import fiscal.printer2.FiscalPrinterBase.FiscalSale;
import fiscal.text.StringUtils;

class AldelinReceiptPrinter extends AldelinQuartoPrinter {

	AldelinReceiptPrinter(PrefStore params, PrefStore defaultParams, AppLogger logger, CommPort commPort) {
		super(params, defaultParams, logger, commPort);
	}


	/**
	 * Either path returns a fresh report from PrinterFactory, so callers get no data from the
	 * close itself; flightData is cleared first so a value from an earlier receipt cannot reach
	 * this one.
	 */
	@Override
	public PrintResult finishReceipt(Receipt receipt, Decimal amount, Discount discount, SaleItem[] items, AdditionalInfo[] additionalInfoTable) throws PrinterException {
		flightData = null;
		// The Aldelin-specific command is used only when packaging lines are pending. Otherwise
		// the inherited close runs unchanged.
		if(!pendingLines.isEmpty() || !pendingTotals.isEmpty()){
			printReceiptBody(receipt, amount, discount, items, additionalInfoTable);
		}else{
			super.finishReceipt(receipt, amount, discount, items, additionalInfoTable);
		}
		return PrinterFactory.createReport();
	}

	/**
	 * Builds and sends the close sequence in a fixed order: payment summary, close command, footer
	 * lines, optional flight ticket, then closeLine, and finally currentTransaction is cleared.
	 */
	protected void printReceiptBody(Receipt receipt, Decimal amount, Discount discount, SaleItem[] items, AdditionalInfo[] additionalInfoTable) throws PrinterException {
		int rellinesCount = 0;
		FiscalSale wt = (FiscalSale) receipt;
		String receiptNumber;
		String nip;
		int fpmode = 0;
		String addresstmp = "";
		String entrylines = "";
		String entrylinesU = "";
		String defMsg = "";
		Decimal paid = Amounts.fromInt(0);
		Decimal chgs = Amounts.fromInt(0);
		Amounts.fromInt(0);
		Decimal total = Amounts.ZERO;
		String soldPacks = "";
		String vdesc1 = "";
		String vdesc2 = "";
		// A cancelled sale sends nothing to the printer and only drops the current transaction,
		// before checkTransaction runs.
		if (wt != null && wt.cancelled) {
			currentTransaction = null;
			return;
		}
		checkTransaction(receipt);
		logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.###_TOTAL_przyslany_z_paragonu_") + amount, 0);
		logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.###_TOTAL_obliczony_przez_sterownik_") + receiptLineTotal, 0);
		if(!pendingTotals.isEmpty()){
			logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.###_OPAK_ZWR._obliczone_przez_sterownik_") + pendingTotals.total(), 0);
		}
		if(!pendingLines.isEmpty()){
			logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.###_OPAK_SPRZ._obliczone_przez_sterownik_") + pendingLines.total(), 0);
		}
		// header lines and their count
		if (addressLines[0].length() != 0) {
			fpmode = 1;
			addresstmp = StringUtils.fitWidth(encodeText(addressLines[0]), 40) + "\r";
		}
		if (addressLines[1].length() != 0) {
			fpmode++;
			addresstmp = addresstmp + StringUtils.fitWidth(encodeText(addressLines[1]), 40) + "\r";
		}
		if (addressLines[2].length() != 0) {
			fpmode++;
			addresstmp = addresstmp + StringUtils.fitWidth(encodeText(addressLines[2]), 40) + "\r";
		}
		// rabat
		int vtypeDiscount = 0;
		// Discount kind: none with a non-zero value throws; a rate gives 1 when positive, else 2;
		// a value gives 3 when positive, else 4, so VALUE with -5.00 yields 4.
		switch (discount.getType()) {
			case NONE:
				if (discount.getValue().isZero() != true) {
					throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.Niezdefiniowany_rodzaj_rabatu"), createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
				}
				vtypeDiscount = 0;
				break;
			case RATE:
				vtypeDiscount = 1;
				if (discount.getValue().signum() <= 0)
					vtypeDiscount = 2;
				break;
			case VALUE:
				vtypeDiscount = 3;
				if (discount.getValue().signum() <= 0)
					vtypeDiscount = 4;
				break;
		}
		// pakietowe.
		for (int i = 0; i < pendingLines.size(); i++) {
			entrylines += "\r";
			chgs = pendingLines.get(i).getPrice().multiply(pendingLines.get(i).getAmount()).roundHalfUp(2);
			soldPacks += chgs.format("0.00") + "/";
		}
		for (int i = 0; i < pendingTotals.size(); i++) {
			entrylinesU += "\r";
			chgs = pendingTotals.get(i).getPrice().multiply(pendingTotals.get(i).getAmount()).roundHalfUp(2);
			vdesc2 += chgs.format("0.00") + "/";
		}
		// payment lines of the first printable item; the total sums items up to it
		String vdesc = "";
		// Only the first default-currency item supplies payments; earlier foreign-currency items
		// just add to total, and the loop breaks after that first item, so later items never count
		// toward total.
		for (SaleItem k : items) {
			total = total.add2(k.getTotal());
			if (!k.isDefaultCurrency())
				continue;
			if (!k.getCash().isZero()) {
				paid = k.getCash();
			}
			if (!k.getCard().isZero()) {
				// vdesc holds one type code per payment line, defMsg its text and vdesc1 its
				// amount, and rellinesCount counts them; all four must grow together or the close
				// command fields will not line up.
				for (NamedAmount bonus : k.getCards()) {
					rellinesCount++;
					vdesc += "1;";
					// Card names are lowercased and a leading "karta " is removed once before
					// being given width 16.
					String desc = bonus.getName().toLowerCase();
					if (desc.startsWith("karta ")) {
						desc = desc.replaceFirst("karta ", "");
					}
					defMsg = defMsg + String.format("%s\r", StringUtils.fitWidth(encodeText(desc), 16));
					vdesc1 += bonus.getValue().format("0.00") + "/";
				}
			}
			if (!k.getCheck().isZero()) {
				rellinesCount++;
				vdesc += "2;";
				defMsg = defMsg + StringUtils.fitWidth(encodeText(k.getCheckNumber()), 16) + "\r";
				vdesc1 += k.getCheck().format("0.00") + "/";
			}
			if (!k.getCoupon().isZero()) {
				for (NamedAmount bonus : k.getCoupons()) {
					rellinesCount++;
					vdesc += "3;";
					String desc = bonus.getName().toLowerCase();
					if (desc.startsWith("bon ")) {
						desc = desc.replaceFirst("bon ", "");
					}
					defMsg = defMsg + String.format("%s\r", StringUtils.fitWidth(encodeText(desc), 16));
					vdesc1 += bonus.getValue().format("0.00") + "/";
				}
			}
			if (!k.getMoneyTransfer().isZero()) {
				rellinesCount++;
				vdesc += "4;";
				defMsg = defMsg + MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.przelew");
				vdesc1 += k.getMoneyTransfer().format("0.00") + "/";
			}
			if (!k.getResidual().isZero()) {
				rellinesCount++;
				vdesc += "4;";
				defMsg = defMsg + "\r";
				vdesc1 += k.getResidual().format("0.00") + "/";
			}
			if (!k.getCredit().isZero()) {
				vdesc += "5;";
				defMsg = defMsg + StringUtils.fitWidth(encodeText(k.getCreditCardCode()), 16) + "\r";
				vdesc1 += k.getCredit().format("0.00") + "/";
				rellinesCount++;
			}
			break;
		}
		// !isPrintable
		for (SaleItem k : items) {
			if (k.isDefaultCurrency() || k.getTotalInCurrency().isZero())
				continue;
			rellinesCount++;
			vdesc += "4;";
			defMsg = defMsg + StringUtils.fitWidth(String.format("%s%sx%s", k.getTotalInCurrency().format("#.##"), k.getCurrencyCode(), k.getCurrencyRate().format("#.####")), 16) + "\r";
			vdesc1 += k.getTotal().format("0.00") + "/";
		}
		Decimal delta = Amounts.copyOf(receiptLineTotal);
		// The sign of this sum sets the flag, and only its absolute value is printed: 10.00 plus
		// 1.50 sold minus 3.00 returned gives 8.50 with flag 0, while 2.00 minus 3.00 gives flag 1
		// and "1.00".
		Decimal totalrefund = delta.add2(pendingLines.total()).subtract(pendingTotals.total());
		if (printBarcodeSystemNo) {
			receiptNumber = "#" + AbstractFiscalPrinter.formatDateNumber(wt.number, receiptEcrNumber, receiptShopNumber, null);
		} else {
			receiptNumber = wt.number;
		}
		// A tax number line replaces the cashier field only when printNipOnCashier is set and
		// formatNipLine returns a value; otherwise the encoded cashier name is given width 17.
		if ((printNipOnCashier) && (formatNipLine(additionalInfoTable, 17, true) != null)) {
			nip = formatNipLine(additionalInfoTable, 17, true);
		} else {
			nip = StringUtils.fitWidth(encodeText(getCashierName(receiptCashier)), 17);
		}
		// receipt close command with header, payment and packaging lines
		String closeTransactionString = String.format("\u001bP%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%d;%s" + "0$y%s\r%s\r%s\r%s%s%s%s%s%s%s%s/%s/%s/%s/%s%s/%s%s", fpmode,
				3,
				0,
				(totalrefund.signum()) == -1 ? 1 : 0,
				vtypeDiscount,
				pendingLines.size(),
				pendingTotals.size(),
				1,
				rellinesCount,
				1,
				1,
				vdesc,
				StringUtils.fitWidth(receiptEcrNumber, 8),
				nip,
				receiptNumber,
				addresstmp,
				defMsg,
				entrylines,
				entrylines,
				entrylinesU,
				entrylinesU,
				"",
				delta.format("0.00"),
				totalrefund.abs().format("0.00"),
				discount.getValue().abs().format("0.00"),
				paid.format("0.00"),
				vdesc1,
				total.format("0.00"),
				soldPacks,
				vdesc2);
		printPaymentSummary(vdesc, defMsg, vdesc1, Amounts.ZERO);
		sendCloseCommand(closeTransactionString);
		printFooterLines(additionalInfoTable, vdesc, defMsg, vdesc1, paid, total);
		if (flightData != null)
			printFlightTicket(flightData);
		closeLine();
		logFine("", MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.###_Zakonczono_poprawnie"), 0);
		currentTransaction = null;
	}

	/**
	 * Sends packaging, additional-info and discount footer lines; every printer failure here is
	 * logged as a warning and never thrown, so the receipt close always goes on.
	 */
	protected void printFooterLines(AdditionalInfo[] additionalInfoTable, String vdesc, String defMsg, String vdesc1, Decimal paid, Decimal total) {
		// One try covers both packaging loops, so a failure skips all remaining packaging lines
		// but not the info lines below.
		try {
			for(int i = 0; i < pendingLines.size(); ++i) {
				AbstractFiscalPrinter.ItemRegister.RegisterItem itemRegister = pendingLines.get(i);
				String command = String.format("\u001bP4$z%s\r%s\r%s/", "", itemRegister.getAmount().format("0.00"), itemRegister.getTotal().format("0.00"));
				sendFrame(buildFrame(command));
			}
			for(int i = 0; i < pendingTotals.size(); ++i) {
				AbstractFiscalPrinter.ItemRegister.RegisterItem itemRegister = pendingTotals.get(i);
				String command = String.format("\u001bP8$z%s\r%s\r%s/", "", itemRegister.getAmount().format("0.00"), itemRegister.getTotal().format("0.00"));
				sendFrame(buildFrame(command));
			}
		} catch (PrinterException e) {
			logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.Blad_podczas_drukowania_linii_opakowan"), e);
		}
		for (AdditionalInfo i : additionalInfoTable) {
			int lineno = -1;
			int nrbdo = 0;
			int called = 0;
			// Each info type maps to a footer line number; types not listed are skipped, and BDO
			// or tax number stay at -1 and are not printed when their flags leave them off.
			switch (i.getType()) {
				case BDO_NUMBER:
					// A tax number is printed here only when it did not already replace the
					// cashier field.
					if (printBdo) {
						nrbdo = 1;
						lineno = 25;
					}
					break;
				case CAR_LICENSE_PLATE:
					lineno = 3;
					break;
				case CAR_MILEAGE:
					lineno = 12;
					break;
				case CUSTOMER_CARD:
					lineno = 6;
					break;
				case LS_POINTS:
					lineno = 1;
					break;
				case LS_POINTS_TOTAL:
					lineno = 2;
					break;
				case NIP_NUMBER:
					if (!printNipOnCashier) {
						lineno = 25;
					}
					break;
				case CAR_DRIVER_NAME:
					lineno = 4;
					break;
				case ORDER_KITCHEN_NUMBER:
					called = 1;
					lineno = 25;
					break;
				default:
					continue;
			}
			if (lineno >= 0) {
				try {
					if (called == 1 && lineno == 25) {
						String command = String.format("\u001bP20;%d$z%s\r", lineno, StringUtils.fitWidth(encodeText("zamówienia ") + i.getValue(), 25));
						sendFrame(buildFrame(command));
					} else if (nrbdo == 1 && lineno == 25) {
						String command = String.format("\u001bP20;%d$z%s\r", lineno, StringUtils.fitWidth("BDO " + i.getValue().replaceAll("[^\\d.]", ""), 25));
						sendFrame(buildFrame(command));
					} else if (lineno == 25) {
						String command = String.format("\u001bP20;%d$z%s\r", lineno, StringUtils.fitWidth("NIP " + i.getValue(), 25));
						sendFrame(buildFrame(command));
					} else {
						String command = String.format("\u001bP20;%d$z%s\r", lineno, StringUtils.fitWidth(i.getValue(), 25));
						sendFrame(buildFrame(command));
					}
				} catch (PrinterException e) {
					logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
				}
			}
		}
		if (!receiptDiscountTotal.isZero()) {
			try {
				String command = String.format("\u001bP20;%d$z%s\r", 24, StringUtils.fitWidth(encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.UDZIELONO_RABATU")), 40));
				sendFrame(buildFrame(command));
				command = String.format("\u001bP20;%d$z%s\r", 17, receiptDiscountTotal.format("0.00"), 25);
				sendFrame(buildFrame(command));
			} catch (PrinterException e) {
				logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
			}
		}

		// The final command is sent even when earlier footer lines failed.
		String command = String.format("\u001bP28;0$z");
		try {
			sendFrame(buildFrame(command));
		} catch (PrinterException e) {
			logger.logWithCause(Level.WARNING, MessageBundle.getInstance().getText("TFiscalPrinterAldelinDelio300SP01.Blad_podczas_drukowania_dodatkowej_linii_info_pod_paragonem"), e);
		}
	}
}
