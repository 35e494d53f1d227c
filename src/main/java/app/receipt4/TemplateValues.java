/*
 * Values a receipt template can be filled with; a null getter result makes TemplateFormatter leave
 * that placeholder in place (the header is removed instead). Only sequence number, date, amount
 * and total can be set through this interface.
 */
package app.receipt4;

import datetime.CalendarDate;

public interface TemplateValues {
	public String getCashierName();

	public void setSequenceNumber(int value);

	public Integer getAmount();

	public Integer getTax();

	public CalendarDate getDate();

	public Integer getChange();

	public void setDate(CalendarDate value);

	public String getHeader();

	public String getTemplateOverride();

	public Integer getTotal();

	public void setAmount(int value);

	public Integer getSequenceNumber();

	public void setTotal(int value);
}
