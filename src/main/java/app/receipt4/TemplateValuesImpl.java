/*
 * Default value holder returned by TemplateFormatter.create, made of plain fields. Every field
 * starts null except templateOverride, which starts empty, so the formatter only strips the
 * override marker. Fields that have no setter here keep these initial values, so their
 * placeholders stay unfilled. Setters box their int arguments into the Integer fields.
 */
package app.receipt4;

import datetime.CalendarDate;

class TemplateValuesImpl implements TemplateValues {
	private String header, templateOverride;
	private Integer amount, tax, sequenceNumber, change, total;
	private CalendarDate date;
	private String cashierName;

	TemplateValuesImpl() {
		header = null;
		amount = null;
		tax = null;
		date = null;
		sequenceNumber = null;
		change = null;
		total = null;
		templateOverride = "";
	}

	public String getCashierName() {
		return cashierName;
	}

	public void setSequenceNumber(int value) {
		sequenceNumber = new Integer(value);
	}

	public Integer getAmount() {
		return amount;
	}

	public Integer getTax() {
		return tax;
	}

	public CalendarDate getDate() {
		return date;
	}

	public Integer getChange() {
		return change;
	}

	public void setDate(CalendarDate value) {
		// Stores the result of duplicate() instead of the caller's object; a null date throws
		// NullPointerException.
		date = value.duplicate();
	}

	public String getHeader() {
		return header;
	}

	public String getTemplateOverride() {
		return templateOverride;
	}

	public Integer getTotal() {
		return total;
	}

	public void setAmount(int value) {
		amount = new Integer(value);
	}

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setTotal(int value) {
		total = new Integer(value);
	}

}
