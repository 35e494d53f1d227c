/*
 * Base for fiscal printer drivers: it reads printing options from configuration once, in the
 * constructor, and gives default answers for operations a device lacks, mostly by throwing
 * PrinterException or returning zero or false. It also holds shared helpers for cashier names,
 * amount lines, discounts and printer clock correction. Template printing runs from execute
 * through buildLines and buildLine: substituteTags and substituteVariable expand @TL/@TR/@TC tags,
 * processFormatTags strips format tags, and the lines pass to printNonFiscalItems and then
 * printPlainText, which a subclass must override for anything to print. copyName, pageFooter and
 * boldText are fields, so values set while building one copy are read by later steps of the same
 * copy. ItemRegister keeps pending receipt lines and payments and merges entries whose name and
 * price match.
 */
package fiscal.printer2;

import app.info.CardIssueException;
import app.info.Quad;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.report.PrefStore;
import app.report.ReportException;
import app.rules.OrderType;
import app.tlv.PaymentProcessException;
import comm.CommPort;
import coupon.Coupon;
import coupon.CouponException;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.LogTarget;
import io.printer.connection.Loggers;
import item.TransportOrder;
import item.ItemProcessingException;
import item.Item;
import item.KitchenOrderException;
import item.OrderException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;
import service.Bundle2;
import service.Entry;
import service.Executor;

abstract public class AbstractFiscalPrinter implements FiscalPrinter {

	protected PrinterControl owner;
	/**
	 * Never null after construction: the constructor installs either a "PRN"-prefixed wrapper of
	 * the given logger or a ConsoleLogger.
	 */
	protected AppLogger logger = null;

	/**
	 *	Pozycje paragonu do wydrukowania
	 */
	protected ItemRegister pendingLines = new ItemRegister();

	/**
	 *	Płatności
	 */
	protected ItemRegister pendingTotals = new ItemRegister();

	/**
	 *	Bieżąca (aktywna) transakcja
	 */
	protected Receipt currentTransaction = null;

	/**
	 *	Czy mamy synchronizować czasy na drukarce
	 */
	protected boolean timeSyncEnabled = true;

	/**
	*  Wiersze adresowe nagłówka (z konfiguracji)
	*/
	final protected String[] addressLines = new String[6];

	/**
	 *	Listener wydrukowanych linii
	 */
	protected LinePrinter listener = new NullListener();

	/**
	 * Set by buildLines to the bundle's PageFooter entry, which is printed after all other
	 * sections. It is reset to null at the start of each copy.
	 */
	protected Entry pageFooter = null;

	/*
	 * Dla szablonu
	 */
	protected int pageNumber = 1;
	/**
	 * Name of the copy being built, taken from bundle.getNames() in buildLines. Template fields
	 * read it through the CopyName variable.
	 */
	protected String copyName = "";

	/**
	 *	Flaga opcji tekstu pogrubionego
	 */
	protected boolean boldText = false;
	/**
	 * Communication port driver handed to the constructor; stored unchanged.
	 */
	protected final CommPort context;
	protected final boolean longNameOnReceipt;
	protected final boolean vatLetterOnReceipt;
	protected final boolean dispNoOnReceipt;
	/**
	 * 0 means no limit of its own: buildAmountLine then uses the full field width, and a larger
	 * value is capped to that width.
	 */
	protected final int maxNameLength;
	protected final boolean printBarcodeSystemNo;
	protected final boolean vatInvoiceSignature;

	/**
	 *	Format imienia kasjera na wydrukach
	 */
	protected final ItemType cashierNameMode;
	protected final boolean printNipOnCashier;
	protected final boolean printLineDiscount;
	protected final boolean printTransactionsOnSpReport;
	/**
	 * Part after the colon of the "Port" setting: "X:COM3" gives "COM3". A value with no colon, or
	 * with more than one, is kept whole because split must give exactly two parts.
	 */
	protected final String port;
	protected boolean fiscalOnLineByPrinter;
	protected final String printLineDescription;
	protected final boolean printResetCustomReport;
	protected final boolean showPackagesOnDisplay;
	protected final boolean emarClearPrinterTotalizers;
	protected String printLineDiscountMode;
	/** Custom data given with the invoice begin (beginReceipt): its payment-form text, read at the invoice's end. */
	protected String invoiceCustomData;
	protected final boolean printCashierLogins;
	protected final boolean printMarkup;
	protected final boolean orderNumberLimit;
	protected final String cashierShiftReportType;
	/**
	 * Not final so the constructor's fallback can assign it after a failed parse.
	 */
	protected CutterMode cutterMode;
	protected boolean printerInfoOnInvoice;
	protected final boolean scoMode;
	protected final boolean printBdo;
	protected final int invoiceNumber;
	protected final String imgHeader;
	protected final String imgFooter;
	/**
	 * Read from ReceiptLineVerificationLevel; falls back to FULL when the setting names no
	 * constant.
	 */
	protected VerificationLevel receiptLineVerificationLevel;
	protected final String receiptShopNumber;

	/**
	 * Reads every option once, with the defaults given here, into fields. cfg supplies the
	 * printing options and cfgCommPort only the port name.
	 */
	protected AbstractFiscalPrinter(PrefStore cfg, PrefStore cfgCommPort, AppLogger logger, CommPort portDriver) {
		// A missing logger is replaced by ConsoleLogger, so later logging calls need no null
		// checks.
		this.logger = (logger != null) ? Loggers.createPrefixed("PRN", logger) : new ConsoleLogger();
		this.context = portDriver;
		this.longNameOnReceipt = cfg.readBooleanOr("LongNameOnReceipt", false);
		this.vatLetterOnReceipt = cfg.readBooleanOr("VatLetterOnReceipt", true);
		this.dispNoOnReceipt = cfg.readBooleanOr("DispNoOnReceipt", false);
		this.maxNameLength = cfg.readIntOr("MaxNameLength", 0);
		this.printBarcodeSystemNo = cfg.readBooleanOr("PrintBarcodeSystemNo", false);
		this.vatInvoiceSignature = cfg.readBooleanOr("VatInvoiceSignature", true);
		this.cashierNameMode = AbstractFiscalPrinter.readCashierNameMode(cfg);
		this.printNipOnCashier = cfg.readBooleanOr("PrintNipNumberOnCashierField", false);
		this.addressLines[0] = cfg.readStringOr("AddLine1", "");
		this.addressLines[1] = cfg.readStringOr("AddLine2", "");
		this.addressLines[2] = cfg.readStringOr("AddLine3", "");
		this.addressLines[3] = cfg.readStringOr("AddLine4", "");
		this.addressLines[4] = cfg.readStringOr("AddLine5", "");
		this.addressLines[5] = cfg.readStringOr("AddLine6", "");
		this.printLineDiscount = cfg.readBooleanOr("PrintLineDiscount", true);
		this.printTransactionsOnSpReport = cfg.readBooleanOr("PrintTransactionsOnSPReport", true);
		// Default "COM1" when the port setting is absent.
		String port = cfgCommPort.readStringOr("Port", "COM1");
		String[] portsplit = port.split(":");
		this.port = portsplit.length == 2 ? portsplit[1] : port;
		this.fiscalOnLineByPrinter = cfg.readBooleanOr("FiscalOnLineByPrinter", true);
		this.printLineDescription = cfg.readStringOr("PrintLineDescription", "NONE");
		this.printResetCustomReport = cfg.readBooleanOr("PrintResetCustomReport", false);
		this.showPackagesOnDisplay = cfg.readBooleanOr("ShowPackagesOnDisplay", true);
		this.emarClearPrinterTotalizers = cfg.readBooleanOr("EmarClearPrinterTotalizers", false);
		this.printLineDiscountMode = cfg.readStringOr("PrintLineDiscountMode", "SEPARATE");
		this.printCashierLogins = cfg.readBooleanOr("PrintCashierLogins", true);
		this.printMarkup = cfg.readBooleanOr("DrukujNarzut", true);
		this.orderNumberLimit = cfg.readBooleanOr("OrderNumberLimit", false);
		this.cashierShiftReportType = cfg.readStringOr("CashierShiftReportType", "BASIC");
		try {
			// toUpperCase lets "Partial" match PARTIAL. Any value outside the enum lands in the
			// catch and gives DISABLED.
			this.cutterMode = CutterMode.valueOf(cfg.readStringOr("CutterMode", "Disabled").toUpperCase());
		} catch (Exception ex) {
			this.cutterMode = CutterMode.DISABLED;
		}
		this.printerInfoOnInvoice = cfg.readBooleanOr("PrinterInfoInvoice", false);
		this.scoMode = cfg.readBooleanOr("SCOMode", false);
		this.printBdo = cfg.readBooleanOr("PrintBDO", false);
		this.invoiceNumber = cfg.readIntOr("InvoiceNumber", 1);
		this.imgHeader = cfg.readStringOr("ImgHeader", "");
		this.imgFooter = cfg.readStringOr("ImgFooter", "");
		try {
			this.receiptLineVerificationLevel = VerificationLevel.valueOf(
					cfg.readStringOr("ReceiptLineVerificationLevel", "FULL").toUpperCase());
		} catch (Exception ex) {
			this.receiptLineVerificationLevel = VerificationLevel.FULL;
		}
		this.receiptShopNumber = cfg.readStringOr("ReceiptShopNumber", "");
	}

