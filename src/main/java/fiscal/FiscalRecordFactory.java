/*
 * Turns raw record lines into typed record objects, picking the class from the two characters at
 * positions 2 and 3 of the line. Most record classes keep the line as given and split the text
 * after the first "#X" into positional string tokens, each stored in a public final field.
 * DailyReportRecord can also be built from a previous DailyReportRecord plus a two-line report, in
 * which case it works out running totals and deltas against that previous record. Such a chain
 * therefore has to start from a record parsed from a single line. The record classes share no
 * state, and parseRecord is the single entry point that chooses among them.
 */
package fiscal;

import fiscal.text.StringUtils;

/**
 * Holds every record type as a static nested type, plus the static parseRecord dispatcher, so
 * callers need no instance of the outer class.
 */
public class FiscalRecordFactory {
	
	/**
	 * Common return type of parseRecord; callers branch on getRecordType and then cast to the
	 * concrete class to reach its fields.
	 */
	public static interface FiscalRecord {		
		public RecordType getRecordType();
	}
	
	/**
	 * Each constant's number matches one of the two-digit strings that parseRecord compares
	 * against, except UNDEFINED, which covers every line parseRecord cannot place.
	 */
	public static enum RecordType {		
		UNDEFINED    	       (00),
		VAT_CHANGE   	       (11),
		DATA_END     	       (25),
		CURRENCY_CHANGE_SET    (30),
		CURRENCY_CHANGE 	   (31),
		ECOPY_CLOSE    	  	   (35),
		RAM_ERASE              (36),
		DAILY_REPORT 	       (37) ,
		;
		
		/**
		 * Numeric code given with each constant; parseRecord matches on the text of the line and
		 * does not consult this value.
		 */
		private int typeCode;
		private RecordType(int typeCode) {this.typeCode = typeCode;	}
	}
	
	
	/**
	 * Returned for lines of four characters or fewer and for any unmatched type code; it carries
	 * no data, so its toString gives the empty string rather than the input line.
	 */
	public static class UndefinedRecord implements FiscalRecord {

		@Override
		public RecordType getRecordType() {
			return RecordType.UNDEFINED;
		}
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	
	/**
	 * Splits the record body into seventeen positional tokens, 0 to 16; any token beyond index 16
	 * is not kept.
	 */
	public static class VatChangeRecord implements FiscalRecord {

		public final String field0;
		public final String field1;
		public final String field2;
		public final String field3;
		public final String field4;
		
		public final String field5;
		
		
		public final String field6;
		public final String field7;
		public final String field8;
		public final String field9;

		public final String field10;
		public final String field11;
		public final String field12;
		public final String field13;
		public final String field14;
		public final String field15;
		public final String field16;
		
		/**
		 * Kept so that toString can give back the exact input line, including its prefix and type
		 * code.
		 */
		private String rawLine;

		
		public VatChangeRecord(String line) {
			
			rawLine = line;
			
			// Skips past the first "#X"; for "xx11#Xa;b" the marker is at index 4, so the body
			// starts at index 6 and is "a;b". If there is no "#X", indexOf gives -1, so the body
			// starts at index 1 and holds almost the whole line.
			String recordBody = line.substring(line.indexOf("#X") + "#X".length(), line.length());

			
			
			// Token n of the body goes into fieldn; every call uses the same separator string
			// ";/\r", so a change to the separators has to be made in every call in this file.
			field0 =  StringUtils.getToken(recordBody, 0           , ";/\r", "");
			field1 =  StringUtils.getToken(recordBody, 1           , ";/\r", "");
			field2 =  StringUtils.getToken(recordBody, 2           , ";/\r", "");
			field3 =  StringUtils.getToken(recordBody, 3           , ";/\r", "");
			field4 =  StringUtils.getToken(recordBody, 4           , ";/\r", "");

			field5 =  StringUtils.getToken(recordBody, 5           , ";/\r", "");
			field6 =  StringUtils.getToken(recordBody, 6           , ";/\r", "");
			field7 =  StringUtils.getToken(recordBody, 7           , ";/\r", "");
			field8 =  StringUtils.getToken(recordBody, 8           , ";/\r", "");
			field9 =  StringUtils.getToken(recordBody, 9           , ";/\r", "");
			

			field10 =  StringUtils.getToken(recordBody, 10           , ";/\r", "");
			field11 =  StringUtils.getToken(recordBody, 11           , ";/\r", "");
			field12 =  StringUtils.getToken(recordBody, 12           , ";/\r", "");
			field13 =  StringUtils.getToken(recordBody, 13           , ";/\r", "");
			field14 =  StringUtils.getToken(recordBody, 14           , ";/\r", "");
			field15 =  StringUtils.getToken(recordBody, 15           , ";/\r", "");
			field16 =  StringUtils.getToken(recordBody, 16           , ";/\r", "");
			
			
			
		}

