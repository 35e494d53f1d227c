/*
 * Turns reports, card-terminal results, kitchen and transport orders, invoices and free text into
 * framed text commands for a receipt printer, and refuses fiscal invoices. Most printouts set a
 * text style, emit rows through printTextLine or sendRawLine with header code 200, and close with
 * endDocument. The port opens lazily in openPort, which logs in, may run initialize to read the
 * line width into the static BasePrinter.printLineWidth, and returns at once while the connection
 * is active. After each command frame, waitUntilReady polls the status byte, shows operator
 * messages and reopens the port once if the printer is silent. Entry points rewrap
 * PrinterException into the exception types they declare.
 */
package fiscal.printer2;

import app.report.PrefStore;
import app.rules.OrderType;
import app.info.CardIssueException;
import app.info.Quad;
import app.tlv.DailyReport;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal;
import comm.CommException;
import comm.CommPort;
import fiscal.settings.FiscalSettings;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import tax.TaxSummary;
import fiscal.text.StringUtils;
import fiscal3.OperationNames;
import io.printer.connection.AppLogger;
import item.Item;
import item.ItemProcessingException;
import item.KitchenOrderException;
import item.TransportOrder;
import item.OrderException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import lombok.SneakyThrows;

/**
 * Instance state is small. reconnecting guards the single reopen inside waitUntilReady,
 * initialized and lastInitTime gate initialize, and operatorLogOn stores the cashier. The line
 * width lives in the static BasePrinter.printLineWidth, so a width read by one instance applies to
 * every printer in the same JVM. formatLine, print, queryStatus and the cashier report size their
 * columns from that field directly. Other methods go through getLineWidth or getPrintWidth, which
 * return the same value.
 */
public class ThermalReceiptPrinter extends PosnetThermalPrinter
{
	/**
	 * Set only while openPort() is retried from waitUntilReady; a second silent read during
	 * that retry raises an error instead of recursing again.
	 */
	private volatile boolean reconnecting;
	
	/**
	 * Hands the stores, logger and port to the base class and opens nothing; openPort opens the
	 * port when a frame or query first needs it.
	 */
	ThermalReceiptPrinter(final PrefStore settings, final PrefStore cfgStore, final AppLogger appLogger, final CommPort commPort)
	{
		super(settings, cfgStore, appLogger, commPort);
		this.reconnecting = false;
	}

