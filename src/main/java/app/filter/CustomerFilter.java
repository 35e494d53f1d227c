/*
 * Builds SQL conditions and bind values for customer queries by name pattern, tax number pattern,
 * external id, active flag or partner type. A factory fixes the FilterField and value, and
 * getWhereClause and getParameters switch on that field and cast the value back to what the
 * matching case expects.
 */
package app.filter;

import java.util.EnumSet;
import app.catalog.PartnerType;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;

public class CustomerFilter implements Filter {
	
	private final FilterField field;
	private final Object value;
		
	private CustomerFilter(FilterField field, Object value) {
		this.field = field;
		this.value = value;
	}
		
	public static CustomerFilter ofName(String name) {
		return new CustomerFilter(FilterField.CUSTOMER_NAME_LIKE, name);
	}
	
	public static CustomerFilter ofNip(String nip) {
		return new CustomerFilter(FilterField.CUSTOMER_NIP_LIKE, nip);
	}	
	
	private String buildTypeClause() {
		// An empty set gives no condition. For flag names F and G the loop builds " F=1 OR G=1
		// OR", the trailing " OR" and leading space are cut, and the result is " AND (F=1 OR
		// G=1)". The parentheses keep the OR from overriding earlier AND conditions.
		EnumSet<PartnerType> set = (EnumSet<PartnerType>)value;
		
		if (set.size() == 0)
			return "";
		
		StringBuilder sb = new StringBuilder();		
		for (PartnerType type : set)
			sb.append(String.format(" %s=1 OR", type.getFlagName()));
		
		if (sb.toString().endsWith(" OR"))
			sb.delete(sb.length() - 3, sb.length());
		if (sb.toString().startsWith(" "))
			sb.deleteCharAt(0);
		
		return String.format(" AND (%s)", sb.toString());
	}
	
	public static CustomerFilter ofTypes(EnumSet<PartnerType> typeSet) {
		return new CustomerFilter(FilterField.CUSTOMER_TYPE_MATCHES, typeSet);
	}
	
	@Override
	public NamedValue[] getParameters() {
		switch (field) {
		case CUSTOMER_EXTERNAL_ID:
			return new NamedValue[] {
					ValueFactory.createString("ExternalId", (String) value) };
		case CUSTOMER_NAME_LIKE:
			return new NamedValue[] {
					ValueFactory.createString("NameLike", (String) value) };
		case CUSTOMER_NIP_LIKE:
			return new NamedValue[] {
					ValueFactory.createString("NipLike", (String) value) };
		case CUSTOMER_ISACTIVE_IN:
			return new NamedValue[] {
					ValueFactory.createString("IsActiveIn", "") };
		case CUSTOMER_TYPE_MATCHES:
			// The type condition uses literal flag columns, so nothing is bound.
			return new NamedValue[0];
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
		case CUSTOMER_EXTERNAL_ID:
			return " AND Customer.ExternalId=:ExternalId";						
		case CUSTOMER_NAME_LIKE:
			return " AND Name LIKE :NameLike";	
		case CUSTOMER_NIP_LIKE:
			// Dashes are stripped from the stored value only, so a pattern containing a dash
			// cannot match.
			return " AND replace(Nip, '-', '') LIKE :NipLike";	
		case CUSTOMER_ISACTIVE_IN:
			return " AND Customer.IsActive IN(" + (String)value + ")";	
		case CUSTOMER_TYPE_MATCHES:
			return buildTypeClause();
		default:	
			return "";
		}
	}	
	
	@Override
	public Object getValue() {
		return value;
	}
}
