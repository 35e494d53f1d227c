/*
 * Turns configuration values into objects of the fiscal printer package. The small static builders
 * each return a newly constructed object from their arguments. createPrinter is the main path: it
 * compares the model name, ignoring case, against a fixed chain of names, constructs the matching
 * driver from the preference stores, logger and port, and returns it wrapped in
 * LockedFiscalPrinter along with the lock and the session and hack flags; an unknown name raises
 * PrinterException instead. The nested PrinterSlots keeps one static list of monitoring items that
 * registerOperations fills and getModules copies out.
 */
package fiscal.printer2;

import app.report.PrefStore;
import comm.CommPort;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter.Discount;
import fiscal.printer2.FiscalPrinter.PrintResult;
import fiscal.printer2.FiscalPrinter.Payment;
import fiscal.printer2.FiscalPrinter.Cashier;
import fiscal.printer2.FiscalPrinter.VatRate;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Has no fields of its own: every factory method is static and builds a new object on each call,
 * so nothing is cached or shared between callers.
 */
public class PrinterFactory
{
	/**
	 * Tworzy nowy obiekt linii płatności.
	 */
	public static Payment createSession( String sessionId, String sessionType, String printerType, boolean paymentFiscal, Decimal returnAmount, Decimal totalAmount, Decimal collectedAmount )
	{
		// Arguments go to PaymentLine unchanged and in the same order. Callers must keep
		// returnAmount, totalAmount and collectedAmount in that order, because all three share one
		// type and the compiler cannot catch a swap.
		return new PaymentLine( sessionId, sessionType, printerType, paymentFiscal, returnAmount, totalAmount, collectedAmount );
	}

	/**
	 * Tworzy nowy obiekt rabatu.
	 */
	public static Discount createLine( int val, BigDecimal al )
	{
		// Returns a Discount built by fiscal.printer2.Discount from the integer and the BigDecimal, in that
		// order.
		return new fiscal.printer2.Discount( val, al );
	}

	/**
	 * Tworzy nowy obiekt opisu dokumentu z pięciu podanych tekstów.
	 */
	public static Cashier createTextLine( String simpleFormat, String indentFormat, String elementFormat, String warningFormat, String tooltipFormat )
	{
		// The five texts go to OperatorData in the order given. All are Strings, so swapped
		// arguments compile without error.
		return new OperatorData( simpleFormat, indentFormat, elementFormat, warningFormat, tooltipFormat );
	}

	/**
	 * Tworzy nowy obiekt stawki z podaną wartością i flagą.
	 */
	public static VatRate createVat( BigDecimal value, boolean flag )
	{
		// Returns a VatRate built by SignedAmount from the value and the flag.
		return new SignedAmount( value, flag );
	}

	/**
	 * Tworzy nowy obiekt dokumentu.
	 */
	public static PrintResult createReport()
	{
		// Every call returns a new EmptyTextHolder as the PrintResult. No instance is shared between
		// callers.
		return new EmptyTextHolder();
	}

	/**
	 * Tworzy obiekt wyników dla podanej drukarki.
	 */
	public static ResultProducer wrapPrinter( final FiscalPrinter fiscalPrinter )
	{
		// Each call creates a new FiscalCommandHandler, so two calls with the same printer yield
		// two distinct ResultProducer objects; fiscalPrinter is passed on without a null check
		// here.
		return new FiscalCommandHandler( fiscalPrinter );
	}

