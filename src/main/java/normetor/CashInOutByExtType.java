/*
 * Holds the count and amount of cash-in or cash-out operations for one external type. It is
 * exposed to fiscal printers as a FiscalPrinter.Group whose id is that type and whose payment-form
 * list is always empty.
 */
package normetor;

import app.db.result.Struct;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;

public class CashInOutByExtType implements FiscalPrinter.Group {
	private int extType = 0;
	private int count = 0;
	private Decimal value = Amounts.ZERO;

	public CashInOutByExtType(int extType, int count, Decimal value) {
		super();
		this.extType = extType;
		this.count = count;
		this.value = value;
	}

	/**
	 * A field that is missing, null or unreadable throws (wrapped in a RuntimeException), so no
	 * partial totals reach the printers.
	 */
	public CashInOutByExtType(Struct rec) {
		super();

		try {
			
			this.extType = rec.getInteger("ExtType");
			this.count = rec.getInteger("Count");
			this.value = Amounts.fromDecimal(rec.getBigDecimal("Value"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public FiscalPrinter.PaymentFormEntry[] getItems() {
		return new FiscalPrinter.PaymentFormEntry[] {};
	}

	@Override
	public int getId() {
		return extType;
	}

	/**
	 * Merges another group only when its id equals this one's; a group of a different type is
	 * ignored. For example, counts 2 and 3 of the same type give 5, and the values are combined
	 * with add2.
	 */
	public void add(CashInOutByExtType obj) {
		if (extType == obj.getId()) {
			count += obj.getCount();
			value = value.add2(obj.getValue());
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Decimal getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "TCashInOutByExtType [extType=" + extType + ", count=" + count + ", value=" + value + "]";
	}

}