		@Override
		public RecordType getRecordType() {
			return RecordType.VAT_CHANGE;
		}
		
		/**
		 * Gives back the input line unchanged, so a parsed record can be written out again exactly
		 * as it was read.
		 */
		@Override
		public String toString() {
			return rawLine;
		}
		
	}
	
	
	/**
	 * Keeps only the raw line and extracts no fields; its content is reachable only through
	 * toString.
	 */
	public static class DataEndRecord implements FiscalRecord {

		private String rawLine;

		public DataEndRecord(String line) {
			rawLine = line;

		}

		@Override
		public RecordType getRecordType() {
			return RecordType.DATA_END;
		}

		@Override
		public String toString() {
			return rawLine;
		}
		
	}
	
	
	/**
	 * Same layout and parsing as VatChangeRecord: the body after the first "#X" is split into
	 * tokens 0 to 16.
	 */
	public static class CurrencyChangeSetRecord implements FiscalRecord {
		
		private String rawLine;
		
		
		 public final String field0 ;
		 public final String field1;
		 public final String field2;
		 public final String field3;
		 public final String field4;
		 
		 public final String field5;
		 public final String field6;
		 public final String field7;
		 public final String field8;
		 public final String field9;
		 public final String field10;
		 public final String field11;
		 public final String field12;
		 public final String field13;
		 public final String field14;
		 public final String field15;
		 public final String field16;
		
		
		public CurrencyChangeSetRecord(String line) {
			
			rawLine = line;
			
			// Same body rule as the other record types: the text after the first "#X", or from
			// index 1 when the marker is missing.
			String recordBody = line.substring(line.indexOf("#X") + "#X".length(), line.length());

			
			
			
			field0 =  StringUtils.getToken(recordBody, 0, ";/\r", "");
			field1 =  StringUtils.getToken(recordBody, 1, ";/\r", "");
			field2 =  StringUtils.getToken(recordBody, 2, ";/\r", "");
			field3 =  StringUtils.getToken(recordBody, 3, ";/\r", "");
			field4 =  StringUtils.getToken(recordBody, 4, ";/\r", "");
			 
			field5 =  StringUtils.getToken(recordBody, 5, ";/\r", "");
			field6 =  StringUtils.getToken(recordBody, 6, ";/\r", "");
			field7 =  StringUtils.getToken(recordBody, 7, ";/\r", "");
			field8 =  StringUtils.getToken(recordBody, 8, ";/\r", "");
			field9 =  StringUtils.getToken(recordBody, 9, ";/\r", "");
			field10 =  StringUtils.getToken(recordBody, 10, ";/\r", "");
			field11 =  StringUtils.getToken(recordBody, 11, ";/\r", "");
			field12 =  StringUtils.getToken(recordBody, 12, ";/\r", "");
			field13 =  StringUtils.getToken(recordBody, 13, ";/\r", "");
			field14 =  StringUtils.getToken(recordBody, 14, ";/\r", "");   
			field15 =  StringUtils.getToken(recordBody, 15, ";/\r", "");         
			field16 =  StringUtils.getToken(recordBody, 16, ";/\r", "");     
			
			
			
		}
		
		
		@Override
		public RecordType getRecordType() {
			return RecordType.CURRENCY_CHANGE_SET;
		}
		
		@Override
		public String toString() {
			return rawLine;
		}
		
	}
	
	
	/**
	 * Parsed exactly like CurrencyChangeSetRecord and differs only in the type it reports, so code
	 * that reads these fields cannot tell the two apart by layout alone.
	 */
	public static class CurrencyChangeRecord implements FiscalRecord {
		
		private String rawLine;
		
		
		 public final String field0 ;
		 public final String field1;
		 public final String field2;
		 public final String field3;
		 public final String field4;
		 
