/*
 * Enum of value kinds keyed by numeric code; fromCode returns the constant with that code and
 * falls back to vt99_NotDefined for any unknown code, such as 7.
 */
package app.catalog;

public enum ValueType {
    vt01_Code(1), vt02_Multiplier(2), vt03_Price(3), vt99_NotDefined(99);
	
	private final int code;
	
	private ValueType(int code)
	{
		this.code = code;
	}
	
	
	public static ValueType fromCode(int code)
	{
		ValueType ret = ValueType.vt99_NotDefined;
		
		for (ValueType itm : ValueType.values())
		{
			if (itm.code == code)
			{
				ret = itm;
				break;
			}
		}
		
		return ret;
	}
	
	
	public int getCode()
	{
		return code;
	}
}
