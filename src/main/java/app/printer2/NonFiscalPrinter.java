/*
 * Lets a plain text printer stand in for a fiscal printer. It renders receipts, shift and daily
 * reports, cash in/out slips, log-in/out notices and transport orders from named templates instead
 * of sending them to fiscal hardware. Each printing method builds a TemplateContext from the shop
 * settings and its own arguments and passes it to printTemplate. There the matching Bundle2 is
 * looked up and run on the Executor, and any NonFiscalException is rewrapped in the exception type
 * the interface method declares. A receipt carries state: beginTransaction creates the data
 * source, the item and package methods change it, and finishReceipt prints and clears it, so calls
 * must come in that order. Card-payment slips, VAT invoices and documents are refused with an
 * exception, and most device queries return fixed values.
 */
package app.printer2;

import app.info.Quad;
import app.print.template.PrintTemplate;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.report.PrefStore;
import app.report.ReportException;
import app.rules.OrderType;
import app.tlv.PaymentProcessException;
import app.tlv.PaymentTerminal.ReceiptFormat;
import app.tlv.PaymentTerminal.ReportData;
import app.tlv.PaymentTerminal.TransactionData;
import coupon.Coupon;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.PrinterFactory;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.LinePrinter;
import fiscal.printer2.PrintLine;
import fiscal.printer2.PrinterControl;
import fiscal.printer2.PrinterException;
import fiscal.printer2.PrinterModel;
import fiscal.printer2.ReceiptInfo;
import fiscal.printer2.ReceiptItemInfo;
import fiscal.printer2.ReportSource;
import fiscal.settings.FiscalSettings;
import item.Item;
import item.ItemProcessingException;
import item.TransportOrder;
import service.Bundle2;
import service.Executor;

import java.util.ArrayList;
import java.util.HashMap;

public class NonFiscalPrinter implements FiscalPrinter {

	/**
	 * Runs the text bundles in printTemplate; openDrawer also calls prepare on it.
	 */
	private final Executor printer;
	/**
	 * The constructor always sets this to true, so printTemplate takes the Bundle2 branch and
	 * openDrawer calls prepare.
	 */
	private final boolean textMode;

	private final FiscalSettings shop;

	private final HashMap<String, PrintTemplate> systemFormats;
	/**
	 * Bundle2 text formats keyed by template name, for example "FiscalReceipt". A name missing
	 * from this map makes printTemplate throw.
	 */
	private final HashMap<String, Bundle2> textFormats;
	/**
	 * The receipt being built. The item, package and storno methods act on this field, not on
	 * their Receipt parameter, and throw PrinterException while it is null.
	 */
	private ReceiptDataSource receipt = null;
	/**
	 * Holds zero to three shop address lines from preferences, in the order AddLine1, AddLine2,
	 * AddLine3. They are passed to each new ReceiptDataSource.
	 */
	private final String[] addressLines;
	private final TemplatePrinter config = null;
	/**
	 * Read from preferences, defaulting to false, and passed to each ReceiptDataSource along with
	 * vatLetterOnReceipt.
	 */
	private final boolean printLineDiscount;
	private final boolean vatLetterOnReceipt;

	/**
	 * Each address line is read on its own, and a ReportException only drops that line. For
	 * example, if AddLine2 fails, the array holds AddLine1 and AddLine3 as two entries, and the
	 * third line moves up to index 1.
	 */
	NonFiscalPrinter(Executor printer, HashMap<String, Bundle2> hashMap, PrefStore reader, FiscalSettings fiscalSettings) {
		this.printer = printer;
		this.textMode = true;
		this.shop = fiscalSettings;
		this.systemFormats = new HashMap<>();
		this.textFormats = hashMap;
		ArrayList<String> lines = new ArrayList<>();
		String addr;
		try {
			addr = reader.readString("AddLine1");
			lines.add(addr);
		} catch (ReportException e1) {
		}
		try {
			addr = reader.readString("AddLine2");
			lines.add(addr);
		} catch (ReportException e1) {
		}
		try {
			addr = reader.readString("AddLine3");
			lines.add(addr);
		} catch (ReportException e1) {
		}
		// Converts the collected lines into the fixed array that every receipt shares.
		this.addressLines = lines.toArray(new String[lines.size()]);
		this.printLineDiscount = reader.readBooleanOr("PrintLineDiscount", false);
		this.vatLetterOnReceipt = reader.readBooleanOr("VatLetterOnReceipt", false);
	}

