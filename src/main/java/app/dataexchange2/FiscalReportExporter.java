/*
 * Sends the fiscal printer's daily reports to a server exchange session and records how far
 * sending has got. connect() opens the session on a background thread and sets done when that
 * thread ends; exportDailyReports() waits for done, then reads the records after the last sent
 * sequence number from fiscal memory. Each daily report record goes through buildReport into a
 * MapStruct, which is sent, saved as an e-copy and used to advance SyncLastFiscalReportSent. The
 * second constructor takes an already built ServerConnection and starts with done set, so
 * exporting can run without connect(). reportInfo and reportError log messages and publish them to
 * the event bus once setEventBus has supplied one.
 */
package app.dataexchange2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.db.PosDatabase;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.devicedb.AppException;
import app.exchange2.CloudExchangeSession;
import app.progress.ProgressListener;
import app.session.ServerSession;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.version.Version;

import datasync.ErrorListener;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.StateItem;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import datetime.Stopwatch;

import decimal.Amounts;
import decimal.Decimal;

import device2.DeviceTypeDetector;

import fiscal.FiscalPrinter;
import fiscal.FiscalRecordFactory;
import fiscal.text.StringUtils;

import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.math.BigDecimal;
import java.util.Date;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import ui.progress.ProgressDialogReporter;

/**
 * Used either with an Activity (connect, export, disconnect, with a progress dialog) or with a
 * ready ServerConnection (export only, no UI); every UI call is guarded by activity != null.
 */
public class FiscalReportExporter {
	/**
	 * Key-value store: flags live in the "DataExchangeProperties" section, and sent reports are
	 * written to the FiscalReportECopy table.
	 */
	private final PosDatabase properties;
	/**
	 * Wrapped with the "ENS" prefix by the Activity constructor and used as given by the other
	 * constructor.
	 */
	private final AppLogger logger;
	
	/**
	 * Null when built from a ServerConnection, which turns off dialogs, alerts and stage
	 * descriptions.
	 */
	private Activity activity;
	/**
	 * Assigned by the connect() thread.
	 */
	private ServerSession connection;
	/**
	 * Null until setEventBus is called; while null, reportInfo and reportError only log.
	 */
	private Importer eventBus;
	/**
	 * Assigned by the connect() thread or by the second constructor, and set back to null by
	 * disconnect().
	 */
	private ServerConnection exporter;
	/**
	 * If null when connect() runs with an activity, a spinner dialog reporter is created and
	 * stored here.
	 */
	private ProgressListener progress;
	/**
	 * False while the connect() thread is running; awaitCompletion polls this flag until the
	 * thread's finally block sets it.
	 */
	private boolean done = false;

	/**
	 * done starts false, so calling exportDailyReports without connect() waits 5 seconds, then
	 * fails with TIMEOUT, which is reported and not thrown.
	 */
	public FiscalReportExporter(Activity activity, PosDatabase properties, AppLogger parent, ProgressListener progress) {
		this.activity = activity;
		this.properties = properties;
		this.logger = Loggers.createPrefixed("ENS", parent);
		this.progress = progress;
	}

	/**
	 * No activity or progress is set, so exporting produces no UI, and done is true so
	 * awaitCompletion returns at once.
	 */
	public FiscalReportExporter(ServerConnection exporter, PosDatabase properties, AppLogger logger) {
		this.exporter = exporter;
		this.properties = properties;
		this.logger = logger;
		done = true;
	}
	
