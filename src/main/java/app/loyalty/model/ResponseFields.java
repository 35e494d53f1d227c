package app.loyalty.model;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;

/**
 * Shared helpers that read optional fields from reply nodes and format dates in the pattern
 * yyyy-MM-dd HH:mm:ss.SSS. Each read method returns null when the field is missing or empty, and
 * readDate also returns null when the date is unparseable. Other exceptions are rethrown.
 */
class ResponseFields {
	private static CalendarDate parseDate(String value) {
		try {
			return DateUtils.parse("yyyy-MM-dd HH:mm:ss.SSS", value);
		} catch (DateException de) {
			// A date that does not match the pattern becomes null rather than an error, so
			// readDate cannot tell a bad date from an absent one.
			return null;
		}
	}
	
    static String formatDate(CalendarDate date) {
    	return date.format2("yyyy-MM-dd HH:mm:ss.SSS");
    }
	
    // getChild reports a missing field with an undeclared NoSuchFieldException; only that one is ignored
    static CalendarDate readDate(JsonNode x, String field) {
    	CalendarDate value = null;
    	try {
    		String str = x.getChild(field).getValue();
    		if (str.length() > 0) {
    			value = parseDate(str);
    		}
    	}
    	catch (Exception nsfe) {
    		// Both NoSuchFieldException and NoSuchElementException count as a missing field and
    		// leave the result null; anything else propagates.
    		if (!(nsfe instanceof NoSuchFieldException || nsfe instanceof java.util.NoSuchElementException)) {
    			throw nsfe;
    		}
    	}
    	return value;
    }

    static Decimal readAmount(JsonNode x, String field) {
    	Decimal value = null;
    	try {
    		String str = x.getChild(field).getValue();
    		if (str.length() > 0) {
				value = Amounts.parse(str);
			}
    	}
    	catch (Exception nsfe) {
    		if (!(nsfe instanceof NoSuchFieldException || nsfe instanceof java.util.NoSuchElementException)) {
    			throw nsfe;
    		}
    	}
    	return value;
    }
    
    static Integer readInteger(JsonNode x, String field) {
    	Integer value = null;
    	try {
    		String str = x.getChild(field).getValue();
    		if (str.length() > 0) {
				// Text that is not a whole number throws NumberFormatException, which the catch
				// below rethrows rather than turning into null.
				value = new Integer(str);
			}
    	}
    	catch (Exception nsfe) {
    		if (!(nsfe instanceof NoSuchFieldException || nsfe instanceof java.util.NoSuchElementException)) {
    			throw nsfe;
    		}
    	}
    	return value;
    }
    
    static String readString(JsonNode x, String field) {
    	String value = null;
    	try {
    		String str = x.getChild(field).getValue();
    		if (str.length() > 0) {
				value = new String(str);
			}
    	}
    	catch (Exception nsfe) {
    		if (!(nsfe instanceof NoSuchFieldException || nsfe instanceof java.util.NoSuchElementException)) {
    			throw nsfe;
    		}
    	}
    	return value;
    }
}