	/**
	 * Builds the refusal text (in Polish) used by the unsupported methods, naming the kind of
	 * printout. It says the printer cannot print that while set up as the fiscal printer, and that
	 * the program should send such printouts to the proper printer.
	 */
	private String unsupportedPrintMessage(String objectName) {
		return "Ta drukarka nie obsługuje wydruku " + objectName + " będąc ustawiona jako drukarka fiskalna. "
				+ "Należy tak skonfigurować program, aby te wydruki były realizowane przez właściwą drukarkę, a nie przez sterownik drukarki fiskalnej.";
	}

	/**
	 * Looks up the template by fileName and prints dataSource with it. A missing name throws
	 * NonFiscalException naming the file; in text mode the name is "Txt" + fileName + ".xml". A
	 * TemplateException is rethrown as NonFiscalException, keeping its message and cause.
	 */
	private void printTemplate(TemplateContext dataSource, String fileName) throws NonFiscalException {
		try {
			if (!textMode) {
				PrintTemplate template = systemFormats.get(fileName);
				if (template != null) {
					config.print(template, dataSource, 1, false, false);
				} else {
					throw new NonFiscalException("Brak formatu wydruku systemowego o nazwie: " + fileName + ".xml");
				}
			} else {
				Bundle2 bundle = textFormats.get(fileName);

				if (bundle != null) {
					printer.execute(bundle, dataSource, null);
				} else {
					throw new NonFiscalException("Brak formatu wydruku tekstowego o nazwie: " + "Txt" + fileName + ".xml");
				}
			}
		} catch (TemplateException e) {
			throw new NonFiscalException(e.getMessage(), e);
		}
	}

	@Override
	public void initialize() {
	}

	@Override
	public int getCharsPerLine() {
		return 0;
	}

	@Override
	public int getDefaultWidth() {
		// Delegates to getCharsPerLine, so both report 0.
		return getCharsPerLine();
	}

	@Override
	public void printPlnPayment(Cashier cashier, String posName, Decimal cash, String header, String footer) throws PrinterException {
		// Wraps the cash amount in a single PLN Payment with rate Amounts.ONE and prints it
		// through printPaymentWithMethods, whose ReceiptFields flag is true. printPaymentPln
		// builds the same payment but goes through printSale, where the flag is false.
		printPaymentWithMethods(cashier, posName, header, footer,
				new Payment[]{PrinterFactory.createSession("", "zł", "PLN", true, cash, Amounts.ONE, cash)});
	}