		 public final String field5;
		 public final String field6;
		 public final String field7;
		 public final String field8;
		 public final String field9;
		 public final String field10;
		 public final String field11;
		 public final String field12;
		 public final String field13;
		 public final String field14;
		 public final String field15;
		 public final String field16;
		
		
		public CurrencyChangeRecord(String line) {
			
			rawLine = line;
			
			String recordBody = line.substring(line.indexOf("#X") + "#X".length(), line.length());

			
			
			
			field0 =  StringUtils.getToken(recordBody, 0, ";/\r", "");
			field1 =  StringUtils.getToken(recordBody, 1, ";/\r", "");
			field2 =  StringUtils.getToken(recordBody, 2, ";/\r", "");
			field3 =  StringUtils.getToken(recordBody, 3, ";/\r", "");
			field4 =  StringUtils.getToken(recordBody, 4, ";/\r", "");
			 
			field5 =  StringUtils.getToken(recordBody, 5, ";/\r", "");
			field6 =  StringUtils.getToken(recordBody, 6, ";/\r", "");
			field7 =  StringUtils.getToken(recordBody, 7, ";/\r", "");
			field8 =  StringUtils.getToken(recordBody, 8, ";/\r", "");
			field9 =  StringUtils.getToken(recordBody, 9, ";/\r", "");
			field10 =  StringUtils.getToken(recordBody, 10, ";/\r", "");
			field11 =  StringUtils.getToken(recordBody, 11, ";/\r", "");
			field12 =  StringUtils.getToken(recordBody, 12, ";/\r", "");
			field13 =  StringUtils.getToken(recordBody, 13, ";/\r", "");
			field14 =  StringUtils.getToken(recordBody, 14, ";/\r", "");   
			field15 =  StringUtils.getToken(recordBody, 15, ";/\r", "");         
			field16 =  StringUtils.getToken(recordBody, 16, ";/\r", "");     
			
			
			
		}
		
		
		@Override
		public RecordType getRecordType() {
			return RecordType.CURRENCY_CHANGE;
		}
		
		@Override
		public String toString() {
			return rawLine;
		}
		
	}
	
	
	/**
	 * Another seventeen-token record with the same body and separator rules as the classes above.
	 */
	public static class EcopyCloseRecord implements FiscalRecord {
		
		private String rawLine;
		
		
		 public final String field0 ;
		 public final String field1;
		 public final String field2;
		 public final String field3;
		 public final String field4;
		 
		 public final String field5;
		 public final String field6;
		 public final String field7;
		 public final String field8;
		 public final String field9;
		 public final String field10;
		 public final String field11;
		 public final String field12;
		 public final String field13;
		 public final String field14;
		 public final String field15;
		 public final String field16;
		
		
		public EcopyCloseRecord(String line) {
			
			rawLine = line;
			
			String recordBody = line.substring(line.indexOf("#X") + "#X".length(), line.length());

			
			
			
			field0 =  StringUtils.getToken(recordBody, 0, ";/\r", "");
			field1 =  StringUtils.getToken(recordBody, 1, ";/\r", "");
			field2 =  StringUtils.getToken(recordBody, 2, ";/\r", "");
			field3 =  StringUtils.getToken(recordBody, 3, ";/\r", "");
			field4 =  StringUtils.getToken(recordBody, 4, ";/\r", "");
			 
			field5 =  StringUtils.getToken(recordBody, 5, ";/\r", "");
			field6 =  StringUtils.getToken(recordBody, 6, ";/\r", "");
			field7 =  StringUtils.getToken(recordBody, 7, ";/\r", "");
			field8 =  StringUtils.getToken(recordBody, 8, ";/\r", "");
			field9 =  StringUtils.getToken(recordBody, 9, ";/\r", "");
			field10 =  StringUtils.getToken(recordBody, 10, ";/\r", "");
			field11 =  StringUtils.getToken(recordBody, 11, ";/\r", "");
			field12 =  StringUtils.getToken(recordBody, 12, ";/\r", "");
			field13 =  StringUtils.getToken(recordBody, 13, ";/\r", "");
			field14 =  StringUtils.getToken(recordBody, 14, ";/\r", "");   
			field15 =  StringUtils.getToken(recordBody, 15, ";/\r", "");         
			field16 =  StringUtils.getToken(recordBody, 16, ";/\r", "");     
			
			
			
		}
		
		
		@Override
		public RecordType getRecordType() {
			return RecordType.ECOPY_CLOSE;
		}
		
		@Override
		public String toString() {
			return rawLine;
		}
		
	}
	

	/**
	 * Keeps only body tokens 0 to 9; anything after token 9 is kept in the raw line only.
	 */
	public static class RamEraseRecord implements FiscalRecord {
		
		private String rawLine;
		
		
		 public final String field0 ;
		 public final String field1;
		 public final String field2;
		 public final String field3;
		 public final String field4;
		 
		 public final String field5;
		 public final String field6;
		 public final String field7;
		 public final String field8;
		 public final String field9;

		
		
