/*
 * Builds SQL conditions for document queries by document type, extended type, printer status code,
 * export flags or an empty document number. Most factories flatten their arguments into a
 * comma-separated String that getWhereClause splices into an IN list. getParameters returns an
 * empty-string placeholder for the three list fields and null for the rest.
 */
package app.filter;

import app.receipt.Receipt.FiscalStatus;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.PosDatabase.DocumentType;

public class DocumentFilter implements Filter {
	
	private final FilterField field;
	private final Object value;
		
	private DocumentFilter(FilterField field, Object value) {
		this.field = field;
		this.value = value;
	}
	
	public static Filter ofReportNumber(Integer dayReportId) {
		return new DocumentFilter(FilterField.DOCUMENT_REPORT_NUMBER, dayReportId);
	}
	
	/**
	 * ofExtTypes(3, 5) builds "3,5," and trims it to "3,5"; with no arguments the list stays
	 * empty.
	 */
	public static Filter ofExtTypes(Integer... extType) {
		StringBuilder sb = new StringBuilder();
		for (Integer type : extType)
			sb.append(type + ",");

		if (sb.toString().endsWith(","))
			sb.deleteCharAt(sb.length() - 1);

		return new DocumentFilter(FilterField.DOCUMENT_EXT_TYPE, sb.toString());
	}
	
	public static Filter ofEmptyDocNumber() {
		// No value is needed; the clause is a fixed test for a null or empty DocNr.
		return new DocumentFilter(FilterField.DOCUMENT_DOCNR_ISEMPTY, null);
	}	
	
	public static Filter ofTypes(DocumentType... documentType) {
		StringBuilder sb = new StringBuilder();
		for (DocumentType type : documentType)
			sb.append(type.getValue() + ",");

		if (sb.toString().endsWith(","))
			sb.deleteCharAt(sb.length() - 1);

		return new DocumentFilter(FilterField.DOCUMENT_TYPE, sb.toString());
	}	
	
	/**
	 * Stores "1" or "0", so the IN list always has exactly one element.
	 */
	public static DocumentFilter ofNielsenExported(boolean nielsenExported) {
		StringBuilder sb = new StringBuilder();
		sb.append((nielsenExported) ? "1" : "0");
		return new DocumentFilter(FilterField.DOCUMENT_NIELSEN_EXPORTED, sb.toString());
	}
	
	/**
	 * This factory, the next one and ofReportNumber use fields that neither switch handles, so
	 * they produce an empty clause and null parameters.
	 */
	public static DocumentFilter ofObtaRiaExported() {
		return new DocumentFilter(FilterField.DOCUMENT_PC_PARAGON_EXPORTED, "");
	}	
	
	public static DocumentFilter ofTrifftExported() {
		return new DocumentFilter(FilterField.DOCUMENT_TRIFFT_EXPORTED, "");
	}
	
	public static Filter ofPrinterStatuses(FiscalStatus ...statuses) {
		StringBuilder sb = new StringBuilder("");		
		for (FiscalStatus printerStatus : statuses){
			// Statuses go in as their getCode values, just as ofTypes uses getValue.
			sb.append(printerStatus.getCode() + ",");
		}
		
		if (sb.toString().endsWith(","))
		    sb.deleteCharAt(sb.length()-1);
		
		return new DocumentFilter(FilterField.DOCUMENT_PRINTERSTATUS_IN, sb.toString());
	}

	public static DocumentFilter ofNielsenNotExported(boolean nielsenNotExported) {
		StringBuilder sb = new StringBuilder();
		sb.append((nielsenNotExported) ? "1" : "0");
		return new DocumentFilter(FilterField.DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE, sb.toString());
	}	
	
	@Override
	public NamedValue[] getParameters() {
		switch (field) {
		case DOCUMENT_TYPE:
			return new NamedValue[] {
					ValueFactory.createString("Type", "") };	
		case DOCUMENT_EXT_TYPE:
			return new NamedValue[] {
					ValueFactory.createString("ExtType", "") };
		case DOCUMENT_PRINTERSTATUS_IN:
			return new NamedValue[] {
				ValueFactory.createString("PrinterStatus", "")};
		default:
			return null;
		}
	}

	@Override
	public FilterField getField() {
		return field;
	}	
	@Override
	public String getWhereClause() {
		switch (field) {
		case DOCUMENT_TYPE:
			return new StringBuilder()
					.append(" AND Type IN(")
					.append((String)value)
					.append(")")
					.toString();		
		case DOCUMENT_EXT_TYPE:
			return new StringBuilder()
					.append(" AND ExtType IN(")
					.append((String)value)
					.append(")")
					.toString();		
		case DOCUMENT_NIELSEN_EXPORTED:
			return new StringBuilder()
					.append(" AND NielsenExported IN(")
					.append(value)
					.append(")")
					.toString();
		case DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE:
			return new StringBuilder()
					.append(" AND NielsenStopExport IN (")
					.append(value)
					.append(")")
					.toString();		
		case DOCUMENT_DOCNR_ISEMPTY:
			return " AND (DocNr is null or DocNr='')";		

		case DOCUMENT_PRINTERSTATUS_IN:
			return new StringBuilder()
				.append(" AND PrinterStatus IN(")
				.append((String)value)
				.append(")")
				.toString();
	
		default:	
			return "";
		}
	}

	@Override
	public Object getValue() {
		return value;
	}
}
