/*
 * Builds one SQL condition and its named bind values for queries on shared columns such as type,
 * active flag and creation, operation or last-update dates. Each static factory pairs a
 * FilterField with an untyped value. getWhereClause and getParameters then switch on that field
 * and cast the value back to the type the factory stored, so factories and switches must stay in
 * step. Every non-empty clause begins with " AND", so it can only follow an earlier condition.
 */
package app.filter;

import android.util.Pair;
import datetime.DateUtils;
import datetime.Period;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;

public class CommonFilter implements Filter {
	
	private final FilterField field;
	/**
	 * Holds an Integer, a Period, a Pair or a comma-separated String depending on field, and is
	 * cast without checks, so a mismatched pairing throws ClassCastException.
	 */
	private final Object value;
		
	private CommonFilter(FilterField field, Object value) {
		this.field = field;
		this.value = value;
	}
	
	public static CommonFilter ofCustomerId(int customerId) {
		return new CommonFilter(FilterField.COMMON_CUSTOMER_ID, customerId);
	}
	
	public static CommonFilter ofCreationPeriod(Period period) {
		return new CommonFilter(FilterField.COMMON_DATE_CREATION_PERIOD, period);
	}
	
	public static CommonFilter ofLastUpdatePeriod(Period period) {
		return new CommonFilter(FilterField.COMMON_DATE_LASTUPDATE_PERIOD, period);
	}
	
	public static CommonFilter ofOperationPeriod(Period period) {
		return new CommonFilter(FilterField.COMMON_DATE_OPERATION_PERIOD, period);
	}
	
	public static CommonFilter ofProductGroupId(int productGroupId) {
		return new CommonFilter(FilterField.PRODUCT_GROUP_ID, productGroupId);
	}
		
	public static CommonFilter ofIdRange(Pair<Integer, Integer> barcodeRange) {
		return new CommonFilter(FilterField.COMMON_ID_RANGE, barcodeRange);
	}

	/**
	 * Inactive adds 0 and active adds 1 to a list spliced into the SQL text: both true builds
	 * "0,1," trimmed to "0,1", only active gives "1", and both false leaves an empty string.
	 */
	public static CommonFilter ofActive(boolean getActive, boolean getInActive) {
		StringBuilder sb = new StringBuilder();
		if (getInActive) {
			sb.append("0,");
		}
		if (getActive) {
			sb.append("1,");
		}
		if (sb.toString().endsWith(",")) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return new CommonFilter(FilterField.COMMON_ISACTIVE_IN, sb.toString());
	}	
	
	public static CommonFilter ofOperatorId(int operatorId) {
		return new CommonFilter(FilterField.COMMON_OPERATOR_ID, operatorId);
	}
	
	public static CommonFilter ofReceiptPrintoutNoRange(Pair<Integer, Integer> printoutNoRange,
			boolean isResultOrdered) {
		if (isResultOrdered) {
			return new CommonFilter(FilterField.RECEIPT_PRINTOUT_NO_RANGE_ORDERED, printoutNoRange);
		}
		return new CommonFilter(FilterField.RECEIPT_PRINTOUT_NO_RANGE, printoutNoRange);
	}
	
	public static CommonFilter ofTypeNumber(int type) {
		return new CommonFilter(FilterField.COMMON_TYPE_NUMBER, type);
	}
		
	@Override
	public NamedValue[] getParameters() {
		// Customer id, product group, id range, operator id and the printout-range fields have no
		// case here or in getWhereClause, so they yield null parameters and an empty clause.
		switch (field) {
		case COMMON_TYPE_NUMBER:
			return new NamedValue[] {
					ValueFactory.createIntegerValue("Type", (Integer) value) };				
		case COMMON_ISACTIVE_IN:
			// The active list is written into the clause text itself, so this bound value is only
			// an empty string.
			return new NamedValue[] {
					ValueFactory.createString("IsActiveIn", "") };
		case COMMON_DATE_CREATION_PERIOD:
		case COMMON_DATE_OPERATION_PERIOD:
			// Creation and operation bounds are widened to whole days: the begin date moves to the
			// start of its day and the getEndOrToday date to the end of its day.
			Period period = (Period)value;
			return new NamedValue[] {
					ValueFactory.createTimestamp("FromDate", DateUtils.startOfDay(period.getBegin())),
					ValueFactory.createTimestamp("ToDate", DateUtils.endOfDay(period.getEndOrToday())),
		    };
		case COMMON_DATE_LASTUPDATE_PERIOD:
			// Last-update bounds keep the period's own instants, not whole days.
			Period lastUpdatePeriod = (Period)value;
			return new NamedValue[] {
					ValueFactory.createTimestamp("FromDate", lastUpdatePeriod.getBegin()),
					ValueFactory.createTimestamp("ToDate", lastUpdatePeriod.getEndOrToday()),
			};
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
		case COMMON_TYPE_NUMBER:
			return " AND Type=:Type";			
		case COMMON_ISACTIVE_IN:
			return " AND IsActive IN(" + (String)value + ")";
		case COMMON_DATE_CREATION_PERIOD:
			Period period = (Period)value;
			// START_DAY, TODAY and DAYS_BACK use only the lower bound, though ToDate is still
			// bound; any other period type adds no condition.
			switch (period.getType()) {
			case START_DAY:
			case TODAY:
			case DAYS_BACK:
				return " AND Creation>=:FromDate";
			case BEGIN_AND_END:
				return " AND Creation>=:FromDate AND Creation<=:ToDate";

			default:
				return "";
			}
		case COMMON_DATE_OPERATION_PERIOD:
			Period operationPeriod = (Period)value;
			switch (operationPeriod.getType()) {
			case START_DAY:
			case TODAY:
			case DAYS_BACK:
				return " AND OperationDate>=:FromDate";
			case BEGIN_AND_END:
				return " AND OperationDate>=:FromDate AND OperationDate<=:ToDate";	
			default:
				return "";
			}
		case COMMON_DATE_LASTUPDATE_PERIOD:
			Period lastUpdatePeriod = (Period)value;
			switch (lastUpdatePeriod.getType()) {
			case START_DAY:
			case TODAY:
			case DAYS_BACK:
				return " AND LastUpdate>=:FromDate";
			case BEGIN_AND_END:
				return " AND LastUpdate>=:FromDate AND LastUpdate<=:ToDate";	
			default:
				return "";
			}
		default:	
			return "";
		}
	}

	@Override
	public Object getValue() {
		return value;
	}
	
}