		public RamEraseRecord(String line) {
			
			rawLine = line;
			
			String recordBody = line.substring(line.indexOf("#X") + "#X".length(), line.length());

			
			
			
			field0 =  StringUtils.getToken(recordBody, 0, ";/\r", "");
			field1 =  StringUtils.getToken(recordBody, 1, ";/\r", "");
			field2 =  StringUtils.getToken(recordBody, 2, ";/\r", "");
			field3 =  StringUtils.getToken(recordBody, 3, ";/\r", "");
			field4 =  StringUtils.getToken(recordBody, 4, ";/\r", "");
			 
			field5 =  StringUtils.getToken(recordBody, 5, ";/\r", "");
			field6 =  StringUtils.getToken(recordBody, 6, ";/\r", "");
			field7 =  StringUtils.getToken(recordBody, 7, ";/\r", "");
			field8 =  StringUtils.getToken(recordBody, 8, ";/\r", "");
			field9 =  StringUtils.getToken(recordBody, 9, ";/\r", "");
			
			
			
		}
		
		
		@Override
		public RecordType getRecordType() {
			return RecordType.RAM_ERASE;
		}
		
		@Override
		public String toString() {
			return rawLine;
		}
		
	}
	
	
	/**
	 * Has two construction paths: one parses a single full line, and the other derives a record
	 * from the previous record and a two-line report. The two paths read different positions into
	 * fields of the same name.
	 */
	public static class DailyReportRecord implements FiscalRecord {
		
		
		public final String headerPrefix;
		public final String field0;
		public final String field1;
		public final String field2;
		public final String field3;
		public final String field4;
		
		
		public final String field5;
		
		
		public final String field7;
		public final String field8;
		public final String field10;
		public final String field11;
		/**
		 * True only when token 1 of the whole line, not of the body, is exactly "1"; the two-line
		 * constructor always sets it to false.
		 */
		private final boolean extendedFormat;
		
		/**
		 * Present only in the extended format; when present, every later token shifts by one.
		 */
		public final String field16;
		/**
		 * In the single-line constructor these fields come from body tokens 24 to 46, or 26 to 48
		 * in the extended format. The two-line constructor sets all of them to "0".
		 */
		public final String reportFieldD;
		public final String reportFieldE;
		public final String reportFieldF;
		public final String reportFieldG;
		public final String reportFieldH;
		public final String reportFieldI;
		public final String reportFieldJ;
		public final String reportFieldK;
		public final String reportFieldL;
		public final String reportFieldM;
		public final String reportFieldN;
		public final String reportFieldO;
		public final String reportFieldP;
		public final String reportFieldQ;
 		public final String reportFieldR;
		public final String reportFieldS;
		public final String reportFieldT;
		public final String reportFieldU;
		public final String reportFieldV;
		public final String reportFieldUpper;
		public final String reportFieldVUpper;
		public final String reportFieldW;
		public final String reportFieldX;
		public final String reportFieldY;
		public final String reportFieldZ;
		
		
		public final String reportFieldA0;
		public final String reportFieldB0;
		public final String reportFieldC0;
		public final String reportFieldD0;
		public final String reportFieldE0;
		public final String reportFieldF0;
		public final String reportFieldN0;		
		public final String reportFieldO0;
		public final String reportFieldP0;
		public final String reportFieldQ0;
		public final String reportFieldR0;
		public final String reportFieldS0;
		public final String reportFieldT0;
		public final String reportFieldU0;
		public final String reportFieldV0;
		public final String reportFieldW0;
		public final String reportFieldX0;
		public final String reportFieldY0;
		public final String reportFieldZ0;
		public final String reportFieldA00;
		public final String reportFieldB00;

		public final String field17;
		public final String field18;
		public final String field19;
		public final String field20;
		public final String field21;
		
		public final String field22;
		public final String field23;
		public final String field9;
		public final String field10Alt;
		public final String field11Alt;
		public final String field12;

		public final String field13;
		public final String field14;
		public final String field15;
		
		
		/**
		 * In the single-line constructor these come straight from body tokens 9, 14, 15, 6, 12 and
		 * 13. The two-line constructor computes them as numbers and stores them as decimal
		 * strings.
		 */
		public final String  sequenceNumber;
		public final String grossTotal;
		public final String netTotal;
		public final String grossDelta;
		public final String netDelta;
		public final String vatTotal;
		/**
		 * The integer VAT value that the next two-line record subtracts from; it is private but
		 * still readable there because the reader is an instance of the same class.
		 */
		private final int vatRunningTotal;
		
		
		
