/*
 * Builds SQL conditions and bind values that select operator shifts by operator or by shift start
 * date. Both date fields bind whole-day FromDate and ToDate bounds, and getWhereClause picks which
 * bounds to use from the period type.
 */
package app.filter;

import datetime.DateUtils;
import datetime.Period;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;

public class OperatorShiftFilter implements Filter {
	
	private final FilterField field;
	private final Object value;
		
	private OperatorShiftFilter(FilterField field, Object value) {
		this.field = field;
		this.value = value;
	}

	public static OperatorShiftFilter ofDatePeriod(Period datePeriod) {
		return new OperatorShiftFilter(FilterField.COMMON_DATEPERIOD, datePeriod);
	}	
	
	public static OperatorShiftFilter ofActiveDatePeriod(Period datePeriod) {
		return new OperatorShiftFilter(FilterField.COMMON_DATEPERIOD_ISACTIVE, datePeriod);
	}	
	
	public static OperatorShiftFilter ofOperatorId(int operatorId) {
		return new OperatorShiftFilter(FilterField.COMMON_OPERATOR_ID, operatorId);
	}
	
	@Override
	public NamedValue[] getParameters() {
		switch (field) {
		case COMMON_OPERATOR_ID:
			return new NamedValue[] {
					ValueFactory.createIntegerValue("OperatorId", (Integer) value) };	
		case COMMON_DATEPERIOD_ISACTIVE:
		case COMMON_DATEPERIOD:
			// The begin date moves to the start of its day and the getEndOrToday date to the end
			// of its day, even when the clause uses only FromDate.
			Period datePeriod = (Period)value;
			return new NamedValue[] {
					ValueFactory.createTimestamp("FromDate", DateUtils.startOfDay(datePeriod.getBegin())),
					ValueFactory.createTimestamp("ToDate", DateUtils.endOfDay(datePeriod.getEndOrToday())),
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
		case COMMON_OPERATOR_ID:
			return " AND OperatorShift.OperatorId=:OperatorId";
		case COMMON_DATEPERIOD_ISACTIVE:
			Period dateperiod = (Period)value;
			switch (dateperiod.getType()) {
			case START_DAY:
			case TODAY:
			case DAYS_BACK:
				// Rows with ShiftStatus 0 or 2 pass whatever their start date; the outer
				// parentheses keep that OR from overriding earlier AND conditions.
				return " AND (ShiftStart>=:FromDate OR ShiftStatus IN(0,2))";
			case BEGIN_AND_END:
				return " AND ((ShiftStart>=:FromDate AND ShiftStart<=:ToDate) OR ShiftStatus IN(0,2))";	
			// Period types other than the four listed add no date condition, for both date fields.
			default:
				return "";
			}
		case COMMON_DATEPERIOD:
			Period dateperiod1 = (Period)value;
			switch (dateperiod1.getType()) {
			case START_DAY:
			case TODAY:
			case DAYS_BACK:
				return " AND ShiftStart>=:FromDate";
			case BEGIN_AND_END:
				return " AND ShiftStart>=:FromDate AND ShiftStart<=:ToDate";	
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