	/**
	 * Buduje nową drukarkę na podstawie podanego modelu i parametrów.
	 * Każdy model znajduje swoje odpowiedniki w klasach.
	 */
	public static FiscalPrinter createPrinter( String modelName, PrefStore prefs, PrefStore secondaryStore, AppLogger logger, CommPort transport, boolean filterEol, PrinterSession session, boolean retainPrinterSession, PrinterControl printerLock, boolean applyDevicePrinterHacks, FiscalSettings fiscalPrinterSettings ) throws PrinterException
	{
		// Has no initializer; every branch below either assigns it or throws, so the compiler can
		// prove it is set before the final wrap, and a new branch that forgets the assignment
		// fails to compile.
		FiscalPrinter printer;

		// Names are tested with equalsIgnoreCase from top to bottom and the first match wins, so
		// "spooffiscalprinter" selects this branch too. A null modelName throws
		// NullPointerException on this first test before any driver is built. All names in the
		// chain differ even ignoring case, so reordering branches changes no result today, but a
		// repeated name would leave its later branch unreachable.
		if( modelName.equalsIgnoreCase( "SpoofFiscalPrinter" ) )
		{
			// The only branch that passes filterEol on; no other driver built in this method
			// receives that flag.
			printer = new SpoofFiscalPrinter( prefs, secondaryStore, logger, transport, filterEol );
		}
		else if( modelName.equalsIgnoreCase( "SpoofTestFiscalPrinter" ) )
		{
			// Takes no filterEol argument, so the flag given to createPrinter has no effect for
			// this model name.
			printer = new SpoofFiscalPrinter2( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabOmega14" ) )
		{
			// This name and its _a variant build the same class with the same four arguments, so
			// the suffix changes nothing in what is built here.
			printer = new ElzabOmega14Printer( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabOmega14_a" ) )
		{
			printer = new ElzabOmega14Printer( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMera301" ) )
		{
			printer = new DataExchange( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMera302" ) )
		{
			// This name and its _a and _b variants all build ReceiptPrinter2; for example, the _b
			// name written in upper case fails this test and the _a test, matches the _b branch,
			// and gets the same class.
			printer = new ReceiptPrinter2( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMera302_a" ) )
		{
			printer = new ReceiptPrinter2( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMera302_b" ) )
		{
			printer = new ReceiptPrinter2( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMeraEFV201" ) )
		{
			printer = new InvoicePrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMera401" ) )
		{
			printer = new Mera301ReceiptPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMeraOnline" ) )
		{
			// Matching is whole-string, so the longer name tested next, which begins with the same
			// text plus an ESC suffix, does not fall into this branch and gets a different driver.
			printer = new ElzabStxFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMeraOnlineESC" ) )
		{
			printer = new OmegaPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMeraTE" ) )
		{
			// The class built here serves six names in total, this one and five others in this
			// stretch of the chain, so a change to its constructor affects all six.
			printer = new ElzabStxFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabZeta" ) )
		{
			printer = new ElzabStxFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabD10" ) )
		{
			printer = new ElzabStxFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabMera401Thermal" ) )
		{
			printer = new ElzabStxFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ElzabSTX" ) )
		{
			printer = new ElzabStxFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "EmarPrinto57T" ) )
		{
			printer = new EmarPrinto57TPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "EmarTempo3" ) )
		{
			printer = new BasePrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "EmarPrintoLine" ) )
		{
			printer = new AldelinPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "FasyShamal100" ) )
		{
			printer = new ShamalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "InnovaProfit451" ) )
		{
			printer = new InnovaMarketPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "InnovaProfitEJ" ) )
		{
			printer = new InnovaMarketPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "InnovaMarket492" ) )
		{
			printer = new InnovaMarketPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "InnovaMarket492_a" ) )
		{
			// This _a variant leaves the group above and shares DocumentPrinterBase with the next
			// two names, while the _b variant after them gets its own class.
			printer = new DocumentPrinterBase( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "InnovaDF1" ) )
		{
			printer = new DocumentPrinterBase( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "InnovaDF1_a" ) )
		{
			printer = new DocumentPrinterBase( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "InnovaDF1_b" ) )
		{
			printer = new InnovaDF1BPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinQuarto" ) )
		{
			printer = new AldelinQuartoPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinQuarto_a" ) )
		{
			printer = new AldelinQuartoPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinQuarto_b" ) )
		{
			printer = new AldelinQuartoPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinQuarto_c" ) )
		{
			printer = new AldelinQuartoPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinDelio300SP01_a" ) )
		{
			printer = new AldelinReceiptPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinQuarto_d" ) )
		{
			printer = new AldelinQuartoPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinQuarto_e" ) )
		{
			printer = new AldelinQuartoPrinter( prefs, secondaryStore, logger, transport );
		}
		// "NovitusDelio110": no driver code and no key tells its protocol; left out (unknown model name).
		else if( modelName.equalsIgnoreCase( "NovitusDelio300SP01" ) )
		{
			printer = new AldelinReceiptPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "NovitusDelio300SP05" ) )
		{
			printer = new ReceiptPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "NovitusDelio403" ) )
		{
			printer = new BasePrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinDelio403_a" ) )
		{
			printer = new BasePrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinBonoLAN_a" ) )
		{
			printer = new AldelinBonoLANPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinBonoLAN_b" ) )
		{
			printer = new AldelinBonoLANPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinOnline" ) )
		{
			// Five names, the plain one and its _a to _d variants, build the same class here.
			printer = new PosnetThermalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinOnline_a" ) )
		{
			printer = new PosnetThermalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinOnline_b" ) )
		{
			printer = new PosnetThermalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinOnline_c" ) )
		{
			printer = new PosnetThermalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinOnline_d" ) )
		{
			printer = new PosnetThermalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinK17" ) )
		{
			// Two names with different prefixes build FiscalPrinterDriver, so both share one
			// driver class.
			printer = new FiscalPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "NovitusK17Online" ) )
		{
			printer = new FiscalPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "AldelinK19" ) )
		{
			printer = new AldelinK19Printer( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "NovitusSDF64" ) )
		{
			printer = new ThermalReceiptPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Thermal391" ) )
		{
			printer = new ThermalFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Thermal102" ) )
		{
			printer = new FiscalPrinterBase( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Thermal201" ) )
		{
			printer = new ThermalReceiptDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Thermal202" ) )
		{
			printer = new BaseFiscalPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Temo101" ) )
		{
			printer = new Temo101Printer( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "TemoHSEJ" ) )
		{
			printer = new EpsonFiscalDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101" ) )
		{
			// Seven names build FiscalPrinter3: this one, its _a to _e variants and the _f variant
			// placed further down; only the _g variant gets a separate class.
			printer = new FiscalPrinter3( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101_a" ) )
		{
			printer = new FiscalPrinter3( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101_b" ) )
		{
			printer = new FiscalPrinter3( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101_c" ) )
		{
			printer = new FiscalPrinter3( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101_d" ) )
		{
			printer = new FiscalPrinter3( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101_e" ) )
		{
			printer = new FiscalPrinter3( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101_g" ) )
		{
			printer = new Combo101GPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo102_a" ) )
		{
			printer = new Combo102APrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboHD_c" ) )
		{
			// ZReportPrinter is built for this name and the next; the ComboHD _a and _b names
			// after them get FiscalPrinterCombo instead, so within the ComboHD names the suffix
			// letter decides the class.
			printer = new ZReportPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo103_a" ) )
		{
			printer = new ZReportPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboHD_a" ) )
		{
			printer = new FiscalPrinterCombo( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboHD_b" ) )
		{
			printer = new FiscalPrinterCombo( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboHD202" ) )
		{
			printer = new PlainReportPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboHD202_a" ) )
		{
			printer = new PlainReportPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboOnline_a" ) )
		{
			// The four ComboOnline suffix variants share ComboPrinterDriver; the payment variant
			// after them gets PaymentPrinter.
			printer = new ComboPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboOnline_b" ) )
		{
			printer = new ComboPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboOnline_c" ) )
		{
			printer = new ComboPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboOnline_d" ) )
		{
			printer = new ComboPrinterDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "ComboOnlinePospay" ) )
		{
			printer = new PaymentPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Combo101_f" ) )
		{
			// Placed far from its sibling names, this branch only costs more comparisons before it
			// matches; which class is built does not depend on its position.
			printer = new FiscalPrinter3( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Andros100" ) )
		{
			printer = new Andros100Printer( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "DuoPro302" ) )
		{
			printer = new ResetPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "DuoPro310" ) )
		{
			printer = new DuoPro310Printer( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Epson801FV" ) )
		{
			printer = new Epson801FVPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "Epson801FV2" ) )
		{
			printer = new EpsonReceiptDriver( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "UposFPT260FV" ) )
		{
			printer = new UposFpt260Printer( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "UposFPT260FV2" ) )
		{
			printer = new FiscalReceiptPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "UposFPT88FVA" ) )
		{
			printer = new UposFPT88FVAPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "UposFPT88FVA_a" ) )
		{
			printer = new UposFPT88FVAPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "UposFPT88FVA_b" ) )
		{
			printer = new UposFPT88FVAPrinter( prefs, secondaryStore, logger, transport );
		}
		else if( modelName.equalsIgnoreCase( "FiscalPrinterEscPos" ) )
		{
			// This driver, like the one in the branch below, is also handed fiscalPrinterSettings;
			// no other branch passes it on.
			printer = new FiscalPrinterEscPosPrinter( prefs, prefs, logger, transport, fiscalPrinterSettings );
		}
		else if( modelName.equalsIgnoreCase( "PaxPrinter" ) )
		{
			// The PAX terminal's built-in printer (settings entry added on PAX devices), printed
			// through the terminal's print service; the shop data head its printouts.
			printer = new app.receipt2.ReceiptPrinter( prefs, secondaryStore, logger, transport, fiscalPrinterSettings, app.ui.AppContext.getInstance() );
		}
		else if( modelName.equalsIgnoreCase( "RemoteFiscalPrinter" ) )
		{
			// The remote driver gets only the logger and the session: prefs, secondaryStore and
			// transport are not passed to it, and this is the only branch that uses session.
			printer = new RemoteFiscalPrinter( logger, session );
		}
		else
		{
			// Any name not matched above, such as a misspelt "ElzabMera303", ends here: the
			// PrinterException text is the localized MessageBundle message with modelName appended
			// as given, and no wrapper is built.
			throw new PrinterException( MessageBundle.getInstance().getText( "TFiscalPrinterFactory.Nierozpoznany_typ_drukarki_" ) + modelName );
		}

		// Every driver, the remote one included, reaches the caller only through
		// LockedFiscalPrinter. The wrapper receives prefs, secondaryStore, logger, the lock and
		// two flags, but not transport, session or fiscalPrinterSettings; retainPrinterSession,
		// printerLock and applyDevicePrinterHacks are used nowhere else in this method.
		return new LockedFiscalPrinter( printer, prefs, secondaryStore, logger, retainPrinterSession, printerLock, applyDevicePrinterHacks );
	}

	/**
	 * Both ModuleRegistrar methods work on the static slots list rather than on instance state, so
	 * every PrinterSlots instance sees and changes the same contents.
	 */
	public static class PrinterSlots implements config.Modules.ModuleRegistrar
	{
		/**
		 * Static and package-visible, so one list is shared by all instances; it starts empty and,
		 * within this class, only registerOperations adds to it.
		 */
		static ArrayList<config.MonitoringItem> slots = new ArrayList<config.MonitoringItem>();
		/**
		 * The nineteen named items below are public, static and non-final: they hold null until
		 * something assigns them, any code can replace them, and this class never places them in
		 * slots.
		 */
		public static config.MonitoringItem BEGIN_FISCAL_RECEIPT;
		public static config.MonitoringItem CANCEL_RECEIPT;
		public static config.MonitoringItem CASH_IN;
		public static config.MonitoringItem CASH_OUT;
		public static config.MonitoringItem DISPLAY_MESSAGE;
		public static config.MonitoringItem END_FISCAL_RECEIPT;
		public static config.MonitoringItem OPERATOR_LOG_OFF;
		public static config.MonitoringItem OPERATOR_LOG_ON;
		public static config.MonitoringItem PRINT_CUSTOM_REPORT;
		public static config.MonitoringItem PRINT_DAILY_REPORT;
		public static config.MonitoringItem PRINT_PERIODIC_REPORT;
		public static config.MonitoringItem PRINT_REC_ADVANCE;
		public static config.MonitoringItem PRINT_REC_ITEM;
		public static config.MonitoringItem PRINT_REC_PACKAGE;
		public static config.MonitoringItem PRINT_SUB_TOTAL;
		public static config.MonitoringItem PRINT_TOTAL_CASH;
		public static config.MonitoringItem STORNO_REC_ADVANCE;
		public static config.MonitoringItem STORNO_REC_ITEM;
		public static config.MonitoringItem STORNO_REC_PACKAGE;

		@Override
		public config.MonitoringItem[] getModules() {
			// toArray fills the exactly sized new array and returns it, so each call hands back a
			// fresh array in registration order; changing it leaves slots untouched, and with
			// nothing registered the result has length zero.
			return slots.toArray(new config.MonitoringItem[slots.size()]);
		}

		@Override
		public void registerOperations(config.MonitoringItem[] operations) {
			// Appends in array order with no duplicate check, so registering the same item twice,
			// or passing one array in two calls, lists it twice in getModules; null elements are
			// stored as they are, and a null array throws NullPointerException before anything is
			// added.
			for (config.MonitoringItem item : operations) {
				slots.add(item);
			}
		}
	}
}