		/**
		 * Empty for records built by the two-line constructor, so their toString gives "".
		 */
		private String rawLine;
		
		
		/**
		 * Builds a record from the previous one and a raw report split over two lines;
		 * totals become deltas against the previous record, fields not read here are "0".
		 */
		public DailyReportRecord(DailyReportRecord prevRecord, String firstLine, String secondLine) {

			// There is no single source line to keep, so a derived record writes out as the empty
			// string.
			rawLine = "";

			// A second line with exactly seven tokens marks the report as having a second part;
			// the net total and net delta are read only in that case.
			boolean doublePartReport = StringUtils.countTokens(secondLine, ";/\r") == 7;
			
			
			// prevRecord must not be null. An unparsable previous number falls back to -1, so the
			// new record gets "0"; a previous "41" gives "42".
			int reportNum = StringUtils.toInt(prevRecord.sequenceNumber, -1);
			sequenceNumber = Integer.toString(reportNum + 1);
			
			// Indices here count tokens of the whole first line, with no "#X" stripping, so
			// position 16 here is not the same as body token 16 in the single-line constructor.
			int currentGrossTotal = StringUtils.toInt(StringUtils.getToken(firstLine, 16, ";/\r", ""), 0);
			// Drops the first six characters of token 0 of the second line before parsing. That
			// token must be at least six characters long, or substring throws
			// StringIndexOutOfBoundsException; it is read only for two-part reports.
			int currentNetTotal   = doublePartReport ? StringUtils.toInt(StringUtils.getToken(secondLine, 0, ";/\r", "").substring(6), 0)  : 0;
			int prevGrossTotal    = StringUtils.toInt(prevRecord.grossTotal, 0);
			int prevNetTotal      = StringUtils.toInt(prevRecord.netTotal, 0);
			
			// A previous gross total of 1500 and a current token of 1800 give a grossDelta of
			// "300"; a previous total that does not parse counts as 0, so the delta equals the
			// current total.
			grossDelta = Integer.toString(currentGrossTotal - prevGrossTotal);
			// For a single-part report the net delta is the literal "0", and netTotal below also
			// becomes "0" because currentNetTotal stays 0.
			netDelta   = doublePartReport ? Integer.toString(currentNetTotal - prevNetTotal) : "0";
			
			
			grossTotal = Integer.toString(currentGrossTotal);
			netTotal   = Integer.toString(currentNetTotal);
			
			
			
			// The VAT value comes from token 5 of the whole first line; a missing or unparsable
			// token counts as 0.
			int vatTotalInt = StringUtils.toInt(StringUtils.getToken(firstLine, 5, ";/\r", ""), 0);
			// Unlike grossTotal and netTotal, vatTotal holds the difference from the previous
			// record's running VAT value, not the value read from token 5. For example, 900 read against a
			// previous 700 stores "200".
			vatRunningTotal = vatTotalInt;
			vatTotal = Integer.toString(vatTotalInt - prevRecord.vatRunningTotal);
			
			
			
			// These fields are copied as text from fixed first-line positions 9 to 23, without the
			// format shift that the single-line constructor applies.
			field17      = StringUtils.getToken(firstLine, 17, ";/\r", "");
			field18      = StringUtils.getToken(firstLine, 18, ";/\r", "");
			field19      = StringUtils.getToken(firstLine, 19, ";/\r", "");
			
			field20      = StringUtils.getToken(firstLine, 20, ";/\r", "");
			field21      = StringUtils.getToken(firstLine, 21, ";/\r", "");
			field22      = StringUtils.getToken(firstLine, 22, ";/\r", "");
			field23      = StringUtils.getToken(firstLine, 23, ";/\r", "");
			field9       = StringUtils.getToken(firstLine, 9, ";/\r", "");
			field10Alt   = StringUtils.getToken(firstLine, 10, ";/\r", "");

			field11Alt   = StringUtils.getToken(firstLine, 11, ";/\r", "");
			field12      = StringUtils.getToken(firstLine, 12, ";/\r", "");  
			field13      = StringUtils.getToken(firstLine, 13, ";/\r", ""); 
			field14      = StringUtils.getToken(firstLine, 14, ";/\r", "");
			field15      = StringUtils.getToken(firstLine, 15, ";/\r", "");

			// Every field not read from the two lines is set to "0". This includes field16,
			// reportFieldV and reportFieldO0, which the single-line constructor leaves as "" when
			// the format is not extended.
			field10 = "0";
			field11 = "0";
			field7 = "0";
			reportFieldU = "0";
			this.extendedFormat = false;
			headerPrefix = "0";
			field0 = "0";
			field1 = "0";
			field2 = "0";
			field3 = "0";
			field4 = "0";
			field5 = "0";
			field8 = "0";
			field16 = "0";
			reportFieldV = "0";
			reportFieldD = "0";
			reportFieldE = "0";
			reportFieldF = "0";
			reportFieldG = "0";
			reportFieldH = "0";
			reportFieldI = "0";
			reportFieldJ = "0";
			reportFieldK = "0";
			reportFieldL = "0";
			reportFieldM = "0";
			reportFieldN = "0";
			reportFieldO = "0";
			reportFieldP = "0";
			reportFieldQ = "0";
			reportFieldR = "0";
			reportFieldS = "0";
			reportFieldT = "0";
			reportFieldUpper = "0";
			reportFieldVUpper = "0";
			reportFieldW = "0";
			reportFieldX = "0";
			reportFieldY = "0";
			reportFieldZ = "0";
			reportFieldA0 = "0";
			reportFieldB0 = "0";
			reportFieldC0 = "0";
			reportFieldD0 = "0";
			reportFieldE0 = "0";
			reportFieldF0 = "0";
			reportFieldN0 = "0";
			reportFieldO0 = "0";
			reportFieldP0 = "0";
			reportFieldQ0 = "0";
			reportFieldR0 = "0";
			reportFieldS0 = "0";
			reportFieldT0 = "0";
			reportFieldU0 = "0";
			reportFieldV0 = "0";
			reportFieldW0 = "0";
			reportFieldX0 = "0";
			reportFieldY0 = "0";
			reportFieldZ0 = "0";
			reportFieldA00 = "0";
			reportFieldB00 = "0";
					
		}
		
