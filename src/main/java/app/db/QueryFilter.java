/*
 * Represents one database filter as a FilterKey paired with a value whose type the factory picks.
 * The value may be Integer ids or 1/0 flags, copied int arrays, Strings holding SQL fragments or
 * comma-separated values, a Period, a Decimal, a List or a fiscal status. The constructor is
 * private and both fields are final, so instances come only from the static factories and never
 * change. A consumer has to check getKey to know which type to cast getValue to.
 */
package app.db;

import app.receipt.Receipt;
import datetime.Period;
import decimal.Decimal;
import java.util.List;

/**
 * A filter class for querying the database for items.
 * It holds the filtering key and value
 */
public class QueryFilter {

	public enum FilterKey {
		RECEIPT_ID,
		RECEIPT_IDS,
		OPERATOR_ID,
		DOC_TYPE,
		DOC_TYPES,
		EXT_TYPES,
		IS_ACTIVE,
		IS_ACTIVE_IN,
		VATMARKUP_IN,
		PAYMENT_COMPLETED_IN,
		NIP_ENTERED,
		DATE_PERIOD,
		PRINTER_STATUS,
		PRINTER_NUMBER,
		PRINTER_REPORTNUMBER,
		PRINTER_PRINTOUTNUMBER,
		PAYMENT_FORMS_ARRAY,
		ASSORTMENT_ID,
		CUSTOMER_ID,
		EXTERNAL_ID,
		LASTUPDATE_AFTER,
		CREATED_AFTER,
		CREATED_BEFORE,
		HAS_INVOICE,
		ONLY_STORNO,
		VALUE_MIN,
		VALUE_MAX,
		CUSTOMER_TYPE_NIP,
		GASTRO_ORDER_NO
	}

	private final FilterKey filterKey;
	private final Object filterValue;

	private QueryFilter(FilterKey key, Object value) {
		this.filterKey = key;
		this.filterValue = value;
	}

	// Factory methods for each filter type

	public static QueryFilter forCustomerId(int customerId) {
		return new QueryFilter(FilterKey.CUSTOMER_ID, customerId);
	}

	/**
	 * Stores a ready SQL fragment starting with " AND ", to be appended after an existing
	 * condition. includeNip alone requires type 1 with a non-empty CustomerId2. excludeNip alone
	 * requires a type other than 1. Both or neither store "", adding no restriction.
	 */
	public static QueryFilter forCustomerTypeNip(boolean includeNip, boolean excludeNip) {
		StringBuilder filterConditions = new StringBuilder();
		if (includeNip && !excludeNip) {
			filterConditions.append(" AND Receipt.CustomerId2Type = 1 AND Receipt.CustomerId2 <> ''");
		} else if (!includeNip && excludeNip) {
			filterConditions.append(" AND (Receipt.CustomerId2Type <> 1)");
		}
		return new QueryFilter(FilterKey.CUSTOMER_TYPE_NIP, filterConditions.toString());
	}

	public static QueryFilter forDatePeriod(Period period) {
		return new QueryFilter(FilterKey.DATE_PERIOD, period);
	}

	public static QueryFilter forDocType(PosDatabase.DocumentType docType) {
		// Stores the enum's int value, not the enum; a null docType throws NullPointerException
		// here.
		return new QueryFilter(FilterKey.DOC_TYPE, docType.getValue());
	}

	/**
	 * Converts each type to its int value in the same order; an empty array gives an empty int[].
	 */
	public static QueryFilter forDocTypes(PosDatabase.DocumentType[] docTypesWithOrders) {
		int[] docTypeValues = new int[docTypesWithOrders.length];
		for (int i = 0; i < docTypesWithOrders.length; i++) {
			docTypeValues[i] = docTypesWithOrders[i].getValue();
		}
		return new QueryFilter(FilterKey.DOC_TYPES, docTypeValues);
	}

	public static QueryFilter forExtTypes(int[] extTypes) {
		// Stores a fresh copy, so later changes to the caller's array do not alter the filter; a
		// null array throws NullPointerException at extTypes.length.
		int[] extTypesCopy = new int[extTypes.length];
		for (int i = 0; i < extTypes.length; i++) {
			extTypesCopy[i] = extTypes[i];
		}
		return new QueryFilter(FilterKey.EXT_TYPES, extTypesCopy);
	}

	public static QueryFilter forGastroOrderNo(int orderNo) {
		return new QueryFilter(FilterKey.GASTRO_ORDER_NO, orderNo);
	}