	/**
	 * Turns one daily report record into a MapStruct. Amount strings are parsed to Decimal, tax
	 * and net values are computed per group A to G for both totalizer sets, and date fields are
	 * parsed. Integer.parseInt is used for the date parts and NrRaportuDobowego, so a non-numeric
	 * value there throws NumberFormatException.
	 */
	private Struct buildReport(FiscalRecordFactory.DailyReportRecord r) throws DateException, AppException {
		// Grupa_A to Grupa_G are the per-group rates. Each one serves both computeTax (for the
		// plain and the _FV totalizers) and taxRateCode.
		Decimal Grupa_A = Amounts.parse(r.field9); 
		Decimal Grupa_B = Amounts.parse(r.field10Alt); 
		Decimal Grupa_C = Amounts.parse(r.field11Alt); 
		Decimal Grupa_D = Amounts.parse(r.field12); 
		Decimal Grupa_E = Amounts.parse(r.field13); 
		Decimal Grupa_F = Amounts.parse(r.field14); 
		Decimal Grupa_G = Amounts.parse(r.field15);
		// Gross amounts per group; the _FV set below is a second set that uses the same group
		// rates.
		Decimal TotalizerA = Amounts.parse(r.field17);
		Decimal TotalizerB = Amounts.parse(r.field18);
		Decimal TotalizerC = Amounts.parse(r.field19);
		Decimal TotalizerD = Amounts.parse(r.field20);
		Decimal TotalizerE = Amounts.parse(r.field21);
		Decimal TotalizerF = Amounts.parse(r.field22);
		Decimal TotalizerG = Amounts.parse(r.field23);
		Decimal TotalizerA_FV = Amounts.parse(r.reportFieldM);
		Decimal TotalizerB_FV = Amounts.parse(r.reportFieldN);
		Decimal TotalizerC_FV = Amounts.parse(r.reportFieldO);
		Decimal TotalizerD_FV = Amounts.parse(r.reportFieldP);
		Decimal TotalizerE_FV = Amounts.parse(r.reportFieldQ);
		Decimal TotalizerF_FV = Amounts.parse(r.reportFieldR);
		Decimal TotalizerG_FV = Amounts.parse(r.reportFieldS);
		// Example: TotalizerA 123.00 with Grupa_A 23 gives PTUA 23*123/123 = 23.00, so the stored
		// TotalizerA becomes 100.00.
		Decimal PTUA = computeTax(TotalizerA, Grupa_A);
		Decimal PTUB = computeTax(TotalizerB, Grupa_B);
		Decimal PTUC = computeTax(TotalizerC, Grupa_C);
		Decimal PTUD = computeTax(TotalizerD, Grupa_D);
		Decimal PTUE = computeTax(TotalizerE, Grupa_E);
		Decimal PTUF = computeTax(TotalizerF, Grupa_F);
		Decimal PTUG = computeTax(TotalizerG, Grupa_G);
		Decimal PTUA_FV = computeTax(TotalizerA_FV, Grupa_A);
		Decimal PTUB_FV = computeTax(TotalizerB_FV, Grupa_B);
		Decimal PTUC_FV = computeTax(TotalizerC_FV, Grupa_C);
		Decimal PTUD_FV = computeTax(TotalizerD_FV, Grupa_D);
		Decimal PTUE_FV = computeTax(TotalizerE_FV, Grupa_E);
		Decimal PTUF_FV = computeTax(TotalizerF_FV, Grupa_F);
		Decimal PTUG_FV = computeTax(TotalizerG_FV, Grupa_G);
		
		// The record holds a two-digit year, so it is prefixed with "20" before parsing. The
		// remaining fields are month, day, hour, minute and second.
		CalendarDate dataRaportu = DateUtils.ofDateTimeSeconds(
			Integer.parseInt("20" + r.field0), 
			Integer.parseInt(r.field1), 
			Integer.parseInt(r.field2),
			Integer.parseInt(r.field3), 
			Integer.parseInt(r.field4), 
			Integer.parseInt(r.field5)
		);
		
		// StringUtils.toInt with default 0: an unparseable count becomes 0 instead of aborting the
		// report.
		int IloscParagonow = StringUtils.toInt(r.grossDelta, 0);
		int IloscAnulowanychParagonow = StringUtils.toInt(r.field7, 0);
		int IloscZmianWBazieTowarowej = StringUtils.toInt(r.field8, 0);
		int NrRaportuDobowego = Integer.parseInt(r.sequenceNumber);
		// Amounts taken straight from the record are only rounded half-up to 2 decimals and are
		// not recomputed.
		BigDecimal SumaSprzedazyBrutto = Amounts.parse(r.field10).roundHalfUp(2).toBigDecimal(); 
		BigDecimal SumaPTU = Amounts.parse(r.field11).roundHalfUp(2).toBigDecimal(); 
		int IloscWydrukow = StringUtils.toInt(r.netDelta, 0);
		int IloscZerowan = StringUtils.toInt(r.vatTotal, 0);
		int NumerOstatniegoParagonu = StringUtils.toInt(r.grossTotal, 0);
		int NumerOstatniegoWydruku = StringUtils.toInt(r.netTotal, 0); 
		int IloscWycen = StringUtils.toInt(r.field16, 0);
		BigDecimal Oplata = Amounts.parse(r.reportFieldV).roundHalfUp(2).toBigDecimal();
		BigDecimal WartoscAnulowanychParagonow = Amounts.parse(r.reportFieldU).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_A = Amounts.parse(r.reportFieldD).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_B = Amounts.parse(r.reportFieldE).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_C = Amounts.parse(r.reportFieldF).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_D = Amounts.parse(r.reportFieldG).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_E = Amounts.parse(r.reportFieldH).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_F = Amounts.parse(r.reportFieldI).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_G = Amounts.parse(r.reportFieldJ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU = Amounts.parse(r.reportFieldK).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaSprzedazyBrutto = Amounts.parse(r.reportFieldL).roundHalfUp(2).toBigDecimal();
		BigDecimal CalkowitaSumaPTU_A_FV = Amounts.parse( r.reportFieldT ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_B_FV = Amounts.parse( r.reportFieldUpper ).roundHalfUp(2).toBigDecimal();
		BigDecimal CalkowitaSumaPTU_C_FV = Amounts.parse( r.reportFieldVUpper ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_D_FV = Amounts.parse( r.reportFieldW ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_E_FV = Amounts.parse( r.reportFieldX ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_F_FV = Amounts.parse( r.reportFieldY ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_G_FV = Amounts.parse( r.reportFieldZ ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal CalkowitaSumaPTU_FV = Amounts.parse( r.reportFieldA0 ).roundHalfUp(2).toBigDecimal();
		BigDecimal CalkowitaSumaSprzedazyBruttoFV = Amounts.parse( r.reportFieldB0 ).roundHalfUp(2).toBigDecimal(); 
		int IloscFaktur = StringUtils.toInt( r.reportFieldC0, 0 );
		int NumerOstatniejFaktury = StringUtils.toInt( r.reportFieldD0, 0 );
		BigDecimal SumaSprzedazyFV =  Amounts.parse( r.reportFieldE0 ).roundHalfUp(2).toBigDecimal(); 
		BigDecimal SumaPTU_FV =  Amounts.parse( r.reportFieldF0 ).roundHalfUp(2).toBigDecimal(); 
		String NazwaWaluty =  r.reportFieldN0; 
		int IloscAnulowanychWycen =  StringUtils.toInt( r.reportFieldO0, 0 ); 
		// By default the value is built from the app's unique number, the compact report date and
		// the sequence number, joined by ";". On a K17_Next device the value is taken from
		// reportFieldP0 instead.
		String SkrotZDanychZKopiiElektronicznej = String.format("%s;%s;%s", TAppAndroPos.getInstance().getUniqueNumber(), dataRaportu.formatCompact(),r.sequenceNumber);
		if(isNextDevice())
			SkrotZDanychZKopiiElektronicznej = r.reportFieldP0;
		// First and last sale default to the report date. They are replaced only when both year
		// fields, reportFieldQ0 and reportFieldW0, are non-zero. Those two are parsed with
		// parseInt, so a non-numeric value throws.
		Date PierwszaSprzedaz = dataRaportu.toDate();
		Date OstatniaSprzedaz = dataRaportu.toDate();
		if (Integer.parseInt(r.reportFieldQ0)!=0 && Integer.parseInt(r.reportFieldW0)!=0) {
			PierwszaSprzedaz =  DateUtils.ofDateTimeSeconds(
				Integer.parseInt("20" + r.reportFieldQ0), 
				Integer.parseInt(r.reportFieldR0), 
				Integer.parseInt(r.reportFieldS0),
				Integer.parseInt(r.reportFieldT0), 
				Integer.parseInt(r.reportFieldU0), 
				Integer.parseInt(r.reportFieldV0)
			).toDate();
			OstatniaSprzedaz =  DateUtils.ofDateTimeSeconds(
				Integer.parseInt("20" + r.reportFieldW0), 
				Integer.parseInt(r.reportFieldX0), 
				Integer.parseInt(r.reportFieldY0),
				Integer.parseInt(r.reportFieldZ0), 
				Integer.parseInt(r.reportFieldA00), 
				Integer.parseInt(r.reportFieldB00)
			).toDate();
		}
		
		// The same Struct is both sent and saved as the e-copy, so changing a key name affects
		// both.
		MapStruct s = new MapStruct();
		
		// These two flags are always written as 0.
		s.putInteger("FormatDlaDrukarkiAptecznej", 0);
		s.putInteger("ObslugaFunkcjiAptecznych", 0);
		s.putDate("DataRaportu", dataRaportu.toDate());
		s.putInteger("IloscParagonow", IloscParagonow);
		s.putInteger("IloscAnulowanychParagonow", IloscAnulowanychParagonow);
		s.putInteger("IloscZmianWBazieTowarowej", IloscZmianWBazieTowarowej);
		s.putInteger("NrRaportuDobowego", NrRaportuDobowego);
		s.putDecimal("SumaSprzedazyBrutto", SumaSprzedazyBrutto);
		s.putDecimal("SumaPTU", SumaPTU);
		s.putInteger("IloscWydrukow", IloscWydrukow);
		s.putInteger("IloscZerowan", IloscZerowan);
		s.putInteger("NumerOstatniegoParagonu", NumerOstatniegoParagonu);
		s.putInteger("NumerOstatniegoWydruku", NumerOstatniegoWydruku);
		s.putInteger("IloscWycen", IloscWycen);
		s.putDecimal("Oplata", Oplata);
		s.putDecimal("WartoscAnulowanychParagonow", WartoscAnulowanychParagonow);
		// Totalizer keys hold net values (gross minus computed tax), while the CalkowitaSuma keys
		// copy the record's own totals unchanged.
		s.putDecimal("TotalizerA", TotalizerA.subtract(PTUA).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerB", TotalizerB.subtract(PTUB).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerC", TotalizerC.subtract(PTUC).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerD", TotalizerD.subtract(PTUD).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerE", TotalizerE.subtract(PTUE).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerF", TotalizerF.subtract(PTUF).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerG", TotalizerG.subtract(PTUG).roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUA", PTUA.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUB", PTUB.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUC", PTUC.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUD", PTUD.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUE", PTUE.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUF", PTUF.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUG", PTUG.roundHalfUp(2).toBigDecimal());
		s.putDecimal("CalkowitaSumaPTU_A", CalkowitaSumaPTU_A);
		s.putDecimal("CalkowitaSumaPTU_B", CalkowitaSumaPTU_B);
		s.putDecimal("CalkowitaSumaPTU_C", CalkowitaSumaPTU_C);
		s.putDecimal("CalkowitaSumaPTU_D", CalkowitaSumaPTU_D);
		s.putDecimal("CalkowitaSumaPTU_E", CalkowitaSumaPTU_E);
		s.putDecimal("CalkowitaSumaPTU_F", CalkowitaSumaPTU_F);
		s.putDecimal("CalkowitaSumaPTU_G", CalkowitaSumaPTU_G);
		s.putDecimal("CalkowitaSumaPTU", CalkowitaSumaPTU);
		s.putDecimal("CalkowitaSumaSprzedazyBrutto", CalkowitaSumaSprzedazyBrutto);
		s.putDecimal("TotalizerA_FV", TotalizerA_FV.subtract(PTUA_FV).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerB_FV", TotalizerB_FV.subtract(PTUB_FV).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerC_FV", TotalizerC_FV.subtract(PTUC_FV).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerD_FV", TotalizerD_FV.subtract(PTUD_FV).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerE_FV", TotalizerE_FV.subtract(PTUE_FV).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerF_FV", TotalizerF_FV.subtract(PTUF_FV).roundHalfUp(2).toBigDecimal());
		s.putDecimal("TotalizerG_FV", TotalizerG_FV.subtract(PTUG_FV).roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUA_FV", PTUA_FV.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUB_FV", PTUB_FV.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUC_FV", PTUC_FV.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUD_FV", PTUD_FV.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUE_FV", PTUE_FV.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUF_FV", PTUF_FV.roundHalfUp(2).toBigDecimal());
		s.putDecimal("PTUG_FV", PTUG_FV.roundHalfUp(2).toBigDecimal());
		s.putDecimal("CalkowitaSumaPTU_A_FV", CalkowitaSumaPTU_A_FV);
		s.putDecimal("CalkowitaSumaPTU_B_FV", CalkowitaSumaPTU_B_FV);
		s.putDecimal("CalkowitaSumaPTU_C_FV", CalkowitaSumaPTU_C_FV);
		s.putDecimal("CalkowitaSumaPTU_D_FV", CalkowitaSumaPTU_D_FV);
		s.putDecimal("CalkowitaSumaPTU_E_FV", CalkowitaSumaPTU_E_FV);
		s.putDecimal("CalkowitaSumaPTU_F_FV", CalkowitaSumaPTU_F_FV);
		s.putDecimal("CalkowitaSumaPTU_G_FV", CalkowitaSumaPTU_G_FV);
		s.putDecimal("CalkowitaSumaPTU_FV", CalkowitaSumaPTU_FV);
		s.putDecimal("CalkowitaSumaSprzedazyBruttoFV", CalkowitaSumaSprzedazyBruttoFV);
		s.putInteger("IloscFaktur", IloscFaktur);
		s.putInteger("NumerOstatniejFaktury", NumerOstatniejFaktury);
		s.putDecimal("SumaSprzedazyFV", SumaSprzedazyFV);
		s.putDecimal("SumaPTU_FV", SumaPTU_FV);
		// Rates are encoded by taxRateCode; for example, 23 becomes 2300.
		s.putInteger("StawkaPTU_A", taxRateCode(Grupa_A));
		s.putInteger("StawkaPTU_B", taxRateCode(Grupa_B));
		s.putInteger("StawkaPTU_C", taxRateCode(Grupa_C));
		s.putInteger("StawkaPTU_D", taxRateCode(Grupa_D));
		s.putInteger("StawkaPTU_E", taxRateCode(Grupa_E));
		s.putInteger("StawkaPTU_F", taxRateCode(Grupa_F));
		s.putInteger("StawkaPTU_G", taxRateCode(Grupa_G));
		s.putString("NazwaWaluty", NazwaWaluty);
		s.putInteger("IloscAnulowanychWycen", IloscAnulowanychWycen);
		s.putString("SkrotZDanychZKopiiElektronicznej", SkrotZDanychZKopiiElektronicznej);
		s.putDate("PierwszaSprzedaz", PierwszaSprzedaz);
		s.putDate("OstatniaSprzedaz", OstatniaSprzedaz);
		
		return s;
	}

	// Tax contained in a gross amount; rates of 100 or more are special codes and carry no tax.
	private Decimal computeTax(Decimal totalizer, Decimal tax) {
		// A rate below 100 gives tax = rate*gross/(rate+100), rounded half-up to 2 places. For
		// example, rate 8 and gross 108.00 give 8.00.
		if (tax.compareTo2(Amounts.HUNDRED) < 0) {
			return tax.multiply(totalizer).divideHalfUp(tax.add2(Amounts.HUNDRED), 2);
		}
		return Amounts.ZERO;
	}

	/**
	 * Maps 100 to -1 and 101 to -9999. Any other rate is multiplied by 100 and rounded half-up, so
	 * 5.5 gives 550. Rates such as 102 are still multiplied here (giving 10200), although
	 * computeTax treats them as carrying no tax.
	 */
	private int taxRateCode(Decimal grupa) {
		if (grupa.compareTo2(Amounts.fromInt(100)) == 0)
			return -1;
		else if (grupa.compareTo2(Amounts.fromInt(101)) == 0)
			return -9999;
		else
			return grupa.multiply(Amounts.HUNDRED).roundHalfUp(0).intValue();
	}

	/**
	 * Compares the detected device type with K17_Next; this chooses where the
	 * SkrotZDanychZKopiiElektronicznej value comes from.
	 */
	private boolean isNextDevice() {
		return TAppAndroPos.getInstance().getDeviceTypeDetector().getDeviceType() == DeviceTypeDetector.DeviceType.K17_Next;
	}

	/**
	 * Returns true only on a transition: the stored flag reads "0" and the printer now reports
	 * fiscalizationState 1. It then writes "1", so later calls return false. A missing key (null)
	 * never matches "0".
	 */
	private boolean ensureFiscalized() {
		String isFiscalModuleFiscalized = properties.readKeyValue("DataExchangeProperties", "IsFiscalModuleFiscalized");
		
		boolean IsFiscalModuleFiscalized = "0".equals(isFiscalModuleFiscalized);
		
		int fiscalStatus = 0;
		FiscalPrinter fiscalPrinter = TAppAndroPos.getInstance().getFiscalMemory();
		
		try {
			// getInfoFiscalMemory2 is called twice, once for the null check and once for the
			// state. A failed read is logged and leaves the status at 0, so the result is false.
			fiscalStatus = fiscalPrinter.getInfoFiscalMemory2() != null ? fiscalPrinter.getInfoFiscalMemory2().fiscalizationState : 0;
		} catch (Throwable t) {
			logger.logWithCause(Level.WARNING, "Błąd podczas odczytu stanu fiskalizacji modułu fiskalnego", t);
		}

		boolean isFiscalizedNow = IsFiscalModuleFiscalized && fiscalStatus==1;
		if(isFiscalizedNow) {
			properties.writeTriple("DataExchangeProperties", "IsFiscalModuleFiscalized", "1");
			return true;
		}
		return false;
	}

	// Waits until the connection thread has finished, at most 5 seconds.
	private void awaitCompletion() throws Exception {
		// Busy-waits in 10 ms steps and measures elapsed time with a stopwatch.
		Stopwatch stopwatch = DateUtils.newStopwatch();

		stopwatch.start();

		while (!done) {
			// After 5000 ms without done, this throws TIMEOUT; exportDailyReports catches it and
			// reports it as an error.
			if (stopwatch.elapsedMillis() >= 5000) {
				stopwatch.stop();
				throw new Exception("TIMEOUT");
			}

			StringUtils.sleep(10);
		}
		stopwatch.stop();
	}

	/**
	 * Returns right after starting the thread. Callers must wait for done, as exportDailyReports
	 * does through awaitCompletion, before using exporter.
	 */
	public void connect() {
		done = false;

		// A dialog is built only when no reporter was passed in and there is an activity to show
		// it on.
		if (progress == null && activity != null) {
			DelayedProgressDialog progressDialog = new DelayedProgressDialog(
					activity);

			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMax(100);
			progressDialog.setProgress(0);
			// The abort button has a null listener, so pressing it triggers no action of its own.
			progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, activity.getString(R.string.app_abort), (DialogInterface.OnClickListener) null);
			progressDialog.showDelayed(activity);

			// The reporter wraps the dialog and is released by disconnect().
			progress = new ProgressDialogReporter(progressDialog, activity);
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					RegistrationOptions opts = new RegistrationOptions();

					// The connection is opened first, and the exchange session is then built on
					// top of it using the same options.
					connection = ServerRegistration.openServerConnection(opts, progress, activity,"SCS_ConnCloud");

					Version appVersion = TAppAndroPos.getInstance().getVersion();
					String appName = TAppAndroPos.getInstance().getVariant();

					// The session is created in Online mode with the cash register number, the app
					// version and the app variant name.
					exporter = SessionFactory.createExchange(
							connection,
							opts.getCashRegisterNo(),
							CloudExchangeSession.ExchangeMode.Online,
							appVersion.toArray(),
							appName,
							opts
					);
					exporter.open();
				} catch (Exception e) {
					AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
					if(activity!=null)
						AppContext.getAlerts().showError(activity, activity.getString(R.string.alertUi_error), e.getMessage(), e);
					disconnect();
				} finally {
					// Runs on success and failure alike, so awaitCompletion stops waiting even
					// when opening failed.
					done = true;
				}
			}
		});
		thread.start();
	}

	/**
	 * Sets the disconnecting stage text first, then closes and clears exporter, then releases
	 * progress. Any exception is logged, not thrown.
	 */
	public void disconnect() {
		try {
			if (activity != null && progress != null)
				progress.setStageDescription(activity.getString(R.string.lt_dialog_mem_clo_disconnecting));
			if (exporter != null) {
				exporter.close();
				exporter = null;
			}
			if (progress != null)
				progress.release();
		} catch (Exception e) {
			logger.logWithCause(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Waits for the connection, handles a fresh fiscalization, then sends every daily report newer
	 * than SyncLastFiscalReportSent. Any exception ends the run and is reported through
	 * reportError.
	 */
	public void exportDailyReports() {
		if (activity != null && progress != null)
			progress.setStageDescription(activity.getString(R.string.activity_base_exportDailyReports));
		try {
			awaitCompletion();
			
			// Right after fiscalization is detected, the server's fiscal reports are cleared, the
			// sent counter is reset to 0 and the e-copy table is loaded, so all reports are sent
			// again.
			boolean isFiscalzedNow = ensureFiscalized();
			if(isFiscalzedNow) {
				exporter.clearFiscalReports(new MapStruct());
				properties.writeTriple("DataExchangeProperties",  "SyncLastFiscalReportSent", "0");
				properties.loadTable(PosDatabase.TableName.FiscalReportECopy);
			}

			// The latest report number comes from the "-" section; the last sent one comes from
			// "DataExchangeProperties".
			String FiscalReportLastNum = properties.readKeyValue("-", "FiscalReportLastNum");
			String SyncLastFiscalReportSent = properties.readKeyValue("DataExchangeProperties","SyncLastFiscalReportSent");

			// A missing value counts as "0", so a store with neither key set reports nothing to
			// send.
			if (FiscalReportLastNum == null)
				FiscalReportLastNum = "0";

			if (SyncLastFiscalReportSent == null)
				SyncLastFiscalReportSent = "0";

			// Both values must be numeric; otherwise only an informational message naming both
			// values is produced.
			if (StringUtils.isNumeric(SyncLastFiscalReportSent) && StringUtils.isNumeric(FiscalReportLastNum)) {
				int SyncLastFiscalReportSentNum = StringUtils.toInt(SyncLastFiscalReportSent, -1);
				int FiscalReportLastNumNum = StringUtils.toInt(FiscalReportLastNum, -1);

				if (FiscalReportLastNumNum > SyncLastFiscalReportSentNum) {
					int iter = 0;
					int processed = 0;
					
					// Example: last sent 41 gives a start of 42, while last sent 0 gives a start
					// of 0.
					int start = SyncLastFiscalReportSentNum > 0 ? SyncLastFiscalReportSentNum + 1 : SyncLastFiscalReportSentNum;

					// The upper bound 999999999 asks for every record from start onward.
					FiscalRecordFactory.FiscalRecord[] fiscalDailyReports = TAppAndroPos.getInstance().getFiscalMemory().getFiscalMemoryDataByNumber(start, 999999999);

					for(FiscalRecordFactory.FiscalRecord rec : fiscalDailyReports) {
						// Only DAILY_REPORT records are converted and sent; other record types
						// still count toward the progress total.
						if(rec.getRecordType()==FiscalRecordFactory.RecordType.DAILY_REPORT) {
							Struct r = buildReport((FiscalRecordFactory.DailyReportRecord) rec);
							exporter.sendFiscalReport(r);
							properties.saveFiscalReportECopy(r, TAppAndroPos.getInstance().getPos().getId());
							String sn = ((FiscalRecordFactory.DailyReportRecord) rec).sequenceNumber;
							// The counter moves forward after each report is sent and saved. An
							// exception mid-loop leaves it at the last completed report, and the
							// next run resumes after that one.
							properties.writeTriple("DataExchangeProperties", "SyncLastFiscalReportSent", sn);
							iter++;
						}
						// The progress text shows records processed out of all records fetched,
						// not just daily reports.
						if (activity != null && progress != null)
							progress.setStageDescription(String.format(activity.getString(R.string.activity_base_dailyReportsExported), ++processed + "/" + fiscalDailyReports.length));
					}
					// A summary with the number of sent reports is produced only when at least one
					// was sent.
					if (iter > 0 && AppContext.getContext() != null)
						reportInfo(String.format("%s %d", AppContext.getContext().getString(R.string.dataExchange_progressDailyReportsFiscalExportSum), iter), true, true);
				} else {
					if (AppContext.getContext() != null) {
						String message = AppContext.getContext().getString(R.string.activity_base_dailyReportsNothingToSend);

						reportInfo(message, true, true);
						if (progress != null) {
							progress.setStageDescription(message);
							// When there is a progress reporter, the nothing-to-send text is shown
							// on it and the thread pauses one second before returning.
							StringUtils.sleep(1000);
						}
					}
				}
			} else {
				reportInfo(String.format("Niepoprawny format numeru ostatnio wysłanego raportu: %s - %s",SyncLastFiscalReportSent,FiscalReportLastNum), true, true);
			}
		} catch (Exception e) {
			// This catches TIMEOUT, parse failures and send failures alike, logging each and
			// publishing it when an event bus is set.
			reportError(e.getMessage(), e, true, true);
		}
	}

	/**
	 * The log and publish flags are independent. Publishing needs an event bus and is otherwise
	 * skipped without notice.
	 */
	void reportError(String message, Throwable t, boolean log, boolean publish) {
		if (log)
			logger.logWithCause(Level.SEVERE, message, t);
		if (publish && eventBus != null)
			eventBus.getObserverHub().publish(new StateItem(message, t, ErrorListener.ErrorEvent.Severity.ERROR, DateUtils.now()));
	}

	/**
	 * Works like reportError but at INFO level and with no throwable attached to the published
	 * item.
	 */
	void reportInfo(String message, boolean log, boolean publish) {
		if (log)
			logger.log(Level.INFO, message);
		if (publish && eventBus != null)
			eventBus.getObserverHub().publish(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.INFO, DateUtils.now()));
	}

	/**
	 * Must be called before exporting for reportInfo and reportError messages to reach observers.
	 */
	public void setEventBus(Importer eventBus) {
		this.eventBus = eventBus;
	}
}