		/**
		 * Parses one full report line: a few header values come from tokens of the whole line, and
		 * everything else comes from the body after the first "#X".
		 */
		public DailyReportRecord(String line) {
			
			
			rawLine = line;

			String recordBody = line.substring(line.indexOf("#X") + "#X".length(), line.length());

			// Reads token 1 of the full line, before the "#X" split, because the format flag sits
			// ahead of the body.
			extendedFormat = StringUtils.getToken(line, 1, ";/\r", "").equals("1");

			// Takes token 2 of the full line up to its "#X". That token must contain "#X", or
			// indexOf gives -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
			headerPrefix = StringUtils.getToken(line, 2, ";/\r", "").substring(0,StringUtils.getToken(line, 2, ";/\r", "").indexOf("#X"));

			field0       = StringUtils.getToken(recordBody, 0, ";/\r", "");
			field1       = StringUtils.getToken(recordBody, 1, ";/\r", "");
			field2       = StringUtils.getToken(recordBody, 2, ";/\r", "");
			field3       = StringUtils.getToken(recordBody, 3, ";/\r", "");
			field4       = StringUtils.getToken(recordBody, 4, ";/\r", "");
			field5       = StringUtils.getToken(recordBody, 5, ";/\r", "");
			// Body tokens 6, 9 and 12 to 15 go into the named total, delta and sequence fields
			// instead of fieldN, which is why field6, field9 and field12 to field15 are not taken
			// from those positions.
			grossDelta = StringUtils.getToken(recordBody, 6, ";/\r", "");
			field7       = StringUtils.getToken(recordBody, 7, ";/\r", "");
			field8       = StringUtils.getToken(recordBody, 8, ";/\r", "");
			sequenceNumber = StringUtils.getToken(recordBody, 9, ";/\r", "");
			field10       = StringUtils.getToken(recordBody, 10, ";/\r", "");
			field11       = StringUtils.getToken(recordBody, 11, ";/\r", "");
			
			netDelta = StringUtils.getToken(recordBody, 12, ";/\r", "");
			vatTotal    = StringUtils.getToken(recordBody, 13, ";/\r", "");
			// Keeps the VAT value from token 13 as an integer so that a following two-line record
			// can subtract it; a non-numeric token counts as 0.
			vatRunningTotal = StringUtils.toInt(vatTotal, 0);
			grossTotal = StringUtils.getToken(recordBody, 14, ";/\r", "");
			netTotal   = StringUtils.getToken(recordBody, 15, ";/\r", "");
			// The extended format adds a token at index 16; without it field16 is "", and
			// reportFieldU moves back to index 16.
			field16        = extendedFormat? StringUtils.getToken(recordBody, 16, ";/\r", "") : "";			
			// The index depends on the format; for example, reportFieldU sits at body token 17 in
			// the extended format and at 16 otherwise.
			reportFieldU   = StringUtils.getToken(recordBody, extendedFormat ? 17 : 16, ";/\r", "");
			reportFieldV   = extendedFormat ? StringUtils.getToken(recordBody, 18, ";/\r", "") : "";
			// From here to reportFieldN0 the extended index is two higher, because both field16
			// and reportFieldV take up extra tokens; field17 is token 19 when extended and 17
			// otherwise.
			field17        = StringUtils.getToken(recordBody, extendedFormat ? 19 : 17 , ";/\r", "");
			field18        = StringUtils.getToken(recordBody, extendedFormat ? 20 : 18, ";/\r", "");
			field19       = StringUtils.getToken(recordBody, extendedFormat ? 21 : 19, ";/\r", "");
			field20       = StringUtils.getToken(recordBody, extendedFormat ? 22 : 20, ";/\r", "");
			field21        = StringUtils.getToken(recordBody, extendedFormat ? 23 : 21, ";/\r", "");
			field22        = StringUtils.getToken(recordBody, extendedFormat ? 24 : 22, ";/\r", "");
			field23        = StringUtils.getToken(recordBody, extendedFormat ? 25 : 23, ";/\r", "");
			
			reportFieldD = StringUtils.getToken(recordBody, extendedFormat ? 26 : 24, ";/\r", ""); 
			reportFieldE = StringUtils.getToken(recordBody, extendedFormat ? 27 : 25, ";/\r", ""); 
			reportFieldF = StringUtils.getToken(recordBody, extendedFormat ? 28 : 26, ";/\r", ""); 
			reportFieldG = StringUtils.getToken(recordBody, extendedFormat ? 29 : 27, ";/\r", ""); 
			reportFieldH = StringUtils.getToken(recordBody, extendedFormat ? 30 : 28, ";/\r", ""); 
			reportFieldI = StringUtils.getToken(recordBody, extendedFormat ? 31 : 29, ";/\r", ""); 
			reportFieldJ = StringUtils.getToken(recordBody, extendedFormat ? 32 : 30, ";/\r", ""); 
			reportFieldK = StringUtils.getToken(recordBody, extendedFormat ? 33 : 31, ";/\r", ""); 
			reportFieldL = StringUtils.getToken(recordBody, extendedFormat ? 34 : 32, ";/\r", ""); 
			
			reportFieldM = StringUtils.getToken(recordBody, extendedFormat ? 35 : 33, ";/\r", ""); 
			reportFieldN = StringUtils.getToken(recordBody, extendedFormat ? 36 : 34, ";/\r", ""); 
			reportFieldO = StringUtils.getToken(recordBody, extendedFormat ? 37 : 35, ";/\r", ""); 
			reportFieldP = StringUtils.getToken(recordBody, extendedFormat ? 38 : 36, ";/\r", ""); 
			reportFieldQ = StringUtils.getToken(recordBody, extendedFormat ? 39 : 37, ";/\r", ""); 
			reportFieldR = StringUtils.getToken(recordBody, extendedFormat ? 40 : 38, ";/\r", ""); 
			reportFieldS = StringUtils.getToken(recordBody, extendedFormat ? 41 : 39, ";/\r", ""); 
			reportFieldT = StringUtils.getToken(recordBody, extendedFormat ? 42 : 40, ";/\r", ""); 
			reportFieldUpper = StringUtils.getToken(recordBody, extendedFormat ? 43 : 41, ";/\r", ""); 
			reportFieldVUpper = StringUtils.getToken(recordBody, extendedFormat ? 44 : 42, ";/\r", ""); 
			reportFieldW = StringUtils.getToken(recordBody, extendedFormat ? 45 : 43, ";/\r", ""); 
			reportFieldX = StringUtils.getToken(recordBody, extendedFormat ? 46 : 44, ";/\r", ""); 
			reportFieldY = StringUtils.getToken(recordBody, extendedFormat ? 47 : 45, ";/\r", ""); 
			reportFieldZ = StringUtils.getToken(recordBody, extendedFormat ? 48 : 46, ";/\r", ""); 
			
			reportFieldA0 = StringUtils.getToken(recordBody, extendedFormat ? 49 : 47, ";/\r", "");
			reportFieldB0 = StringUtils.getToken(recordBody, extendedFormat ? 50 : 48, ";/\r", "");     
			reportFieldC0 = StringUtils.getToken(recordBody, extendedFormat ? 51 : 49, ";/\r", "");    
			reportFieldD0 = StringUtils.getToken(recordBody, extendedFormat ? 52 : 50, ";/\r", "");     
			reportFieldE0 = StringUtils.getToken(recordBody, extendedFormat ? 53 : 51, ";/\r", "");     
			reportFieldF0 = StringUtils.getToken(recordBody, extendedFormat ? 54 : 52, ";/\r", "");
			// These carry the same names as the first-line positions 9 to 15 read by the two-line
			// constructor, but here they are body tokens 53 to 59, or 55 to 61 when extended.
			field9     = StringUtils.getToken(recordBody,       extendedFormat ? 55 : 53, ";/\r", ""); 
	 		field10Alt = StringUtils.getToken(recordBody, extendedFormat ? 56 : 54, ";/\r", "");
 			field11Alt = StringUtils.getToken(recordBody, extendedFormat ? 57 : 55, ";/\r", "");
 			field12       = StringUtils.getToken(recordBody, extendedFormat ? 58 : 56, ";/\r", "");
 			field13       = StringUtils.getToken(recordBody, extendedFormat ? 59 : 57, ";/\r", "");
	 		field14       = StringUtils.getToken(recordBody, extendedFormat ? 60 : 58, ";/\r", "");
	 		field15       = StringUtils.getToken(recordBody, extendedFormat ? 61 : 59, ";/\r", "");
	 		
	 		reportFieldN0 = StringUtils.getToken(recordBody, extendedFormat ? 62 : 60, ";/\r", "");
	 		// A third token found only in the extended format; without it the value is "", and
	 		// every later index is three higher when extended, so reportFieldB00 is token 76
	 		// rather than 73.
	 		reportFieldO0 = extendedFormat ? StringUtils.getToken(recordBody, 63, ";/\r", "") : "";
               
	 		reportFieldP0 = StringUtils.getToken(recordBody, extendedFormat ? 64 : 61, ";/\r", "");     
	 		reportFieldQ0 = StringUtils.getToken(recordBody, extendedFormat ? 65 : 62, ";/\r", "");     
	 		reportFieldR0 = StringUtils.getToken(recordBody, extendedFormat ? 66 : 63, ";/\r", "");     
	 		reportFieldS0 = StringUtils.getToken(recordBody, extendedFormat ? 67 : 64, ";/\r", "");    
	 		reportFieldT0 = StringUtils.getToken(recordBody, extendedFormat ? 68 : 65, ";/\r", "");     
	 		reportFieldU0 = StringUtils.getToken(recordBody, extendedFormat ? 69 : 66, ";/\r", "");     
	 		reportFieldV0 = StringUtils.getToken(recordBody, extendedFormat ? 70 : 67, ";/\r", "");    
	 		reportFieldW0 = StringUtils.getToken(recordBody, extendedFormat ? 71 : 68, ";/\r", "");     
	 		reportFieldX0 = StringUtils.getToken(recordBody, extendedFormat ? 72 : 69, ";/\r", "");    
	 		reportFieldY0 = StringUtils.getToken(recordBody, extendedFormat ? 73 : 70, ";/\r", "");     
	 		reportFieldZ0 = StringUtils.getToken(recordBody, extendedFormat ? 74 : 71, ";/\r", "");     
	 		reportFieldA00 = StringUtils.getToken(recordBody, extendedFormat ? 75 : 72, ";/\r", "");     
	 		reportFieldB00 = StringUtils.getToken(recordBody, extendedFormat ? 76 : 73, ";/\r", "");

		}
		
