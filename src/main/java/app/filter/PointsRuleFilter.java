/*
 * Builds SQL conditions for points-rule queries by name pattern or by a list of type numbers,
 * binding a value only for the name.
 */
package app.filter;

import java.util.List;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;

public class PointsRuleFilter implements Filter {
	
	private final FilterField field;
	private final Object value;
		
	private PointsRuleFilter(FilterField field, Object value) {
		this.field = field;
		this.value = value;
	}
		
	public static PointsRuleFilter ofName(String name) {
		return new PointsRuleFilter(FilterField.POINTSRULE_NAME_LIKE, name);
	}
	
	public static PointsRuleFilter ofTypes(List<Integer> typeList) {
		return new PointsRuleFilter(FilterField.POINTSRULE_TYPE_MATCHES, typeList);
	}	
	
	private String buildTypeClause() {
		List<Integer> typeList = (List<Integer>)value;		
		// Returning early matters: with no elements the delete below would cut the opening
		// parenthesis. A null list throws NullPointerException.
		if (typeList.size() == 0)
			return "";
		
		StringBuilder sb = new StringBuilder(" AND Type in (");
		// For [1, 4] the loop builds " AND Type in (1,4," and the delete drops the last comma,
		// giving " AND Type in (1,4)".
		for(int i=0;i<typeList.size();i++){
			sb.append(typeList.get(i));
			sb.append(",");
		}
		sb.delete(sb.length()-1, sb.length());
		sb.append(")");
		return sb.toString();
	}
	
	@Override
	public NamedValue[] getParameters() {
		switch (field) {
		case POINTSRULE_NAME_LIKE:
			return new NamedValue[] {
					ValueFactory.createString("NameLike", (String) value) };
		case POINTSRULE_TYPE_MATCHES:
			// Type numbers are written into the clause, so nothing is bound.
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
		case POINTSRULE_NAME_LIKE:
			return " AND Name LIKE :NameLike";	
		case POINTSRULE_TYPE_MATCHES:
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
