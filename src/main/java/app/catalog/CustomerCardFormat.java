/*
 * Describes the layout of a fixed-length customer card number: where a fixed prefix, an expiry
 * date, a customer code, a one-digit discount id and a control digit sit inside it, using 1-based
 * positions. A format is loaded from a database row and written back through the insert or update
 * SQL, whose named placeholders are filled by toParams. It is exported as a struct carrying a
 * digit mask. When a number is scanned, matchesCode picks a format for it, and isDateExpired and
 * getDiscount then read the date and discount segments out of that number using the same
 * positions.
 */
package app.catalog;

import app.customer.CardDataSource;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;
import decimal.Amounts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CustomerCardFormat implements Cloneable, SqlRecord, CardDataSource
{
	private int formatId = 0;
	private String externalId = "";
	private boolean active = true;
	/**
	 * Total number of characters in a card number; matchesCode rejects codes of any other length.
	 */
	private int codeLength = 13;
	private int prefixLength = 0;
	/**
	 * 1-based start of the prefix; 0 turns off both prefix checking and prefix marking.
	 */
	private int prefixPosition = 1;
	/**
	 * Length of the date segment: 2, 4 or 6 select the yy, yymm or yymmdd pattern, and
	 * isDateExpired reads a month only from length 4 and a day only from length 6.
	 */
	private int yearLength = 0;
	private int datePosition = 0;
	private int customerCodeLength = 0;
	private int customerCodePosition = 0;
	/**
	 * 1-based position of a single discount digit; 0 makes getDiscount parse the separate discount
	 * code instead.
	 */
	private int discountIdPosition = 0;
	private String prefix = "";
	private boolean expireDate = false;
	private boolean month = false;
	private boolean controlDigit = false;
	private boolean autoRecognize = true;
	private String name = "";
	
	
	public CustomerCardFormat()
	{
		;
	}
	
	
	public CustomerCardFormat(Struct rs)
	{
		// The id column is optional, so a row without it gives 0; every other column is read
		// unconditionally.
		this.formatId = rs.hasField("CustomerCardFormatId") ? rs.getInteger("CustomerCardFormatId") : 0;
		this.externalId = rs.getString("ExternalId");
		this.active = rs.getBoolean("IsActive");
		this.codeLength = rs.getInteger("CodeLength");
		this.prefixLength = rs.getInteger("PrefixLength");
		this.prefixPosition = rs.getInteger("PrefixPosition");
		this.yearLength = rs.getInteger("YearLength");
		this.datePosition = rs.getInteger("DatePosition");
		this.customerCodeLength = rs.getInteger("CustomerCodeLength");
		this.customerCodePosition = rs.getInteger("CustomerCodePosition");
		this.discountIdPosition = rs.getInteger("DiscountIdPosition");
		this.prefix = rs.getString("Prefix");
		this.expireDate = rs.getBoolean("IsExpireDate");
		this.month = rs.getBoolean("IsMonth");
		this.controlDigit = rs.getBoolean("IsControlDigit");
		this.autoRecognize = rs.getBoolean("IsAutoRecognize");
		this.name = rs.getString("Name");
	}
	
	
	/**
	 * Writes one 'D' per customer-code character, so a customer-code length of 4 gives "DDDD".
	 */
	private String buildDiscountCode()
	{
		StringBuilder sb = new StringBuilder("");
		
		for (int i=0; i<getCustomerCodeLength(); i++)
		{
			sb.append('D');
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Maps the date length to its pattern; any length other than 2, 4 or 6, or a format without an
	 * expiry date, yields an empty string.
	 */
	private String buildDatePart()
	{
		if (isExpireDate())
		{
			switch (getYearLength())
			{
				case 2: return "yy";
				case 4: return "yymm";
				case 6: return "yymmdd";
			}
		}
		
		return "";
	}
	
	
	/**
	 * Encodes each position of the number as a digit: 0 free, 1 prefix, 3 date, 2 customer code, 4
	 * discount id, 5 control digit. Segments are painted in that order, so a later one overwrites
	 * an overlapping earlier one, and each span is clipped at codeLength. For example, codeLength
	 * 13, prefix "29" at position 1, a 6-digit customer code at position 3 and a control digit
	 * give "1122222200005".
	 */
	private String buildMask()
	{
		StringBuilder sb = new StringBuilder("");
		
		for (int i=0; i<getCodeLength(); i++)
		{
			sb.append('0');
		}
		
		// prefix
		if (getPrefixLength() > 0 && getPrefix().length() > 0 && getPrefixPosition()> 0)
		{
			int start = getPrefixPosition() - 1;
			// The span is measured by the length of the prefix text, not by prefixLength.
			int end = start + getPrefix().length();
			if (end > getCodeLength()) end = getCodeLength();
			if (start < getCodeLength())
			{
				int i = start;
				while (i < end)
				{
					sb.setCharAt(i, '1');
					i++;
				}
			}
		}
		
		// date
		if (isExpireDate())
		{
			// datePosition must be at least 1 when expireDate is set, since the start index is
			// datePosition minus 1.
			int start = getDatePosition() - 1;
			int end = start + getYearLength();
			if (end > getCodeLength()) end = getCodeLength();
			if (start < getCodeLength())
			{
				int i = start;
				while (i < end)
				{
					sb.setCharAt(i, '3');
					i++;
				}
			}
		}
		
		// customer code
		if (getCustomerCodeLength() > 0 && getCustomerCodePosition()> 0)
		{
			int start = getCustomerCodePosition() - 1;
			int end = start + getCustomerCodeLength();
			if (end > getCodeLength()) end = getCodeLength();
			if (start < getCodeLength())
			{
				int i = start;
				while (i < end)
				{
					sb.setCharAt(i, '2');
					i++;
				}
			}
		}
		
		// discount
		if (getDiscountIdPosition() > 0 && getDiscountIdPosition() <= getCodeLength())
		{
			sb.setCharAt(getDiscountIdPosition() - 1, '4');
		}
		
		// control digit
		if (isControlDigit())
		{
			// The control digit always takes the last character of the mask, overwriting whatever
			// segment was painted there.
			sb.replace(sb.length() - 1, sb.length(), Character.toString('x'));
			sb.setCharAt(sb.length() - 1, '5');
		}
		
		return sb.substring(0, getCodeLength());
	}
	
	
	
	@Override
	public String buildInsertSql(boolean includeId)
	{
		// The column list and placeholders must stay in step with toParams. The id column appears
		// only when the caller supplies the id, and Creation and LastUpdate are filled by
		// GETDATE().
		return "INSERT INTO CustomerCardFormat ("
				+ (includeId ? "CustomerCardFormatId, " : "")
				+ "IsActive, Name, CodeLength, PrefixLength, PrefixPosition, YearLength, "
				+ "CustomerCodeLength, CustomerCodePosition, DatePosition, "
				+ "DiscountIdPosition, Prefix, IsExpireDate, IsMonth, IsControlDigit, IsAutoRecognize, "
				+ "ExternalId, Creation, LastUpdate) VALUES ("
				+ (includeId ? ":CustomerCardFormatId, " : "")
				+ ":IsActive, :Name, :CodeLength, :PrefixLength, :PrefixPosition, :YearLength, "
				+ ":CustomerCodeLength, :CustomerCodePosition, :DatePosition, :DiscountIdPosition, :Prefix, "
				+ ":IsExpireDate, :IsMonth, :IsControlDigit, "
				+ ":IsAutoRecognize, :ExternalId, GETDATE(), GETDATE())";
	}
	

	@Override
	public String buildUpdateSql()
	{
		// Rewrites every column except Creation, and selects the row by :CustomerCardFormatId.
		return "UPDATE CustomerCardFormat SET "
				+ "IsActive = :IsActive, "
				+ "Name = :Name, CodeLength = :CodeLength, "
				+ "PrefixLength = :PrefixLength, PrefixPosition = :PrefixPosition, YearLength = :YearLength, "
				+ "CustomerCodeLength = :CustomerCodeLength, CustomerCodePosition = :CustomerCodePosition, DatePosition = :DatePosition, "
				+ "DiscountIdPosition = :DiscountIdPosition, Prefix = :Prefix, "
				+ "IsExpireDate = :IsExpireDate, IsMonth = :IsMonth, IsControlDigit = :IsControlDigit, "
				+ "IsAutoRecognize = :IsAutoRecognize, "
				+ "ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE CustomerCardFormatId = :CustomerCardFormatId";
	}

	
	/**
	 * Produces a readable template of the number: '?' for free characters, the prefix text itself,
	 * the date pattern, 'k' per customer-code character, 'r' for the discount digit and 'x' for
	 * the control digit. With the settings of the mask example this gives "29kkkkkk????x".
	 * StringBuilder.replace clips an end index that lies past the buffer but still inserts the
	 * whole replacement, so a segment running past codeLength lengthens the buffer, and the final
	 * substring cuts it back.
	 */
	public String buildCardNumber()
	{
		StringBuilder sb = new StringBuilder("");
		
		for (int i=0; i<getCodeLength(); i++)
		{
			sb.append('?');
		}
		
		// > prefix
		
		if (getPrefixLength() > 0 && getPrefix().length() > 0 && getPrefixPosition()> 0)
		{
			int start = getPrefixPosition() - 1;
			int end = start + getPrefix().length();
			if (start < getCodeLength())
			{
				sb.replace(start, end, getPrefix());
			}
		}
		
		// < prefix
		
		
		// > date
		
		if (isExpireDate())
		{
			int start = getDatePosition() - 1;
			int end = start + getYearLength();
			
			String t = "";
			switch (getYearLength())
			{
				case 2: t = "yy"; break;
				case 4: t = "yymm"; break;
				case 6: t = "yymmdd"; break;
			}
			if (start < getCodeLength())
			{
				sb.replace(start, end, t);
			}
		}
		
		// < date
		
		// > customer code
		
		if (getCustomerCodeLength() > 0 && getCustomerCodePosition()> 0)
		{
			int start = getCustomerCodePosition() - 1;
			int end = start + getCustomerCodeLength();
			
			StringBuilder sb2 = new StringBuilder("");
			for (int i=0; i<getCustomerCodeLength(); i++)
			{
				sb2.append('k');
			}
			if (start < getCodeLength())
			{
				sb.replace(start, end, sb2.toString());
			}
		}
		
		// < customer code
		
		// > discount code
		
		if (getDiscountIdPosition() > 0)
		{
			int start = getDiscountIdPosition() - 1;
			int end = getDiscountIdPosition();
			if (start < getCodeLength())
			{
				sb.replace(start, end, Character.toString('r'));
			}
		}
		
		// < discount code
		
		// > control digit
		
		if (isControlDigit() & sb.length() >= 1)
		{
			sb.replace(sb.length() - 1, sb.length(), Character.toString('x'));
		}
		
		// < control digit
		
		return sb.substring(0, getCodeLength());
	}
	
	
	public int getCodeLength()
	{
		return codeLength;
	}


	public int getCustomerCodeLength()
	{
		return customerCodeLength;
	}


	public int getCustomerCodePosition()
	{
		return customerCodePosition;
	}


	public int getDatePosition()
	{
		return datePosition;
	}


	public int getDiscountIdPosition()
	{
		return discountIdPosition;
	}


	public String getExternalId()
	{
		return externalId;
	}


	public String getName()
	{
		return name;
	}


	public String getPrefix()
	{
		return prefix;
	}


	public int getPrefixLength()
	{
		return prefixLength;
	}


	public int getPrefixPosition()
	{
		return prefixPosition;
	}


	public int getYearLength()
	{
		return yearLength;
	}


	public boolean isActive()
	{
		return active;
	}


	public boolean isControlDigit()
	{
		return controlDigit;
	}


	public boolean isExpireDate()
	{
		return expireDate;
	}


	public void setActive(boolean active)
	{
		this.active = active;
	}


	public void setCodeLength(int codeLength)
	{
		this.codeLength = codeLength;
	}


	public void setCustomerCodeLength(int customerCodeLength)
	{
		this.customerCodeLength = customerCodeLength;
	}


	public void setCustomerCodePosition(int customerCodePosition)
	{
		this.customerCodePosition = customerCodePosition;
	}


	public void setDatePosition(int datePosition)
	{
		this.datePosition = datePosition;
	}


	public void setDiscountIdPosition(int discountIdPosition)
	{
		this.discountIdPosition = discountIdPosition;
	}


	public void setYearLength(int yearLength)
	{
		this.yearLength = yearLength;
	}


	public void setExternalId(String externalId)
	{
		this.externalId = externalId;
	}


	public void setName(String name)
	{
		this.name = name;
	}


	public boolean isAutoRecognize()
	{
		return autoRecognize;
	}


	public void setAutoRecognize(boolean autoRecognize)
	{
		this.autoRecognize = autoRecognize;
	}


	public void setControlDigit(boolean controlDigit)
	{
		this.controlDigit = controlDigit;
	}


	public void setExpireDate(boolean expireDate)
	{
		this.expireDate = expireDate;
	}


	public void setMonth(boolean month)
	{
		this.month = month;
	}


	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}


	public void setPrefixLength(int prefixLength)
	{
		this.prefixLength = prefixLength;
	}


	public void setPrefixPosition(int prefixPosition)
	{
		this.prefixPosition = prefixPosition;
	}
	
	
	/**
	 * A code matches when its length equals codeLength and, if prefixLength and prefixPosition are
	 * both positive, the prefixLength characters starting at prefixPosition equal the stored
	 * prefix. Without a configured prefix, any code of the right length matches. For example,
	 * codeLength 13 with prefix "29" at position 1 accepts "2912345678901" but not
	 * "3112345678901".
	 */
	public boolean matchesCode(String code)
	{
		boolean ret = true;
		
		if (code.length() == getCodeLength())
		{
			if (getPrefixLength() > 0 && getPrefixPosition() > 0)
			{
				// The prefix span must fit within the code, or substring throws.
				String prefix = code.substring(getPrefixPosition() - 1, getPrefixPosition() - 1 + getPrefixLength());
				if (prefix == null || !prefix.equals(getPrefix()))
				{
					ret = false;
				}
			}
		}
		else
		{
			ret = false;
		}
		
		return ret;
	}
	
	
	@Override
	public int getId()
	{
		return formatId;
	}


	@Override
	public boolean isCached()
	{
		return false;
	}
	
	
	@Override
	public void setId(int val)
	{
		this.formatId = val;
	}
	
	
	@Override
	public boolean isEnabled()
	{
		return false;
	}
	
	
	@Override
	public CalendarDate getExpiry(String code)
	{
		return null;
	}


	/**
	 * Reads a two-digit year at datePosition, then a month (or 12 when the date segment is shorter
	 * than 4) and a day (or the month's last day when it is shorter than 6). It reports expiry
	 * only when today compares as 1 against that date. For example, datePosition 3, yearLength 4
	 * and code "292503..." give year "25", month "03" and day "31", so the date "250331".
	 */
	public boolean isDateExpired(String code) throws DateException
	{
		boolean ret = false;
		
		if (!isExpireDate()) return ret;
		
		CalendarDate today = DateUtils.now();
		// The time is zeroed so that today is compared from midnight.
		today.setTimeOfDay(0, 0, 0);
		
		// extract year
		String year = code.substring(getDatePosition() - 1, getDatePosition() + 1);
		
		// extract month
		String month;
		if (getYearLength() < 4)
		{
			month = "12";
		}
		else
		{
			month = code.substring(getDatePosition() + 1, getDatePosition() + 3);
		}
		
		// extract day (last day of the month when the code has none)
		String day;
		if (getYearLength() < 6)
		{
			// Calendar is set to the first of the month so that getActualMaximum returns that
			// month's length; Calendar months are 0-based, hence the minus 1.
			Calendar cal = Calendar.getInstance();
			cal.set(Integer.parseInt(year), Integer.parseInt(month) - 1, 1);
			day = Integer.toString(cal.getActualMaximum(Calendar.DATE));
		}
		else
		{
			day = code.substring(getDatePosition() + 3, getDatePosition() + 5);
		}
		
		// parse date
		String src = year + month + day;
		CalendarDate expiryDate = DateUtils.parse("yyMMdd", src);
		if (today.compareTo(expiryDate) == 1) ret = true;
		
		return ret;
	}


	/**
	 * With no discount position, the number comes from parsing discountCode; otherwise it is the
	 * numeric value of the single character at that 1-based position. Either way 1 is added, so a
	 * digit '3' at that position yields 4.
	 */
	@Override
	public int getDiscount(String code, String discountCode)
	{
		int ret = getDiscountIdPosition();
		if (ret == 0)
		{
			ret = Amounts.parse(discountCode).intValue();
		}
		else
		{
			int idx = getDiscountIdPosition() - 1;
			ret = Character.getNumericValue(code.charAt(idx));
		}
		
		ret += 1;
		
		return ret;
	}


	@Override
	public boolean isAvailable()
	{
		return true;
	}


	@Override
	public String decodeCode(String code)
	{
		return null;
	}


	/**
	 * Copies the format field by field; the id is carried over only when idFlag is true, and
	 * otherwise the copy keeps id 0.
	 */
	@Override
	public CardDataSource withFlag(boolean idFlag)
	{
		CustomerCardFormat ret = new CustomerCardFormat();

		ret.codeLength = this.codeLength;
		ret.externalId = this.externalId;
		ret.active = this.active;
		ret.prefixLength = this.prefixLength;
		ret.prefixPosition = this.prefixPosition;
		ret.yearLength = this.yearLength;
		ret.datePosition = this.datePosition;
		ret.customerCodeLength = this.customerCodeLength;
		ret.customerCodePosition = this.customerCodePosition;
		ret.discountIdPosition = this.discountIdPosition;
		ret.prefix = this.prefix;
		ret.expireDate = this.expireDate;
		ret.month = this.month;
		ret.controlDigit = this.controlDigit;
		ret.autoRecognize = this.autoRecognize;
		ret.name = this.name;

		if (idFlag) ret.formatId = this.formatId;
		
		return ret;
	}


	/**
	 * Column names and types of the row that the Struct constructor reads.
	 */
	public static HashMap<String, Struct.FieldType> fieldTypes()
	{
		HashMap<String, Struct.FieldType> ret = new HashMap<String, Struct.FieldType>();
		ret.put("CustomerCardFormatId", Struct.FieldType.INTEGER);
		ret.put("IsActive", Struct.FieldType.BOOLEAN);
		ret.put("Name", Struct.FieldType.STRING);
		ret.put("CodeLength", Struct.FieldType.INTEGER);
		ret.put("PrefixLength", Struct.FieldType.INTEGER);
		ret.put("PrefixPosition", Struct.FieldType.INTEGER);
		ret.put("YearLength", Struct.FieldType.INTEGER);
		ret.put("CustomerCodeLength", Struct.FieldType.INTEGER);
		ret.put("CustomerCodePosition", Struct.FieldType.INTEGER);
		ret.put("DatePosition", Struct.FieldType.INTEGER);
		ret.put("DiscountIdPosition", Struct.FieldType.INTEGER);
		ret.put("Prefix", Struct.FieldType.STRING);
		ret.put("IsExpireDate", Struct.FieldType.BOOLEAN);
		ret.put("IsMonth", Struct.FieldType.BOOLEAN);
		ret.put("IsControlDigit", Struct.FieldType.BOOLEAN);
		ret.put("IsAutoRecognize", Struct.FieldType.BOOLEAN);
		ret.put("ExternalId", Struct.FieldType.STRING);
		return ret;
	}
	
	
	/**
	 * Names must match the placeholders in both SQL builders, and booleans go out as 1 or 0. The
	 * id is always included, even when buildInsertSql leaves its column out.
	 */
	@Override
	public ArrayList<NamedValue> toParams()
	{
		ArrayList<NamedValue> ret = new ArrayList<NamedValue>();
		
		ret.add(ValueFactory.createIntValue("CustomerCardFormatId", this.formatId));
		ret.add(ValueFactory.createIntValue("IsActive", this.active ? 1 : 0));
		ret.add(ValueFactory.createString("Name", this.name));
		ret.add(ValueFactory.createIntValue("CodeLength", this.codeLength));
		ret.add(ValueFactory.createIntValue("PrefixLength", this.prefixLength));
		ret.add(ValueFactory.createIntValue("PrefixPosition", this.prefixPosition));
		ret.add(ValueFactory.createIntValue("YearLength", this.yearLength));
		ret.add(ValueFactory.createIntValue("CustomerCodeLength", this.customerCodeLength));
		ret.add(ValueFactory.createIntValue("CustomerCodePosition", this.customerCodePosition));
		ret.add(ValueFactory.createIntValue("DatePosition", this.datePosition));
		ret.add(ValueFactory.createIntValue("DiscountIdPosition", this.discountIdPosition));
		ret.add(ValueFactory.createString("Prefix", this.prefix));
		ret.add(ValueFactory.createIntValue("IsExpireDate", this.expireDate ? 1 : 0));
		ret.add(ValueFactory.createIntValue("IsMonth", this.month ? 1 : 0));
		ret.add(ValueFactory.createIntValue("IsControlDigit", this.controlDigit ? 1 : 0));
		ret.add(ValueFactory.createIntValue("IsAutoRecognize", this.autoRecognize ? 1 : 0));
		ret.add(ValueFactory.createString("ExternalId", this.externalId));
		
		return ret;
	}


	/**
	 * Export record built from the mask and pattern helpers above; Discount, CodeType and Control
	 * are fixed values.
	 */
	public Struct toExportStruct(PosDatabase db)
	{
		MapStruct ret = new MapStruct();
		
		ret.putString("Name", this.name);
		ret.putString("Mask", this.buildMask());
		ret.putString("Code", this.buildDiscountCode());
		ret.putString("Discount", "D");
		ret.putString("Prefix", this.getPrefix());
		ret.putString("Date", this.buildDatePart());
		ret.putInteger("CodeType", 0);
		ret.putString("Control", "k");
		
		return ret;
	}


	/**
	 * Shallow copy via Object.clone; every field is a primitive or an immutable String, so the
	 * copy shares no mutable state. Because the class implements Cloneable, the catch branch is
	 * not reached and null is not returned.
	 */
	@Override
	public CustomerCardFormat clone()
	{
		CustomerCardFormat ret = null;
		
		try
		{
			ret = (CustomerCardFormat)super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			ex.printStackTrace();
		}
		
		return ret;
	}
}