	/**
	 *	Składa numer z 5 cyfr numeru kasy i 7 cyfr numeru paragonu
	 */
	public static String formatNumberPair(String first, String second) {
		// Drugim parametrem jest numer paragonu
		int iparagon = 0;
		// Text that does not parse stays 0, so the result is still all digits.
		try {
			iparagon = Integer.valueOf(second);
		} catch (NumberFormatException e) {
		}
		// Pierwszym parametrem jest oznaczenie kasy
		int ikasa = 0;
		try {
			ikasa = Integer.valueOf(first);
		} catch (Exception e) {
		}
		// Example: first "12", second "345" give "00012" + "0000345" = "000120000345" before
		// StringUtils.formatNumber. Non-numeric inputs give all zeros.
		return StringUtils.formatNumber(String.format("%05d%07d", ikasa, iparagon));
	}

	/**
	 * Builds a 15-digit key: 4-digit year, 2-digit month, day fixed at 01, and a 7-digit number.
	 * Month and number that fail to parse become 0. Year fails to parse or is 0 becomes 1.
	 */
	public static String formatDateNumber(String numberP, String monthP, String yearP, String dayP) {
		int year = 0;
		int month = 0;
		int day = 0;
		int number = 0;

		// Miesiąc
		try {
			month = Integer.valueOf(monthP);
		} catch (Exception e) {
		}

		// Numer
		try {
			number = Integer.valueOf(numberP);
		} catch (Exception e) {
		}

		// Dzień jest zawsze 1
		day = 1;
		// Rok
		try {
			year = Integer.valueOf(yearP);
			if (year == 0) {
				year = 1;
			}
		} catch (Exception e) {
			year = 1;
		}

		// Example: number "42", month "3", year "99" give "0099" + "03" + "01" + "0000042" =
		// "009903010000042".
		return String.format("%04d%02d%02d%07d", year, month, day, number);
	}

	/**
	 *	Formatuje nazwisko kasera zgodnie ze zdefiniowanym formatem. Parametry
	 * to format oraz ciąg {imie,nazwisko,identyfikator_bazy,id_zewnetrzne}
	 */
	public static String cashierNameFor(String formatName, FiscalPrinter.Cashier cashier) {
		// When formatName does not name an ItemType constant, valueOf throws and the full-name
		// format is kept.
		ItemType imieSym = ItemType.cnFullName;
		try {
			imieSym = ItemType.valueOf(formatName);
		} catch (Exception e) {
		}

		switch (imieSym) {
		case cnIdentifier:
			return cashier.getName();
		// Full name joins first and family name with a space. With an empty first name only the
		// family name is returned, so there is no leading space.
		case cnFullName:
			if (cashier.getFirstName().length() != 0) {
				return cashier.getFirstName() + " " + cashier.getFamilyName();
			} else {
				return cashier.getFamilyName();
			}
		case cnDbId:
			return cashier.getDbId();
		case cnDbExternalId:
			return cashier.getExternalId();
		}
		return "";
	}

