/*
 * A named receipt item that carries a discount value, optional start and end dates, a quantity and
 * an item id. toResult turns its value into a pricing DiscountSetting.
 */
package app.loyalty;

import app.pricing.DiscountFactory;
import app.pricing.DiscountSetting;
import datetime.CalendarDate;
import decimal.Decimal;
import document.display.DocumentManager;

public class ReceiptItem implements DocumentManager.ReceiptItem
{

	private String name;

	private Integer itemId;

	private Decimal value;

	/**
	 * Starts null; only setStatus assigns it, and toResult does not read it.
	 */
	private DiscountSetting.DiscountType status;

	private CalendarDate endDate = null;
	private CalendarDate startDate = null;
	private int quantity;

	/**
	 * Delegates to the two-argument constructor first, then maps from to startDate and to to
	 * endDate.
	 */
	public ReceiptItem(String name, int quantity, Decimal value, CalendarDate from, CalendarDate to, Integer itemId)
	{
		this(name, value);
		this.endDate = to;
		this.startDate = from;
		this.quantity = quantity;
		this.itemId = itemId;
	}

	/**
	 * Leaves quantity at 0 and the status and dates null.
	 */
	public ReceiptItem(String name, Decimal value)
	{
		this.endDate = null;
		this.itemId = null;
		this.name = name;
		this.value = value;
	}

	/**
	 * Picks NONE for a zero value and VALUE otherwise, and passes the value either way. For
	 * example, 5.00 gives a VALUE discount of 5.00. A null value throws NullPointerException at
	 * isZero.
	 */
	@Override
	public DiscountSetting toResult()
	{

		return DiscountFactory.create(this.value.isZero() ? DiscountSetting.DiscountType.NONE
				: DiscountSetting.DiscountType.VALUE, this.value);
	}

	@Override
	public Integer getItemId()
	{
		return this.itemId;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public int getQuantity()
	{
		return this.quantity;
	}

	@Override
	public DiscountSetting.DiscountType getStatus()
	{
		return this.status;
	}

	@Override
	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	@Override
	public void setStatus(DiscountSetting.DiscountType status)
	{
		this.status = status;
	}

}
