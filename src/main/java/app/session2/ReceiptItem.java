package app.session2;

import decimal.Amounts;
import decimal.Decimal;

/**
 * The Class ReceiptItem.
 */
public class ReceiptItem {
	
	/** The index. */
	private int index = 0;
	
	/** The quantity. */
	private int quantity = 0;
	
	/** The price. */
	private Decimal price = Amounts.ZERO;
	
	/** The label. */
	private String label;

	/**
	 * The constructor.
	 *
	 * @param index the index
	 * @param quantity the quantity
	 * @param amount the amount
	 * @param label the label
	 */
	public ReceiptItem( int index, int quantity, Decimal amount, String label ) {
		// No validation is done: the index, quantity, amount and label are stored as passed.
		this.index = index;
		this.quantity = quantity;
		this.price = amount;
		this.label = label;
	}

	/**
	 * Gets the quantity.
	 *
	 * @return the quantity
	 */
	public int getQuantity() {
		return quantity;
	}

	/**
	 * Gets the price.
	 *
	 * @return the price
	 */
	public Decimal getPrice() {
		return price;
	}

	/**
	 * Gets the label.
	 *
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets the index.
	 *
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
}
