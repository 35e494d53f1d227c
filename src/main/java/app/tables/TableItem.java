package app.tables;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import decimal.Amounts;
import decimal.Decimal;

/**
 * One table of the tables grid (TableAdapter): its number, the orders placed at it (count shown on
 * the cell), the payments that lock it (their sum is the cell's value) and the selection mark.
 */
public class TableItem {

	private final int tableNo;
	private final Set<Integer> orders = new LinkedHashSet<>();
	private final Map<Integer, Decimal> payments = new LinkedHashMap<>();
	private boolean selected = false;
	private boolean locked = false;

	public TableItem(int tableNo) {
		this.tableNo = tableNo;
	}

	public Integer getTableNo() {
		return tableNo;
	}

	/** The table's number, 1-based: the grid shows table n at position n-1. */
	public int getIndex() {
		return tableNo;
	}

	/** The number of orders placed at the table. */
	public int getCount() {
		return orders.size();
	}

	/** Places the order (its receipt number) at the table. */
	public void select(int order) {
		orders.add(order);
	}

	/** Takes the order off the table. */
	public void deselect(int order) {
		orders.remove(order);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void applyPayment(int paymentId, Decimal value) {
		payments.put(paymentId, value);
	}

	public void removePayment(int paymentId) {
		payments.remove(paymentId);
	}

	public Collection<Integer> getPaymentIds() {
		return payments.keySet();
	}

	/** The sum of the payments assigned to the table. */
	public Decimal getTotalAmount() {
		Decimal total = Amounts.ZERO;
		for (Decimal value : payments.values())
			total = total.add(value);
		return total;
	}
}