	/** Line width of this printer: the width it reported at open ("3$i"). */
	@Override
	public int getLineWidth() {
		return BasePrinter.printLineWidth;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
	
	/**
	 * Lays out a three-column row: the title takes half the width, the two values split the rest,
	 * and value2 takes the odd column. A width of 40 gives 20, 10 and 10; 41 gives 20, 10 and 11;
	 * 64 gives 32, 16 and 16. Both values are right-aligned, and the finished row goes through
	 * encodeText once as a whole.
	 */
	private String formatLine(final String title, final String value1, final String value2) {
		final int titleWidth = BasePrinter.printLineWidth / 2;
		final int value1Width = (BasePrinter.printLineWidth - titleWidth) / 2;
		final int value2Width = BasePrinter.printLineWidth - titleWidth - value1Width;
		final String titleCell = StringUtils.fixedWidth(title, titleWidth, titleWidth, ' ');
		String value1Cell;
		// An overlong value keeps its first width-3 characters plus an ellipsis, so it still fills
		// the column exactly: the 12-character value 123456789012 in a 10-column cell becomes
		// 1234567 followed by three dots.
		if (value1.length() > value1Width) {
			value1Cell = StringUtils.padLeft(value1.substring(0, value1Width - 3) + "...", value1Width, ' ');
		}
		else {
			value1Cell = StringUtils.padLeft(value1, value1Width, ' ');
		}
		final String titleAndValue1 = titleCell + StringUtils.truncate(value1Cell, value1Width);
		String value2Cell;
		if (value2.length() > value2Width) {
			value2Cell = StringUtils.padLeft(value2.substring(0, value2Width - 3) + "...", value2Width, ' ');
		}
		else {
			value2Cell = StringUtils.padLeft(value2, value2Width, ' ');
		}
		return this.encodeText(titleAndValue1 + StringUtils.truncate(value2Cell, value2Width));
	}

	/**
	 * Prints the cashier report from a ReceiptInfo in five blocks: an optional shift header, a
	 * cash settlement for the first entry flagged by isVoided, the cash-in-register rows, the cash
	 * turnover with its deposit and withdrawal breakdowns, and a sales summary. Labels come from
	 * MessageBundle keys, and every amount is formatted as 0.00. A PrinterException raised while
	 * printing is rethrown as a new PrinterException with the report error text. endDocument is
	 * reached only on success.
	 */
	@Override
	public void printCashierReport(final ReceiptInfo info) throws PrinterException {
		// cashBalance is declared outside the try so the settlement loop can set it and the
		// turnover block further down can read it. It stays zero when no payment entry is flagged.
		Decimal cashBalance = Amounts.ZERO;
		// Operation names are printed in English only when the JVM default locale's language is
		// exactly en. Any other language selects the Polish names through the polish flag below.
		final boolean english = Locale.getDefault().getLanguage().equals("en");
		try {
			final boolean polish = !english;
			this.setTextStyle(200, 1, 8);
			// isCancelled picks the title key: the RAPORT_KASJERA title when true, the STAN_KASY
			// title otherwise. The same flag also picks the closed or open shift status below.
			if (info.isCancelled()) {
				this.printTextLine(200, 1, this.encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.RAPORT_KASJERA")), true, false, 0, true, 0);
			}
			else {
				this.printTextLine(200, 1, this.encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.STAN_KASY")), true, false, 0, true, 0);
			}
			// A discount count of -1 suppresses the whole shift header. Any other value, zero
			// included, prints the header with that count as the shift number.
			if (info.getDiscountCount() != -1) {
				String shiftStatusLabel = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Status_zmiany");
				String shiftStatus;
				if (!info.isCancelled()) {
					shiftStatus = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.otwarta");
				}
				else {
					shiftStatus = MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.zamknieta");
				}
				this.printTextLine(200, 1, this.formatRow(shiftStatusLabel, this.encodeText(shiftStatus), BasePrinter.printLineWidth), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiana_nr"), String.valueOf(info.getDiscountCount()), BasePrinter.printLineWidth), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kasjer"), info.getCashierName(), BasePrinter.printLineWidth), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_rozpoczeto"), info.getSaleDate().format2("yyyy-MM-dd HH:mm:ss"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				// The end row appears only when getInvoiceDate is non-null. The start row from
				// getSaleDate has no such check, so getSaleDate must be non-null whenever the
				// header prints.
				if (info.getInvoiceDate() != null) {
					this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zmiane_zakonczono"), info.getInvoiceDate().format2("yyyy-MM-dd HH:mm:ss"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				}
				this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czas_trwania"), info.getCustomerName(), BasePrinter.printLineWidth), false, false, 0, false, 0);
				// These hourly rows call padRightText directly while their neighbours go through
				// formatRow. formatRow ends in the same padRightText call with the full line
				// width, so the layout matches.
				this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcji_godz"), info.getRefundTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Utarg_godz"), info.getVatTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycji_godz"), info.getSurchargeTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				this.printBlankLines(200);
			}
			// only the first default-currency entry is settled
			final Iterator<ReceiptInfo.ReceiptItem> iterator = info.getPayments().iterator();
			String cashName;
			// Finds the first payment entry flagged by isVoided(). cashName and cashBalance keep that
			// entry's name and unit price for the cash-turnover block; with no such entry, cashName
			// stays empty and cashBalance stays zero.
			while (true) {
				if (!iterator.hasNext()) {
					cashName = "";
					break;
				}
				final ReceiptInfo.ReceiptItem receiptItem = iterator.next();
				if (!receiptItem.isVoided()) {
					continue;
				}
				// declared ends up with the value of the last getItems() group whose id is 2,
				// because the loop keeps scanning after a match. With no such group it stays zero.
				Decimal declared = Amounts.ZERO;
				cashName = receiptItem.getText();
				cashBalance = receiptItem.getUnitPrice();
				for (final FiscalPrinter.Group paymentEntry : info.getItems()) {
					if (paymentEntry.getId() == 2) {
						declared = paymentEntry.getValue();
					}
				}
				// The settlement block prints only for isInvoice() reports. The expected amount is
				// the entry's unit price plus declared: a unit price of 15.00 and a declared
				// 200.00 print 215.00 expected and 200.00 declared, followed by a Manko row of
				// 15.00.
				if (info.isInvoice()) {
					this.printTextLine(200, 1, this.encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rozliczenie_gotowki") + receiptItem.getText()), false, false, 0, true, 0);
					this.printTextLine(200, 1, this.encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.na_zamkniecie_zmiany")), false, false, 0, true, 0);
					this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Winno_byc"), receiptItem.getUnitPrice().add2(declared).format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 2);
					this.printTextLine(200, 1, this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Zadeklarowano"), declared.format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 2);
					String balanceRow;
					// A positive unit price prints the Manko label; zero or a negative price
					// prints the Superata label. Both show the absolute value, so -5.00 prints as
					// Superata 5.00 and 0.00 prints as Superata 0.00.
					if (receiptItem.getUnitPrice().isPositive()) {
						balanceRow = this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Manko"), receiptItem.getUnitPrice().abs().format("0.00"), BasePrinter.printLineWidth);
					}
					else {
						balanceRow = this.formatRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Superata"), receiptItem.getUnitPrice().abs().format("0.00"), BasePrinter.printLineWidth);
					}
					this.printTextLine(200, 1, balanceRow, false, false, 0, false, 2);
					this.printBlankLines(200);
				}
				// The loop ends after the first flagged entry whether or not the settlement block
				// printed, so later flagged entries do not change cashName or cashBalance.
				break;
			}
			this.printTextLine(200, 1, this.encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stan_srodkow_w_kasie")), false, false, 0, true, 0);
			// Only the first flagged entry gets the balance row, labelled with the saldo suffix
			// and showing its code and unit price; the break stops at it.
			for (final ReceiptInfo.ReceiptItem receiptItem2 : info.getPayments()) {
				if (receiptItem2.isVoided()) {
					this.printTextLine(200, 1, this.formatCountRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + receiptItem2.getText() + " " + MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.saldo") + ":", Integer.toString(receiptItem2.getCode()), receiptItem2.getUnitPrice().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					break;
				}
			}
			// Every unflagged entry gets its own cash row, in list order, with its code in the
			// count column.
			for (final ReceiptInfo.ReceiptItem receiptItem3 : info.getPayments()) {
				if (!receiptItem3.isVoided()) {
					this.printTextLine(200, 1, this.formatCountRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka") + receiptItem3.getText() + ":", Integer.toString(receiptItem3.getCode()), receiptItem3.getUnitPrice().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				}
			}
			// This loop has no break, unlike the balance row above, so each flagged entry prints
			// all seven payment-type rows and two flagged entries print fourteen. The first three
			// rows use formatCountRow and the last four use formatTransportLine, each with a count
			// column and an amount.
			for (final ReceiptInfo.ReceiptItem receiptItem4 : info.getPayments()) {
				if (receiptItem4.isVoided()) {
					this.printTextLine(200, 1, this.formatCountRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_platnicze"), Integer.toString(receiptItem4.getItemType()), receiptItem4.getGrossValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					this.printTextLine(200, 1, this.formatCountRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Karty_kredytowe"), Integer.toString(receiptItem4.getVatRate()), receiptItem4.getNetValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					this.printTextLine(200, 1, this.formatCountRow(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony"), Integer.toString(receiptItem4.getLength()), receiptItem4.getAmount().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					this.printTextLine(200, 1, this.formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_platnosci"), Integer.toString(receiptItem4.getDiscount()), receiptItem4.getDrsVoucherTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					this.printTextLine(200, 1, this.formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Przelewy"), Integer.toString(receiptItem4.getFlags()), receiptItem4.getTaxValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					this.printTextLine(200, 1, this.formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Czeki"), Integer.toString(receiptItem4.getSurcharge()), receiptItem4.getQuantity().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					this.printTextLine(200, 1, this.formatTransportLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Inne_platnosci"), Integer.toString(receiptItem4.getPosition()), receiptItem4.getTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				}
			}
			this.printBlankLines(200);
			// The turnover heading appends cashName after a space. With no flagged entry the name
			// is empty and the heading ends in that space.
			this.printTextLine(200, 1, this.encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Obrot_gotowki") + " " + cashName), false, false, 0, true, 0);
			// Cash from sales is cashBalance minus (tip total minus card total); those two totals
			// are printed below as deposits and withdrawals. A balance of 500.00 with deposits of
			// 100.00 and withdrawals of 30.00 gives 500.00 - 70.00 = 430.00.
			this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_ze_sprzedazy"), cashBalance.subtract(info.getTipTotal().subtract(info.getCardTotal())).format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wplaty"), info.getTipTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			// Each service group adds an indented row that names its operation by id, in Polish
			// unless the locale is English, with the group's value.
			for (final FiscalPrinter.Group paymentEntry : info.getServices()) {
				String operationName;
				if (polish) {
					operationName = OperationNames.getOperationNamePl(paymentEntry.getId());
				}
				else {
					operationName = OperationNames.getOperationName(paymentEntry.getId());
				}
				this.printTextLine(200, 1, this.formatRow(" - " + operationName, paymentEntry.getValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Wyplaty"), info.getCardTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			for (final FiscalPrinter.Group paymentEntry2 : info.getItems()) {
				String operationName2;
				if (polish) {
					operationName2 = OperationNames.getOperationNamePl(paymentEntry2.getId());
				}
				else {
					operationName2 = OperationNames.getOperationName(paymentEntry2.getId());
				}
				this.printTextLine(200, 1, this.formatRow(" - " + operationName2, paymentEntry2.getValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			}
			// The saldo label key is used as a String.format pattern with cashName as its
			// argument. The bundle text for that key must therefore hold at most one %s, and a
			// stray % in it would make String.format throw.
			this.printTextLine(200, 1, this.formatRow(String.format(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Gotowka_saldo"), cashName), cashBalance.format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.encodeText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Podsumowanie_sprzedazy")), false, false, 0, true, 0);
			// The receipts-and-invoices value combines five totals: advance - net - tax + paid +
			// deposit. For example, 1000.00 - 12.00 - 6.00 + 4.00 + 2.00 = 988.00. The middle
			// column is getReceiptNumber, used as a count.
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Paragony_i_faktury"), String.valueOf(info.getReceiptNumber()), info.getAdvanceTotal().subtract(info.getNetTotal()).subtract(info.getTaxTotal()).add2(info.getPaidTotal()).add2(info.getDepositTotal()).format("0.00")), false, false, 0, false, 0);
			// The item-line count is taxRateCount - vatRateCount - lineTotalCount and has no
			// amount, so its third column is empty; 50, 3 and 2 print 45.
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Pozycje_towarowe"), String.valueOf(info.getTaxRateCount() - info.getVatRateCount() - info.getLineTotalCount()), ""), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Anulowane_paragony"), String.valueOf(info.getPaymentCount()), info.getGrossTotal().format("0.00")), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Stornowanye_pozycje"), String.valueOf(info.getPointsCount()), info.getVoidTotal().format("0.00")), false, false, 0, false, 0);
			// The two rebate rows embed a percentage in the label through formatWithDigits(2)
			// followed by %:, with the amount right-aligned at the full width.
			this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Rabaty_suma") + info.getBonTotal().formatWithDigits(2) + "%:", info.getRebateTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.kwotowe"), info.getCheckTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.procentowe"), info.getDiscountTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.padRightText(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Transakcje_z_rabatem") + info.getCouponTotal().formatWithDigits(2) + "%:", info.getChangeTotal().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			// The package balance counts issued minus accepted (getItemCount -
			// getTransactionNumber) and values net minus paid, matching the two rows below it. 10
			// issued at 12.00 and 4 accepted at 4.00 print a balance of 6 and 8.00.
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Opakowania_saldo"), String.valueOf(info.getItemCount() - info.getTransactionNumber()), info.getNetTotal().subtract(info.getPaidTotal()).format("0.00")), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.wydane"), String.valueOf(info.getItemCount()), info.getNetTotal().format("0.00")), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.przyjete"), String.valueOf(info.getTransactionNumber()), info.getPaidTotal().format("0.00")), false, false, 0, false, 0);
			// The DRS deposit balance follows the same pattern: sold count minus returned count
			// (getCopyCount - getLineCount), and tax total minus deposit total. It matches the
			// sold and returned rows that follow.
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Kaucje_drs_saldo"), String.valueOf(info.getCopyCount() - info.getLineCount()), info.getTaxTotal().subtract(info.getDepositTotal()).format("0.00")), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_sprzedane"), String.valueOf(info.getCopyCount()), info.getTaxTotal().format("0.00")), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.drs_zwrocone"), String.valueOf(info.getLineCount()), info.getDepositTotal().format("0.00")), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatLine(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Bony_drs_wydane"), String.valueOf(info.getPrintMode()), info.getCashTotal().format("0.00")), false, false, 0, false, 0);
			this.printBlankLines(200);
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			// Rewrapping keeps the device error as the cause but replaces the message with the
			// report error text. A runtime exception from a getter is not caught here and escapes
			// unchanged.
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterAldelinK17.Blad_podczas_wydruku_raportu"), ex);
		}
	}

	/**
	 * Prints a card confirmation marked as rejected. printCardConfirmation with rejected set to
	 * true leaves out the amount, cashback and authorisation rows, and a fixed rejection line and
	 * the receipt footer follow. printCopy and printZReport both delegate here, so they print the
	 * same layout.
	 */
	@Override
	public void printTransactionReceipt(final PaymentTerminal.TransactionData data, final boolean copy) throws PaymentProcessException {
		try {
			this.setTextStyle(200, 1, 12);
			// The inner try/finally closes the document even when a line fails. If endDocument
			// itself throws, that exception replaces the earlier one. The outer catch turns either
			// into a PaymentProcessException that carries its message.
			try {
				this.printCardConfirmation(200, data, true);
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("Transakcja odrzucona"), false, false, 0, true, 0);
				this.printReceiptFooter(200, data, copy);
			}
			finally {
				this.endDocument(200);
			}
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException(ex.getMessage(), ex);
		}
	}

	/**
	 * Always throws, so callers get a PrinterException before anything is sent to the device.
	 */
	@Override
	public FiscalPrinter.Receipt beginReceipt(final FiscalPrinter.Cashier cashier, final String number, final String clientNumber, final FiscalSettings fiscalSettings, final String client, final String other, final CalendarDate calendarDate, final FiscalPrinter.Address buyer, final FiscalPrinter.Address recipient, final String additionalInfo, final FiscalPrinter.InvoiceInfo invoiceInfo, final FiscalPrinter.Callback callback) throws PrinterException {
		throw new PrinterException("Drukarka nie wspiera wydruku faktur fiskalnych");
	}

	/**
	 * Prints a pre-bill from the totalizer items: a name line and a quantity-by-price line per
	 * item, an optional discount line, then the total. When discounts are not itemised, the
	 * combined discount follows. Nothing here catches PrinterException, so a failure reaches the
	 * caller unchanged and leaves the document unclosed.
	 */
	@Override
	public void printPreliminaryBill(final ReportSource reportSource) throws PrinterException {
		Decimal total = Amounts.ZERO;
		this.setTextStyle(200, 1, 8);
		this.printTextLine(200, 1, this.encodeText("PODSUMOWANIE"), true, false, 0, true, 0);
		this.printBlankLines(200);
		Decimal discountTotal = Amounts.ZERO;
		final Iterator<ReportItemView> iterator = reportSource.getTotalizerItems().iterator();
		while (iterator.hasNext()) {
			final ReportItemView reportItemView = iterator.next();
			// Names are encoded first and then fixed to the print width, so a long name is cut
			// rather than wrapped.
			this.printTextLine(200, 1, StringUtils.fixedWidth(this.encodeText(reportItemView.getName()), this.getPrintWidth(), this.getPrintWidth(), ' '), false, false, 0, false, 0);
			final Decimal price = reportItemView.getAmount();
			final Decimal quantity = reportItemView.getVatRate();
			final FiscalPrinter.Discount discount = reportItemView.getCounter();
			// The discount is the gap between the plain value and applyDiscount's result. With
			// price 10.00 and quantity 3 the plain value is 30.00; if applyDiscount returns 27.00,
			// discountAmount is 3.00, which is added to discountTotal and printed as RABAT -3.00.
			final Decimal undiscountedValue = price.multiply(quantity).roundHalfUp(2);
			final Decimal discountedValue = this.applyDiscount(quantity, price, discount, this.getDiscountMode());
			final Decimal discountAmount = undiscountedValue.subtract(discountedValue);
			discountTotal = discountTotal.add2(discountAmount);
			String line;
			// A zero discount value prints the plain price line. The running total still adds
			// discountedValue, not undiscountedValue.
			if (!reportItemView.getCounter().getValue().isZero()) {
				// With printLineDiscount, the line shows the original price and value, then a
				// separate signed row. The RABAT and NARZUT patterns both pad to 40 columns (5 +
				// 35 and 6 + 34), matching the 8 + 9 + 3 + 9 + 2 + 9 = 40 columns of the quantity
				// line.
				if (this.printLineDiscount) {
					this.printTextLine(200, 1, this.encodeText(String.format("        %9s x %9s  %9s", quantity.format("0.00"), price.format("0.00"), undiscountedValue.format("0.00"))), false, false, 0, false, 0);
					// A positive discount value is a rebate and is shown negated. A negative one,
					// the only other case once zero is excluded above, is a surcharge shown with
					// discountAmount's own sign.
					if (discount.getValue().isPositive()) {
						line = String.format("RABAT%35s", discountAmount.negate().format("0.00"));
					}
					else {
						line = String.format("NARZUT%34s", discountAmount.format("0.00"));
					}
					this.printTextLine(200, 1, this.encodeText(line), false, false, 0, false, 0);
				}
				else {
					// Without per-line discounts, the discount is folded into a derived unit price
					// rounded half-up to two places: 27.00 over quantity 3 prints 9.00.
					final Decimal unitPrice = discountedValue.divideHalfUp(quantity, 2);
					line = String.format("        %9s x %9s  %9s", quantity.format("0.00"), unitPrice.format("0.00"), discountedValue.format("0.00"));
					this.printTextLine(200, 1, this.encodeText(line), false, false, 0, false, 0);
				}
			}
			else {
				line = String.format("        %9s x %9s  %9s", quantity.format("0.00"), price.format("0.00"), undiscountedValue.format("0.00"));
				this.printTextLine(200, 1, this.encodeText(line), false, false, 0, false, 0);
			}
			// The total adds the discounted value, so it already nets out every rebate and
			// surcharge shown above.
			total = total.add2(discountedValue);
		}
		this.printTextLine(200, 1, "________________________________________", false, false, 0, false, 0);
		// 20 spaces, the 8-character label and a 12-column amount make the total end at column 40.
		this.printTextLine(200, 1, this.encodeText(String.format("                    Warto\u015b\u0107:%12s", total.format("0.00"))), false, false, 0, false, 0);
		// The combined row appears only when discounts were folded into unit prices, since
		// itemised printing already showed each one. Its 2 spaces, 26-character label and
		// 12-column amount also total 40 columns.
		if (!discountTotal.isZero() && !this.printLineDiscount) {
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.encodeText(String.format("  Udzielono rabat\u00f3w \u0142\u0105cznie:%12s", discountTotal.format("0.00"))), false, false, 0, false, 0);
		}
		this.endDocument(200);
	}

	/**
	 * Appends the original-or-copy marker and up to five optional tag rows, then the merchant
	 * address wrapped at getCharsPerLine. Each tag row is skipped when its getter returns an empty
	 * string. The tag getters are called without null checks, so each must return a string; only
	 * the merchant address is checked for null.
	 */
	protected void printReceiptFooter(final int header, final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PrinterException {
		this.printBlankLines(header);
		this.printTextLine(header, 1, this.encodeText(copy ? "KOPIA" : "ORYGINAL"), true, false, 0, true, 0);
		this.printBlankLines(header);
		if (transactionData.getAid().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("AID:", transactionData.getAid(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getResponseCode().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("TC:", transactionData.getResponseCode(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getErrorMessage().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("ATC:", transactionData.getErrorMessage(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getCurrencyName().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("AAC:", transactionData.getCurrencyName(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getCardNumberMasked().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("ARQC:", transactionData.getCardNumberMasked(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getMerchantAddress() != null && transactionData.getMerchantAddress().length() > 0) {
			this.printBlankLines(header);
			final String[] wrapText = StringUtils.wrapText(transactionData.getMerchantAddress(), this.getCharsPerLine());
			for (int i = 0; i < wrapText.length; ++i) {
				this.printTextLine(header, 1, this.encodeText(wrapText[i]), false, false, 0, false, 0);
			}
		}
	}

	/**
	 * Opens the printer and logs in once per connection. While the context is active it returns at
	 * once, which keeps the nested openPort calls made by sendBytes, queryDevice and
	 * waitUntilReady during this method from recursing. The ten-minute re-initialisation check
	 * below is therefore reached only when the port was closed, for example after waitUntilReady
	 * closes it on a silent read.
	 */
	@Override
	protected void openPort() throws PrinterException {
		if (this.context.isActive()) {
			return;
		}
		try {
			// A port name containing a colon goes to openByConfig as a complete configuration. Any
			// other name is opened as a serial device at 9600 baud, 8 data bits, 1 stop bit and no
			// parity.
			if (this.port.contains(":")) {
				this.context.openByConfig(this.port);
			}
			else {
				this.context.open2(this.port, CommPort.BaudRate.BR__9600, CommPort.DataBits.DATABITS_8, CommPort.StopBits.STOPBITS_1, CommPort.Parity.PARITY_NONE);
			}
			this.context.setTimeout(5000);
		}
		catch (CommException es) {
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_otwarcia_portu_komunikacyjnego"), this.createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
		}
		// The login frame goes through sendCommand, which waits for ready status. If that wait
		// meets a silent printer, waitUntilReady closes the port and calls openPort again with
		// reconnecting set, and a second silent read then throws instead of looping.
		final String format = String.format("\u001bP6#p%s\r0\r%s\r", "administrator", "admin");
		this.sendCommand(this.toBytes(format));
		// The extra frame is skipped whenever currentTransaction is set, and after the first
		// successful initialize.
		if (this.isSetupRequired() && this.currentTransaction == null) {
			final String s = "\u001bP0$e";
			this.sendConfig(this.toBytes(s));
		}
		// re-initialize the device at most every ten minutes
		final long currentTimeMillis = System.currentTimeMillis();
		// Compares against the timestamp that open() also sets. Because open() acts only until
		// initialized is set, later re-initializations reset the timestamp but do nothing
		// else.
		if (currentTimeMillis - 600000L > this.lastInitTime) {
			// lastInitTime starts at 0, so the first open of each instance reaches initialize.
			this.lastInitTime = currentTimeMillis;
			this.initialize();
		}
	}

	/**
	 * Prints the shared head of the Polish card receipts: title, date, register and cashier,
	 * transaction and bill numbers, TID/MID, and card scheme and validity. Unless rejected is set,
	 * the amount, cashback and authorisation rows follow. It neither opens nor closes a document;
	 * callers set the style first and end the document afterwards.
	 */
	protected void printCardConfirmation(final int header, final PaymentTerminal.TransactionData transactionData, final boolean rejected) throws PrinterException {
		this.printBlankLines(header);
		this.printTextLine(header, 1, this.encodeText("POTWIERDZENIE"), true, false, 0, true, 0);
		// A language code of exactly R selects the credit-transaction subtitle, and any other
		// value, including a lowercase r, selects the card-payment one. The same test decides
		// between the sale and credit labels of the amount row below.
		this.printTextLine(header, 1, this.encodeText((transactionData.getLanguage().compareTo("R") == 0) ? "TRANSAKCJI UZNANIA" : "ZAP\u0141ATY KART\u0104"), true, false, 0, true, 0);
		this.printBlankLines(header);
		if (transactionData.getTransactionDate() != null) {
			this.printTextLine(header, 1, this.formatRow("Data transakcji:", String.format("%1$tF %1$tT", transactionData.getTransactionDate()), this.getPrintWidth()), false, false, 0, false, 0);
		}
		this.printTextLine(header, 1, this.formatRow("Kasa: " + String.valueOf(transactionData.getTimeoutSeconds()), "Kasjer: " + transactionData.getMessage(), this.getPrintWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow("Nr transakcji:", String.valueOf(transactionData.getSequenceNumber()), this.getPrintWidth()), false, false, 0, false, 0);
		// The TID and MID halves are padded separately to 17 and 21 columns, 38 in total, and the
		// pair is then padded to the full line width. The MID half therefore starts at column 18
		// whatever the width.
		this.printTextLine(header, 1, this.padRightText(this.padRightText("TID:", transactionData.getReferenceNumber(), 17), this.padRightText(" MID:", transactionData.getCardholderName(), 21), this.getLineWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow("Nr rachunku:", String.valueOf(transactionData.getRetryCount()), this.getPrintWidth()), false, false, 0, false, 0);
		if (transactionData.getPaymentScheme().length() > 0) {
			// The scheme name is cut to 26 characters before it goes into the row.
			this.printTextLine(header, 1, this.formatRow("Karta:", StringUtils.truncate(transactionData.getPaymentScheme(), 26), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getCardExpiry().length() > 0) {
			String year = String.format("%02d", transactionData.getDateTime().get(Calendar.YEAR) % 100);
			String month = String.format("%02d", transactionData.getDateTime().get(Calendar.MONTH) + 1);
			if (year.equals("00")) {
				year = "**";
				month = "**";
			}
			this.printTextLine(header, 1, this.formatRow(transactionData.getCardExpiry() + " (" + transactionData.getTerminalId() + ")", "Wa\u017cna do:" + String.format("%s/%s", month, year), this.getPrintWidth()), false, false, 0, false, 0);
		}
		this.printBlankLines(header);
		if (!rejected) {
			// Amounts arrive as an integer count of hundredths and are divided by 100 with half-up
			// rounding to two places, so 12345 prints 123.45. A zero amount suppresses the row.
			final Decimal transactionAmount = Amounts.fromInt(transactionData.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
			if (!transactionAmount.isZero()) {
				final boolean refund = transactionData.getLanguage().equals("R");
				final String amountText = transactionAmount.format("0.00");
				int width;
				String label;
				if (!refund) {
					// Both labels give the row only half the print width, so the amount ends at
					// mid-line, column 20 on a 40-column printer.
					width = this.getPrintWidth() / 2;
					label = "Sprzeda\u017c:";
				}
				else {
					width = this.getPrintWidth() / 2;
					label = "Uznanie:";
				}
				this.printTextLine(header, 1, this.formatRow(label, amountText, width), true, false, 0, false, 0);
			}
			if (!transactionData.getCashback().isZero()) {
				// Cashback uses a fixed 19-column row regardless of the line width.
				this.printTextLine(header, 1, this.formatRow("Cashback:", transactionData.getCashback().format("0.00"), 19), true, false, 0, false, 0);
			}
			if (transactionData.getOperator().length() > 0) {
				this.printTextLine(header, 1, this.formatRow("Kod autoryzacji:", transactionData.getOperator(), this.getPrintWidth()), false, false, 0, false, 0);
			}
		}
	}

	/**
	 * Prints the terminal's day-close report: header, number range and IDs, count and amount per
	 * transaction kind, total and cash-back, an optional DCC block, then an optional transaction
	 * list that can be split into parts. A PrinterException becomes a PaymentProcessException with
	 * the report error text. The document is ended only on success.
	 */
	@Override
	public void printReport(final PaymentTerminal.ReportData summary, final PaymentTerminal.ReceiptFormat reportType) throws PaymentProcessException {
		try {
			this.setTextStyle(200, 1, 12);
			this.printTextLine(200, 1, this.encodeText("ZAMKNI\u0118CIE DNIA"), true, false, 0, true, 0);
			this.printTextLine(200, 1, summary.getClock().format2("dd.MM.yyyy HH:mm"), true, false, 0, true, 0);
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.padRightText("od rach.:", summary.getBeginTime(), this.getLineWidth()), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.padRightText("do rach.:", summary.getEndTime(), this.getLineWidth()), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatRow("TID:", summary.getTerminalId(), this.getPrintWidth()), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatRow("MID:", summary.getMerchantId(), this.getPrintWidth()), false, false, 0, false, 0);
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.formatRow("", "ilo\u015b\u0107   kwota", this.getPrintWidth()), false, false, 0, false, 0);
			// Each kind prints its count right-aligned in 3 columns and its amount in 8, joined by
			// a space, so 12 sales of 345.60 render as " 12   345.60".
			this.printTextLine(200, 1, this.formatRow("Sprzeda\u017c:", StringUtils.padLeft(Integer.toString(summary.getSaleCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getSaleAmount().format("0.00"), 8, ' '), this.getPrintWidth()), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatRow("Sprzeda\u017c anul:", StringUtils.padLeft(Integer.toString(summary.getSaleCancelCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getSaleCancelAmount().format("0.00"), 8, ' '), this.getPrintWidth()), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatRow("Zwrot:", StringUtils.padLeft(Integer.toString(summary.getRefundCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getRefundAmount().format("0.00"), 8, ' '), this.getPrintWidth()), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatRow("Zwrot anul.:", StringUtils.padLeft(Integer.toString(summary.getRefundCancelCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getRefundCancelAmount().format("0.00"), 8, ' '), this.getPrintWidth()), false, false, 0, false, 0);
			this.printTextLine(200, 1, "-------------------------------------", false, false, 0, false, 0);
			this.printTextLine(200, 1, this.padRightText("Razem:", StringUtils.padLeft(Integer.toString(summary.getTransactionCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getTotalAmount().format("0.00"), 8, ' '), this.getLineWidth()), false, false, 0, false, 0);
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.padRightText("Wyp\u0142ata got.:", StringUtils.padLeft(Integer.toString(summary.getCashBackCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getCashBackAmount().format("0.00"), 8, ' '), this.getLineWidth()), false, false, 0, false, 0);
			this.printBlankLines(200);
			// The DCC block appears when either DCC count is non-zero, even if its amounts are
			// zero.
			if (summary.getDccSaleCount() != 0 || summary.getDccRefundCount() != 0) {
				this.printTextLine(200, 1, this.formatRow("W tym DCC:", "", this.getPrintWidth()), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.formatRow("Sprzeda\u017c:", StringUtils.padLeft(Integer.toString(summary.getDccSaleCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getDccSaleAmount().format("0.00"), 8, ' '), this.getPrintWidth()), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.formatRow("Zwrot:", StringUtils.padLeft(Integer.toString(summary.getDccRefundCount()), 3, ' ') + " " + StringUtils.padLeft(summary.getDccRefundAmount().format("0.00"), 8, ' '), this.getPrintWidth()), false, false, 0, false, 0);
				this.printBlankLines(200);
			}
			// The list prints for any report type other than SIMPLIFIED, and for every type when
			// printTransactionsOnSpReport is set.
			if (this.printTransactionsOnSpReport || reportType != PaymentTerminal.ReceiptFormat.SIMPLIFIED) {
				this.printTextLine(200, 1, "--------------TRANSAKCJE-------------", false, false, 0, true, 0);
				// lineCount starts at 26, so the lines above count toward the first part. The
				// split check runs before each transaction and fires once the count exceeds 950,
				// that is, after at least 925 counted list lines. Later parts restart at 1 for
				// their continuation heading.
				int lineCount = 26;
				int partNumber = 1;
				for (final DailyReport.Transaction transaction : summary.getTransactions()) {
					// split very long reports into several printouts
					if (lineCount > 950) {
						this.printTextLine(200, 1, this.encodeText("KONIEC " + partNumber + " WYDRUKU"), true, false, 0, true, 0);
						this.endDocument(200);
						this.setTextStyle(200, 1, 12);
						this.printTextLine(200, 1, this.encodeText("KONTYNUACJA WYDRUKU"), true, false, 0, true, 0);
						++partNumber;
						lineCount = 1;
					}
					String type;
					switch (transaction.getType()) {
						case SALE: {
							type = "S";
							break;
						}
						case SALE_CANCEL: {
							type = "SC";
							break;
						}
						case REFUND: {
							type = "R";
							break;
						}
						case REFUND_CANCEL: {
							type = "RC";
							break;
						}
						default: {
							type = "UN";
							break;
						}
					}
					// EXTENDED, or UNKNOWN with printTransactionsOnSpReport, prints four lines per
					// transaction: three text lines and a blank. NORMAL prints one line.
					// SIMPLIFIED with the flag, and UNKNOWN without it, print no per-transaction
					// rows, so the list then shows only its heading and closing dashes.
					if (reportType != PaymentTerminal.ReceiptFormat.EXTENDED && (reportType != PaymentTerminal.ReceiptFormat.UNKNOWN || !this.printTransactionsOnSpReport)) {
						if (reportType == PaymentTerminal.ReceiptFormat.NORMAL) {
							// The NORMAL row packs type, a 7-character card number, transaction
							// number, amount and cash-back into 2 + 1 + 7 + 8 + 1 + 9 + 1 + 9 = 38
							// columns, then cuts it to the line width.
							this.printTextLine(200, 1, StringUtils.truncate(String.format("%-2s %7s%8s %9s %9s", type, StringUtils.truncate(transaction.getCardNumber(), 7), transaction.getTransactionNumber(), transaction.getAmount().format("0.00"), transaction.getCashBackAmount().format("0.00")), this.getLineWidth()), false, false, 0, false, 0);
							++lineCount;
						}
					}
					else {
						this.printTextLine(200, 1, StringUtils.truncate(String.format("%-2s %10s %24s", type, transaction.getTransactionNumber(), transaction.getDate().format2("HH:mm dd.MM.yy")), this.getLineWidth()), false, false, 0, false, 0);
						++lineCount;
						// The second line is 16 + 1 + 11 + 1 + 9 = 38 columns: card name, card
						// number and cash-back, each cut to fit.
						final String s1 = String.format("%16s %11s %9s", StringUtils.truncate(transaction.getCardName(), 16), StringUtils.truncate(transaction.getCardNumber(), 11), transaction.getCashBackAmount().format("0.00"));
						this.printTextLine(200, 1, StringUtils.truncate(s1, this.getPrintWidth()), false, false, 0, false, 0);
						++lineCount;
						// When authorisation code, read method and authorisation method are all
						// empty, s2 reuses the second line's text. Otherwise it joins the three,
						// cut to 16, 4 and 4 characters. Either way, the third line right-aligns
						// s2 in 26 columns before the amount and is cut to the print width.
						final String s2 = (transaction.getAuthorizationCode().length() <= 0 && transaction.getCardReadMethod().length() <= 0 && transaction.getAuthorizationMethod().length() <= 0) ? s1 : String.format("%-16s %-4s %4s", StringUtils.truncate(transaction.getAuthorizationCode(), 16), StringUtils.truncate(transaction.getCardReadMethod(), 4), StringUtils.truncate(transaction.getAuthorizationMethod(), 4));
						this.printTextLine(200, 1, StringUtils.truncate(String.format("%26s %11s", s2, transaction.getAmount().format("0.00")), this.getPrintWidth()), false, false, 0, false, 0);
						++lineCount;
						this.printBlankLines(200);
						++lineCount;
					}
				}
				this.printTextLine(200, 1, "-------------------------------------", false, false, 0, false, 0);
			}
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException("B\u0142\u0105d podczas wydruku raportu", ex);
		}
	}

	/**
	 * Does nothing. operatorLogOn records the cashier and register number, and logging off leaves
	 * those fields as they were.
	 */
	@Override
	public void operatorLogOff(final FiscalPrinter.Cashier cashier, final String ecrNumber) {
	}

	/**
	 * Prints a card-issue confirmation with the number from quad.getFirst() and the current time.
	 * The fourth, third and second texts follow, each wrapped at the print width and followed by a
	 * blank line only when it wraps to at least one line. A PrinterException becomes a
	 * CardIssueException, and the document is ended only on success.
	 */
	@Override
	public void apply(final Quad quad) throws CardIssueException {
		try {
			this.setTextStyle(200, 1, 8);
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.encodeText("POTWIERDZENIE WYDANIA KARTY"), true, false, 0, true, 0);
			// Only the prefix goes through encodeText; the number is concatenated as it comes.
			this.printTextLine(200, 1, this.encodeText("NR: ") + quad.getFirst(), true, false, 0, true, 0);
			this.printTextLine(200, 1, DateUtils.now().format2("dd.MM.yyyy HH:mm"), false, false, 0, true, 0);
			this.printBlankLines(200);
			final String[] wrapText = StringUtils.wrapText(quad.getFourth(), this.getPrintWidth());
			if (wrapText.length > 0) {
				for (int length = wrapText.length, i = 0; i < length; ++i) {
					this.printTextLine(200, 1, this.encodeText(wrapText[i]), false, false, 0, false, 0);
				}
				this.printBlankLines(200);
			}
			final String[] wrapText2 = StringUtils.wrapText(quad.getThird(), this.getPrintWidth());
			if (wrapText2.length > 0) {
				for (int length2 = wrapText2.length, j = 0; j < length2; ++j) {
					this.printTextLine(200, 1, this.encodeText(wrapText2[j]), false, false, 0, false, 0);
				}
				this.printBlankLines(200);
			}
			final String[] wrapText3 = StringUtils.wrapText(quad.getSecond(), this.getPrintWidth());
			if (wrapText3.length > 0) {
				for (int length3 = wrapText3.length, k = 0; k < length3; ++k) {
					this.printTextLine(200, 1, this.encodeText(wrapText3[k]), false, false, 0, false, 0);
				}
				this.printBlankLines(200);
			}
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new CardIssueException("B\u0142\u0105d podczas wydruku raportu", ex);
		}
	}

	/**
	 * English counterpart of printReceiptFooter for the card-detail receipts. It prints the same
	 * five optional tag rows plus the authorisation code, the transaction date, the copy marker
	 * and a fixed retention line, then the wrapped merchant address.
	 */
	protected void printCardTrailer(final int header, final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PrinterException {
		if (transactionData.getAid().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("AID:", transactionData.getAid(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getResponseCode().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("TC:", transactionData.getResponseCode(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getErrorMessage().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("ATC:", transactionData.getErrorMessage(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getCurrencyName().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("AAC:", transactionData.getCurrencyName(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getCardNumberMasked().length() != 0) {
			this.printTextLine(header, 1, this.formatRow("ARQC:", transactionData.getCardNumberMasked(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		if (transactionData.getOperator().length() > 0) {
			this.printTextLine(header, 1, this.formatRow("Auth. code:", transactionData.getOperator(), this.getPrintWidth()), false, false, 0, false, 0);
		}
		// The pattern prints the date as year-month-day and the time as 24-hour
		// hours:minutes:seconds. There is no null check here, unlike in printCardConfirmation; a
		// null date formats as the text null.
		final String format = String.format("%1$tF %1$tT", transactionData.getTransactionDate());
		this.printTextLine(header, 1, this.formatRow("Date:", format, this.getPrintWidth()), false, false, 0, false, 0);
		// A copy is marked CARDHOLDER COPY and the original ORIGINAL; these labels are not passed
		// through encodeText.
		this.printTextLine(header, 1, copy ? "CARDHOLDER COPY" : "ORIGINAL", true, false, 0, true, 0);
		this.printBlankLines(header);
		this.printTextLine(header, 1, "Please retain receipt", false, false, 0, true, 0);
		if (transactionData.getMerchantAddress() != null && transactionData.getMerchantAddress().length() > 0) {
			this.printBlankLines(header);
			final String[] wrapText = StringUtils.wrapText(transactionData.getMerchantAddress(), this.getCharsPerLine());
			for (int length = wrapText.length, i = 0; i < length; ++i) {
				this.printTextLine(header, 1, this.encodeText(wrapText[i]), false, false, 0, false, 0);
			}
		}
	}

	/**
	 * Prints a delivery or service slip: a heading chosen from the order type, an optional changed
	 * marker, the print time and delivery time, then customer, driver and phone, the address block
	 * and the kitchen order number. A PrinterException becomes an ItemProcessingException with the
	 * confirmation error text, and the document is ended only on success.
	 */
	@Override
	public void printTransportOrder(final TransportOrder.CustomerAddress orderAddress, final String orderNumber, final String driverName, final boolean isPickup, final boolean b2, final CalendarDate calendarDate, final OrderType orderType, final String customerPhone) throws ItemProcessingException {
		try {
			this.setTextStyle(200, 1, 8);
			String line;
			// The heading is decided in order: EAT_IN, then TAKEAWAY, then isPickup, then the
			// transport heading. An eat-in order with isPickup true still gets the eat-in heading.
			if (orderType == OrderType.EAT_IN) {
				line = this.encodeText("NA MIEJSCU");
			}
			else if (orderType == OrderType.TAKEAWAY) {
				line = this.encodeText("NA WYNOS");
			}
			else if (isPickup) {
				line = this.encodeText("ODBI\u00d3R W\u0141ASNY");
			}
			else {
				line = this.encodeText("ZLECENIE TRANSPORTU");
			}
			this.printTextLine(200, 1, line, true, false, 0, true, 0);
			if (b2) {
				this.printTextLine(200, 1, this.encodeText("NAST\u0104PI\u0141Y ZMIANY"), true, false, 0, true, 0);
			}
			this.printTextLine(200, 1, DateUtils.now().format2("dd.MM.yyyy HH:mm"), false, false, 0, true, 0);
			if (calendarDate != null) {
				this.printTextLine(200, 1, this.formatRow("Data dostawy:", calendarDate.format2("dd.MM.yyyy HH:mm"), this.getPrintWidth()), false, false, 0, false, 0);
			}
			this.printBlankLines(200);
			if (orderAddress != null && orderAddress.getCustomerName() != null) {
				// The customer name is passed to padRightText as given, without encodeText.
				this.printTextLine(200, 1, this.padRightText("Nazwa klienta:", orderAddress.getCustomerName(), this.getLineWidth()), false, false, 0, false, 0);
			}
			if (driverName != null && driverName.length() > 0) {
				this.printTextLine(200, 1, this.formatRow("Nazwa kierowcy:", driverName, this.getPrintWidth()), false, false, 0, false, 0);
			}
			// The phone argument is used only when driverName is null. An empty non-null driverName falls through
			// to the address phone.
			if (driverName == null && customerPhone != null) {
				line = this.formatRow("Numer telefonu:", customerPhone, this.getPrintWidth());
				this.printTextLine(200, 1, line, false, false, 0, false, 0);
			}
			else if (orderAddress != null && orderAddress.getPhoneNumber() != null) {
				line = this.padRightText("Numer telefonu:", orderAddress.getPhoneNumber(), this.getLineWidth());
				this.printTextLine(200, 1, line, false, false, 0, false, 0);
			}
			// Street and city are joined with a newline into one string, and its length, newline
			// included, is compared with the print width. When it fits, the two parts go out as
			// one encoded text. When it does not, street and city go out as separate lines, the
			// city without encodeText.
			if (orderAddress != null) {
				String address = "";
				if (orderAddress.getStreetBuildingApartment() != null) {
					address = orderAddress.getStreetBuildingApartment() + "\n";
				}
				if (orderAddress.getCity() != null) {
					address = address + orderAddress.getCity();
				}
				this.printTextLine(200, 1, this.encodeText("Adres:"), false, false, 0, false, 0);
				if (address.length() > this.getPrintWidth()) {
					this.printTextLine(200, 1, this.encodeText(orderAddress.getStreetBuildingApartment()), false, false, 0, false, 0);
					line = orderAddress.getCity();
					this.printTextLine(200, 1, line, false, false, 0, false, 0);
				}
				else if (address.length() > 0) {
					line = this.encodeText(address);
					this.printTextLine(200, 1, line, false, false, 0, false, 0);
				}
				// The zip-code text is wrapped at the line width, so a long value runs onto
				// further lines instead of being cut.
				if (orderAddress.getCityZipCode() != null) {
					final String[] wrapText = StringUtils.wrapText(orderAddress.getCityZipCode(), this.getLineWidth());
					for (int length = wrapText.length, i = 0; i < length; ++i) {
						this.printTextLine(200, 1, this.encodeText(wrapText[i]), false, false, 0, false, 0);
					}
				}
			}
			// The kitchen order number row, preceded by a blank line, appears only when a
			// non-empty number is given.
			if (orderNumber != null && orderNumber.length() > 0) {
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.formatRow("Zam\u00f3wienie kuchenne:", orderNumber, this.getPrintWidth()), false, false, 0, false, 0);
			}
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new ItemProcessingException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Blad_podczas_wydruku_potwierdzenia"), ex);
		}
	}

	/**
	 * Prints the English card-detail block shared by the signed, PIN and signature receipts. It
	 * covers terminal and card identifiers, validity, the SALE, REFUND or VOIDED title, the amount
	 * in PLN, the exchange-rate and fee rows, the total in the transaction currency, and the
	 * wrapped disclaimer. Like printCardConfirmation, it neither starts nor ends a document.
	 */
	protected void printCardDetails(final int header, final PaymentTerminal.TransactionData transactionData, final boolean voided) throws PrinterException {
		this.printTextLine(header, 1, this.formatRow("POS ID:", String.valueOf(transactionData.getTimeoutSeconds()), this.getPrintWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow("Cashier:", this.encodeText(transactionData.getMessage()), this.getPrintWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow("Slip number:", String.valueOf(transactionData.getRetryCount()), this.getPrintWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow("Tran. number:", String.valueOf(transactionData.getSequenceNumber()), this.getPrintWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow("TID:", transactionData.getReferenceNumber(), this.getPrintWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.padRightText("MID:", transactionData.getCardholderName(), this.getLineWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow("Card:", transactionData.getPaymentScheme(), this.getPrintWidth()), false, false, 0, false, 0);
		String year = String.format("%02d", transactionData.getDateTime().get(Calendar.YEAR) % 100);
		String month = String.format("%02d", transactionData.getDateTime().get(Calendar.MONTH) + 1);
		if (year.equals("00")) {
			year = "**";
			month = "**";
		}
		this.printTextLine(header, 1, this.formatRow("Valid to:", String.format("%s/%s", month, year), this.getPrintWidth()), false, false, 0, false, 0);
		this.printTextLine(header, 1, this.formatRow(transactionData.getCardExpiry() + " (" + transactionData.getTerminalId() + ")", "", this.getPrintWidth()), false, false, 0, false, 0);
		this.printBlankLines(header);
		String transactionTitle;
		boolean bold;
		// A voided transaction gets a VOIDED title padded to the print width and no closing
		// request line. Otherwise language R prints REFUND and anything else prints SALE, with the
		// bold flag set.
		if (voided) {
			transactionTitle = this.formatRow("TRANSACTION VOIDED", "", this.getPrintWidth());
			bold = false;
		}
		else {
			transactionTitle = ((transactionData.getLanguage().compareTo("R") == 0) ? "REFUND" : "SALE");
			bold = true;
		}
		this.printTextLine(header, 1, transactionTitle, bold, false, 0, true, 0);
		// The PLN amount is the integer from getReceiptCopies divided by 100, so 2550 prints 25.50
		// PLN. The total further down comes from getTip instead, in the transaction currency.
		final Decimal transactionAmount = Amounts.fromInt(transactionData.getReceiptCopies()).divideHalfUp(Amounts.fromInt(100), 2);
		this.printTextLine(header, 1, this.formatRow("Transaction Amount:", transactionAmount.format("0.00") + " PLN", this.getPrintWidth()), false, false, 0, false, 0);
		if (!transactionData.getCashback().isZero()) {
			this.printTextLine(header, 1, this.formatRow("Cashback:", transactionData.getCashback().format("0.00"), this.getPrintWidth()), false, false, 0, false, 0);
		}
		this.printTextLine(header, 1, this.formatRow("Exchange Rate*:", "", this.getPrintWidth()), false, false, 0, false, 0);
		// The rate row prints getAmount with four decimals followed by getAid as the currency
		// code, so 0.2345 with EUR gives 1 PLN = 0.2345 EUR.
		this.printTextLine(header, 1, this.padRightText(this.encodeText("1 PLN ="), transactionData.getAmount().format("0.0000") + " " + transactionData.getAid(), this.getLineWidth()), false, false, 0, false, 0);
		if (!transactionData.getCashback().isZero()) {
			this.printTextLine(header, 1, this.padRightText("Commision:", transactionData.getCashback().format("0.00"), this.getLineWidth()), false, false, 0, false, 0);
		}
		// The fee row appears only when getReceiptNumber is non-empty, and its value is printed
		// with a % suffix. With no getTvr text it uses the fixed Fee/Mark-Up label. Otherwise
		// getTvr becomes the label, and when label, space, value and % together exceed the print
		// width they are wrapped as one text instead.
		if (transactionData.getReceiptNumber() != null && transactionData.getReceiptNumber().length() != 0) {
			if (transactionData.getTvr() == null || transactionData.getTvr().length() == 0) {
				this.printTextLine(header, 1, this.formatRow("Fee/Mark-Up:", transactionData.getReceiptNumber() + "%", this.getPrintWidth()), false, false, 0, false, 0);
			}
			else {
				final String s2 = transactionData.getTvr() + " " + transactionData.getReceiptNumber() + "%";
				if (s2.length() > this.getPrintWidth()) {
					final String[] wrapText = StringUtils.wrapText(s2, this.getPrintWidth());
					for (int i = 0; i < wrapText.length; ++i) {
						this.printTextLine(header, 1, this.encodeText(wrapText[i]), false, false, 0, false, 0);
					}
				}
				else {
					this.printTextLine(header, 1, this.formatRow(transactionData.getTvr(), transactionData.getReceiptNumber() + "%", this.getPrintWidth()), false, false, 0, false, 0);
				}
			}
		}
		this.printTextLine(header, 1, this.padRightText(this.encodeText("Transaction currency:"), transactionData.getAid(), this.getLineWidth()), false, false, 0, false, 0);
		this.printBlankLines(header);
		this.printTextLine(header, 1, this.encodeText("Total Transaction Amount"), false, false, 0, true, 0);
		this.printTextLine(header, 1, this.encodeText(transactionData.getTip().format("0.00") + " " + transactionData.getAid()), true, false, 0, true, 0);
		this.printBlankLines(header);
		final String signature = transactionData.getSignature();
		String disclaimer;
		// A non-empty signature text replaces the whole generated disclaimer, with each
		// two-character backslash-n sequence turned into a real newline. The generated text names
		// getCardName, adds the mark-up sentence only when a fee value exists, and ends with the
		// acceptance sentence naming getAid as the currency.
		if (signature != null && signature.length() > 0) {
			disclaimer = signature.replace("\\n", "\n");
		}
		else {
			disclaimer = "* THIS CURRENCY CONVERSION AND EXCHANGE RATE IS PROVIDED BY " + transactionData.getCardName() + "\n\n";
			if (transactionData.getReceiptNumber() != null && transactionData.getReceiptNumber().length() != 0) {
				disclaimer += "** MARK-UP IS SHOWN AS A % AGAINST THE EXCHANGE RATE PUBLISHED BY THE EUROPEAN CENTRAL BANK FOR REFERENCE ONLY\n\n";
			}
			disclaimer += "I ACCEPT THAT I HAVE BEEN GIVEN A CHOICE OF CURRENCIES FOR PAYMENT. I ACCEPT THE CONVERSION RATE, THE FINAL AMOUNT AND THAT THE SELECTED TRANSACTION CURRENCY IS \"" + transactionData.getAid() + "\"";
		}
		final String[] wrapText2 = StringUtils.wrapText(disclaimer, this.getPrintWidth());
		// Empty wrapped lines become blank feeds; the others are encoded and printed centred.
		for (int j = 0; j < wrapText2.length; ++j) {
			if (wrapText2[j].length() == 0) {
				this.printBlankLines(header);
			}
			else {
				this.printTextLine(header, 1, this.encodeText(wrapText2[j]), false, false, 0, true, 0);
			}
		}
		// The account request line is printed only for non-voided transactions: credit wording for
		// language R, charge wording otherwise.
		if (!voided) {
			this.printBlankLines(header);
			final String s4 = (transactionData.getLanguage().compareTo("R") == 0) ? "Please credit my account" : "Please charge my account";
			this.printTextLine(header, 1, s4, false, false, 0, true, 0);
		}
	}

	/**
	 * When getTip and getAmount are both non-null and non-zero, the English signature receipt is
	 * printed instead. Otherwise a Polish confirmation follows with a request line, a signature
	 * line and the footer. The inner finally ends the document even after a failure, and the outer
	 * catch turns a PrinterException into a PaymentProcessException with the same message.
	 */
	@Override
	public void printCancellation(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
			this.printSignatureReceipt(transactionData, copy);
			return;
		}
		try {
			this.setTextStyle(200, 1, 12);
			try {
				this.printCardConfirmation(200, transactionData, false);
				this.printBlankLines(200);
				final String s = (transactionData.getLanguage().compareTo("R") == 0) ? this.encodeText("Prosz\u0119 uzna\u0107 moje konto") : this.encodeText("Prosz\u0119 obci\u0105\u017cy\u0107 moje konto");
				this.printTextLine(200, 1, s, false, false, 0, true, 0);
				this.printBlankLines(200);
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("  ..................................  "), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText("podpis"), false, false, 0, true, 0);
				this.printReceiptFooter(200, transactionData, copy);
			}
			finally {
				this.endDocument(200);
			}
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException(ex.getMessage(), ex);
		}
	}

	/**
	 * Prints arbitrary text, blank, barcode, QR and graphic lines in one document, split into
	 * parts of about 950 counted lines. Each TEXT item is wrapped at the print width and every
	 * wrapped line counts, while each other kind counts as one. A PrinterException is not caught,
	 * so a failure leaves the document open.
	 */
	@Override
	public void printNonFiscalItems(final FiscalPrinter.Acceptable acceptable, final PrintLine[] array) throws PrinterException {
		this.setTextStyle(200, 1, 12);
		int lineCount = 0;
		int partNumber = 1;
		for (final PrintLine printLine2 : array) {
			// The Acceptable callback is polled before each item. Once it refuses, a cancellation
			// line is printed and the loop stops, but the document is still ended below. A null
			// callback lets the whole array print.
			if (acceptable != null && !acceptable.canContinue()) {
				this.printTextLine(200, 1, this.encodeText("WYDRUK ANULOWANY"), true, false, 0, true, 0);
				break;
			}
			// The part check runs before each item, not each wrapped line, so a long TEXT item can
			// push a part past 950. At 951 or more, the current part is closed, a continuation
			// heading opens the next, and the counter restarts at 0.
			if (lineCount > 950) {
				this.printTextLine(200, 1, this.encodeText("KONIEC " + partNumber + " WYDRUKU"), true, false, 0, true, 0);
				this.endDocument(200);
				this.setTextStyle(200, 1, 12);
				this.printTextLine(200, 1, this.encodeText("KONTYNUACJA WYDRUKU"), true, false, 0, true, 0);
				++partNumber;
				lineCount = 0;
			}
			if (printLine2.getType() == PrintLine.PrintLineType.EMPTY) {
				++lineCount;
				this.printBlankLines(200);
			}
			else if (printLine2.getType() == PrintLine.PrintLineType.TEXT) {
				// Bold is requested only when the line is both bold and double width; a bold line
				// of normal width prints plain.
				final boolean bold = printLine2.isBold() && printLine2.isDoubleWidth();
				final boolean centered = printLine2.isCentered();
				final boolean singleLine = printLine2.getLineCount() == 1;
				final int fontSize = printLine2.getFontSize();
				final int alignment = printLine2.getAlignment();
				// Underlined text switches the mode code from 1 to 254, the same code the BARCODE
				// branch passes to sendRawLine.
				final int mode = printLine2.isUnderlined() ? 254 : 1;
				final String[] wrapTextLines = StringUtils.wrapTextLines(printLine2.getText(), this.getPrintWidth());
				// A TEXT item that wraps to nothing still produces one blank line, so empty text
				// keeps its place.
				if (wrapTextLines.length == 0) {
					++lineCount;
					this.printBlankLines(200);
				}
				else {
					for (int length2 = wrapTextLines.length, j = 0; j < length2; ++j) {
						++lineCount;
						// Every 300th counted line (300, 600, 900 and so on) goes out through
						// sendFormattedLine, which writes the frame without calling
						// waitUntilReady. The counter includes the other line kinds, so these are
						// not strictly every 300th text line.
						if (lineCount % 300 == 0) {
							this.sendFormattedLine(200, mode, this.encodeText(wrapTextLines[j]), bold, singleLine, fontSize, centered, alignment);
						}
						else {
							this.printTextLine(200, mode, this.encodeText(wrapTextLines[j]), bold, singleLine, fontSize, centered, alignment);
						}
					}
				}
			}
			else if (printLine2.getType() == PrintLine.PrintLineType.BARCODE) {
				// Barcode, QR and graphic content goes to sendRawLine unwrapped and counts as one
				// line. The three differ only in the codes passed: 254 with 0 for barcodes, and
				// 200 with 249 or 250 for QR and graphics.
				++lineCount;
				this.sendRawLine(254, 0, printLine2.getText());
			}
			else if (printLine2.getType() == PrintLine.PrintLineType.QR) {
				++lineCount;
				this.sendRawLine(200, 249, printLine2.getText());
			}
			else {
				// Any other line type is skipped without being counted.
				if (printLine2.getType() != PrintLine.PrintLineType.GRAPHIC) {
					continue;
				}
				++lineCount;
				this.sendRawLine(200, 250, printLine2.getText());
			}
		}
		this.endDocument(200);
	}

	/**
	 * Copies print the rejected-transaction layout of printTransactionReceipt, with the copy flag
	 * passed through.
	 */
	@Override
	public void printCopy(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		this.printTransactionReceipt(transactionData, copy);
	}

	/**
	 * Prints a non-fiscal goods document. Mode 0 is the full priced table with per-line VAT, a VAT
	 * summary, totals and returnable packages. Modes 1 and 3 list names with quantities only, and
	 * any other mode prints headings, dashes, memo and signature line with no items. Mode 1 gets
	 * one signature caption, modes 0 and 3 the other. A PrinterException becomes a new
	 * PrinterException with the document error text.
	 */
	@Override
	public void print(final PrinterModel printerModel, final FiscalPrinter.SaleItem[] array, final String title, final int mode) throws PrinterException {
		try {
			this.setTextStyle(200, 1, 8);
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.encodeText(title), true, false, 0, true, 0);
			this.printTextLine(200, 1, this.encodeText("Numer dokumentu: ") + printerModel.getDocumentNumber(), false, false, 0, false, 0);
			if (printerModel.getDocumentDate() != null) {
				this.printTextLine(200, 1, this.encodeText("Data wystawienia: ") + printerModel.getDocumentDate().format2("dd-MM-yyyy"), false, false, 0, false, 0);
			}
			printerModel.getName2();
			this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
			if (mode == 0) {
				this.printTextLine(200, 1, this.encodeText("Nazwa        Ilo\u015b\u0107*Cena  Jedn.   Brutto   "), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.encodeText(" Wart.Netto  Stawka  Podatek  Wart.Brutto "), false, false, 0, false, 0);
			}
			else if (mode == 1 || mode == 3) {
				this.printTextLine(200, 1, this.encodeText("Nazwa                             Ilo\u015b\u0107   "), false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
			for (final PrinterModel.Line line : printerModel.getItems()) {
				// A line with a non-zero discount, when printLineDiscount is on, prints three
				// rows: name with quantity and base price, a Rabat or Narzut row, then the VAT
				// row. Other lines print two rows, using the discounted gross price. The name
				// fills what the suffix leaves: on 40 columns, the 12-character suffix "
				// 2.000*12.50" leaves 28 for the name.
				if (mode == 0) {
					String itemRow;
					if (!line.getDiscountValue().isZero() && this.printLineDiscount) {
						final String format = " " + line.getQuantity().format("0.000") + "*" + line.getPriceBaseBrutto().format("0.00");
						itemRow = StringUtils.fixedWidth(line.getProductName(), BasePrinter.printLineWidth - format.length(), BasePrinter.printLineWidth - format.length(), ' ') + format;
						this.printTextLine(200, 1, this.encodeText(itemRow), false, false, 0, false, 0);
						// Both branches print the discount value negated, so a positive rebate
						// shows as a negative amount and a negative surcharge as a positive one.
						// Label plus amount spans 30 + 12 = 42 columns.
						if (line.getDiscountValue().isPositive()) {
							itemRow = this.encodeText(StringUtils.fixedWidth("Rabat:", 30, 30, ' ') + StringUtils.fixedWidth(line.getDiscountValue().negate().format("0.00"), 12, 12, ' '));
						}
						else {
							itemRow = this.encodeText(StringUtils.fixedWidth("Narzut:", 30, 30, ' ') + StringUtils.fixedWidth(line.getDiscountValue().negate().format("0.00"), 12, 12, ' '));
						}
					}
					else {
						final String format2 = " " + line.getQuantity().format("0.000") + "*" + line.getPriceBrutto().format("0.00");
						itemRow = this.encodeText(StringUtils.fixedWidth(line.getProductName(), BasePrinter.printLineWidth - format2.length(), BasePrinter.printLineWidth - format2.length(), ' ') + format2);
					}
					// In the discount branch this prints the Rabat or Narzut row, because the name
					// row was already printed and itemRow reassigned. In the other branch it
					// prints the single name row.
					this.printTextLine(200, 1, itemRow, false, false, 0, false, 0);
					// The VAT row is 2 + 10 + 5 + 10 + 14 = 41 columns: net amount, rate with %,
					// VAT amount and gross amount.
					itemRow = "  " + StringUtils.fixedWidth(line.getAmountNetto().format("0.00"), 10, 10, ' ');
					final String rowWithRate = itemRow + StringUtils.padLeft(line.getVatRate() + "%", 5, ' ');
					final String rowWithVat = rowWithRate + StringUtils.padLeft(line.getVatAmount().format("0.00"), 10, ' ');
					final String row = rowWithVat + StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 14, ' ');
					this.printTextLine(200, 1, this.encodeText(row), false, false, 0, false, 0);
				}
				else {
					// Modes other than 0, 1 and 3 skip every item, including the pause.
					if (mode != 1 && mode != 3) {
						continue;
					}
					final String quantityText = " " + line.getQuantity().format("0.000");
					final String nameAndQuantity = StringUtils.fixedWidth(line.getProductName(), BasePrinter.printLineWidth - quantityText.length(), BasePrinter.printLineWidth - quantityText.length(), ' ') + quantityText;
					this.printTextLine(200, 1, this.encodeText(nameAndQuantity), false, false, 0, false, 0);
				}
				// Each listed item adds a 40 ms pause, so a 50-item document spends about 2 s
				// pausing.
				StringUtils.pauseMillis(40);
			}
			if (mode == 0) {
				this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.encodeText("St.VAT  Wart.Netto  Wart.VAT  Wart.Brutto "), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
				for (int j = 0; j < printerModel.getVatInfo().length; ++j) {
					final TaxSummary taxSummary = printerModel.getVatInfo()[j];
					// Summary rows use 5 columns for the rate name with %, then 12, 12 and 13 for
					// net, VAT and gross.
					String vatRow = StringUtils.fixedWidth(taxSummary.getVatRate().getName() + "%", 5, 5, ' ');
					vatRow = vatRow + StringUtils.padLeft(taxSummary.getNetto().format("0.00"), 12, ' ');
					vatRow = vatRow + StringUtils.padLeft(taxSummary.getVat().format("0.00"), 12, ' ');
					vatRow = vatRow + StringUtils.padLeft(taxSummary.getBrutto().format("0.00"), 13, ' ');
					this.printTextLine(200, 1, this.encodeText(vatRow), false, false, 0, false, 0);
				}
				this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
				String totalsRow = "    " + StringUtils.padLeft(printerModel.getVatTotalNetto().format("0.00"), 13, ' ');
				totalsRow = totalsRow + StringUtils.padLeft(printerModel.getVatTotalVat().format("0.00"), 12, ' ');
				totalsRow = totalsRow + StringUtils.padLeft(printerModel.getVatTotalBrutto().format("0.00"), 13, ' ');
				this.printTextLine(200, 1, this.encodeText(totalsRow), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.formatRow("Suma: ", printerModel.getTotal().format("0.00"), BasePrinter.printLineWidth / 2), true, false, 0, false, 0);
				// The package section prints when either returned or sold packages have a non-zero
				// amount. Each list then prints only when its own amount is non-zero.
				if (!printerModel.getPackagesReturnedAmount().isZero() || !printerModel.getPackagesSoldAmount().isZero()) {
					this.printBlankLines(200);
					this.printTextLine(200, 1, this.encodeText("          Opakowania zwrotne              "), false, false, 0, false, 0);
					this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
					if (!printerModel.getPackagesReturnedAmount().isZero()) {
						for (final PrinterModel.Payment payment : printerModel.getPackagesReturned()) {
							String returnedRow = "Zwrot " + StringUtils.fixedWidth(payment.getProductName(), 14, 14, ' ');
							// Returned packages show quantity and amount negated, so a return
							// entered as -2 at 0.50 with an amount of -1.00 reads 2 * 0.50 and
							// 1.00. Quantities are formatted without decimals.
							returnedRow = returnedRow + StringUtils.padLeft(payment.getQuantity().negate().format("0"), 5, ' ') + "*";
							returnedRow = returnedRow + StringUtils.fixedWidth(payment.getPrice().format("0.00"), 8, 8, ' ');
							returnedRow = returnedRow + StringUtils.padLeft(payment.getAmount().negate().format("0.00"), 8, ' ');
							this.printTextLine(200, 1, this.encodeText(returnedRow), false, false, 0, false, 0);
						}
					}
					if (!printerModel.getPackagesSoldAmount().isZero()) {
						for (final PrinterModel.Payment payment2 : printerModel.getPackagesSold()) {
							String soldRow = "Sprz. " + StringUtils.fixedWidth(payment2.getProductName(), 14, 14, ' ');
							soldRow = soldRow + StringUtils.padLeft(payment2.getQuantity().format("0"), 5, ' ') + "*";
							soldRow = soldRow + StringUtils.fixedWidth(payment2.getPrice().format("0.00"), 8, 8, ' ');
							soldRow = soldRow + StringUtils.padLeft(payment2.getAmount().format("0.00"), 8, ' ');
							this.printTextLine(200, 1, this.encodeText(soldRow), false, false, 0, false, 0);
						}
					}
					this.printTextLine(200, 1, this.formatRow("Suma: ", printerModel.getTotalPackages().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					// The closing dashes go out through sendRawLine rather than printTextLine.
					this.sendRawLine(200, 1, this.encodeText("------------------------------------------"));
				}
			}
			else if (mode == 1 || mode == 3) {
				this.printTextLine(200, 1, this.encodeText("------------------------------------------"), false, false, 0, false, 0);
			}
			// getMemo must be non-null here, since isEmpty is called on it directly.
			if (!printerModel.getMemo().isEmpty()) {
				this.printBlankLines(200);
				final String[] wrapText = StringUtils.wrapText(printerModel.getMemo(), BasePrinter.printLineWidth);
				for (int k = 0; k < wrapText.length; ++k) {
					this.printTextLine(200, 1, this.encodeText(wrapText[k]), false, false, 0, true, 0);
				}
			}
			// Three blank feeds leave room above the dotted signature line.
			this.printBlankLines(200);
			this.printBlankLines(200);
			this.printBlankLines(200);
			this.printTextLine(200, 1, this.encodeText("    ..................................    "), false, false, 0, false, 0);
			if (mode == 1) {
				this.printTextLine(200, 1, this.encodeText("         Podpis Kierownika Poci\u0105gu        "), false, false, 0, false, 0);
			}
			if (mode == 0 || mode == 3) {
				this.printTextLine(200, 1, this.encodeText("            Podpis pracownika             "), false, false, 0, false, 0);
			}
			this.printBlankLines(200);
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new PrinterException("B\u0142\u0105d podczas wydruku dokumentu", ex);
		}
	}

	/**
	 * English receipt for transactions where no signature is required. It prints the card-detail
	 * block, an optional wrapped invoice text, the no-signature line, a contactless marker for
	 * that verification method, then the trailer. printSummary routes here when tip and amount are
	 * both non-null and non-zero.
	 */
	public void printSignedCardReceipt(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		try {
			this.setTextStyle(200, 1, 12);
			try {
				this.printCardDetails(200, transactionData, false);
				if (transactionData.getInvoiceNumber() != null && transactionData.getInvoiceNumber().length() > 0) {
					this.printBlankLines(200);
					final String[] wrapText = StringUtils.wrapText(transactionData.getInvoiceNumber(), this.getCharsPerLine());
					for (int length = wrapText.length, i = 0; i < length; ++i) {
						this.printTextLine(200, 1, this.encodeText(wrapText[i]), false, false, 0, true, 0);
					}
				}
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("Signature not required"), false, false, 0, true, 0);
				// Only CONTACTLESS adds the extra line; other verification methods add nothing.
				if (transactionData.getVerificationMethod() == PaymentTerminal.TransactionData.CardholderVerification.CONTACTLESS) {
					this.printTextLine(200, 1, this.encodeText("Contactless"), false, false, 0, true, 0);
				}
				this.printBlankLines(200);
				this.printCardTrailer(200, transactionData, copy);
			}
			finally {
				this.endDocument(200);
			}
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException(ex.getMessage(), ex);
		}
	}

	/**
	 * English PIN-verified receipt built from the card-detail block and the trailer.
	 * printLastTransaction routes here when tip and amount are both non-null and non-zero.
	 */
	public void printPinReceipt(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		try {
			this.setTextStyle(200, 1, 12);
			try {
				this.printCardDetails(200, transactionData, false);
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("PIN Verified"), false, false, 0, true, 0);
				this.printBlankLines(200);
				this.printCardTrailer(200, transactionData, copy);
			}
			finally {
				this.endDocument(200);
			}
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException(ex.getMessage(), ex);
		}
	}

	/**
	 * English signature receipt, which printCancellation routes to. The copy states that the
	 * signature is correct; the original leaves two blank feeds, then a dotted signature line with
	 * its caption.
	 */
	public void printSignatureReceipt(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		try {
			this.setTextStyle(200, 1, 12);
			try {
				this.printCardDetails(200, transactionData, false);
				this.printBlankLines(200);
				if (copy) {
					this.printTextLine(200, 1, this.encodeText("Signature is correct"), false, false, 0, true, 0);
				}
				else {
					this.printBlankLines(200);
					this.printBlankLines(200);
					this.printTextLine(200, 1, this.encodeText("  ..................................  "), false, false, 0, true, 0);
					this.printTextLine(200, 1, this.encodeText("Cardholder signature"), false, false, 0, true, 0);
				}
				this.printBlankLines(200);
				this.printCardTrailer(200, transactionData, copy);
			}
			finally {
				this.endDocument(200);
			}
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException(ex.getMessage(), ex);
		}
	}

	/**
	 * Prints a Polish confirmed-transaction receipt, or the signed English receipt when tip and
	 * amount are both non-null and non-zero. The invoice text is wrapped at getCharsPerLine and
	 * centred, and the contactless marker is added only for CONTACTLESS verification.
	 */
	@Override
	public void printSummary(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
			this.printSignedCardReceipt(transactionData, copy);
			return;
		}
		try {
			this.setTextStyle(200, 1, 12);
			try {
				this.printCardConfirmation(200, transactionData, false);
				if (transactionData.getInvoiceNumber() != null && transactionData.getInvoiceNumber().length() > 0) {
					this.printBlankLines(200);
					final String[] wrapText = StringUtils.wrapText(transactionData.getInvoiceNumber(), this.getCharsPerLine());
					for (int length = wrapText.length, i = 0; i < length; ++i) {
						this.printTextLine(200, 1, this.encodeText(wrapText[i]), false, false, 0, true, 0);
					}
				}
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("Transakcja potwierdzona"), false, false, 0, true, 0);
				if (transactionData.getVerificationMethod() == PaymentTerminal.TransactionData.CardholderVerification.CONTACTLESS) {
					this.printTextLine(200, 1, this.encodeText("Karta bezstykowa"), false, false, 0, true, 0);
				}
				this.printReceiptFooter(200, transactionData, copy);
			}
			finally {
				this.endDocument(200);
			}
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException(ex.getMessage(), ex);
		}
	}

	public void clearLine2(final int n) {
	}

	/**
	 * Builds one text frame by hand. The fields are header, mode, the bold and single-line flags
	 * as 1 or 0, font, the centred flag as 1 or 0 and alignment, separated by semicolons, then the
	 * text and a carriage return. sendBytes adds the end marker, and unlike sendCommand this does
	 * not wait for the printer afterwards.
	 */
	protected void sendFormattedLine(final int header, final int mode, final String text, final boolean bold, final boolean singleLine, final int font, final boolean centered, final int alignment) {
		final String format = String.format("\u001bP%d;%d;%d;%d;%d;%d;%d$w%s\r", header, mode, bold ? 1 : 0, singleLine ? 1 : 0, font, centered ? 1 : 0, alignment, this.encodeText(text));
		this.sendBytes(this.toBytes(format));
	}

	public void reset() {
	}

	/**
	 * Sets the printer up once per instance and returns at once on later calls. It discards unread
	 * input, sends a setup frame, reads the line width into the shared BasePrinter.printLineWidth
	 * and sends a protocol frame. Only a failure of the first frame aborts it. A failed width
	 * query is swallowed and a failed protocol frame only logged, and initialized is set either
	 * way.
	 */
	@Override
	public void initialize() throws PrinterException {
		if (!this.initialized) {
			try {
				logger.log(Level.FINER, "--> initialize()");
				this.lastInitTime = System.currentTimeMillis();
				// Draining leftover input first keeps a stale answer from being read as the reply
				// to the width query below.
				this.resetDevice();
				final String s = "\u001bP0$r";
				this.sendConfig(this.toBytes(s));
			}
			catch (PrinterException ex) {
				// A failed setup frame leaves initialized false, so the next call repeats the
				// whole sequence.
				logger.log(Level.FINER, "<--! initialize()");
				throw ex;
			}
			try {
				// The width is field 1 of the answer split on carriage returns, parsed with 64 as
				// the fallback. Any exception here, including a failed query, is swallowed, which
				// leaves printLineWidth at its previous value.
				final String extractField = StringUtils.extractField(this.queryDevice("\u001bP3$i\u001b\\"), 1, "\r");
				BasePrinter.printLineWidth = StringUtils.parseNumber(extractField, 64);
			}
			catch (Exception ex) {}
			try {
				final int n = 1;
				final int n2 = 0;
				final int n3 = 1;
				// The protocol frame's four parameters are fixed. A failure is logged as a warning
				// and does not stop initialisation.
				final String format = String.format("\u001bP4^c5\r%d\r8\r%d\r145\r%d\r369\r%d\r", n, n2, n3, n3);
				this.sendConfig(this.toBytes(format));
			}
			catch (Exception cause) {
				logger.logWithCause(Level.WARNING, "B\u0142\u0105d inicjalizacji protoko\u0142u komunikacyjnego", cause);
			}
			this.initialized = true;
			logger.log(Level.FINER, "<-- initialize()");
		}
	}

	public void clear() {
	}

	/**
	 * Prints a kitchen ticket for an Item and its entries. It shows header rows, the order title
	 * and table, status notes, a three-column table of entries with remarks and modifiers, a
	 * footer text and a large order number. A PrinterException becomes a KitchenOrderException,
	 * and the document is ended only on success.
	 */
	@Override
	public void handleItem(final Item item) throws KitchenOrderException {
		try {
			this.setTextStyle(200, 1, 8);
			String row;
			// Non-empty getComments selects the longer heading, adds the document row and, unless
			// the comments equal -1, the table row.
			if (item.getComments() != null && item.getComments().length() > 0) {
				row = "ZAM\u00d3WIENIE KUCHENNE";
			}
			else {
				row = "ZAM\u00d3WIENIE";
			}
			this.printTextLine(200, 1, row, true, false, 0, true, 0);
			this.printBlankLines(200);
			boolean freePrinterNumber = false;
			// A printer number of -1 marks the all-orders ticket: the register cell reads Kuchnia
			// instead of the seat number, and the title reads the all-orders text instead of the
			// order number.
			if (item.getPrinterNumber() == -1) {
				freePrinterNumber = true;
			}
			// Header rows are fixed-width: 6 + 32 = 38 columns here, 10 + 30 for the document row,
			// 6 + 32 for the time, 10 + 28 for the driver and 14 + 24 for the pager.
			row = "Kasa: " + StringUtils.padLeft(freePrinterNumber ? "Kuchnia" : ("" + item.getSeatNumber()), 32, ' ');
			this.printTextLine(200, 1, row, false, false, 0, false, 0);
			if (item.getComments() != null && item.getComments().length() > 0) {
				row = "Dokument: " + StringUtils.padLeft(item.getDescriptionText(), 30, ' ');
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
			}
			row = "Czas: " + StringUtils.padLeft(item.getKitchenTime().format2("HH:mm:ss"), 32, ' ');
			this.printTextLine(200, 1, row, false, false, 0, false, 0);
			// Service type follows the same precedence as printTransportOrder: EAT_IN, then
			// TAKEAWAY, then the parent UUID. customerpickup, in any letter case, means self
			// pickup, and any other non-empty value is printed as the driver.
			if (item.getProductInfo() == OrderType.EAT_IN) {
				row = StringUtils.padLeft(this.encodeText("Na miejscu"), this.getPrintWidth(), ' ');
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
			}
			else if (item.getProductInfo() == OrderType.TAKEAWAY) {
				row = StringUtils.padLeft(this.encodeText("Na wynos"), this.getPrintWidth(), ' ');
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
			}
			else if (item.getParentUuid() != null && item.getParentUuid().length() > 0) {
				if (item.getParentUuid().toLowerCase().equals("customerpickup")) {
					row = StringUtils.padLeft(this.encodeText("Odbi\u00f3r w\u0142asny"), this.getPrintWidth(), ' ');
				}
				else {
					row = this.encodeText("Kierowca: " + StringUtils.padLeft(item.getParentUuid(), 28, ' '));
				}
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
			}
			if (item.getDescription2() != null && item.getDescription2().length() > 0) {
				row = this.encodeText("Numer pagera: " + StringUtils.padLeft(item.getDescription2(), 24, ' '));
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
			}
			this.printBlankLines(200);
			if (!freePrinterNumber) {
				row = this.encodeText("Zlecenie nr " + item.getDescription1());
			}
			else {
				row = this.encodeText("Wszystkie zam\u00f3wienia");
			}
			this.printTextLine(200, 1, row, true, false, 0, true, 0);
			if (item.getComments() != null && item.getComments().length() > 0 && !item.getComments().equals("-1")) {
				this.printTextLine(200, 1, "Stolik nr " + item.getComments(), false, false, 0, true, 0);
			}
			// getDescription5 is printed as a centred line even when empty, so the ticket always
			// has a line here.
			row = ((item.getDescription5() != null && item.getDescription5().length() > 0) ? item.getDescription5() : "");
			this.printTextLine(200, 1, row, false, false, 0, true, 0);
			boolean cancelled = false;
			// isDeleted prints the cancelled note and sets cancelled, which later forces every
			// entry's quantity to anul. The update and change notes are suppressed for deleted
			// items, while the connection-break note depends only on isFormulaItem.
			if (item.isDeleted()) {
				row = "Anulowano";
				this.printTextLine(200, 1, row, false, false, 1, true, 0);
				cancelled = true;
			}
			if (item.isFinalized() && !item.isDeleted()) {
				row = "Zaktualizowano nr stolika";
				this.printTextLine(200, 1, row, false, false, 1, true, 0);
			}
			if (item.isChanged() && !item.isDeleted()) {
				row = this.encodeText("Nast\u0105pi\u0142y zmiany");
				this.printTextLine(200, 1, row, false, false, 1, true, 0);
			}
			if (item.isFormulaItem()) {
				row = this.encodeText("Przerwa w \u0142\u0105czno\u015bci");
				this.printTextLine(200, 1, row, false, false, 1, true, 0);
			}
			this.printBlankLines(200);
			row = StringUtils.fixedWidth("", this.getPrintWidth(), this.getPrintWidth(), '-');
			this.sendRawLine(200, 1, row);
			row = "LP | PRODUKT                   | " + this.encodeText("ILO\u015a\u0106");
			this.sendRawLine(200, 1, row);
			row = StringUtils.fixedWidth("", this.getPrintWidth(), this.getPrintWidth(), '-');
			this.sendRawLine(200, 1, row);
			item.clearChanges();
			// getPriority serves as the entry count for getItem(i). getItems() is a separate array
			// of finished entries, matched by getDescription1.
			for (int i = 0; i < item.getPriority(); ++i) {
				// an entry already listed among the finished ones is marked as done
				boolean done = false;
				for (int j = 0; j < item.getItems().length; ++j) {
					if (item.getItem(i).getDescription1() != null && item.getItem(i).getDescription1().equals(item.getItems()[j].getDescription1())) {
						done = true;
					}
				}
				final String[] modifierLines = item.getItem(i).getGastroComments();
				// An item order of 999 leaves the position cell blank.
				row = ((item.getItem(i).getItemOrder() == 999) ? "" : Integer.toString(item.getItem(i).getItemOrder()));
				String itemName = this.encodeText(item.getItem(i).getName());
				// Changed entries that are not yet done get the ## prefix. Formula and MelviLix
				// entries also get a leading dash.
				if (item.getItem(i).isChanged() && !done) {
					itemName = "## " + itemName;
				}
				if (item.getItem(i).isFormulaItem()) {
					itemName = "-" + itemName;
				}
				else if (item.getItem(i).isMelviLixItem()) {
					itemName = "-" + itemName;
				}
				String sign;
				String quantityText;
				// Quantity cell precedence: a normal storno or a cancelled ticket prints anul.,
				// then a done entry wyk., then item id -6 nothing, then a counted entry its
				// quantity to three decimals, then a weighed entry wazone. A null quantity prints
				// nothing.
				if (item.getItem(i).getQuantity() != null) {
					if ((item.getItem(i).isStorno() && "Normal".equals(item.getItem(i).getStornoType())) || cancelled) {
						sign = "";
						quantityText = "anul.";
					}
					else if (done) {
						quantityText = "wyk.";
						sign = "";
					}
					else if (item.getItem(i).getItemId() == -6) {
						quantityText = (sign = "");
					}
					else if (!item.getItem(i).isDishByWeight()) {
						Decimal decimal = item.getItem(i).getQuantity();
						// On a changed order the quantity carries an explicit sign and is printed
						// as its magnitude: -2 prints as -2.000 and 3 as +3.000.
						if (item.isChanged()) {
							sign = (decimal.isPositive() ? "+" : "-");
							if (decimal.isNegative()) {
								decimal = decimal.negate();
							}
						}
						else {
							sign = "";
						}
						quantityText = decimal.format("0.000");
					}
					else {
						quantityText = "wazone";
						sign = "";
					}
				}
				else {
					quantityText = (sign = "");
				}
				itemName = itemName.trim();
				String[] array;
				// Names longer than 27 characters wrap into several rows, and the order cell and
				// quantity appear on the first row only.
				if (itemName.length() > 27) {
					array = StringUtils.wrapText(itemName, 27);
				}
				else {
					array = new String[] {
						StringUtils.fixedWidth(itemName, 27, 27, ' ')
					};
				}
				// On a 40-column printer a first row is 3 + 1 + 27 + 1 = 32 characters, then the
				// sign, then the quantity padded to fill the rest. Sign + with 2.000 gives "+
				// 2.000" in the last 8 columns.
				for (int k = 0; k < array.length; ++k) {
					String itemLine = "";
					String orderCell;
					if (k == 0) {
						orderCell = StringUtils.fixedWidth(row, 3, 3, ' ');
					}
					else {
						orderCell = StringUtils.fixedWidth("", 3, 3, ' ');
					}
					itemLine = itemLine + orderCell;
					itemLine = itemLine + "|";
					itemLine = itemLine + StringUtils.fixedWidth(array[k], 27, 27, ' ');
					itemLine = itemLine + "|";
					if (k == 0) {
						itemLine = itemLine + sign;
						itemLine = itemLine + StringUtils.padLeft(quantityText, this.getPrintWidth() - itemLine.length(), ' ');
					}
					// Rows with a minus sign or a cancelled quantity go through printTextLine with
					// its second flag set; all other rows are sent raw.
					if ("-".equals(sign) || "anul.".equals(quantityText)) {
						this.printTextLine(200, 1, itemLine, false, true, 0, false, 0);
					}
					else {
						this.sendRawLine(200, 1, itemLine);
					}
				}
				// Remarks are wrapped at 20 characters with CR and LF removed. The first line gets
				// a dash marker and the rest a blank marker, and each is cut to 28 characters and
				// closed with the column bar.
				final String remark = item.getItem(i).getCommentsToItem();
				if (remark != null && remark.length() > 0) {
					final String[] wrapText = StringUtils.wrapText(remark, 20);
					String commentPrefix = "   |  - ";
					for (int l = 0; l < wrapText.length; ++l) {
						row = this.encodeText(wrapText[l].replaceAll("(\\r|\\n)", ""));
						row = StringUtils.fixedWidth(commentPrefix + row, 28, 28, ' ');
						row = row + "|        ";
						this.sendRawLine(200, 1, row);
						commentPrefix = "   |    ";
					}
				}
				// Modifier lines, also stripped of CR and LF, are listed with a star marker,
				// except for MelviLix entries and entries with no modifiers.
				if (item.getItem(i).isMelviLixItem() || modifierLines == null) {
					continue;
				}
				for (int n = 0; n < modifierLines.length; ++n) {
					row = "   |  * " + this.encodeText(modifierLines[n].replaceAll("(\\r|\\n)", ""));
					row = StringUtils.fixedWidth(row, 28, 28, ' ');
					row = row + "|        ";
					this.sendRawLine(200, 1, row);
				}
			}
			row = StringUtils.fixedWidth("", this.getPrintWidth(), this.getPrintWidth(), '-');
			this.sendRawLine(200, 1, row);
			final String description4 = item.getDescription4();
			// description5 holds getDescription1, the same value as the order title, not
			// getDescription5.
			final String description5 = item.getDescription1();
			// The footer text is encoded, wrapped at 38 characters and sent raw with mode 0.
			if (description4 != null && description4.length() > 0) {
				row = this.encodeText(description4);
				final String[] wrapText2 = StringUtils.wrapText(row, 38);
				for (int n2 = 0; n2 < wrapText2.length; ++n2) {
					this.sendRawLine(200, 0, wrapText2[n2]);
				}
			}
			this.printBlankLines(200);
			// The order number is printed again at the bottom only when it has at most three
			// characters, does not match DEFAULT_PATTERN and parses to a positive integer. A value
			// parsing to 0 or below prints nothing.
			if (description5 != null && description5.length() <= 3 && !StringUtils.matchesPattern(description5, StringUtils.DEFAULT_PATTERN)) {
				final int int1 = StringUtils.parseIntOrDefault(description5, 0);
				if (int1 > 0) {
					this.printTextLine(200, 0, Integer.toString(int1), true, false, 0, false, 48);
				}
			}
			this.printBlankLines(200);
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new KitchenOrderException("B\u0142\u0105d podczas wydruku zam\u00f3wienia kuchennego", ex);
		}
	}

	/**
	 * Stores the logged-on cashier and register number in inherited fields; no frame is sent to
	 * the printer.
	 */
	@Override
	public void operatorLogOn(final FiscalPrinter.Cashier loggedOnCashier, final String loggedOnEcrNumber) {
		this.loggedOnCashier = loggedOnCashier;
		this.loggedOnEcrNumber = loggedOnEcrNumber;
	}

	public void flush() {
	}

	/**
	 * Prints a VAT invoice: headings and KSeF identifiers, then seller, buyer and optional
	 * recipient. Item rows follow in a 64-column or narrower layout, then the VAT summary,
	 * packages, adjustment, payments, amount in words, GTU groups, memo, an optional signature
	 * block and up to two QR codes. On success it returns PrinterFactory.createReport(); a
	 * PrinterException becomes a new PrinterException with the invoice error text.
	 */
	@Override
	public FiscalPrinter.PrintResult queryStatus(final PrinterModel model, final FiscalPrinter.SaleItem[] array, final boolean b) throws PrinterException {
		try {
			this.setTextStyle(200, 1, 8);
			this.printTextLine(200, 1, this.encodeText("FAKTURA"), true, false, 0, true, 0);
			// Header blocks print only their non-empty parts. The address and KSeF number are
			// wrapped at printLineWidth and centred.
			if (model.getAddress() != null && model.getAddress().length() > 0) {
				final String[] wrapText = StringUtils.wrapText(model.getAddress(), BasePrinter.printLineWidth);
				for (int i = 0; i < wrapText.length; ++i) {
					this.printTextLine(200, 1, this.encodeText(wrapText[i]), false, false, 0, true, 0);
				}
			}
			if (model.getVatNumber() != null && model.getVatNumber().length() > 0) {
				this.printTextLine(200, 1, this.encodeText("KSeF nr."), false, false, 0, true, 0);
				final String[] wrapText2 = StringUtils.wrapText(model.getVatNumber(), BasePrinter.printLineWidth);
				for (int j = 0; j < wrapText2.length; ++j) {
					this.printTextLine(200, 1, this.encodeText(wrapText2[j]), false, false, 0, true, 0);
				}
			}
			this.printTextLine(200, 1, this.encodeText("Numer dokumentu: ") + model.getDocumentNumber(), false, false, 0, false, 0);
			if (model.getKsefStatus() != null && model.getKsefStatus().length() > 0) {
				this.printTextLine(200, 1, this.encodeText("Status KSeF: ") + this.encodeText(model.getKsefStatus()), false, false, 0, false, 0);
			}
			if (model.getKsefDate() != null && model.getKsefDate().length() > 0) {
				this.printTextLine(200, 1, this.encodeText("Data wyst. KSeF: ") + model.getKsefDate(), false, false, 0, false, 0);
			}
			if (model.getDocumentDate() != null) {
				this.printTextLine(200, 1, this.encodeText("Data wystawienia: ") + model.getDocumentDate().format2("dd-MM-yyyy"), false, false, 0, false, 0);
			}
			if (model.getDocumentDateOfSale() != null) {
				this.printTextLine(200, 1, this.encodeText("Data sprzeda\u017cy: ") + model.getDocumentDateOfSale().format2("dd-MM-yyyy"), false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.encodeText("Numer kasy: ") + model.getPosName(), false, false, 0, false, 0);
			final String name2 = model.getName2();
			if (name2 != null && !name2.isEmpty()) {
				this.printTextLine(200, 1, this.encodeText("Do paragonu nr: ") + name2, false, false, 0, false, 0);
			}
			final String status = model.getStatus();
			if (status != null && !status.isEmpty()) {
				this.printTextLine(200, 1, this.encodeText("Nr raportu dobowego: ") + status, false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.encodeText("Sprzedawca:"), false, false, 0, true, 0);
			final String[] wrapText3 = StringUtils.wrapText(model.getShopInfo().getName(), BasePrinter.printLineWidth);
			for (int k = 0; k < wrapText3.length; ++k) {
				this.printTextLine(200, 1, this.encodeText(wrapText3[k]), false, false, 0, true, 0);
			}
			this.printTextLine(200, 1, this.encodeText(model.getShopInfo().getStreetBuildingApartment()), false, false, 0, true, 0);
			this.printTextLine(200, 1, this.encodeText(model.getShopInfo().getZipCode() + " " + model.getShopInfo().getCity()), false, false, 0, true, 0);
			this.printTextLine(200, 1, this.encodeText("NIP: " + model.getShopInfo().getNip()), false, false, 0, true, 0);
			if (model.getShopInfo().getBankAccount() != null && model.getShopInfo().getBankAccount().length() > 0) {
				this.printTextLine(200, 1, this.encodeText("Numer rachunku bankowego:"), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText(model.getShopInfo().getBankAccount()), false, false, 0, true, 0);
			}
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.encodeText("Nabywca:"), false, false, 0, true, 0);
			final String[] wrapText4 = StringUtils.wrapText(model.getCustomerInfo().getName(), BasePrinter.printLineWidth);
			for (int l = 0; l < wrapText4.length; ++l) {
				this.printTextLine(200, 1, this.encodeText(wrapText4[l]), false, false, 0, true, 0);
			}
			// Buyer street and city lines are cut to the line width rather than wrapped; only the
			// name wraps.
			this.printTextLine(200, 1, this.encodeText(StringUtils.truncate(model.getCustomerInfo().getStreetBuildingApartment(), BasePrinter.printLineWidth)), false, false, 0, true, 0);
			this.printTextLine(200, 1, this.encodeText(StringUtils.truncate(model.getCustomerInfo().getZipCode() + " " + model.getCustomerInfo().getCity(), BasePrinter.printLineWidth)), false, false, 0, true, 0);
			if (model.getCustomerInfo().getDriveName() != null && !model.getCustomerInfo().getDriveName().isEmpty()) {
				this.printTextLine(200, 1, this.encodeText("Kierowca: " + model.getCustomerInfo().getDriveName()), false, false, 0, true, 0);
			}
			if (model.getCustomerInfo().getRegistrationNumber() != null && !model.getCustomerInfo().getRegistrationNumber().isEmpty()) {
				this.printTextLine(200, 1, this.encodeText("Numer rejestracyjny: " + model.getCustomerInfo().getRegistrationNumber()), false, false, 0, true, 0);
			}
			if (model.getCustomerInfo().getMeterInfo() != null && !model.getCustomerInfo().getMeterInfo().isEmpty()) {
				this.printTextLine(200, 1, this.encodeText("Stan licznika: " + model.getCustomerInfo().getMeterInfo()), false, false, 0, true, 0);
			}
			if (model.getCustomerInfo().getCarType() != null && !model.getCustomerInfo().getCarType().isEmpty()) {
				this.printTextLine(200, 1, this.encodeText("Typ samochodu: " + model.getCustomerInfo().getCarType()), false, false, 0, true, 0);
			}
			if (model.getCustomerInfo().getComment() != null && !model.getCustomerInfo().getComment().isEmpty()) {
				this.printTextLine(200, 1, this.encodeText("Uwagi: " + model.getCustomerInfo().getComment()), false, false, 0, true, 0);
			}
			// The buyer NIP row has no emptiness check, unlike the optional rows above it.
			this.printTextLine(200, 1, this.encodeText("NIP: " + model.getCustomerInfo().getNip()), false, false, 0, true, 0);
			if (model.getTaxPayerInfo() != null) {
				this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.encodeText("Odbiorca:"), false, false, 0, true, 0);
				final String[] wrapText5 = StringUtils.wrapText(model.getTaxPayerInfo().getName(), BasePrinter.printLineWidth);
				for (int n = 0; n < wrapText5.length; ++n) {
					this.printTextLine(200, 1, this.encodeText(wrapText5[n]), false, false, 0, true, 0);
				}
				this.printTextLine(200, 1, this.encodeText(StringUtils.truncate(model.getTaxPayerInfo().getStreetBuildingApartment(), BasePrinter.printLineWidth)), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText(StringUtils.truncate(model.getTaxPayerInfo().getZipCode() + " " + model.getTaxPayerInfo().getCity(), BasePrinter.printLineWidth)), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText("NIP: " + model.getTaxPayerInfo().getNip()), false, false, 0, true, 0);
			}
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			// Exactly 64 columns selects the wide layout throughout this method. Any other width,
			// including one above 64, uses the narrow layout.
			if (BasePrinter.printLineWidth == 64) {
				this.printTextLine(200, 1, this.encodeText("Nazwa                                 Ilo\u015b\u0107 JM*Cena Jedn. Brutto"), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.encodeText(" Warto\u015b\u0107 Netto       Stawka          Podatek     Warto\u015b\u0107 Brutto "), false, false, 0, false, 0);
			}
			else {
				this.printTextLine(200, 1, this.encodeText("Nazwa         Ilo\u015b\u0107 JM * Cena Jedn. Brutto"), false, false, 0, false, 0);
				this.printTextLine(200, 1, this.encodeText("  Wart.Netto Stawka  Podatek   Wart.Brutto"), false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			// description and barcode live outside the loop, and only the case chosen by
			// printLineDescription ever assigns them. For TEXT, description stays empty; for the
			// DESC and DISPNO types, barcode stays empty.
			String description = "";
			String barcode = "";
			final Iterator<PrinterModel.Line> iterator = model.getItems().iterator();
			while (iterator.hasNext()) {
				final PrinterModel.Line line = iterator.next();
				// the configured line type selects which extra text is printed under each item
				final LineType lineType = LineType.valueOf(this.printLineDescription.toUpperCase());
				// LineType.valueOf throws IllegalArgumentException when the upper-cased
				// printLineDescription names no constant. That is not a PrinterException, so it
				// passes the catch below unwrapped.
				switch (lineType) {
					case DESC1: {
						description = line.getDescription1();
						break;
					}
					case DESC2: {
						description = line.getDescription2();
						break;
					}
					case DESC3: {
						description = line.getDescription3();
						break;
					}
					case DESC4: {
						description = line.getDescription4();
						break;
					}
					case DESC5: {
						description = line.getDescription5();
						break;
					}
					case DISPNO: {
						description = "Nr dystrybutora " + line.getDispenserNo();
						break;
					}
					case TEXT: {
						barcode = line.getBarcode();
						break;
					}
					default: {
						break;
					}
				}
				String row;
				final String quantityAndPrice;
				String row2;
				// Same discount rule as print. With printLineDiscount and a non-zero discount, the
				// base-price row is followed by a Rabat or Narzut row whose amount fills the line
				// after a 30-column label; other lines print one row with the discounted price.
				// The suffix here also carries the unit name between quantity and price.
				if (!line.getDiscountValue().isZero() && this.printLineDiscount) {
					quantityAndPrice = " " + line.getQuantity().formatWithDigits(3) + " " + line.getUnitName() + " * " + line.getPriceBaseBrutto().format("0.00");
					row = StringUtils.fixedWidth(line.getProductName(), BasePrinter.printLineWidth - quantityAndPrice.length(), BasePrinter.printLineWidth - quantityAndPrice.length(), ' ');
					row = row + quantityAndPrice;
					row = this.encodeText(row);
					this.printTextLine(200, 1, row, false, false, 0, false, 0);
					if (line.getDiscountValue().isPositive()) {
						row2 = "Rabat:";
						row2 = StringUtils.fixedWidth(row2, 30, 30, ' ');
						row2 = row2 + StringUtils.fixedWidth(line.getDiscountValue().negate().format("0.00"), BasePrinter.printLineWidth - row2.length(), BasePrinter.printLineWidth - row2.length(), ' ');
						row = this.encodeText(row2);
					}
					else {
						row2 = "Narzut:";
						row2 = StringUtils.fixedWidth(row2, 30, 30, ' ');
						row2 = row2 + StringUtils.fixedWidth(line.getDiscountValue().negate().format("0.00"), BasePrinter.printLineWidth - row2.length(), BasePrinter.printLineWidth - row2.length(), ' ');
						row = this.encodeText(row2);
					}
				}
				else {
					quantityAndPrice = " " + line.getQuantity().formatWithDigits(3) + " " + line.getUnitName() + " * " + line.getPriceBrutto().format("0.00");
					row = this.encodeText(StringUtils.fixedWidth(line.getProductName(), BasePrinter.printLineWidth - quantityAndPrice.length(), BasePrinter.printLineWidth - quantityAndPrice.length(), ' ') + quantityAndPrice);
				}
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
				// A description of up to printLineWidth - 6 characters shares the row with the
				// 6-character label; a longer one goes below the label, wrapped at the full width.
				// Only the label is encoded; the description is printed as given.
				if (description.length() > 0) {
					if (description.length() <= BasePrinter.printLineWidth - 6) {
						this.printTextLine(200, 1, this.encodeText("Opis: ") + description, false, false, 0, false, 0);
					}
					else {
						this.printTextLine(200, 1, this.encodeText("Opis: "), false, false, 0, false, 0);
						final String[] wrapText6 = StringUtils.wrapText(description, BasePrinter.printLineWidth);
						for (int n2 = 0; n2 < wrapText6.length; ++n2) {
							this.printTextLine(200, 1, this.encodeText(wrapText6[n2]), false, false, 0, false, 0);
						}
					}
				}
				if (barcode.length() > 0) {
					this.printTextLine(200, 1, this.encodeText("Kod: ") + barcode, false, false, 0, false, 0);
				}
				// The per-line VAT row sums to 2 + 13 + 15 + 15 + 19 = 64 columns in the wide
				// layout and 2 + 11 + 4 + 1 + 8 + 16 = 42 in the narrow one.
				if (BasePrinter.printLineWidth == 64) {
					row2 = "  " + StringUtils.fixedWidth(line.getAmountNetto().format("0.00"), 13, 13, ' ');
					row2 = row2 + StringUtils.padLeft(line.getVatRate() + "%", 15, ' ');
					row2 = row2 + StringUtils.padLeft(line.getVatAmount().format("0.00"), 15, ' ');
					row2 = row2 + StringUtils.padLeft(line.getAmountBrutto().format("0.00") + " ", 19, ' ');
				}
				else {
					row2 = "  " + StringUtils.fixedWidth(line.getAmountNetto().format("0.00"), 11, 11, ' ');
					row2 = row2 + StringUtils.padLeft(line.getVatRate(), 4, ' ') + "%";
					row2 = row2 + StringUtils.padLeft(line.getVatAmount().format("0.00"), 8, ' ');
					row2 = row2 + StringUtils.padLeft(line.getAmountBrutto().format("0.00"), 16, ' ');
				}
				this.printTextLine(200, 1, this.encodeText(row2), false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			this.printTextLine(200, 1, (BasePrinter.printLineWidth == 64) ? this.encodeText("Stawka VAT      Warto\u015b\u0107 Netto     Warto\u015b\u0107 VAT    Warto\u015b\u0107 Brutto ") : this.encodeText("St.VAT  Wart.Netto   Wart.VAT  Wart.Brutto"), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			// Summary rows are 5 + 20 + 20 + 19 = 64 columns wide, or 4 + 12 + 13 + 13 = 42 in the
			// narrow layout, matching the totals row after them.
			for (int n3 = 0; n3 < model.getVatInfo().length; ++n3) {
				final TaxSummary taxSummary = model.getVatInfo()[n3];
				String row;
				if (BasePrinter.printLineWidth == 64) {
					row = StringUtils.fixedWidth(taxSummary.getVatRate().getName() + "%", 5, 5, ' ');
					row = row + StringUtils.padLeft(taxSummary.getNetto().format("0.00"), 20, ' ');
					row = row + StringUtils.padLeft(taxSummary.getVat().format("0.00"), 20, ' ');
					row = row + StringUtils.padLeft(taxSummary.getBrutto().format("0.00"), 19, ' ');
				}
				else {
					row = StringUtils.fixedWidth(taxSummary.getVatRate().getName() + "%", 4, 4, ' ');
					row = row + StringUtils.padLeft(taxSummary.getNetto().format("0.00"), 12, ' ');
					row = row + StringUtils.padLeft(taxSummary.getVat().format("0.00"), 13, ' ');
					row = row + StringUtils.padLeft(taxSummary.getBrutto().format("0.00"), 13, ' ');
				}
				this.printTextLine(200, 1, this.encodeText(row), false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			String row = (BasePrinter.printLineWidth == 64) ? ("     " + StringUtils.padLeft(model.getVatTotalNetto().format("0.00"), 20, ' ')) : ("    " + StringUtils.padLeft(model.getVatTotalNetto().format("0.00"), 12, ' '));
			if (BasePrinter.printLineWidth == 64) {
				row = row + StringUtils.padLeft(model.getVatTotalVat().format("0.00"), 20, ' ');
				row = row + StringUtils.padLeft(model.getVatTotalBrutto().format("0.00"), 19, ' ');
			}
			else {
				row = row + StringUtils.padLeft(model.getVatTotalVat().format("0.00"), 13, ' ');
				row = row + StringUtils.padLeft(model.getVatTotalBrutto().format("0.00"), 13, ' ');
			}
			this.printTextLine(200, 1, this.encodeText(row), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
			this.printTextLine(200, 1, this.formatRow("Suma: ", model.getTotal().format("0.00"), BasePrinter.printLineWidth / 2), true, false, 0, false, 0);
			// Packages follow print's rules, with the price widened to 15 columns and the amount
			// to 20.
			if (!model.getPackagesReturnedAmount().isZero() || !model.getPackagesSoldAmount().isZero()) {
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("          Opakowania zwrotne              "), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)), false, false, 0, false, 0);
				if (!model.getPackagesReturnedAmount().isZero()) {
					for (final PrinterModel.Payment payment : model.getPackagesReturned()) {
						String returnedRow = "Zwrot " + StringUtils.fixedWidth(payment.getProductName(), 14, 14, ' ');
						returnedRow = returnedRow + StringUtils.padLeft(payment.getQuantity().negate().format("0"), 5, ' ') + "*";
						returnedRow = returnedRow + StringUtils.fixedWidth(payment.getPrice().format("0.00"), 15, 15, ' ');
						final Decimal amount = payment.getAmount();
						Decimal negate;
						// Returned amounts print non-positive: a negative amount is kept and a
						// positive one negated, so 0.50 and -0.50 both print as -0.50.
						if (amount.isNegative()) {
							negate = payment.getAmount();
						}
						else {
							negate = payment.getAmount().negate();
						}
						returnedRow = returnedRow + StringUtils.padLeft(negate.format("0.00"), 20, ' ');
						this.printTextLine(200, 1, this.encodeText(returnedRow), false, false, 0, false, 0);
					}
				}
				if (!model.getPackagesSoldAmount().isZero()) {
					for (final PrinterModel.Payment payment2 : model.getPackagesSold()) {
						String soldRow = "Sprz. " + StringUtils.fixedWidth(payment2.getProductName(), 14, 14, ' ');
						soldRow = soldRow + StringUtils.padLeft(payment2.getQuantity().format("0"), 5, ' ') + "*";
						soldRow = soldRow + StringUtils.fixedWidth(payment2.getPrice().format("0.00"), 15, 15, ' ');
						soldRow = soldRow + StringUtils.padLeft(payment2.getAmount().format("0.00"), 20, ' ');
						this.printTextLine(200, 1, this.encodeText(soldRow), false, false, 0, false, 0);
					}
				}
				this.printTextLine(200, 1, this.formatRow("Suma: ", model.getTotalPackages().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
				this.sendRawLine(200, 1, this.encodeText(StringUtils.repeatChar('-', BasePrinter.printLineWidth)));
			}
			// A non-zero deposit prints a whole-document adjustment row: Rabat when positive,
			// Narzut when negative. The amount keeps its own sign, and both cases use the full
			// line width.
			if (!model.getDeposit().isZero()) {
				String adjustmentLabel;
				String adjustmentAmount;
				int adjustmentWidth;
				if (model.getDeposit().isPositive()) {
					adjustmentLabel = "Rabat: ";
					adjustmentAmount = model.getDeposit().format("0.00");
					adjustmentWidth = BasePrinter.printLineWidth;
				}
				else {
					adjustmentLabel = "Narzut: ";
					adjustmentAmount = model.getDeposit().format("0.00");
					adjustmentWidth = BasePrinter.printLineWidth;
				}
				this.printTextLine(200, 1, this.formatRow(adjustmentLabel, adjustmentAmount, adjustmentWidth), false, false, 0, false, 0);
			}
			this.printTextLine(200, 1, this.formatRow("Formy p\u0142atno\u015bci: ", model.getPaymentMethod(), BasePrinter.printLineWidth), false, false, 0, false, 0);
			// payments are listed for the first default-currency entry only
			FiscalPrinter.SaleItem saleItem = null;
			for (int length = array.length, n5 = 0; n5 < length; ++n5) {
				final FiscalPrinter.SaleItem saleItem2 = array[n5];
				if (saleItem2.isDefaultCurrency()) {
					// Only the first default-currency entry is used, since every path through this
					// block ends in break. Its change is remembered when non-zero and printed as
					// the Reszta row after the foreign-currency rows.
					if (!saleItem2.getChange().isZero()) {
						saleItem = saleItem2;
					}
					if (!saleItem2.getCash().isZero()) {
						this.printTextLine(200, 1, this.formatRow("Got\u00f3wka ", saleItem2.getCash().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					}
					if (!saleItem2.getCard().isZero()) {
						// A name that already starts with the method word (karta, bon or inna, in
						// any letter case, followed by a space) loses that word, so Karta Debit
						// prints as Karta Debit, not Karta Karta Debit.
						for (final FiscalPrinter.NamedAmount namedAmount : saleItem2.getCards()) {
							String s9 = namedAmount.getName();
							if (namedAmount.getName().toLowerCase().startsWith("karta ")) {
								s9 = s9.substring(6);
							}
							this.printTextLine(200, 1, this.formatRow("Karta " + s9, namedAmount.getValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
						}
					}
					if (!saleItem2.getCheck().isZero()) {
						this.printTextLine(200, 1, this.padRightText("Czek " + this.encodeText(saleItem2.getCheckNumber()), saleItem2.getCheck().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					}
					if (!saleItem2.getCoupon().isZero()) {
						for (final FiscalPrinter.NamedAmount namedAmount2 : saleItem2.getCoupons()) {
							String s10 = namedAmount2.getName();
							if (namedAmount2.getName().toLowerCase().startsWith("bon ")) {
								s10 = s10.substring(4);
							}
							this.printTextLine(200, 1, this.formatRow("Bon " + s10, namedAmount2.getValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
						}
					}
					if (!saleItem2.getMoneyTransfer().isZero()) {
						this.printTextLine(200, 1, this.formatRow("Przelew ", saleItem2.getMoneyTransfer().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					}
					if (!saleItem2.getCredit().isZero()) {
						this.printTextLine(200, 1, this.padRightText("Karta k. " + this.encodeText(saleItem2.getCreditCardCode()), saleItem2.getCredit().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					}
					// A zero residual ends the payments here. Otherwise the residual prints as one
					// Inna row when there are no extra amounts; when there are, each extra amount
					// gets its own row and the residual itself is not shown.
					if (saleItem2.getResidual().isZero()) {
						break;
					}
					final FiscalPrinter.NamedAmount[] otherEntries = saleItem2.getExtraAmounts();
					if (otherEntries == null || otherEntries.length == 0) {
						this.printTextLine(200, 1, this.formatRow("Inna ", saleItem2.getResidual().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
						break;
					}
					for (final FiscalPrinter.NamedAmount namedAmount3 : otherEntries) {
						String s11 = namedAmount3.getName();
						if (namedAmount3.getName().toLowerCase().startsWith("inna ")) {
							s11 = s11.substring(5);
						}
						this.printTextLine(200, 1, this.formatRow("Inna " + s11, namedAmount3.getValue().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
					}
					break;
				}
			}
			// Foreign-currency entries print only their cash. Amount, currency code, the letter x
			// and the rate are joined without spaces and cut to the line width, and the row's
			// amount is getTotal.
			for (final FiscalPrinter.SaleItem saleItem3 : array) {
				if (!saleItem3.isDefaultCurrency()) {
					if (!saleItem3.getCashInCurrency().isZero()) {
						String s12 = String.format("%s%sx%s", saleItem3.getCashInCurrency().format("#.##"), saleItem3.getCurrencyCode(), saleItem3.getCurrencyRate().format("#.####"));
						s12 = StringUtils.truncate(s12, BasePrinter.printLineWidth);
						s12 = this.encodeText(this.formatRow(s12, saleItem3.getTotal().format("0.00"), BasePrinter.printLineWidth));
						this.printTextLine(200, 1, s12, false, false, 0, false, 0);
					}
				}
			}
			if (saleItem != null) {
				this.printTextLine(200, 1, this.formatRow("Reszta ", saleItem.getChange().format("0.00"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			}
			if (model.getPaymentDate() != null) {
				this.printTextLine(200, 1, this.padRightText(this.encodeText("Termin p\u0142atno\u015bci: "), model.getPaymentDate().format2("dd-MM-yyyy"), BasePrinter.printLineWidth), false, false, 0, false, 0);
			}
			// The amount due is getMargin in a half-width row. The same value is spelled out in
			// Polish words, encoded, then wrapped.
			this.printTextLine(200, 1, this.formatRow("Do zap\u0142aty:", model.getMargin().format("0.00"), BasePrinter.printLineWidth / 2), true, false, 0, false, 0);
			this.printTextLine(200, 1, this.encodeText("S\u0142ownie:"), false, false, 0, false, 0);
			final String[] wrapText7 = StringUtils.wrapText(this.encodeText(Amounts.toPolishWords(model.getMargin())), BasePrinter.printLineWidth);
			for (final String s13 : wrapText7) {
				this.printTextLine(200, 1, s13, false, false, 0, false, 0);
			}
			this.printBlankLines(200);
			// GTU groups longer than printLineWidth - 10 go under their label, wrapped. Shorter
			// ones share the row, right-aligned after the label: on 40 columns, a 6-character
			// group gets the label padded to 34.
			if (model.getGroup() != null && model.getGroup().length() > 0) {
				String s14;
				if (model.getGroup().length() > BasePrinter.printLineWidth - 10) {
					s14 = "Grupy GTU:";
					this.printTextLine(200, 1, this.encodeText(s14), false, false, 0, false, 0);
					final String[] wrapTextLines = StringUtils.wrapTextLines(model.getGroup(), BasePrinter.printLineWidth);
					for (int length5 = wrapTextLines.length, n7 = 0; n7 < length5; ++n7) {
						this.printTextLine(200, 1, this.encodeText(wrapTextLines[n7]), false, false, 0, false, 0);
					}
				}
				else {
					s14 = model.getGroup();
					s14 = StringUtils.fixedWidth("Grupy GTU:", BasePrinter.printLineWidth - s14.length(), BasePrinter.printLineWidth - s14.length(), ' ') + s14;
					this.printTextLine(200, 1, this.encodeText(s14), false, false, 0, false, 0);
				}
				this.printBlankLines(200);
			}
			if (model.getMemo() != null && model.getMemo().length() > 0) {
				this.printTextLine(200, 1, this.encodeText("Komentarz:"), false, false, 0, false, 0);
				final String[] wrapText8 = StringUtils.wrapText(model.getMemo(), BasePrinter.printLineWidth);
				for (int n9 = 0; n9 < wrapText8.length; ++n9) {
					String s15 = wrapText8[n9];
					this.printTextLine(200, 1, this.encodeText(s15), false, false, 0, false, 0);
				}
				this.printBlankLines(200);
			}
			// vatInvoiceSignature adds getLabel and two dotted signature lines, with captions for
			// the issuer and the receiver.
			if (this.vatInvoiceSignature) {
				final String label = model.getLabel();
				this.printTextLine(200, 1, this.encodeText(label), false, false, 0, true, 0);
				this.printBlankLines(200);
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("    ..................................    "), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText("       imi\u0119, nazwisko, podpis osoby       "), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText("   upowa\u017cnionej do wystawienia dokumentu  "), false, false, 0, true, 0);
				this.printBlankLines(200);
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("    ..................................    "), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText("       imi\u0119, nazwisko, podpis osoby       "), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText("    upowa\u017cnionej do odbioru dokumentu     "), false, false, 0, true, 0);
			}
			// A non-empty getCity is sent as a QR code with code 249. Any exception from that
			// send, not only a PrinterException, falls back to printing the value as wrapped text.
			// getVatNumber then follows as text.
			if (model.getCity() != null && model.getCity().length() > 0) {
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("Sprawd\u017a faktur\u0119 w KSeF:"), false, false, 0, true, 0);
				// print as QR code; fall back to plain text if the printer refuses it
				try {
					this.sendRawLine(200, 249, model.getCity());
				}
				catch (Exception ex2) {
					final String[] wrapTextLines2 = StringUtils.wrapTextLines(model.getCity(), BasePrinter.printLineWidth);
					for (final String s16 : wrapTextLines2) {
						this.printTextLine(200, 1, this.encodeText(s16), false, false, 0, true, 0);
					}
				}
				if (model.getVatNumber() != null && model.getVatNumber().length() > 0) {
					final String[] wrapTextLines3 = StringUtils.wrapTextLines(model.getVatNumber(), BasePrinter.printLineWidth);
					for (final String s17 : wrapTextLines3) {
						this.printTextLine(200, 1, this.encodeText(s17), false, false, 0, true, 0);
					}
				}
			}
			// getGroup, already printed as GTU text above, is also sent as a second QR code with
			// the same text fallback.
			if (model.getGroup() != null && model.getGroup().length() > 0) {
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("Sprawd\u017a wystawc\u0119 w KSeF:"), false, false, 0, true, 0);
				try {
					this.sendRawLine(200, 249, model.getGroup());
				}
				catch (Exception ex3) {
					final String[] wrapTextLines4 = StringUtils.wrapTextLines(model.getGroup(), BasePrinter.printLineWidth);
					for (final String s18 : wrapTextLines4) {
						this.printTextLine(200, 1, this.encodeText(s18), false, false, 0, true, 0);
					}
				}
			}
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new PrinterException("B\u0142\u0105d podczas wydruku faktury VAT", ex);
		}
		// The report object is created only after endDocument succeeds; a failure throws before
		// this line.
		return PrinterFactory.createReport();
	}

	/**
	 * Prints an order-number slip: time, cashier, optional table number, the number in large rows
	 * from formatTableNumber, and a final plain row. With orderNumberLimit, formatTableNumber gets
	 * 2 as its second argument and the plain row keeps only the last two digits, so order 1234
	 * ends as Numer: 34. Without it the argument is -1 and the full number prints. A
	 * PrinterException becomes an OrderException.
	 */
	@Override
	public void notifyItemChanged(final int orderNumber, final String cashierName, final String tableNumber) throws OrderException {
		try {
			this.setTextStyle(200, 1, 8);
			this.printTextLine(200, 1, this.encodeText("NUMER ZLECENIA"), true, false, 0, true, 0);
			this.printBlankLines(200);
			String row = "Data:                   " + DateUtils.now().format2("dd.MM.yyyy HH:mm");
			this.printTextLine(200, 1, row, false, false, 0, false, 0);
			row = "Kasjer: " + StringUtils.padLeft(cashierName, 32, ' ');
			this.printTextLine(200, 1, row, false, false, 0, false, 0);
			if (tableNumber != null && tableNumber.length() > 0) {
				row = "Numer stolika:" + StringUtils.padLeft(tableNumber, 26, ' ');
				this.sendRawLine(200, 1, row);
			}
			this.printBlankLines(200);
			String numberText = Integer.toString(orderNumber);
			String[] array;
			if (this.orderNumberLimit) {
				array = StringUtils.formatTableNumber(orderNumber, 2, 5);
			}
			else {
				array = StringUtils.formatTableNumber(orderNumber, -1, 5);
			}
			for (int i = 0; i < array.length; ++i) {
				this.printTextLine(200, 1, array[i], true, false, 0, true, 0);
			}
			this.printBlankLines(200);
			if (this.orderNumberLimit) {
				if (numberText.length() > 2) {
					numberText = numberText.substring(numberText.length() - 2);
				}
			}
			row = "Numer: " + StringUtils.padLeft(numberText, 33, ' ');
			this.printTextLine(200, 1, row, false, false, 0, false, 0);
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new OrderException("B\u0142\u0105d podczas wydruku raportu", ex);
		}
	}

	/**
	 * Prints free text. Each input string is wrapped at the print width, and each resulting line
	 * is encoded and padded to exactly that width. An optional barcode follows with codes 254 and
	 * 0, as in printNonFiscalItems. PrinterException is not caught, so a failure leaves the
	 * document open.
	 */
	@Override
	public void printPlainText(final String[] array, final String barcode) throws PrinterException {
		this.setTextStyle(200, 1, 8);
		final List<String> list = new ArrayList<String>();
		final int printWidth = this.getPrintWidth();
		String[] wrapTextLines;
		for (int length = (wrapTextLines = array).length, i = 0; i < length; ++i) {
			final String text = wrapTextLines[i];
			final String[] wrapTextLines2 = StringUtils.wrapTextLines(text, printWidth);
			list.addAll(Arrays.asList(wrapTextLines2));
		}
		for (final String line : list) {
			final String fixedWidth = StringUtils.fixedWidth(this.encodeText(line), printWidth, printWidth, ' ');
			this.printTextLine(200, 1, fixedWidth, false, false, 0, false, 0);
		}
		if (barcode != null && barcode.length() > 0) {
			this.sendRawLine(254, 0, barcode);
		}
		this.endDocument(200);
	}

	/**
	 * Prints the same layout as printTransactionReceipt, including its rejection line.
	 */
	@Override
	public void printZReport(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		this.printTransactionReceipt(transactionData, copy);
	}

	/**
	 * Prints a Polish PIN-confirmed receipt, or the English PIN receipt when tip and amount are
	 * both non-null and non-zero.
	 */
	@Override
	public void printLastTransaction(final PaymentTerminal.TransactionData transactionData, final boolean copy) throws PaymentProcessException {
		if (transactionData.getTip() != null && !transactionData.getTip().isZero() && transactionData.getAmount() != null && !transactionData.getAmount().isZero()) {
			this.printPinReceipt(transactionData, copy);
			return;
		}
		try {
			this.setTextStyle(200, 1, 12);
			try {
				this.printCardConfirmation(200, transactionData, false);
				this.printBlankLines(200);
				this.printTextLine(200, 1, this.encodeText("Transakcja potwierdzona"), false, false, 0, true, 0);
				this.printTextLine(200, 1, this.encodeText("Kod PIN zgodny"), false, false, 0, true, 0);
				this.printReceiptFooter(200, transactionData, copy);
			}
			finally {
				this.endDocument(200);
			}
		}
		catch (PrinterException ex) {
			throw new PaymentProcessException(ex.getMessage(), ex);
		}
	}

	public void writeText(final String s, final boolean b) {
	}

	/**
	 * Only the EXTENDED report type, compared case-sensitively, is printed here; any other value
	 * falls back to the base class. Most rows go through sendRawLine, and there is no catch, so a
	 * PrinterException reaches the caller unchanged and the document stays open.
	 */
	@Override
	public void printCashStatus(final FiscalPrinter.CashStatusReport cashStatusReport) throws PrinterException {
		if (!this.cashierShiftReportType.equals("EXTENDED")) {
			super.printCashStatus(cashStatusReport);
			return;
		}
		this.setTextStyle(200, 1, 8);
		// Operation names are English only when the default language equals en ignoring case, a
		// looser test than printCashierReport's.
		final String language = Locale.getDefault().getLanguage();
		this.printTextLine(200, 1, this.encodeText("RAPORT KASJERA"), true, false, 0, true, 0);
		if (cashStatusReport.getSubtitle() != null && cashStatusReport.getSubtitle().length() > 0) {
			this.printTextLine(200, 1, this.encodeText(cashStatusReport.getSubtitle()), false, false, 0, true, 0);
		}
		this.printBlankLines(200);
		// The cashier row is fixed at 40 columns regardless of the printer's width.
		String row = this.padRightText("Kasjer:", this.formatCashierName(cashStatusReport.getOperator()), 40);
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Data:", DateUtils.now().format2("dd.MM.yyyy HH:mm"), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Numer kasy:", cashStatusReport.getECRNumber(), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Zmian\u0119 otwarto:", cashStatusReport.getShiftBeginTime().format2("yyyy-MM-dd HH:mm:ss"), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Zmian\u0119 zamkni\u0119to:", cashStatusReport.getShiftEndTime().format2("yyyy-MM-dd HH:mm:ss"), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		this.printBlankLines(200);
		row = "----------------------------------------";
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Czas trwania zmiany:", TimeUtils.formatDuration(cashStatusReport.getShiftBeginTime(), cashStatusReport.getShiftEndTime()), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Paragon\u00f3w/godz.:", TimeUtils.formatRateDuration(cashStatusReport.getTotalReceiptCount(), cashStatusReport.getShiftBeginTime(), cashStatusReport.getShiftEndTime()), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Ilo\u015b\u0107 parg. wystawionych:", String.valueOf(cashStatusReport.getTotalReceiptCount()), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Ilo\u015b\u0107 parg. anulowanych:", String.valueOf(cashStatusReport.getTotalCanceledReceiptCount()), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Ilo\u015b\u0107 pozycji wystornowanych:", String.valueOf(cashStatusReport.getTotalStornoCount()), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Ilo\u015b\u0107 sprz. sztuk na parg.:", cashStatusReport.getItemsPerReceipt().formatWithDigits(4), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Ilo\u015b\u0107 faktur VAT wyst.:", String.valueOf(cashStatusReport.getInvoiceCount()), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = "----------------------------------------";
		this.sendRawLine(200, 1, row);
		// The deposit and withdrawal sections print when their total is non-zero or when any typed
		// entries exist. Each entry shows count / value.
		if (!cashStatusReport.getTotalCashIn().isZero() || cashStatusReport.getCashInByExtType().length > 0) {
			row = this.padRightText("Wp\u0142aty (ilo\u015b\u0107/warto\u015b\u0107):", cashStatusReport.getTotalCashIn().format("0.00"), this.getLineWidth());
			this.sendRawLine(200, 1, row);
			for (final FiscalPrinter.Group paymentEntry : cashStatusReport.getCashInByExtType()) {
				String operationNamePl = null;
				if (language.equalsIgnoreCase("en")) {
					operationNamePl = " - " + OperationNames.getOperationName(paymentEntry.getId());
				}
				else {
					operationNamePl = " - " + OperationNames.getOperationNamePl(paymentEntry.getId());
				}
				row = this.formatRow(operationNamePl, Integer.toString(paymentEntry.getCount()) + " / " + paymentEntry.getValue().format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
			}
		}
		if (!cashStatusReport.getTotalCashOut().isZero() || cashStatusReport.getCashOutByExtType().length > 0) {
			row = this.padRightText("Wyp\u0142aty (ilo\u015b\u0107/warto\u015b\u0107):", cashStatusReport.getTotalCashOut().format("0.00"), this.getLineWidth());
			this.sendRawLine(200, 1, row);
			for (final FiscalPrinter.Group paymentEntry2 : cashStatusReport.getCashOutByExtType()) {
				String operationNamePl2 = null;
				if (language.equalsIgnoreCase("en")) {
					operationNamePl2 = " - " + OperationNames.getOperationName(paymentEntry2.getId());
				}
				else {
					operationNamePl2 = " - " + OperationNames.getOperationNamePl(paymentEntry2.getId());
				}
				row = this.formatRow(operationNamePl2, Integer.toString(paymentEntry2.getCount()) + " / " + paymentEntry2.getValue().format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
			}
		}
		row = this.padRightText("Got\u00f3wka ze sprzeda\u017cy det.:", cashStatusReport.getTotalCashSale().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Wydane reszty: (sprzed. det.)", cashStatusReport.getTotalChange().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Ilo\u015b\u0107 sprz. do\u0142adowa\u0144:", String.valueOf(cashStatusReport.getPrepaidCount()), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Warto\u015b\u0107 do\u0142adowa\u0144:", cashStatusReport.getTotalPrepaid().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Ilo\u015b\u0107 sprz. rachunk\u00f3w:", String.valueOf(cashStatusReport.getBillCount()), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Warto\u015b\u0107 rachunk\u00f3w:", cashStatusReport.getTotalBill().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Got\u00f3wka z rachunk\u00f3w:", cashStatusReport.getTotalCashInForBill().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Opakowania sprzedane:", cashStatusReport.getTotalDeposit().format("0.00"), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Opakowania zwr\u00f3cone:", cashStatusReport.getTotalDepositReturned().format("0.00"), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		// The three DRS rows are padded to getCharsPerLine rather than the line width. Counts are
		// converted with intValue, which drops any fraction.
		row = this.padRightText("Kaucje DRS sprzedane:", cashStatusReport.getTotalKaucjaDrsCount().intValue() + " / " + cashStatusReport.getTotalKaucjaDrs().format("0.00"), this.getCharsPerLine());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Kaucje DRS zwr\u00f3cone:", cashStatusReport.getTotalKaucjaDrsReturnedCount().intValue() + " / " + cashStatusReport.getTotalKaucjaDrsReturned().format("0.00"), this.getCharsPerLine());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Wydane kupony DRS:", cashStatusReport.getCouponCount() + " / " + cashStatusReport.getCouponValue().format("0.00"), this.getCharsPerLine());
		this.sendRawLine(200, 1, row);
		row = this.formatRow("Sprzeda\u017c ca\u0142. det.:", cashStatusReport.getTotalSale().format("0.00"), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		// Sales without packages take out sold packages and add back returned ones: a 1000.00
		// total with 50.00 sold and 20.00 returned gives 970.00. The next row subtracts
		// getReturnsTotal from the same total.
		row = this.formatRow("Sprzeda\u017c ca\u0142.(bez opk) det.:", cashStatusReport.getTotalSale().subtract(cashStatusReport.getTotalDeposit()).add2(cashStatusReport.getTotalDepositReturned()).format("0.00"), this.getPrintWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Utarg bez zwrot\u00f3w:", cashStatusReport.getTotalSale().subtract(cashStatusReport.getReturnsTotal()).format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		this.printBlankLines(200);
		row = this.padRightText("Rabaty \u0142\u0105cznie:", cashStatusReport.getTotalDiscountRazem().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Rabaty \u0142\u0105cznie (sprz. det.):", cashStatusReport.getTotalDiscountParagony().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Rabaty kwotowe (sprz. det.):", cashStatusReport.getTotalValueDiscount().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Rabaty procentowe (sprz. det.):", cashStatusReport.getTotalPercentDiscount().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Rabaty \u0142\u0105cznie (faktury):", cashStatusReport.getTotalDiscountFaktury().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Ilo\u015b\u0107 paragon\u00f3w z rabatami:", String.valueOf(cashStatusReport.getReceiptWithDiscountCount()), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Ilo\u015b\u0107 faktur z rabatami:", cashStatusReport.getFakturyWithDiscountCount().toString(), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText("Warto\u015b\u0107 faktur VAT:", cashStatusReport.getInvoiceValue().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText(" - zap\u0142acone got\u00f3wk\u0105", cashStatusReport.getInvoicesPaidCash().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText(" - zap\u0142acone kart\u0105", cashStatusReport.getInvoicesPaidCard().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = this.padRightText(" - zap\u0142acone przelewem", cashStatusReport.getInvoicesPaidTransfer().format("0.00"), this.getLineWidth());
		this.sendRawLine(200, 1, row);
		row = "--------------------------------------";
		this.sendRawLine(200, 1, row);
		FiscalPrinter.SaleItem[] currencyRows;
		// Each default-currency entry prints its own centred block of payment-method totals,
		// coupon breakdown and cash state. Unlike the payments loop in queryStatus, this loop does
		// not stop at the first.
		for (int length = (currencyRows = cashStatusReport.getPaymentInfo()).length, i = 0; i < length; ++i) {
			final FiscalPrinter.SaleItem saleItem = currencyRows[i];
			if (saleItem.isDefaultCurrency()) {
				final Decimal cardTotal = saleItem.getCard();
				final Decimal creditCardTotal = saleItem.getCredit();
				final Decimal chequeTotal = saleItem.getCheck();
				final Decimal voucherTotal = saleItem.getCoupon();
				saleItem.getMoneyTransfer();
				final Decimal otherPaymentTotal = saleItem.getResidual();
				final Decimal changeTotal = saleItem.getChange();
				final Decimal cashTotal = saleItem.getCash();
				row = StringUtils.centerText(this.encodeText("Waluta domy\u015blna"), this.getPrintWidth(), ' ');
				this.sendRawLine(200, 1, row);
				row = this.formatRow("Karty p\u0142atnicze:", cardTotal.format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
				row = this.formatRow("Karty kredytowe:", creditCardTotal.format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
				row = this.formatRow("Czeki:", chequeTotal.format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
				row = this.formatRow("Bony:", voucherTotal.format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
				for (final FiscalPrinter.NamedAmount namedAmount : saleItem.getCoupons()) {
					row = this.formatRow(" - " + namedAmount.getName(), namedAmount.getValue().format("0.00"), this.getPrintWidth());
					this.sendRawLine(200, 1, row);
				}
				row = this.padRightText("Przelewy (paragony + FV zapl.):", saleItem.getMoneyTransfer().format("0.00"), this.getLineWidth());
				this.sendRawLine(200, 1, row);
				row = this.formatRow("Inne f. p\u0142at.:", otherPaymentTotal.format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
				row = this.formatRow("Wydane reszty got\u00f3wk\u0105:", changeTotal.format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
				row = this.formatRow("STAN KASY:", cashTotal.format("0.00"), this.getPrintWidth());
				this.sendRawLine(200, 1, row);
			}
		}
		FiscalPrinter.SaleItem[] currencyRows2;
		// A foreign-currency entry prints a block only when its change or cash is non-zero, headed
		// by the centred currency code and the current rate to four decimals.
		for (int length2 = (currencyRows2 = cashStatusReport.getPaymentInfo()).length, j = 0; j < length2; ++j) {
			final FiscalPrinter.SaleItem saleItem2 = currencyRows2[j];
			if (!saleItem2.isDefaultCurrency()) {
				final Decimal changeTotal = saleItem2.getChange();
				final Decimal cashTotal = saleItem2.getCash();
				if (!changeTotal.isZero() || !cashTotal.isZero()) {
					row = StringUtils.centerText(this.encodeText(saleItem2.getCurrencyCode()), this.getLineWidth(), ' ');
					this.sendRawLine(200, 1, row);
					row = this.padRightText("Aktualny kurs:", saleItem2.getCurrencyRate().format("0.0000"), this.getLineWidth());
					this.sendRawLine(200, 1, row);
					row = this.formatRow("Wydane reszty t\u0105 walut\u0105:", changeTotal.format("0.00"), this.getPrintWidth());
					this.sendRawLine(200, 1, row);
					row = this.formatRow("STAN KASY:", cashTotal.format("0.00"), this.getPrintWidth());
					this.sendRawLine(200, 1, row);
				}
			}
		}
		this.endDocument(200);
	}

	/**
	 * Prints a cash deposit or withdrawal slip: cashier, register, optional customer, one row per
	 * payment with value and currency code, and the comment. A PrinterException becomes a new
	 * PrinterException with the report error text.
	 */
	@Override
	protected void printCashMovement(final boolean deposit, final FiscalPrinter.Cashier cashier, final String ecrNumber, final String customerName, final String comment, final FiscalPrinter.Payment[] array) throws PrinterException {
		try {
			this.setTextStyle(200, 1, 8);
			String row;
			if (deposit) {
				row = this.encodeText("WP\u0141ATA");
			}
			else {
				row = this.encodeText("WYP\u0141ATA");
			}
			this.printTextLine(200, 1, row, true, false, 0, true, 0);
			row = this.padRightText("Kasjer:", this.encodeText(this.formatCashierName(cashier)), this.getLineWidth());
			this.printTextLine(200, 1, row, false, false, 0, false, 0);
			row = this.formatRow("Kasa:", ecrNumber, this.getPrintWidth());
			this.printTextLine(200, 1, row, false, false, 0, false, 0);
			if (customerName != null && customerName.length() > 0) {
				row = this.formatRow("Klient:", customerName, this.getPrintWidth());
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
			}
			for (int length = array.length, i = 0; i < length; ++i) {
				final FiscalPrinter.Payment payment = array[i];
				row = this.padRightText(this.encodeText(deposit ? "Wp\u0142ata \u015brodk\u00f3w:" : "Wyp\u0142ata \u015brodk\u00f3w:"), payment.getValue().format("0.00") + " " + payment.getCode(), this.getLineWidth());
				this.printTextLine(200, 1, row, false, false, 0, false, 0);
			}
			if (comment != null && comment.length() > 0) {
				// A comment of up to 25 characters shares a row with its label; a longer one is
				// wrapped at the print width below the label.
				if (comment.length() <= 25) {
					row = this.formatRow("Komentarz:", comment, this.getPrintWidth());
					this.printTextLine(200, 1, row, false, false, 0, false, 0);
				}
				else {
					row = "Komentarz:";
					this.printTextLine(200, 1, row, false, false, 0, false, 0);
					final String[] wrapText = StringUtils.wrapText(comment, this.getPrintWidth());
					for (int length2 = wrapText.length, j = 0; j < length2; ++j) {
						row = wrapText[j];
						this.printTextLine(200, 1, this.encodeText(row), false, false, 0, false, 0);
					}
				}
			}
			this.endDocument(200);
		}
		catch (PrinterException ex) {
			throw new PrinterException("B\u0142\u0105d podczas wydruku raportu", ex);
		}
	}

	/**
	 * Blocks until the printer reports online with no paper or error bit, and returns whether an
	 * operator message was shown on the way. Each pass sends DLE and reads one status byte,
	 * skipping XON. A silent read reopens the port once, an error bit is retried every 300 ms, and
	 * paper or offline states wait a second and show a message. There is no overall timeout while
	 * the printer keeps answering offline or paper states.
	 */
	@Override
	protected boolean waitUntilReady() throws PrinterException {
		// openPort runs first, so a closed port is reopened, and possibly re-initialised, before
		// polling starts.
		this.openPort();
		final long currentTimeMillis = System.currentTimeMillis();
		int n = 0;
		boolean online = false;
		boolean paperError = false;
		boolean error = false;
		boolean b3 = false;
		try {
			do {
				this.logTraffic("PC:", "<DLE>", 1);
				this.context.writeByte(DLE, true);
				byte b4;
				do {
					b4 = this.context.get();
				} while (b4 == XON);
				// A read that returns nothing closes the connection and reopens it through
				// openPort. The loop then sends DLE again, because the status flags still hold
				// values that keep it running.
				if (this.context.getLastReadCount() == 0) {
					this.closeConnection();
					this.logTraffic("DF:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(drukarka_nie_odpowiada)"), 0);
					// While this reopen is in progress, reconnecting is true. If openPort's login
					// command reaches waitUntilReady and that read is also silent, it throws
					// IO_ERROR instead of reopening again. The finally clears the flag whether or
					// not the reopen succeeded.
					if (this.reconnecting) {
						throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"), this.createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
					}
					try {
						this.reconnecting = true;
						this.openPort();
					}
					finally {
						this.reconnecting = false;
					}
				}
				else {
					// status byte: bit 0 error, bit 1 paper or battery problem, bit 2 online
					error = (b4 & 0x1) != 0x0;
					paperError = (b4 & 0x2) != 0x0;
					online = (b4 & 0x4) != 0x0;
					this.logTraffic("DF:", String.format("%s (ONL=%b, PE/AKK=%b, ERR=%b)", Integer.toString(b4, 2), online, paperError, error), 0);
					// An error bit is retried after 300 ms. n is not reset within the call, so the
					// eleventh error answer, consecutive or not, throws IO_ERROR.
					if (error) {
						this.logTraffic("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(ponowie_odczyt_DLE_z_powodu_ERRtrue)"), 0);
						StringUtils.pauseMillis(300);
						if (++n > 10) {
							this.logTraffic("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(wyjatek_z_powodu_ERRtrue)"), 0);
							throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_od_dluzszego_czasu_zglasza_blad_(DLE/ERRtrue)"), this.createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
						}
					}
					else if (paperError) {
						// Checked only when the error bit is clear. Paper or battery trouble shows
						// the message on every pass, once a second, until the bit clears.
						this.logTraffic("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(okienko_SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW)"), 0);
						this.listener.showMessage(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.SPRAWDZ_PAPIER_LUB_BATERIE_AKUMULATOROW"));
						StringUtils.pauseMillis(1000);
						b3 = true;
					}
					else if (!online) {
						// Offline is tolerated silently for the first 10 seconds of this call.
						// After that, the unlock message is shown on every one-second pass.
						if (System.currentTimeMillis() > 10000L + currentTimeMillis) {
							this.logTraffic("PC:", MessageBundle.getInstance().getText("TFiscalPrinterThermal102.(okienko_ODBLOKUJ_DRUKARKE)"), 0);
							this.listener.showMessage(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Odblokuj_drukarke"));
							b3 = true;
						}
						StringUtils.pauseMillis(1000);
					}
				}
			} while (!online || paperError || error);
			// b3 tells the caller whether a paper or unlock message was shown; a silent reopen or
			// error retries alone leave it false.
			return b3;
		}
		catch (Exception ex) {
			if (ex instanceof PrinterException) throw (PrinterException) ex; // the port fails undeclared (CommException)
			// Any other exception, such as a port failure thrown undeclared, becomes an IO_ERROR
			// with the not-responding text, and the original exception is not attached.
			throw new PrinterException(MessageBundle.getInstance().getText("TFiscalPrinterThermal102.Drukarka_nie_odpowiada"), this.createPrinterError(PrinterException.ErrorCode.IO_ERROR, 0));
		}
	}

	/** When the printer was last initialized (ms), so that it is initialized again at most every ten minutes. */
	private long lastInitTime = 0L;

	/** Whether initialize() has set the printer up. */
	private boolean initialized = false;

	/** Until the printer has been set up, a document left open on it is cancelled at connection. */
	private boolean isSetupRequired() {
		return !this.initialized;
	}

	private byte[] toBytes(final String text) {
		return StringUtils.toBytes(text);
	}

	/** Writes one frame (ESC P ...) and its end ESC \ (no checksum, as the query frame shows), without waiting for the printer. */
	@SneakyThrows
	private void sendBytes(final byte[] data) {
		this.openPort();
		this.logFine("PC:", new String(data), 0);
		this.context.write(data, true);
		this.context.write(this.toBytes("\u001b\\"), true);
	}

	/** Writes the frame (sendBytes) and waits until the printer is ready. */
	private void sendCommand(final byte[] data) throws PrinterException {
		this.sendBytes(data);
		this.waitUntilReady();
	}

	/** A setup frame, sent as a command. */
	private void sendConfig(final byte[] data) throws PrinterException {
		this.sendCommand(data);
	}

	/** Sends a query frame as given (with its end), waits until ready as the base's queries do, and returns the printer's answer frame. */
	@SneakyThrows
	private String queryDevice(final String query) throws PrinterException {
		this.openPort();
		this.logFine("PC:", query, 0);
		this.context.write(this.toBytes(query), true);
		this.waitUntilReady();
		return this.readResponse();
	}

	/** Discards what the printer sent and nobody read. */
	private void resetDevice() {
		// Reads whatever is available until getAvailable reports zero, so bytes that arrive while
		// draining are discarded too.
		while (this.context.getAvailable() > 0) {
			this.context.read(this.context.getAvailable());
		}
	}

	// The names this driver's lines call for the base's members (getLineWidth, padRightText,
	// formatTransportLine, logFine).
	private int getPrintWidth() {
		return this.getLineWidth();
	}

	private String formatRow(final String left, final String right, final int width) {
		return this.padRightText(left, right, width);
	}

	private String formatCountRow(final String name, final String middle, final String right, final int width) {
		return this.formatTransportLine(name, middle, right, width);
	}

	private void logTraffic(final String prefix, final String text, final int align) {
		this.logFine(prefix, text, align);
	}
}