	/**
	 *	Czyta sposób formatowania identyfikatora kasjera
	 */
	public static ItemType readCashierNameMode(PrefStore cfg) {
		// The default is the constant's own name, so an absent setting parses directly.
		String opt = cfg.readStringOr("FullCashierName", ItemType.cnFullName.toString());
		ItemType result;
		try {
			result = ItemType.valueOf(opt);
		} catch (IllegalArgumentException e) {
			// The value is not a constant name: "N" in any case means identifier, and anything
			// else means full name.
			if (opt.equalsIgnoreCase("N"))
				result = ItemType.cnIdentifier;
			else
				result = ItemType.cnFullName;
			// Zapisz stałą nazwę, aby uniknąć jej problemów
			try {
				// Writes the resolved constant name back so the next read parses without this
				// fallback. A RuntimeException while writing is printed and ignored, and the
				// resolved mode is still returned.
				cfg.putString("FullCashierName", result.toString());
			} catch (RuntimeException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}

	/**
	 *	Tworzy linie wydruku na podstawie szablonu
	 */
	private List<PrintLine> buildLines(Bundle2 bundle, TemplateContext templateContext, int si) {
		List<PrintLine> lines = new ArrayList<>();
		// Set before any section is built, so CopyName in every line of this copy resolves to
		// names[si].
		this.copyName = bundle.getNames()[si];
		// Cleared so a footer seen while building an earlier copy is not reused.
		this.pageFooter = null;

		for (Entry e : bundle.getEntries()) {
			List<PrintLine> chunk;
			switch (e.getType()) {
			case Basic:
				// A section whose measured height is 0 is skipped entirely, with no blank lines.
				if (templateContext.measureHeight(e.getName()) == 0)
					continue;
				chunk = this.buildSectionLines(e, -1, templateContext);
				break;
			case PageFooter:
				// Do dodania później
				this.pageFooter = e;
				continue;
			case TableFooter:
				if (templateContext.measureHeight(e.getName()) == 0)
					continue;
				// Built with lineNo 0, so its variables go through formatValue for row 0 instead
				// of the section-level lookup that resolveVariable uses for negative line numbers.
				chunk = this.buildSectionLines(e, 0, templateContext);
				break;
			case TableHeader:
				if (templateContext.measureHeight(e.getName()) == 0)
					continue;
				chunk = this.buildSectionLines(e, -1, templateContext);
				break;
			case TableLine:
				chunk = new ArrayList<>();
				// One pass per row, ai from 0 to height-1. Each pass expands every template line
				// of the entry, so a 2-line template over 3 rows gives 6 lines.
				for (int ai = 0; ai < templateContext.measureHeight(e.getName()); ai++)
					chunk.addAll(this.buildSectionLines(e, ai, templateContext));
				break;
			// Any other entry type adds nothing.
			default:
				continue;
			}
			lines.addAll(chunk);
		}

		if (this.pageFooter != null)
			lines.addAll(this.buildSectionLines(this.pageFooter, -1, templateContext));
		return lines;
	}

	/**
	 *	Tworzy wiersz wydruku
	 */
	private PrintLine buildLine(String cl, String sname, int li, TemplateContext templateContext) {
		// Value tags are expanded before format tags are processed, so @X..@ markers that come
		// from data are also handled.
		String s = this.expandTagsInLine(cl, sname, li, templateContext);
		s = this.processFormatTags(s);
		// An empty result becomes one space, so the line still takes a row on paper.
		if (s.length() == 0)
			s = " ";
		// Width comes from getCharsPerLine, which here is getDefaultWidth (0) unless a subclass
		// overrides it. Bold follows boldText after this line's tags were processed.
		return new PrintLine(this.encodeText(StringUtils.truncate(s, this.getCharsPerLine())), this.boldText,
				this.boldText, false);
	}

	/**
	 *	Tworzy wiersze wydruku sekcji
	 */
	private List<PrintLine> buildSectionLines(Entry entry, int lineNo, TemplateContext templateContext) {
		// Each template value becomes one PrintLine, all built with the same lineNo.
		List<PrintLine> lines = new ArrayList<>();
		for (String l : entry.getValues())
			lines.add(this.buildLine(l, entry.getName(), lineNo, templateContext));
		return lines;
	}

	/**
	 *	Domyślna implementacja zwraca domyślną szerokość wiersza
	 */
	@Override
	public int getCharsPerLine() {
		return this.getDefaultWidth();
	}

	@Override
	public void printPlnPayment(Cashier cashier, String extra, Decimal amount, String description, String fxType)
			throws PrinterException {
		// Wraps the amount in a single PLN payment at rate ONE. printPaymentWithMethods by default
		// calls printPlnPayment back with the chosen payment's value, so a subclass must override
		// one of the two.
		this.printPaymentWithMethods(cashier, extra, description, fxType,
				new Payment[] { PrinterFactory.createSession("", "zł", "PLN", true, amount, Amounts.ONE, amount) });
	}

	@Override
	public void printCashierReport(ReceiptInfo ri) throws PrinterException {
		throw new PrinterException("Na tej drukarce nie jest oprogramowana funkcja printCashierReport()");
	}

	@Override
	public void printFiscalReportByNumbers(int start, int end, ReportType rmode) throws PrinterException {
		throw new PrinterException(MessageBundle.getInstance()
				.getText("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_raportu_fiskalnego_wedlug_numerow"));
	}

	@Override
	public Receipt beginReceipt(Cashier cashier, String saleDesc, String copyTag, FiscalSettings fs,
			String serviceId, String serviceName, CalendarDate forDate, Address addrFrom, Address addrTo, String bank,
			InvoiceInfo invoice, Callback callback) throws PrinterException {
		throw new PrinterException(MessageBundle.getInstance()
				.getText("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	@Override
	public void printAdvance(Receipt rcpt, boolean section7a, String description, VatRate taxRate, Decimal amount,
			Decimal taxValue) throws PrinterException {
		throw new PrinterException("Ta drukarka nie obsługuje wydruku zaliczki");
	}

	@Override
	public void apply(Quad qd) throws CardIssueException {
		throw new CardIssueException("Ta drukarka nie obsługuje wydruku potwierdzenia (rejestracja karty PC-Loyalty)");
	}

	@Override
	public void printAdvanceCopy(Receipt rcpt, boolean section7a, String description, VatRate taxRate, Decimal amount,
			Decimal taxValue) throws PrinterException {
		throw new PrinterException("Ta drukarka nie obsługuje wydruku zaliczki");
	}

	/**
	 *	Domyślna implementacja - printowanie sekcji jako dokumentów niefiskalnych
	 */
	@Override
	public void execute(Bundle2 bundle, TemplateContext templateContext, Executor.Checkable checkReady) throws TemplateException {
		try {
			// One full build-and-print pass per copy name; lines are rebuilt for each copy because
			// CopyName and the footer depend on si.
			for (int si = 0; si < bundle.getNames().length; si++) {
				List<PrintLine> lines = this.buildLines(bundle, templateContext, si);
				Acceptable chk = null;
				if (checkReady != null) {
					// canContinue is the negation of checkReady.isReady(). With no checkReady,
					// null is passed on and printNonFiscalItems does not use it.
					chk = new Acceptable() {
						@Override
						public boolean canContinue() {
							return !checkReady.isReady();
						}
					};
				}
				this.printNonFiscalItems(chk, lines.toArray(new PrintLine[] {}));
			}
		} catch (PrinterException e) {
			throw new TemplateException("Błąd wydruku dokumentu niefiskalnego", e);
		} catch (Throwable e) {
			throw new TemplateException("Błąd wydruku dokumentu niefiskalnego", e);
		}
	}

	@Override
	public void applyCoupon(Coupon coupon, String prefix) throws CouponException {
		throw new CouponException(MessageBundle.getInstance().getText("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_bonow"), false);
	}

	@Override
	public void printLines(PrintLine[] lines) throws PaymentProcessException {
		try {
			// Prints with no readiness check. A PrinterException is turned into
			// PaymentProcessException with only its toString text, without the cause.
			this.printNonFiscalItems(null, lines);
		} catch (PrinterException e) {
			throw new PaymentProcessException(e.toString());
		}
	}

	@Override
	public void joinFiscalThread() throws PrinterException {
		// no-op
	}

	@Override
	public void initialize() throws PrinterException {
		// no-op
	}


	@Override
	public void programVatRates(VatRate[] taxRates) throws PrinterException {
		throw new PrinterException("Na tej drukarce nie jest zaimplementowane programowanie stawek VAT.");
	}

	@Override
	public void printTransportOrder(TransportOrder.CustomerAddress orderType, String orderNumber, String login, boolean f3,
			boolean f4, CalendarDate issueDate, OrderType dbOrderType, String checksum) throws ItemProcessingException {
		throw new ItemProcessingException("Ta drukarka nie obsługuje wydruku zleceń transportu");
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void printSale(Cashier cashier, String extra, String description, String fxType, Payment[] payments)
			throws PrinterException {
		// Only the chosen payment's value is passed on; the other entries in the array are not
		// printed by this default.
		this.printPaymentPln(cashier, extra, this.selectPaymentMethod(payments).getValue(), description, fxType);
	}

	@Override
	public void printNonFiscalItems(Acceptable checkReady, PrintLine[] lines) throws PrinterException {
		// TEXT and EMPTY lines are wrapped to the line width, and each piece is centred when the
		// line asks for it. BARCODE lines pass their text unwrapped. Other types are dropped.
		List<String> lines2 = new ArrayList<>();
		for (PrintLine pl : lines) {
			if (pl.getType() == PrintLine.PrintLineType.TEXT || pl.getType() == PrintLine.PrintLineType.EMPTY) {
				String[] slist = StringUtils.wrapLines(pl.getText(), this.getCharsPerLine());
				if (slist.length != 0) {
					for (String s : slist) {
						if (pl.isCentered())
							s = StringUtils.center(s, this.getCharsPerLine(), ' ');
						lines2.add(s);
					}
				} else {
					// Wrapping that yields no pieces still adds one space line, so empty lines
					// keep their place.
					lines2.add(" ");
				}
			} else if (pl.getType() == PrintLine.PrintLineType.BARCODE) {
				lines2.add(pl.getText());
			}
		}
		// The base printPlainText throws, so this path prints only in subclasses that override it.
		this.printPlainText(lines2.toArray(new String[lines2.size()]), null);
	}

	@Override
	public void printPaymentWithMethods(Cashier cashier, String extra, String description, String fxType,
			Payment[] payMethods) throws PrinterException {
		// Picks the default payment, or the first one, through selectPaymentMethod, which throws
		// on an empty array.
		this.printPlnPayment(cashier, extra, this.selectPaymentMethod(payMethods).getValue(), description, fxType);
	}

	@Override
	public void print(PrinterModel printerModel, SaleItem[] saleItems, String docCode, int lang)
			throws PrinterException {
		throw new PrinterException("Ten typ drukarki nie drukuje dokumentów typu " + docCode + ".");
	}

	/**
	 *	Oblicza wartość pozycji po rabacie według wskazanego sposobu liczenia
	 */
	protected Decimal applyDiscount(Decimal qty, Decimal price, Discount disc, DiscountMode pd) {
		// Returns zero for a mode or discount type not covered by the switches.
		Decimal zero = Amounts.fromInt(0);
		Decimal hundred = Amounts.fromInt(100);
		// The modes differ only in where rounding happens. With qty 3, price 1.05 and a 10% rate:
		// DISCOUNT_IN_PRICE gives unit 0.945→0.95, times 3 = 2.85. DISCOUNT_IN_VALUE_1 gives
		// 3.15×0.9 = 2.835→2.84. DISCOUNT_IN_VALUE_2 gives discount 0.315→0.32, so 3.15−0.32 =
		// 2.83.
		switch (pd) {
		// Policz cenę jednostkową, następnie mnożymy przez ilość.
		case DISCOUNT_IN_PRICE:
			switch (disc.getType()) {
			case NONE:
				return qty.multiply(price).roundHalfUp(2);
			case RATE:
				// The rate percentage becomes a fraction at scale 4, e.g. 10 → 0.1000.
				Decimal x = disc.getValue().divideHalfUp(hundred, 4);
				// The unit price is rounded to 2 places before it is multiplied by the quantity,
				// so rounding error grows with the quantity.
				return qty.multiply(price.multiply(Amounts.fromInt(1).subtract(x)).roundHalfUp(2)).roundHalfUp(2);
			case VALUE:
				// A VALUE discount is a flat amount taken from the rounded line total, the same in
				// every mode.
				return qty.multiply(price).roundHalfUp(2).subtract(disc.getValue());
			}
			return zero;
		// Policz cenę łączną (w wartości), następnie odejmij wartość rabatu.
		case DISCOUNT_IN_VALUE_1:
			Decimal value = qty.multiply(price).roundHalfUp(2).roundHalfUp(2);
			switch (disc.getType()) {
			case NONE:
				return value;
			case RATE:
				Decimal x = disc.getValue().divideHalfUp(hundred, 4);
				return value.multiply(Amounts.fromInt(1).subtract(x)).roundHalfUp(2);
			case VALUE:
				return value.subtract(disc.getValue());
			}
			return zero;
		// Policz cenę łączną (obliczoną na bazie ceny jednostkowej i ilości),
		// następnie odejmij wartość rabatu.
		case DISCOUNT_IN_VALUE_2:
			Decimal value2 = qty.multiply(price).roundHalfUp(2);
			Decimal value3 = value2.roundHalfUp(2);
			switch (disc.getType()) {
			case NONE:
				return value3;
			case RATE:
				// The discount amount is rounded on its own to 2 places and then subtracted,
				// unlike VALUE_1, which rounds the discounted total.
				Decimal rabat = value3.multiply(disc.getValue()).divideHalfUp(hundred, 2);
				return value3.subtract(rabat);
			case VALUE:
				return value3.subtract(disc.getValue());
			}
			return zero;
		}
		return zero;
	}

	protected abstract String encodeText(String text);

	@Override
	public boolean isOnline() {
		return false;
	}

	/**
	 * decimalPoints is used as the target field width for centring, dash lines and blank fill.
	 */
	protected String formatField(String text, int decimalPoints) {
		String output = new String(text);

		// Zastąp standardowe sekwencje
		output = output.replace("$w", "");
		output = output.replace("$i", "");
		output = output.replace("$h", "");
		output = output.replace("$b", "");
		// Hex codes are decoded before $e and $k are turned into the centring marker $c.
		output = this.decodeHexVariables(output).replace("$e", "$c");
		output = output.replace("$k", "$c");

		// Wyśrodkowanie
		if (output.contains("$c")) {
			output = output.replace("$c", "");
			StringBuilder buff2 = new StringBuilder(output);
			while (buff2.length() < decimalPoints) {
				buff2.insert(0, ' ');
				if (buff2.length() < decimalPoints)
					buff2.append(' ');
			}
			output = buff2.toString();
		}

		// Jeśli mamy linię, zrób ją do danej pozycji
		if (output.contains("$l"))
			output = StringUtils.padRight("", decimalPoints, decimalPoints, '-');

		// Jeżeli output jest pusty - zewrzyj do odstępu
		if (output.length() == 0)
			output = StringUtils.padRight("", decimalPoints, decimalPoints, ' ');

		return output;
	}

	/**
	 *	Koryguje zegar drukarki według czasu komputera, jeśli różnica
	 * wynosi co najmniej 2 minuty, a totalizery są zerowe. Przy różnicy
	 * od godziny wzwyż zegar przesuwany jest tylko o godzinę.
	 * @param afterDailyReport - czy wywołano zaraz po raporcie dobowym
	 * (wtedy nie wolno cofać zegara)
	 */
	protected void syncClock(boolean afterDailyReport) throws PrinterException {
		// With syncing off, the device is not queried at all.
		if (!this.timeSyncEnabled)
			return;
		GregorianCalendar cfp = this.getClock().toCalendar();
		GregorianCalendar cpc = new GregorianCalendar();

		boolean timeMoveForward = false;
		// The difference is printer minus PC. A negative value means the printer is behind, so any
		// correction moves it forward.
		long diffMillis = cfp.getTimeInMillis() - cpc.getTimeInMillis();
		if (diffMillis < 0) {
			diffMillis *= -1;
			timeMoveForward = true;
		}

		// Nie zajmujemy się minutowymi wahaniami - przesuwamy
		// zegar tylko od 2 minut rozbieżności
		if (diffMillis < 1000L * 60 * 2) {
			return;
		}

		String messRozniceCzasu = String.format(
				"Wykryto różnicę czasu między PC, a drukarką. Zegar na drukarce zostanie skorygowany. PC: %1$tY-%1$tm-%1$td %1$tH:%1$tM, DF: %2$tY-%2$tm-%2$td %2$tH:%2$tM",
				cpc, cfp);
		logger.log(Level.INFO, messRozniceCzasu);

		// Pobierz status drukarki
		DeviceStatus fr = this.getFiscalReport(20);

		// Each totalizer set is checked only when its flag reports it present. A nonzero gross sum
		// in either set stops the correction with a warning.
		if (fr.isTotalizers()) {
			Decimal total = Amounts.ZERO;
			for (Payment2 tax : fr.getTotalizers()) {
				total = total.add2(tax.getGross());
			}
			if (!total.isZero()) {
				logger.log(Level.WARNING, MessageBundle.getInstance().getText("AFiscalPrinter.Niezerowe_totalizery._Nie_mozna_skorygowac_czasu"));
				return;
			}
		}

		if (fr.isTotalizersFV()) {
			Decimal total = Amounts.ZERO;
			for (Payment2 tax : fr.getTotalizersFV()) {
				total = total.add2(tax.getGross());
			}
			if (!total.isZero()) {
				logger.log(Level.WARNING, MessageBundle.getInstance().getText("AFiscalPrinter.Niezerowe_totalizery._Nie_mozna_skorygowac_czasu"));
				return;
			}
		}

		// Right after a daily report the printer clock may not go back, so a printer ahead of the
		// PC is left alone.
		if (afterDailyReport && cfp.after(cpc)) {
			logger.log(Level.WARNING, MessageBundle.getInstance().getText("AFiscalPrinter.Zaraz_po_raporcie_dobowym_nie_mozna_korygowac_czasu_na_wczesniejszy."));
			return;
		}

		// Example: printer at 10:00 and PC at 12:30 differ by 2.5 h, so the printer is moved to
		// 11:00. Later calls give 12:00, then, at 30 minutes apart, the PC time itself.
		if (diffMillis < 1000 * 60 * 60) {
			this.setClock(DateUtils.fromCalendar(cpc));
		} else {
			// Przy większej różnicy koryguj tylko o godzinę
			logger.log(Level.WARNING, MessageBundle.getInstance().getText("AFiscalPrinter.Czas_na_drukarce_rozni_sie_o_wiecej,_niz_godzine_od_czasu_komputera._Koryguje_czas_na_drukarce_tylko_o_godzine."));
			cfp.add(Calendar.HOUR_OF_DAY, timeMoveForward ? 1 : -1);
			this.setClock(DateUtils.fromCalendar(cfp));
		}
	}

	@Override
	public int getStatus() {
		return this.getDefaultWidth();
	}

	@Override
	public boolean isSpecialMode() throws PrinterException {
		return false;
	}

	protected String substituteVariable(String variable, String sname, int linePos, TemplateContext templateContext) {
		try {
			// Sprawdź string
			if (!variable.startsWith("@") || !variable.endsWith("@"))
				throw new Exception();

			// Rozdziel pola polecenia
			String inner = variable.substring(1, variable.length() - 1);
			// A quoted comma "','" is protected so it is not taken as a field separator, and it is
			// restored before the content is split on '+'.
			inner = inner.replace("','", "@separator@");

			String jfields[] = StringUtils.split(inner, ",");
			// Exactly three comma-separated parts are required: kind, width and content.
			if (jfields.length != 3)
				throw new Exception();

			// Szerokość pola
			int fieldLen = Integer.valueOf(jfields[1].trim());

			// Sformatuj frazy i sklej je, parametr to nazwa albo 'string'
			String fieldVal = "";
			String[] fieldVar = StringUtils.split(jfields[2].trim().replace("@separator@", "','"), "[+]");

			// A single item is either a quoted literal, used without its quotes, or a variable
			// name resolved through resolveVariable.
			if (fieldVar.length == 1) {
				// Stała tekstowa w apostrofach, np. @TL,40,'Nazwa'@
				String zfieldVar = fieldVar[0].trim();
				if (zfieldVar.startsWith("'") && zfieldVar.endsWith("'"))
					fieldVal += zfieldVar.substring(1, zfieldVar.length() - 1);
				else {
					// Nazwa zmiennej, np. @TL,40,Name@
					String temp = this.resolveVariable(templateContext, sname, zfieldVar, linePos);
					fieldVal += temp;
				}
			} else {
				// Lista elementów rozdzielonych '+'
				for (String field : fieldVar) {
					field = field.trim();
					// Obsługa zmiennej lub textu
					if (field.startsWith("'") && field.endsWith("'")) {
						field = field.substring(1, field.length() - 1);
						fieldVal += field;
					} else {
						// Podstaw wartość
						fieldVal += this.resolveVariable(templateContext, sname, field, linePos);
					}
				}
			}

			// Sformatuj resztę
			fieldVal = StringUtils.truncate(fieldVal, fieldLen);
			if (variable.startsWith("@TL")) {
				fieldVal = StringUtils.padRight(fieldVal, fieldLen, fieldLen, ' ');
			} else if (variable.startsWith("@TR")) {
				while (fieldVal.length() < fieldLen)
					fieldVal = " " + fieldVal;
			} else if (variable.startsWith("@TC")) {
				// Centring appends half the free space and then prepends until full. "abcde" in 10
				// gets 2 spaces after and 3 before, so the odd space goes left.
				int blankLen = fieldLen - fieldVal.length();
				if (blankLen > 0) {
					for (int loop = 0; loop < blankLen / 2; loop++)
						fieldVal += " ";
					while (fieldVal.length() < fieldLen)
						fieldVal = " " + fieldVal;
				}
			}
			return fieldVal;
		} catch (Throwable e) {
			String messBladPodstawieniaZmiennejNaWydruku = String.format(
					"Błąd podstawienia zmiennej na wydruku.\nField: %s, Section: %s, LineNo: %d\n%s", variable, sname,
					linePos, e.getMessage());
			logger.logWithCause(Level.SEVERE, messBladPodstawieniaZmiennejNaWydruku, e);
			return "Błąd!";
		}
	}

	/**
	 * Joins the prefix and the message with one space and logs them at FINE.
	 */
	public void logFine(String POczątekLogu, String messLogEntry, int paramAverage) {
		String messLog = POczątekLogu + " " + messLogEntry;
		logger.log(Level.FINE, messLog);
	}

	@Override
	public boolean isCashCalculated() {
		return false;
	}

	protected String getCashierName(FiscalPrinter.Cashier cashier) {
		// Same mapping as cashierNameFor, but driven by the mode read from configuration in the
		// constructor.
		switch (this.cashierNameMode) {
		case cnIdentifier:
			return cashier.getName();
		case cnFullName:
			if (cashier.getFirstName().length() != 0) {
				return cashier.getFirstName() + " " + cashier.getFamilyName();
			} else {
				return cashier.getFamilyName();
			}
		case cnDbId:
			return cashier.getDbId();
		case cnDbExternalId:
			return cashier.getExternalId();
		}
		return "";
	}

	/**
	 *	Generuje nowy odczyt ReceiptHeaderData, domyślna implementacja
	 */
	@Override
	public ReceiptItemInfo getShopInfo() throws PrinterException {
		return new ReceiptHeaderData();
	}

	@Override
	public Callback.NamedId[] getAvailablePaymentTypes() {
		return new Callback.NamedId[] {};
	}

	/**
	 *	Formatuje imię i nazwisko kasjera
	 */
	protected String formatCashierName(Cashier forCashier) {
		// With an empty first name only the family name is returned, so there is no leading space.
		if (forCashier.getFirstName().length() != 0) {
			return forCashier.getFirstName() + " " + forCashier.getFamilyName();
		} else {
			return forCashier.getFamilyName();
		}
	}

	/**
	 *	Domyślna implementacja - jedna płatność w PLN
	 */
	@Override
	public void printPaymentPln(Cashier cashier, String saleDescription, Decimal amount, String printerPort,
			String labelCashConv) throws PrinterException {
		// This method and printSale (the cash-out slip) call each other by default, so at least one
		// of them must be overridden. Otherwise the calls repeat without end.
		this.printSale(cashier, saleDescription, printerPort, labelCashConv, new Payment[] { PrinterFactory
				.createSession("", "zł", "PLN", true, amount, Amounts.ONE, amount) });
	}

	/**
	 * Builds the name part of a sale line: the name padded to a width that leaves room for the VAT
	 * letter and the optional dispenser suffix, which are then appended.
	 */
	protected String buildAmountLine(String namePrefixed, FiscalPrinter.VatRate taxInfo, String extraInfo,
			int quantityWidthMinus, int QTY_AMOUNT_PRICE_WIDTH, char quantityFormat) {
		// Szerokość nazwy: maxNameLength (jeśli ustawiona), nie większa niż
		// szerokość pola
		int firstNameWidth = 0;
		// Example: width 40 and maxNameLength 0 give 40; maxNameLength 50 is capped to 40.
		if (this.maxNameLength > 0) {
			firstNameWidth = this.maxNameLength;
		} else {
			firstNameWidth = QTY_AMOUNT_PRICE_WIDTH;
		}

		if (firstNameWidth > QTY_AMOUNT_PRICE_WIDTH)
			firstNameWidth = QTY_AMOUNT_PRICE_WIDTH;

		// Oblicz stawkę podatkową
		String vatSuffix = "";
		if (this.vatLetterOnReceipt) {
			try {
				// The suffix is a space plus the rate letter, e.g. " A". When the letter cannot be
				// found, " ?" keeps the same length.
				vatSuffix = String.format(" %c", this.getVatLetter(taxInfo));
			} catch (PrinterException ex) {
				vatSuffix = String.format(" ?");
			}
		}

		// "X 7" splits into two words and gives " D7". Input with any other word count is kept
		// whole after " D". When the option is off, nothing is added.
		if (this.dispNoOnReceipt && !extraInfo.isEmpty()) {
			String[] invoiceDetail = StringUtils.split(extraInfo, " ");
			extraInfo = String.format(" D%s", invoiceDetail.length == 2 ? invoiceDetail[1] : extraInfo);
		} else
			extraInfo = "";

		// Example: 40 minus " A" (2) minus " D7" (3) leaves 35 characters for the name.
		firstNameWidth = firstNameWidth - (vatSuffix.length() + extraInfo.length());

		if (this.longNameOnReceipt)
			namePrefixed = StringUtils.padRight(this.encodeText(namePrefixed), firstNameWidth, firstNameWidth,
					quantityFormat);
		else
			namePrefixed = StringUtils.padRight(this.encodeText(namePrefixed), quantityWidthMinus, firstNameWidth,
					quantityFormat);

		// Dodaj stawkę podatkową i numer
		return namePrefixed + vatSuffix + extraInfo;
	}

	@Override
	public byte[] readData(final int address) throws PrinterException {
		return new byte[] {};
	}

	protected String formatNipLine(FiscalPrinter.AdditionalInfo[] info, int QTY_AMOUNT_PRICE_WIDTH,
			boolean prependTitle) {
		String extraInfo = null;
		for (FiscalPrinter.AdditionalInfo ai : info) {
			switch (ai.getType()) {
			case NIP_NUMBER:
				// "NIP " takes 4 characters, so the value is cut to width−4 to keep the line
				// within the width.
				extraInfo = prependTitle ? "NIP " + StringUtils.truncate(ai.getValue(), QTY_AMOUNT_PRICE_WIDTH - 4)
						: StringUtils.truncate(ai.getValue(), QTY_AMOUNT_PRICE_WIDTH);
				break;
			default:
				break;
			}
		}
		// Null when no NIP entry is present; with several, the last one wins.
		return extraInfo;
	}

	@Override
	public void dispose() {
		// Disposing closes the connection through closeConnection.
		this.closeConnection();
	}

	@Override
	public void writeData(final int address, final byte[] data) throws PrinterException {
		// No-op
	}

	@Override
	public abstract DeviceStatus getFiscalReport(int reportType) throws PrinterException;

	/**
	 *	Wybiera płatność oznaczoną jako główna, a w jej braku pierwszą
	 */
	protected Payment selectPaymentMethod(Payment[] payments) throws PrinterException {
		// Fails on an empty array, so callers never get a null payment.
		if (payments.length == 0) {
			throw new PrinterException(MessageBundle.getInstance().getText("AFiscalPrinter.Musi_byc_co_najmniej_jedna_platnosc"));
		}
		Payment selected = null;
		// The first payment marked default wins; without one, the first entry is used.
		for (Payment payment : payments) {
			if (payment.isDefault()) {
				selected = payment;
				break;
			}
		}
		return selected == null ? payments[0] : selected;
	}

	@Override
	public int getReaderCount() {
		return 0;
	}

	@Override
	public void printRecord(Receipt rcpt, String name, String description, VatRate taxRate, Decimal quantity,
			Decimal price, Discount disc, String[] extraLines, String unit) throws PrinterException {
		throw new PrinterException(MessageBundle.getInstance()
				.getText("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	public int getAdditionalTextWidth() {
		return 0;
	}

	@Override
	public int getTimeout() {
		return 0;
	}

	@Override
	public void handleItem(Item order) throws KitchenOrderException {
		throw new KitchenOrderException("Ta drukarka nie obsługuje wydruku zamówień kuchennych");
	}

	protected PrinterException.ErrorInfo createPrinterError(PrinterException.ErrorCode type, int code) {
		return new ErrorDetails(type, code,
				MessageBundle.getInstance().getText("AFiscalPrinter.Abstract_printer_niezidentyfikowany_blad"));
	}

	@Override
	public int getBatchNumber() {
		return 0;
	}

	/**
	 *	Zwraca wartość zmiennej szablonu (dla lineNo < 0 - pole sekcji,
	 * w przeciwnym razie pole wiersza tabeli)
	 */
	protected String resolveVariable(TemplateContext templateContext, String sname, String name, int lineNo) {
		// PageNo and CopyName are checked before the template context, so template data cannot
		// supply other values for them.
		if (name.equals("PageNo")) {
			return String.valueOf(this.pageNumber);
		}
		if (name.equals("CopyName")) {
			return this.copyName;
		}
		// A negative lineNo reads a section-level value; otherwise the value of row lineNo of the
		// table section is formatted.
		if (lineNo < 0) {
			return templateContext.resolveValue(sname, name);
		}
		return templateContext.formatValue(sname, lineNo, 0, name);
	}

	@Override
	public boolean isAvailable(int index) throws PrinterException {
		return false;
	}

	@Override
	public StringPair getDeviceVersion() throws PrinterException {
		return new fiscal.printer2.StringPair("", "");
	}

	/**
	 *	Zamienia sekwencje $xHH na znak o kodzie szesnastkowym HH
	 */
	protected String decodeHexVariables(String text) {
		// Each "$x" plus two hex digits becomes one character built from that byte by new
		// String(byte[]), which uses the platform default charset.
		String output = new String(text);
		int searchFrom = 0;
		while (true) {
			int pos = output.indexOf("$x", searchFrom);
			if (pos == -1) {
				return output;
			}
			try {
				String hex = output.substring(pos + 2, pos + 4);
				byte code = (byte) (Integer.valueOf(hex, 16).intValue() & 0xff);
				// replace changes every identical occurrence at once, so a repeated code is
				// handled in one pass.
				output = output.replace("$x" + hex, new String(new byte[] { code }));
			} catch (NumberFormatException e) {
				// Nieprawidłowy kod - pomiń i szukaj dalej
				searchFrom = pos + 2;
			}
		}
	}

	@Override
	public void prepare() {
	}

	@Override
	public int getCount2() {
		return 0;
	}

	@Override
	public PrintResult queryStatus(PrinterModel printerModel, SaleItem[] saleItems, boolean copy)
			throws PrinterException {
		throw new PrinterException(MessageBundle.getInstance()
				.getText("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	/**
	 *	Wiersz z tekstem wyrównanym do lewej i wartością do prawej
	 */
	public String padRightText(String left, String right, int width) {
		// Example: width 20 with "Suma" and "12,50": the right text keeps 5 characters and the
		// left is padded to 15, so the line is 20 characters before encoding.
		String rightText = StringUtils.truncate(right, width);
		return this.encodeText(StringUtils.padRight(left, width - rightText.length(), width - rightText.length(), ' ')
				+ rightText);
	}

	@Override
	public boolean isOnline2() {
		return false;
	}

	@Override
	public void notifyItemChanged(int number, String login, String description) throws OrderException {
		throw new OrderException("Ta drukarka nie obsługuje wydruku numeru zamówienia");
	}

	/**
	 *	Wiersz z nazwą oraz kolumnami o szerokości 7 i 11 znaków
	 */
	public String formatTransportLine(String name, String middle, String right, int width) {
		// The two right columns take 7 + 11 = 18 characters; at width 40 the name gets 22.
		int nameWidth = width - 18;
		String line = StringUtils.padRight(name, nameWidth, nameWidth, ' ');
		String middleText;
		if (middle.length() > 7) {
			// A middle text longer than 7 becomes its first 3 characters plus "...", 6 characters,
			// padded on the left to 7.
			middleText = StringUtils.padLeft(middle.substring(0, 3) + "...", 7, ' ');
		} else {
			middleText = StringUtils.padLeft(middle, 7, ' ');
		}
		line = line + StringUtils.truncate(middleText, 7);
		String rightText;
		if (right.length() > 11) {
			// A right text longer than 11 becomes its first 7 characters plus "...", 10
			// characters, padded on the left to 11.
			rightText = StringUtils.padLeft(right.substring(0, 7) + "...", 11, ' ');
		} else {
			rightText = StringUtils.padLeft(right, 11, ' ');
		}
		return this.encodeText(line + StringUtils.truncate(rightText, 11));
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public void setListener(LinePrinter listener) {
		// Replaces the default NullListener that is set at construction.
		this.listener = listener;
	}

	public void printPlainText(String[] lines, String docName) throws PrinterException {
		// Every default printing path (execute, printLines, printNonFiscalItems, displayText,
		// printAdditionalTexts) ends here, so it must be overridden for any of them to print.
		throw new PrinterException("Ta drukarka nie obsługuje wydruku dokumentu");
	}

	/**
	 *	Drukuje teksty dodatkowe i marketingowe
	 */
	public void printAdditionalTexts(FiscalPrinter.AdditionalInfo[] info) throws PrinterException {
		// getAdditionalTextWidth returns 0 here, so nothing prints unless a subclass gives a
		// width.
		if (this.getAdditionalTextWidth() == 0) {
			return;
		}
		String text = new String();
		for (FiscalPrinter.AdditionalInfo ai : info) {
			if (ai.getType().equals(FiscalPrinter.AdditionalInfo.PrintLineType.ADDITIONAL_TEXT)
					|| ai.getType().equals(FiscalPrinter.AdditionalInfo.PrintLineType.MARKETING_TEXT)) {
				// Each additional or marketing text is joined after a newline, so the combined
				// text starts with "\n".
				text = text + "\n" + ai.getValue();
			}
		}
		if (text.length() == 0) {
			return;
		}
		this.printPlainText(StringUtils.wrapLines(text, this.getAdditionalTextWidth()), null);
	}

	@Override
	public boolean isReady() throws PrinterException {
		return false;
	}

	/**
	 *	Podstawia wszystkie znaczniki zaczynające się od tag (do zamykającego '@')
	 */
	protected void substituteTags(StringBuilder line, String tag, String sname, int lineNo, TemplateContext templateContext) {
		// Repeats until no occurrence of the tag is left, handling the leftmost one each time.
		while (line.toString().contains(tag)) {
			int start = line.indexOf(tag);
			int pos = start + 1;
			String field;
			// Scans from the tag onward to the next '@'; the field then spans from the tag's own
			// '@' to that closing '@' inclusive.
			while (true) {
				if (pos >= line.length()) {
					field = "";
					break;
				}
				char ch = line.charAt(pos);
				pos++;
				if (ch == '@') {
					field = line.substring(start, pos);
					break;
				}
			}
			// With no closing '@' the bare tag is passed on. substituteVariable rejects it and
			// returns "Błąd!", which replaces the tag, so the loop moves on.
			if (field.length() == 0) {
				field = tag;
			}
			String value = this.substituteVariable(field, sname, lineNo, templateContext);
			// The tag is removed and the value inserted at the same spot; a longer or shorter
			// value moves the rest of the line.
			line.delete(start, start + field.length());
			line.insert(start, value);
		}
	}

	protected String expandTagsInLine(String text, String sname, int lineNo, TemplateContext templateContext) {
		StringBuilder line = new StringBuilder(text);
		// Kinds are handled in turn, left-aligned first, then right, then centred.
		this.substituteTags(line, "@TL,", sname, lineNo, templateContext);
		this.substituteTags(line, "@TR,", sname, lineNo, templateContext);
		this.substituteTags(line, "@TC,", sname, lineNo, templateContext);
		return line.toString();
	}

	/**
	 *	Usuwa znaczniki formatowania (@XB@ włącza, @XN@ wyłącza pogrubienie)
	 * i zamienia znaczniki @HHH@ na znak o podanym kodzie szesnastkowym
	 */
	protected String processFormatTags(String text) {
		// The text is encoded first, so the tags below are matched in the encoded text.
		String output = this.encodeText(text);
		// boldText persists across lines: @XB@ turns it on for this line and later ones until a
		// line has @XN@. With both in one line, @XN@ is checked first, so bold ends on.
		if (output.contains("@XN@")) {
			this.boldText = false;
			output = output.replace("@XN@", "");
		}
		if (output.contains("@XC@")) {
			output = output.replace("@XC@", "");
		}
		if (output.contains("@XD@")) {
			output = output.replace("@XD@", "");
		}
		if (output.contains("@XB@")) {
			this.boldText = true;
			output = output.replace("@XB@", "");
		}
		if (output.contains("@XR@")) {
			output = output.replace("@XR@", "");
		}
		if (output.contains("@XL@")) {
			output = output.replace("@XL@", "");
		}
		if (output.contains("@XP@")) {
			output = output.replace("@XP@", "");
		}
		if (output.contains("@XW@")) {
			output = output.replace("@XW@", "");
		}
		if (output.contains("@XS@")) {
			output = output.replace("@XS@", "");
		}
		// These two codes are removed outright instead of being turned into characters by the loop
		// below.
		if (output.contains("@H1B@") || output.contains("@H6D@")) {
			output = output.replace("@H1B@", "").replace("@H6D@", "");
		}
		// Each "@H" + two hex digits + "@" is five characters, replaced by the one character with
		// that code.
		while (output.contains("@H")) {
			StringBuilder buff = new StringBuilder(output);
			int pos = output.indexOf("@H");
			char ch = (char) Integer.valueOf(output.substring(pos + 2, pos + 4), 16).intValue();
			buff.delete(pos, pos + 5);
			buff.insert(pos, ch);
			output = buff.toString();
		}
		return output;
	}

	@Override
	public boolean isDisplayAvailable() {
		return false;
	}

	/**
	 *	Sprawdza, czy podana transakcja jest bieżącą transakcją
	 */
	protected void checkTransaction(Receipt rcpt) throws PrinterException {
		// A null receipt passes; any other must be the very object held in currentTransaction,
		// compared by identity.
		if (rcpt == null) {
			return;
		}
		if (rcpt != this.currentTransaction) {
			throw new PrinterException(MessageBundle.getInstance().getText("AFiscalPrinter.Nieprawidlowa_transakcja"),
					this.createPrinterError(PrinterException.ErrorCode.OPERATION_NOT_POSSIBLE, 0));
		}
	}

	protected abstract char getVatLetter(VatRate taxRate) throws PrinterException;

	@Override
	public void setOwner(PrinterControl owner) {
		this.owner = owner;
	}

	@Override
	public abstract void setClock(CalendarDate date) throws PrinterException;

	@Override
	public void displayText(String[] lines, String docName) throws PaymentProcessException {
		try {
			// The document name is passed through, and a printer error becomes
			// PaymentProcessException with its cause kept.
			this.printPlainText(lines, docName);
		} catch (PrinterException e) {
			throw new PaymentProcessException(e.getMessage(), e);
		}
	}

	@Override
	public int getDefaultWidth() {
		return 0;
	}

	/** No practical limit on a receipt's lines, as the ESC/POS driver answers. */
	@Override
	public int getMaxLinesCount() {
		return 1000;
	}

	@Override
	public void endReceipt(Receipt rcpt, Decimal total, Discount disc, SaleItem[] saleItems,
			AdditionalInfo[] info) throws PrinterException {
		throw new PrinterException(MessageBundle.getInstance()
				.getText("AFiscalPrinter.Ta_drukarka_nie_obsluguje_wydruku_faktury_VAT"));
	}

	@Override
	public abstract CalendarDate getClock() throws PrinterException;

	@Override
	public int getPaperLength() {
		return this.getDefaultWidth();
	}

	/**
	 *	Domyślna implementacja statusu drukarki
	 */
	protected class FiscalReportImpl implements DeviceStatus {

		int transactionCount;
		int lineCount;
		int pageCount;
		int recordCount;
		int subtotalCount;
		int sequence;
		boolean voidedFlag = false;
		boolean cancelled = false;
		boolean zeroFlag = false;
		boolean totalized = false;
		boolean dailyFlag = false;
		boolean printedFlag = false;
		boolean reset = false;
		boolean closed = false;
		boolean paperOut = false;
		boolean cashDrawer = false;
		boolean dirty = false;
		boolean locked = false;
		Decimal total = Amounts.fromInt(0);
		String text = "";
		String copyText = "";
		DocumentMode reportType = DocumentMode.FISCAL;
		String label = "";
		Payment2[] statusTotals = null;
		Payment2[] statusTotalsCopy = null;

		/**
		 * Both arrays have taxCount slots, null until setTaxItemNet or setTaxItem fills them;
		 * taxId must be below taxCount.
		 */
		FiscalReportImpl(int taxCount, String label) {
			this.statusTotals = new Payment2[taxCount];
			this.statusTotalsCopy = new Payment2[taxCount];
			this.label = label;
		}

		private class VatRateValue implements VatRate {

			private final Decimal value;
			private final boolean flag;

			@Override
			public Decimal getValue() {
				return Amounts.copyOf(this.value);
			}

			@Override
			public boolean isExempt() {
				return this.flag;
			}

			@Override
			public String toString() {
				return String.format("%s/%s", this.value, this.flag);
			}

			@Override
			public char getSymbol() {
				return this.symbol;
			}

			private final char symbol;

			VatRateValue(Decimal maybeTaxItems, boolean isFlag, char sect7a) {
				this.value = Amounts.copyOf(maybeTaxItems);
				this.flag = isFlag;
				this.symbol = sect7a;
			}
		}

		void setTaxItem(int taxId, Decimal taxValue, boolean confirmationFlag, char symbol, Decimal taxItems,
				Decimal amount) {
			// Fills statusTotalsCopy, returned by getTotalizersFV. taxItems becomes the net amount
			// and amount the gross.
			this.statusTotalsCopy[taxId] = new TaxAmount(new VatRateValue(taxValue, confirmationFlag, symbol), taxItems, amount);
		}

		@Override
		public String getFirmwareVersion() {
			return text;
		}

		@Override
		public boolean isInvoiceCount() {
			return cancelled;
		}

		@Override
		public boolean isVersionInfo() {
			return cashDrawer;
		}

		@Override
		public int getReceiptFinishedCount() {
			return lineCount;
		}

		@Override
		public Decimal getCash() {
			return Amounts.copyOf(this.total);
		}

		@Override
		public boolean isUniqueNumber() {
			return paperOut;
		}

		@Override
		public int getReceiptCount() {
			return transactionCount;
		}

		@Override
		public String getUniqueNumber() {
			return copyText;
		}

		@Override
		public boolean isCash() {
			return totalized;
		}

		@Override
		public boolean isWorkMode() {
			return closed;
		}

		@Override
		public boolean isReceiptCount() {
			return voidedFlag;
		}

		@Override
		public boolean isTotalizersFV() {
			// Returns printedFlag; syncClock uses this answer to decide whether to sum
			// getTotalizersFV.
			return printedFlag;
		}

		@Override
		public boolean isPending() {
			return locked;
		}

		@Override
		public boolean isReportCount() {
			return zeroFlag;
		}

		@Override
		public int getInvoiceCount() {
			return pageCount;
		}

		@Override
		public Payment2[] getTotalizersFV() {
			return statusTotalsCopy;
		}

		@Override
		public Payment2[] getTotalizers() {
			return statusTotals;
		}

		@Override
		public int getRamClearCount() {
			return subtotalCount;
		}

		@Override
		public DocumentMode getWorkMode() {
			return reportType;
		}

		@Override
		public boolean isReceiptFinishedCount() {
			return reset;
		}

		@Override
		public boolean isTotalizers() {
			// Returns dailyFlag; syncClock uses this answer to decide whether to sum
			// getTotalizers.
			return dailyFlag;
		}

		@Override
		public String getDeviceType() {
			return label;
		}

		@Override
		public int getExtraCount() {
			return sequence;
		}

		@Override
		public int getReportCount() {
			return recordCount;
		}

		@Override
		public boolean isRamClearCount() {
			return dirty;
		}

		void setTaxItemNet(int taxId, Decimal taxNet, boolean wasReset, char section7a, Decimal taxItemsNet, Decimal amountNet) {
			// Fills statusTotals, returned by getTotalizers; taxItemsNet becomes the net and
			// amountNet the gross.
			this.statusTotals[taxId] = new TaxAmount(new VatRateValue(taxNet, wasReset, section7a), taxItemsNet, amountNet);
		}

		private class TaxAmount implements Payment2 {
			@Override
			public Decimal getGross() {
				return this.gross;
			}

			@Override
			public Decimal getTax() {
				// Tax is derived as gross minus net, e.g. 123.00 − 100.00 = 23.00.
				return this.gross.subtract(this.net);
			}

			@Override
			public VatRate getVatRate() {
				return this.rate;
			}

			TaxAmount(VatRate rate, Decimal net, Decimal gross) {
				this.rate = rate;
				this.net = Amounts.copyOf(net);
				this.gross = Amounts.copyOf(gross);
			}

			private final VatRate rate;
			private final Decimal net;
			private final Decimal gross;

			@Override
			public String toString() {
				return String.format("(%s) Net: %s Brt: %s", this.rate, this.net, this.gross);
			}
		}
	}

	/**
	 *	Rejestr pozycji, łączący pozycje o tej samej nazwie i cenie
	 */
	public class ItemRegister {

		public class RegisterItem {

			public RegisterItem(String itemName, int itemQuantity, Decimal itemPrice, Decimal amount) {
				this.name = itemName;
				this.quantity = itemQuantity;
				this.price = Amounts.copyOf(amount);
				this.amount = Amounts.copyOf(itemPrice);
			}

			public RegisterItem(String itemName, Decimal amount, Decimal itemPrice) {
				this.name = itemName;
				this.quantity = 0;
				this.amount = Amounts.copyOf(amount);
				this.price = Amounts.copyOf(itemPrice);
			}

			/**
			 * Only the amount grows when entries merge; name, quantity and price stay those of the
			 * first entry.
			 */
			public void accumulate(RegisterItem rpi) {
				this.amount = this.amount.add2(rpi.amount);
			}

			/**
			 * With merging on, name and price must match. With it off, the amount must match too;
			 * that case is used only by consumeItem, since addOrMerge does not search then.
			 */
			public boolean matches(RegisterItem rpi) {
				// Porównuj tylko ceny, jeżeli mergeSame
				if (ItemRegister.this.mergeSame)
					return this.name.compareTo(rpi.name) == 0 && this.price.compareTo2(rpi.price) == 0;
				else
					return this.name.compareTo(rpi.name) == 0 && this.price.compareTo2(rpi.price) == 0
							&& this.amount.compareTo2(rpi.amount) == 0;
			}

			public RegisterItem copy() {
				// Utwórz dokładną kopię zawartości
				// Tak, aby nie operować na oryginale
				return new RegisterItem(this.name, this.quantity, this.amount, this.price);
			}

			public Decimal getAmount() {
				return Amounts.copyOf(amount);
			}

			public String getName() {
				return new String(this.name);
			}

			public int getQuantity() {
				return this.quantity;
			}

			public Decimal getPrice() {
				return Amounts.copyOf(price);
			}

			/**
			 * Line total is amount × price.
			 */
			public Decimal getTotal() {
				return Amounts.copyOf(this.amount.multiply(this.price));
			}

			private Decimal amount = Amounts.ZERO;
			private final String name;
			private final int quantity;
			private final Decimal price;

			public void subtractAmount(RegisterItem pi) {
				this.amount = this.amount.subtract(pi.amount);
			}
		}

		/**
		 * Merging is on by default; setMergeSame changes it for later additions and lookups only.
		 */
		private boolean mergeSame = true;
		private ArrayList<RegisterItem> items = new ArrayList<>();

		private void addOrMerge(RegisterItem pli) {
			// With merging off, every addition is appended as its own entry.
			if (this.mergeSame) {
				for (RegisterItem pi : this.items) {
					if (pi.matches(pli)) {
						pi.accumulate(pli);
						return;
					}
				}
			}
			// A new RegisterItem is stored, so later changes to the caller's object are not shared
			// with the register.
			this.items.add(pli.copy());
		}

		/**
		 *	Zwraca ilość dopasowanej pozycji (0, jeśli nie znaleziono)
		 */
		private int consumeItem(RegisterItem pli) {
			// Removing inside the loop is followed at once by return, so iteration never continues
			// over the changed list.
			for (RegisterItem pi : this.items) {
				if (pi.matches(pli)) {
					pi.subtractAmount(pli);
					// An entry whose amount drops to zero or below is removed.
					if (pi.getAmount().signum() <= 0) {
						this.items.remove(pi);
					}
					// Entries created with the three-argument constructor have quantity 0, so for
					// them the result is 0 whether or not they matched.
					return pi.getQuantity();
				}
			}
			return 0;
		}

		public void addWithQuantity(String itemName, int quantity, Decimal price, Decimal value) {
			this.addOrMerge(new RegisterItem(itemName, quantity, price, value));
		}

		public void addSimple(String itemName, Decimal price, Decimal amount) {
			this.addOrMerge(new RegisterItem(itemName, price, amount));
		}

		public void clear() {
			this.items.clear();
		}

		public int size() {
			return this.items.size();
		}

		public RegisterItem get(int idx) {
			// Returns a copy, so changes made through it do not reach the stored entry.
			return this.items.get(idx).copy();
		}

		public boolean isEmpty() {
			return this.items.isEmpty();
		}

		public void setMergeSame(boolean mergeSame) {
			this.mergeSame = mergeSame;
		}

		/**
		 *	Zwraca ilość dopasowanej pozycji (0, jeśli nie znaleziono)
		 */
		public int subtract(String itemName, Decimal price, Decimal discountAmount) {
			return this.consumeItem(new RegisterItem(itemName, price, discountAmount));
		}

		/**
		 * Sum of amount × price over all entries; 0 for an empty register.
		 */
		public Decimal total() {
			Decimal total = Amounts.fromInt(0);
			for (RegisterItem pi : this.items)
				total = total.add2(pi.getTotal());
			return total;
		}
	}

	/**
	 * Parsed from configuration after toUpperCase; FULL is the fallback.
	 */
	protected enum VerificationLevel {
		FULL,
		ONLY_REC,
		ONLY_REC_AND_BASIC_END
	}

	/**
	 * Parsed from configuration after toUpperCase; DISABLED is the fallback.
	 */
	protected enum CutterMode {
		DISABLED,
		FULL,
		PARTIAL
	}

	/**
	 * Fallback logger used when none is given: writes to standard output with a message-bundle
	 * prefix.
	 */
	private class ConsoleLogger implements AppLogger {

		private boolean isEnabled(Level logLevel) {
			// INFO and above are printed; FINE and lower levels are dropped.
			return logLevel.intValue() >= Level.INFO.intValue();
		}

		@Override
		public void logWithCause(Level logLevel, String message, Throwable e) {
			if (this.isEnabled(logLevel)) {
				System.out.println(MessageBundle.getInstance().getText("AFiscalPrinter.Drukarka_fisk") + message);
				// The stack trace of the cause goes to standard error after the message.
				e.printStackTrace();
			}
		}

		/**
		 * Messages with a flag are dropped.
		 */
		@Override
		public void logWithFlag(Level logLevel, String message, boolean newLine) {
		}

		@Override
		public void log(Level logLevel, String message) {
			if (this.isEnabled(logLevel))
				System.out.println(MessageBundle.getInstance().getText("AFiscalPrinter.Drukarka_fisk") + message);
		}

		@Override
		public void attachTarget(LogTarget target) {
		}
	}

	/**
	 * Default listener, so listener is not null unless setListener is given null; messages are
	 * ignored.
	 */
	private class NullListener implements LinePrinter {

		@Override
		public void showMessage(String message) {
		}

		@Override
		public void showFlaggedMessage(String event, boolean lastLine) {
		}

		@Override
		public boolean confirm(String message) {
			// Every confirmation is accepted, so code that asks proceeds without a user.
			return true;
		}
	}

}