		@Override
		public RecordType getRecordType() {
			return RecordType.DAILY_REPORT;
		}
		
		@Override
		public String toString() {
			// Gives the full input line for parsed records and "" for records built from two
			// lines.
			return rawLine;
		}
		
	}

    
	public static enum FiscalPeriod {
		
		LAST_FISCAL, CURRENT;
		
	}
	

	/**
	 * rawRecord must not be null, since its length is read first. A record built from two lines
	 * never comes from here; that path needs a caller holding the previous record.
	 */
	public static FiscalRecord parseRecord(String rawRecord) {
		
    	// Lines of four characters or fewer always give an UndefinedRecord; "xx11", for example,
    	// has length 4 and is not parsed even though its code matches.
    	if (rawRecord.length() > 4)  {
    		
    		// the record type is the two characters after the two-character prefix
    		String recordTypeAsString = rawRecord.length() > 4 ? 
    				rawRecord.substring(2, 4) : "";
    		
    		// Matching is on the two-character text, so codes are compared as written: "11"
    		// matches, but "1 " or any code not listed, "00" included, falls through to
    		// UndefinedRecord.
    		if (recordTypeAsString.equals("11")) {
    			return new VatChangeRecord(rawRecord);
    		} else if (recordTypeAsString.equals("25")) {
    			return new DataEndRecord(rawRecord);
    		} else if (recordTypeAsString.equals("30")) {
    			return new CurrencyChangeSetRecord(rawRecord);
    		} else if (recordTypeAsString.equals("31")) {
    			return new CurrencyChangeRecord(rawRecord);    			
    		} else if (recordTypeAsString.equals("35")) {
    			return new EcopyCloseRecord(rawRecord);
    		} else if (recordTypeAsString.equals("36")) {
    			return new RamEraseRecord(rawRecord);
    		} else if (recordTypeAsString.equals("37")) {
    			// Always uses the single-line constructor, so the report's totals are read from
    			// the body instead of being derived from a previous record.
    			return new DailyReportRecord(rawRecord);
    		}

    	}
    	
		// Reached both for short lines and for unknown codes; callers cannot tell these two cases
		// apart from the result.
		return new UndefinedRecord();
    }






}