	@Override
	public void printCashierReport(ReceiptInfo info) throws PrinterException {
		try {
			// The shift report is built from the shop settings and the ReceiptInfo, then printed
			// with the "FiscalCashierReport" template.
			ShiftReportSource ds = new ShiftReportSource(shop, info);
			printTemplate(ds, "FiscalCashierReport");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public void printFiscalReportByNumbers(int position, int fontType, ReportType mode) {
	}

	@Override
	public Receipt beginTransaction(Cashier cashier, String posName, String header, boolean longHeader, Flight flight, Callback callback, String operator) {
		// Stores the new data source in the receipt field and returns it. Any receipt already open
		// is replaced without being printed.
		return receipt = new ReceiptDataSource(shop, cashier, posName, header, longHeader, flight, this.addressLines, printLineDiscount, vatLetterOnReceipt);
	}

	@Override
	public void printTransactionReceipt(TransactionData transaction, boolean copy) throws PaymentProcessException {
		// Card-payment slips are refused with PaymentProcessException. printLines,
		// printCancellation, printCopy, printSummary, printZReport, printLastTransaction and
		// displayText refuse in the same way.
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public Receipt beginReceipt(Cashier cashier, String posName, String header, FiscalSettings fiscalSettings, String sellerOrBuyerId, String fiscalReceipt, CalendarDate saleDate, Address seller, Address buyer, String payment, InvoiceInfo receipt, Callback callback) throws PrinterException {
		// VAT invoices are refused with PrinterException, as are printRecord, queryStatus and
		// endReceipt.
		throw new PrinterException(unsupportedPrintMessage("faktur VAT"));
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void printPreliminaryBill(ReportSource listener) {
	}

	@Override
	public void printAdvance(Receipt receipt, boolean sign, String text, VatRate vatRate, Decimal amount, Decimal taxAmount) {
	}

	@Override
	public boolean isDisplayAvailable() {
		return false;
	}

	@Override
	public void printItem(Receipt receipt, String name, String unit, VatRate vatRate, Decimal quantity, Decimal price, Discount discount, String[] attributes, String code, boolean checksum) throws PrinterException {
		if (this.receipt != null) {
			// Adds the line to the field's data source, which finishReceipt later prints.
			this.receipt.addLine(name, unit, vatRate, quantity, price, discount);
		} else {
			throw new PrinterException("Błąd dodania linii towaru. Paragon nie zainicjowany");
		}
	}

	@Override
	public void printReport(ReportData data, ReceiptFormat format) {
	}

	@Override
	public void operatorLogOff(Cashier cashier, String cashierName) throws PrinterException {
		try {
			// The false flag marks a log-off; operatorLogOn passes true. Both print the
			// "FiscalLogInOut" template.
			LogInReportSource ds = new LogInReportSource(shop, cashier, cashierName, false);
			printTemplate(ds, "FiscalLogInOut");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public void configure(boolean textMode, boolean codePage, String country) {

	}

	@Override
	public void apply(Quad quad) {

	}

	@Override
	public void printAdvanceCopy(Receipt receipt, boolean canceled, String text, FiscalPrinter.VatRate tax, Decimal price, Decimal quantity) {
	}

	@Override
	public void execute(Bundle2 bundle, TemplateContext context, Executor.Checkable checkable) {
	}

	@Override
	public void applyCoupon(Coupon coupon, String couponCode) {
	}

	@Override
	public void printLines(PrintLine[] lines) throws PaymentProcessException {
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void joinFiscalThread() {

	}

	@Override
	public void programVatRates(VatRate[] discounts) {
	}

	@Override
	public void printTransportOrder(TransportOrder.CustomerAddress customer, String orderNumber, String driverName, boolean showCustomer, boolean isUpdate, CalendarDate deliveryDate, OrderType orderType, String customerPhone) throws ItemProcessingException {
		try {
			// All transport-order arguments go into TransportOrderData, and a template failure
			// comes back as ItemProcessingException rather than PrinterException.
			TransportOrderData ds = new TransportOrderData(shop, customer, orderNumber, driverName, showCustomer, isUpdate, deliveryDate, orderType, customerPhone);
			printTemplate(ds, "TransportOrder");
		} catch (NonFiscalException e) {
			throw new ItemProcessingException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public int getMaxLinesCount() {
		// Reports a fixed limit of 1000 lines.
		return 1000;
	}

	@Override
	public void printPeriodicReport(CalendarDate from, CalendarDate to, ReportType type) {
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void printCancellation(TransactionData transactionData, boolean printCopy) throws PaymentProcessException {
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printSale(Cashier cashier, String posName, String header, String footer, Payment[] advance) throws PrinterException {
		try {
			// ReceiptFields gets false here and true in printPaymentWithMethods; both print the
			// "FiscalCashInOut" template.
			ReceiptFields ds = new ReceiptFields(shop, cashier, posName, header, footer, false, advance);
			printTemplate(ds, "FiscalCashInOut");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public void printNonFiscalItems(Acceptable checkReady, PrintLine[] printLines) {
	}

	@Override
	public void printCopy(TransactionData data, boolean eft) throws PaymentProcessException {
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printPaymentWithMethods(Cashier cashier, String posName, String header, String footer, Payment[] advance) throws PrinterException {
		try {
			ReceiptFields ds = new ReceiptFields(shop, cashier, posName, header, footer, true, advance);
			printTemplate(ds, "FiscalCashInOut");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public void print(PrinterModel receiptModel, SaleItem[] list, String docCode, int lang) throws PrinterException {
		// Rejects every document print, naming docCode in the message.
		throw new PrinterException("Ten typ drukarki nie drukuje dokumentów typu " + docCode + ".");
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public void printDailyReport(Payment2[] payments, Cashier cashier, String posName) throws PrinterException {
		try {
			// Only the payments and shop settings reach the daily report; cashier and posName are
			// not used.
			SummaryReportSource ds = new SummaryReportSource(shop, payments);
			printTemplate(ds, "FiscalDailyReport");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public boolean isCashCalculated() {
		return false;
	}

	@Override
	public void printSummary(TransactionData transactionData, boolean printCopy) throws PaymentProcessException {
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public boolean isDepositInFirstLineAllowed() {
		return true;
	}

	@Override
	public FiscalPrinter.DiscountMode getDiscountMode() {
		// Returns the static discount mode of ReceiptDataSource, so the caller gets whatever mode
		// the receipt data source declares.
		return ReceiptDataSource.discountMode;
	}

	@Override
	public boolean isPackageFractionalQuantityAllowed() {
		return true;
	}

	@Override
	public ReceiptItemInfo getShopInfo() {
		return null;
	}

	@Override
	public Callback.NamedId[] getAvailablePaymentTypes() {
		return new Callback.NamedId[0];
	}

	@Override
	public void openDrawer() {
		// The Executor is prepared only in text mode; nothing else happens for the drawer.
		if (textMode) {
			printer.prepare();
		}
	}

	@Override
	public void printPaymentPln(Cashier cashier, String posName, Decimal cash, String header, String footer) throws PrinterException {
		// Sends a single PLN cash payment to printSale; compare printPlnPayment, which goes
		// through printPaymentWithMethods.
		printSale(cashier, posName, header, footer, new Payment[]{PrinterFactory.createSession("", "zł", "PLN", true, cash, Amounts.ONE, cash)});
	}

	@Override
	public void prepare() {

	}

	@Override
	public void closeConnection() {
	}

	@Override
	public byte[] readData(int id) {
		return new byte[0];
	}

	@Override
	public void dispose() {

	}

	@Override
	public void writeData(int idCallback, byte[] data) {
	}

	@Override
	public DeviceStatus getFiscalReport(int flags) {
		// Returns a new NotFiscalPrinterInfo on each call and ignores flags.
		return new NotFiscalPrinterInfo();
	}

	@Override
	public int getReaderCount() {
		return 0;
	}

	@Override
	public void printRecord(Receipt receipt, String lineOfBusiness, String cashier, VatRate workstationId, Decimal price, Decimal receiptId, Discount orderDate, String[] itemNo, String transactionType) throws PrinterException {
		throw new PrinterException(unsupportedPrintMessage("faktur VAT"));
	}

	@Override
	public int getMaxLength() {
		return 0;
	}

	@Override
	public void handleItem(Item item) {
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	@Override
	public void operatorLogOn(Cashier cashier, String userId) throws PrinterException {
		try {
			LogInReportSource ds = new LogInReportSource(shop, cashier, userId, true);
			printTemplate(ds, "FiscalLogInOut");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public boolean isAvailable(int report) {
		return false;
	}

	@Override
	public StringPair getDeviceVersion() {
		return new StringPair() {
			@Override
			public String getFirst() {
				return "";
			}

			@Override
			public String getSecond() {
				return "";
			}
		};
	}

	@Override
	public void startFiscalThread() {

	}

	@Override
	public int getBatchNumber() {
		return 0;
	}

	@Override
	public PrintResult queryStatus(PrinterModel printerModel, SaleItem[] items, boolean copy) throws PrinterException {
		throw new PrinterException(unsupportedPrintMessage("faktur VAT"));
	}

	@Override
	public boolean isOnline2() {
		return false;
	}

	@Override
	public void notifyItemChanged(int index, String name, String cashier) {
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public PrintResult finishReceipt(Receipt receipt, Decimal privateDiscount, Discount volumeDiscount, SaleItem[] termsOfSale, AdditionalInfo[] taxInfo) throws PrinterException {
		// A receipt must have been opened by beginTransaction.
		if (this.receipt == null) {
			throw new PrinterException("Błąd wydruku zakończenia paragonu. Paragon nie zainicjowany.");
		}
		// The closing amounts, terms and tax info are loaded into the data source before the
		// template reads it.
		this.receipt.load(privateDiscount, volumeDiscount, termsOfSale, taxInfo);
		try {
			printTemplate(this.receipt, "FiscalReceipt");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku paragonu na drukarce niefiskalnej", e);
		}
		// The field is cleared only after a successful print. If printing throws, the receipt
		// stays open and can be finished again or cancelled.
		this.receipt = null;
		return PrinterFactory.createReport();
	}

	@Override
	public void cancelReceipt() {
		// Drops the open receipt without printing anything.
		receipt = null;
	}

	@Override
	public void setListener(LinePrinter listener) {
	}

	@Override
	public boolean isReceiptOpen() {
		// A receipt is open between beginTransaction and finishReceipt/cancelReceipt.
		return receipt != null;
	}

	@Override
	public void printTotalCash() {

	}

	@Override
	public void printSubTotal() {
	}

	@Override
	public void stornoRecItem(Receipt receipt, String lineOfBusiness, String cashier, VatRate tax, Decimal qty, Decimal net, Discount discount) throws PrinterException {
		if (this.receipt != null) {
			// Delegates to removeLine on the open receipt with the arguments in the order
			// received.
			this.receipt.removeLine(lineOfBusiness, cashier, tax, qty, net, discount);
		} else {
			throw new PrinterException("Błąd usunięcia linii towaru. Paragon nie zainicjowany");
		}
	}

	@Override
	public void printRecPackage(Receipt receipt, String name, Decimal quantity, Decimal price, Discount discount) throws PrinterException {
		if (this.receipt != null) {
			this.receipt.addPackage(name, quantity, price, discount);
		} else {
			throw new PrinterException("Błąd dodania linii opakowania. Paragon nie zainicjowany.");
		}
	}

	@Override
	public boolean isZeroTotalizersAllowed() {
		return false;
	}

	@Override
	public void feedPaper(int lineCount) {
	}

	@Override
	public void printZReport(TransactionData transactionData, boolean printCopy) throws PaymentProcessException {
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public void printLastTransaction(TransactionData transactionData, boolean printCopy) throws PaymentProcessException {
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public boolean isDepositAsOnlyItemAllowed() {
		return true;
	}

	@Override
	public boolean isSpecialMode() {
		return false;
	}

	@Override
	public boolean isDepositReturnedInFirstLineAllowed() {
		return true;
	}

	@Override
	public void printCashStatus(CashStatusReport report) throws PrinterException {
		try {
			// The cash status goes into a CustomReportSource of type htCustomReport and is printed
			// with the "FiscalCustomReport" template.
			CustomReportSource ds = new CustomReportSource(shop, report, CustomReportSource.ReportType.htCustomReport);
			printTemplate(ds, "FiscalCustomReport");
		} catch (NonFiscalException e) {
			throw new PrinterException("Błąd wydruku na drukarce niefiskalnej", e);
		}
	}

	@Override
	public void displayMessage(String text, boolean dupl) {
	}

	/**
	 * Device status for a printer that keeps no fiscal memory. Every is* flag is false, every
	 * count is 0, cash is zero, work mode is TRAINING and the device type is "Not fiscal printer".
	 */
	private class NotFiscalPrinterInfo implements DeviceStatus {

		@Override
		public String getUniqueNumber() {
			return "";
		}

		@Override
		public boolean isInvoiceCount() {
			return false;
		}

		@Override
		public boolean isWorkMode() {
			return false;
		}

		@Override
		public int getReceiptFinishedCount() {
			return 0;
		}

		@Override
		public Decimal getCash() {
			return Amounts.ZERO;
		}

		@Override
		public boolean isVersionInfo() {
			return false;
		}

		@Override
		public int getInvoiceCount() {
			return 0;
		}

		@Override
		public String getFirmwareVersion() {
			return "";
		}

		@Override
		public boolean isCash() {
			return false;
		}

		@Override
		public boolean isUniqueNumber() {
			return false;
		}

		@Override
		public boolean isReceiptCount() {
			return false;
		}

		@Override
		public boolean isTotalizersFV() {
			return false;
		}

		@Override
		public boolean isReceiptFinishedCount() {
			return false;
		}

		@Override
		public boolean isReportCount() {
			return false;
		}

		@Override
		public int getReceiptCount() {
			return 0;
		}

		@Override
		public Payment2[] getTotalizers() {
			return new Payment2[0];
		}

		@Override
		public Payment2[] getTotalizersFV() {
			return new Payment2[0];
		}

		@Override
		public int getExtraCount() {
			return 0;
		}

		@Override
		public DocumentMode getWorkMode() {
			return DocumentMode.TRAINING;
		}

		@Override
		public boolean isRamClearCount() {
			return false;
		}

		@Override
		public boolean isTotalizers() {
			return false;
		}

		@Override
		public String getDeviceType() {
			return "Not fiscal printer";
		}

		@Override
		public int getRamClearCount() {
			return 0;
		}

		@Override
		public int getReportCount() {
			return 0;
		}

		@Override
		public boolean isPending() {
			return false;
		}
	}

	@Override
	public void setOwner(PrinterControl control) {
	}

	@Override
	public void setClock(CalendarDate date) {

	}

	@Override
	public void displayText(String[] lines, String wordWrap) throws PaymentProcessException {
		throw new PaymentProcessException(unsupportedPrintMessage("pokwitowań kart płatniczych"));
	}

	@Override
	public int getPaperLength() {
		return 0;
	}

	@Override
	public void endReceipt(Receipt receipt, Decimal amountPaid, Discount overallTaxStr, SaleItem[] vat, AdditionalInfo[] additional) throws PrinterException {
		throw new PrinterException(unsupportedPrintMessage("faktur VAT"));
	}

	@Override
	public CalendarDate getClock() {
		// Returns the current time from DateUtils.now, since the device has no clock of its own.
		return DateUtils.now();
	}

	@Override
	public int getCount2() {
		return 0;
	}

	@Override
	public void stornoRecPackage(Receipt receipt, String lineOfBusiness, Decimal workstationId, Decimal orderDate) throws PrinterException {
		if (this.receipt != null) {
			// Removes a package line from the open receipt and throws if none is open.
			this.receipt.removePackage(lineOfBusiness, workstationId, orderDate);
		} else {
			throw new PrinterException("Błąd usunięcia linii opakowania. Paragon nie zainicjowany.");
		}
	}
}
