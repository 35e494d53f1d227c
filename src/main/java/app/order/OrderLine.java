/*
 * Represents one selectable catalog element inside an order. Its price, amount, paid flag and
 * quantity are each kept twice, as a current set and a saved set. The restored flag decides which
 * set the getters read: restoreState copies saved into current and switches reading to current,
 * and saveState copies back and switches to saved. Totals come from whichever set is active, and
 * setPaid keeps a single selection within a group.
 */
package app.order;

import java.util.UUID;

import app.catalog.MelviLixComponent;
import app.catalog.MelviLixElement;
import app.catalog.Product;
import decimal.Amounts;
import decimal.Decimal;

public class OrderLine implements OrderNode, Cloneable {

	private final MelviLixElement product;
	private ItemGroup group;
	private UUID id;

	// bieząca selekcja
	private Decimal price;
	private Decimal amount;
	private boolean paid;
	private int quantity;
	
	// poprzednia selekcja, możliwość powrotu
	private Decimal backupPrice;
	private Decimal backupAmount;
	private boolean backupPaid;
	private int defaultQuantity;

	private int position;	// pozycja w bilingu kasowym
	private UUID uuid;		// identyfikatora pozycji

	/**
	 * True between restoreState and saveState; the getters then read the current set, otherwise
	 * the saved one.
	 */
	private boolean restored;

	OrderLine(MelviLixElement product, ItemGroup group) {
		this.product = product;
		this.group = group;

		MelviLixComponent def = product.getParent();
		// Uses the element's effective or own price when the component allows a different price
		// per element, otherwise the component price.
		price = def.isDifferentPrice() ? (product.isPriceFromProduct() ? product.getEffectivePrice() : product.getPrice()) : def.getPrice();
		amount = product.getQuantity();
		paid = product.isDefault();
		// Both quantity slots start at 999.
		quantity = 999;
		
		backupPrice = price;
		backupAmount = amount;
		backupPaid = paid;
		defaultQuantity = 999;
		
		position = 0;
		uuid = UUID.randomUUID();
		restored = false;
	}

	@Override
	public OrderLine clone() throws CloneNotSupportedException {
		// Shallow copy: the product, group, UUIDs and Decimal references are shared until the
		// caller sets the group again.
		return (OrderLine) super.clone();
	}

	public void restoreState() {
		price = backupPrice;
		amount = backupAmount;
		paid = backupPaid;
		quantity = defaultQuantity;
		restored = true;
	}

	public void saveState() {
		backupPrice = price;
		backupAmount = amount;
		backupPaid = paid;
		defaultQuantity = quantity;
		restored = false;
	}

	public MelviLixElement getProduct() {
		return product;
	}
	
	public int getQuantity() {
		return restored ? quantity : defaultQuantity;
	}
	
	public ItemGroup getGroup() {
		return group;
	}
	
	public UUID getId() {
		return id;
	}

	public Decimal getUnitPrice() {
		Decimal result = Amounts.ZERO;
		
		MelviLixComponent def = group.getDefinition();
		// A component without per-element prices always gives the component price, whichever set
		// is active.
		result = def.isDifferentPrice() ? restored ? price : backupPrice : def.getPrice();

		return result;
	}

	public Decimal getAmount() {
		return restored ? amount : backupAmount;
	}
	
	public int getPosition() {
		return position;
	}
	
	public UUID getUuid() {
		return uuid;
	}

	public Decimal getTotal() {
		// An unpaid line adds zero. A paid one gives amount times unit price, rounded half-up; for
		// example, amount 2 at 3.335 gives 6.67.
		if (isPaid())
			return getAmount().multiply(getUnitPrice()).roundHalfUp(2);
		return Amounts.ZERO;
	}

	public boolean isPaid() {
		return restored ? paid : backupPaid;
	}
	
	public void reset(boolean reset) {
		MelviLixComponent def = product.getParent();
		price = def.isDifferentPrice() ? (product.isPriceFromProduct() ? product.getEffectivePrice() : product.getPrice()) : def.getPrice();
		amount = product.getQuantity();
		paid = reset?product.isDefault():false;
		quantity = 999;

		backupPrice = price;
		backupAmount = amount;
		backupPaid = paid;
		defaultQuantity = 999;
		position = 0;
		
		restored = false;
	}

	public void setDefaultQuantity(int defaultQuantity) {
		this.defaultQuantity = defaultQuantity;
	}

	void setGroup(ItemGroup parent) {
		this.group = parent;
	}
	
	public void setId(UUID id) {
		this.id = id;
	}
	
	public void setBackupPrice(Decimal price) {
		this.backupPrice = price;
	}
	
	/**
	 * Writes the saved amount, not the price. A zero or negative value unpays the line and falls
	 * back to the current amount.
	 */
	public void setPrice(Decimal amount) {
		backupAmount = amount;
		if (!backupAmount.isPositive()) {
			backupPaid = false;
			backupAmount = this.amount;
		}
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public void setPaid(boolean paid) {
		backupPaid = paid;
		// Marking the line paid or unpaid also puts the catalog quantity back as the saved amount.
		setPrice(product.getQuantity());
		
		// In a single-select group, marking this line paid unpays every other line; those calls
		// pass false, so they do not go further.
		if (backupPaid && !group.getDefinition().isMultiSelected()) {
			for (int i=0; i<group.size(); i++) {
				OrderLine line = group.get(i);
				if (line == this)
					continue;
				line.setPaid(false);
			}
		}
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}
	
	@Override
	public String toString() {
		Product productInfo = product.getProductItem();
	    return productInfo != null ? productInfo.getName() : "ProductId = "+ product.getProductId();
	}
}