	public static QueryFilter forHasInvoice(boolean hasInvoice) {
		// Stored as Integer 1 or 0 rather than as a Boolean.
		return new QueryFilter(FilterKey.HAS_INVOICE, hasInvoice ? 1 : 0);
	}

	public static QueryFilter forIsActive(boolean isActive) {
		return new QueryFilter(FilterKey.IS_ACTIVE, isActive ? 1 : 0);
	}

	/**
	 * Builds a value list for an IN clause: isInactive adds 0, isActive adds 1, then the trailing
	 * comma is dropped. Both true give "0,1", only isActive gives "1", neither gives "".
	 */
	public static QueryFilter forIsActiveIn(boolean isActive, boolean isInactive) {
		StringBuilder activeValues = new StringBuilder();
		if (isInactive) {
			activeValues.append("0,");
		}
		if (isActive) {
			activeValues.append("1,");
		}
		if (activeValues.toString().endsWith(",")) {
			activeValues.deleteCharAt(activeValues.length() - 1);
		}
		return new QueryFilter(FilterKey.IS_ACTIVE_IN, activeValues.toString());
	}

	/**
	 * Same scheme as forCustomerTypeNip: enteredNip alone requires a non-empty CustomerNip,
	 * notEnteredNip alone an empty one, and both or neither store "".
	 */
	public static QueryFilter forNipEntered(boolean enteredNip, boolean notEnteredNip) {
		StringBuilder nipConditions = new StringBuilder();
		if (enteredNip && !notEnteredNip) {
			nipConditions.append(" AND CustomerNip <> ''");
		} else if (!enteredNip && notEnteredNip) {
			nipConditions.append(" AND CustomerNip = ''");
		}
		return new QueryFilter(FilterKey.NIP_ENTERED, nipConditions.toString());
	}

	public static QueryFilter forOnlyStorno() {
		return new QueryFilter(FilterKey.ONLY_STORNO, 1);
	}

	/**
	 * Same list scheme, but the second parameter, isActive, adds 0 and the first, isInactive, adds
	 * 1; both give "0,1", neither gives "".
	 */
	public static QueryFilter forPaymentCompletedIn(boolean isInactive, boolean isActive) {
		StringBuilder statusValues = new StringBuilder();
		if (isActive) {
			statusValues.append("0,");
		}
		if (isInactive) {
			statusValues.append("1,");
		}
		if (statusValues.toString().endsWith(",")) {
			statusValues.deleteCharAt(statusValues.length() - 1);
		}
		return new QueryFilter(FilterKey.PAYMENT_COMPLETED_IN, statusValues.toString());
	}

	public static QueryFilter forPaymentForms(List<PosDatabase.PaymentType> paymentForms) {
		// Stores the caller's list reference directly, without copying.
		return new QueryFilter(FilterKey.PAYMENT_FORMS_ARRAY, paymentForms);
	}

	public static QueryFilter forPrinterStatus(Receipt.FiscalStatus statusOk) {
		return new QueryFilter(FilterKey.PRINTER_STATUS, statusOk);
	}

	public static QueryFilter forReceiptIds(int[] receiptIds) {
		int[] copy = new int[receiptIds.length];
		// Copies the array for the same reason as forExtTypes.
		System.arraycopy(receiptIds, 0, copy, 0, receiptIds.length);
		return new QueryFilter(FilterKey.RECEIPT_IDS, copy);
	}

	public static QueryFilter forValueMax(Decimal maxValue) {
		return new QueryFilter(FilterKey.VALUE_MAX, maxValue);
	}

	public static QueryFilter forValueMin(Decimal minValue) {
		return new QueryFilter(FilterKey.VALUE_MIN, minValue);
	}

	/**
	 * includeVatMarkup adds 0 and excludeVatMarkup adds 1; both give "0,1", neither gives "".
	 */
	public static QueryFilter forVatMarkupIn(boolean includeVatMarkup, boolean excludeVatMarkup) {
		StringBuilder vatMarkupValues = new StringBuilder();
		if (includeVatMarkup) {
			vatMarkupValues.append("0,");
		}
		if (excludeVatMarkup) {
			vatMarkupValues.append("1,");
		}
		if (vatMarkupValues.toString().endsWith(",")) {
			vatMarkupValues.deleteCharAt(vatMarkupValues.length() - 1);
		}
		return new QueryFilter(FilterKey.VATMARKUP_IN, vatMarkupValues.toString());
	}

	public static QueryFilter forOperatorId(int operatorId) {
		return new QueryFilter(FilterKey.OPERATOR_ID, operatorId);
	}

	// Getters

	public FilterKey getKey() {
		return filterKey;
	}

	public Object getValue() {
		return filterValue;
	}
}
