/*
 * Holds every setting of one printer section and moves it to and from preferences. checkPort tests
 * whether the section exists by its Port key, and loadFromConfig reads all keys with defaults.
 * saveToConfig writes the keys and commits them, while deleteFromConfig removes them and flushes.
 * Port starts empty and only takes its read default once loadFromConfig runs.
 */
package app.printer;

import app.report.PrefStore;
import app.report.ReportException;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.ui.PrefsStore;
import fiscal.text.StringUtils;

public class TextPrinterParams {
	public String port = "";
	public String format = "48_characters";
	public int printerNo = 0;
	public String normalSequence = "";
	public String condensedSequence = "";
	public String doubleWidthSequence = "";
	public String boldSequence = "";
	public String carriageReturnSequence = "";
	public String nextLineSequence = "0A";
	public String nextPageSequence = "1D564200";				// GS V 66 0
	public String initSequence = "";
	public String linesPerPage = "";
	public String openDrawerSequence = "";
	public String charset = "ASCII";

	public String sectionName;
	public int printerId;

	/**
	 * The section name is the prefix with the id appended, so prefix P and id 2 give P2, the same
	 * names PrinterPool builds.
	 */
	public TextPrinterParams(String configName, int id) {
		sectionName = configName+id;
		printerId = id;
	}

	/**
	 * True when the section has a Port key; a failure of any kind other than ReportException
	 * propagates to the caller.
	 */
	public boolean checkPort() {
		try {
			AppContext.getInstance().getPrefs().requireKey(sectionName, "Port");
			return true;
		}
		catch (ReportException e) {
			return false;
		}
	}

	/**
	 * Every key is read with a fallback, so a missing key never fails and takes its default
	 * instead. The key names here must match those in saveToConfig and deleteFromConfig.
	 */
	public void loadFromConfig() {
		PrefStore prefs = AppContext.getInstance().basicSettings(sectionName);

		port = prefs.readStringOr("Port","TCPIP:192.168.0.100;1000");
		format = prefs.readStringOr("Format","48_characters");
		printerNo = prefs.readIntOr("PrinterNo",0);

		normalSequence = prefs.readStringOr("SeqNormal", "");
		condensedSequence = prefs.readStringOr("SeqCondensed", "");
		doubleWidthSequence = prefs.readStringOr("SeqDoubleWidth", "");
		boldSequence = prefs.readStringOr("SeqBold", "");
		carriageReturnSequence = prefs.readStringOr("SeqCarriageReturn", "");
		nextLineSequence = prefs.readStringOr("SeqNextLine", "0A");
		nextPageSequence = prefs.readStringOr("SeqNextPage", "1D564200");
		initSequence = prefs.readStringOr("SeqInitPrinter", "");
		linesPerPage = prefs.readStringOr("SeqLinesPerPage", "");
		openDrawerSequence = prefs.readStringOr("SeqOpenDrawer", "");
		charset = prefs.readStringOr("Charset", StringUtils.Encoding.ASCII.toString());
	}

	/**
	 * Removes each key that saveToConfig writes, then flushes so the removal persists. A failure
	 * stops at that key, is printed and skips the flush.
	 */
	public void deleteFromConfig() {
		try {
			PrefsStore prefs = AppContext.getInstance().getPrefs();

			prefs.removeKey(sectionName, "Port");
			prefs.removeKey(sectionName, "Format");
			prefs.removeKey(sectionName, "PrinterNo");

			prefs.removeKey(sectionName, "SeqNormal");
			prefs.removeKey(sectionName, "SeqCondensed");
			prefs.removeKey(sectionName, "SeqDoubleWidth");
			prefs.removeKey(sectionName, "SeqBold");
			prefs.removeKey(sectionName, "SeqCarriageReturn");
			prefs.removeKey(sectionName, "SeqNextLine");
			prefs.removeKey(sectionName, "SeqNextPage");
			prefs.removeKey(sectionName, "SeqInitPrinter");
			prefs.removeKey(sectionName, "SeqLinesPerPage");
			prefs.removeKey(sectionName, "SeqOpenDrawer");
			prefs.removeKey(sectionName, "Charset");
			prefs.flush();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes all fields, empty ones included, then commits; a failure is printed and not rethrown.
	 */
	public void saveToConfig() {
		try {
			PrefsNamespace prefs = AppContext.getInstance().basicSettings(sectionName);

			prefs.putString("Port", port);
			prefs.putString("Format", format);
			prefs.putInt("PrinterNo", printerNo);

			prefs.putString("SeqNormal", normalSequence);
			prefs.putString("SeqCondensed", condensedSequence);
			prefs.putString("SeqDoubleWidth", doubleWidthSequence);
			prefs.putString("SeqBold", boldSequence);
			prefs.putString("SeqCarriageReturn", carriageReturnSequence);
			prefs.putString("SeqNextLine", nextLineSequence);
			prefs.putString("SeqNextPage", nextPageSequence);
			prefs.putString("SeqInitPrinter", initSequence);
			prefs.putString("SeqLinesPerPage", linesPerPage);
			prefs.putString("SeqOpenDrawer", openDrawerSequence);
			prefs.putString("Charset", charset);

			prefs.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public String toString() {
		return "TTextPrinterParams [sectionParamsName=" + sectionName + ", printerId=" + printerId + ", prPort=" + port + ", prFormat=" + format + ", prNo=" + printerNo
				+ ", prSeqNormal=" + normalSequence + ", prSeqCondensed=" + condensedSequence + ", prSeqDoubleWidth=" + doubleWidthSequence + ", prSeqBold=" + boldSequence + ", prSeqCarriageReturn=" + carriageReturnSequence
				+ ", prSeqNextLine=" + nextLineSequence + ", prSeqNextPage=" + nextPageSequence + ", prSeqInitPrinter=" + initSequence + ", prLinesPerPage=" + linesPerPage
				+ ", prSeqOpenDrawer=" + openDrawerSequence + ", prCharset=" + charset +"]";
	}

}
