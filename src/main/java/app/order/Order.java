/*
 * Models one order for a kit: one ItemGroup per catalog component, each holding OrderLines, plus a
 * flat node list that places every group before its lines for index-based access. Edits use two
 * phases: markChanged puts every line into its working state and notifies the listener, and
 * clearChanged commits the working values. Totals, validity and payment checks walk groups and
 * lines in order, and applyPaymentResult matches receipt items to unpaid lines.
 */
package app.order;

import java.util.ArrayList;
import java.util.List;

import app.catalog.EntityList;
import app.catalog.MelviLix;
import app.catalog.MelviLixComponent;
import app.catalog.MelviLixElement;
import app.db.DatabaseException;
import app.db.QueryService;
import app.receipt.ReceiptItem;
import decimal.Amounts;
import decimal.Decimal;

public class Order extends EntityList<ItemGroup> implements Cloneable {

	private MelviLix definitions;
	private boolean modified = false;
	private boolean locked = false;
	private OrderListener listener = null;
	/**
	 * Flat view behind getNode and getNodeCount: each group followed by its lines, so groups of 2
	 * and 3 lines give 7 nodes, with the second group at index 3.
	 */
	private final ArrayList<OrderNode> nodes = new ArrayList<OrderNode>();

	/**
	 * Used only by clone, which fills the groups and nodes itself.
	 */
	private Order() {
	}

	/**
	 * @param kit komplet
	 * @param listener obiekt informowany o zmianach zamowienia
	 */
	public Order(MelviLix kit, OrderListener listener) {
		definitions = kit;
		this.listener = listener;

		for (int i = 0; i < kit.size(); i++) {

			ItemGroup group = new ItemGroup(kit.get(i), this);
			add(group);

			nodes.add(group);
			for (int j = 0; j < group.size(); j++)
				nodes.add((OrderNode) group.get(j));
		}
	}
	
	/**
	 * Wywoluje ustalanie cen w definicji zestawu.
	 * @param service obiekt wykonujacy zapytania do bazy danych
	 * @throws DatabaseException
	 */
	public void assignProduct(QueryService service) throws DatabaseException {
		definitions.resolvePrices(service);
	}

	@Override
	public Order clone() throws CloneNotSupportedException {
		Order result = new Order();

		// The locked flag is not copied, so the copy starts unlocked.
		result.modified = modified;
		result.definitions = definitions;
		result.listener = listener;

		result.clear();
		result.nodes.clear();
		for (int i = 0; i < size(); i++) {
			// Each group copy gets the new order as parent, and its lines are added to the node
			// list in the same layout the constructor builds.
			ItemGroup group = get(i).clone();
			group.setParent(result);
			result.add(group);

			result.nodes.add(group);
			for (int j = 0; j < group.size(); j++)
				result.nodes.add((OrderNode) group.get(j));
		}

		listener = null;

		return result;
	}

	/**
	 * Starts the working phase: every line copies its saved values into its current ones and
	 * reports those until clearChanged commits. The listener is called only after all lines have
	 * switched.
	 */
	public void markChanged() {
		modified = true;
		for (int i = 0; i < size(); i++)
			get(i).beginEdit();

		if (listener != null)
			listener.onOrderChanged(this);
	}

	/**
	 * Commits the current values of every line as the saved ones and marks the order unmodified.
	 */
	public void clearChanged() {
		modified = false;
		for (int i = 0; i < size(); i++)
			get(i).endEdit();
	}

	/**
	 * Returns a new list holding the lines in group order, and in line order within each group.
	 */
	public List<OrderLine> getLines() {
		ArrayList<OrderLine> result = new ArrayList<OrderLine>();

		for (int i = 0; i < size(); i++) {
			ItemGroup group = get(i);

			for (int j = 0; j < group.size(); j++)
				result.add(group.get(j));
		}

		return result;
	}
	
	public MelviLix getDefinitions() {
		return definitions;
	}

	public List<OrderLine> getPaidLines() {
		ArrayList<OrderLine> result = new ArrayList<OrderLine>();

		for (OrderLine it : getLines())
			if (it.isPaid())
				result.add(it);

		return result;
	}

	public Decimal getTotal() {
		// For a fixed-price kit the line selection is ignored, and a copy of the price from the
		// first entry in the definitions is returned.
		if (definitions.isStalaCena())
			return Amounts.copyOf(definitions.getItems().get(0).getProduct().getPrice1());
		
		Decimal result = Amounts.ZERO;
		for (int i = 0; i< size(); i++)
			result = result.add(get(i).totalAmount());
		return result;
	}

	public OrderNode getNode(int idx) {
		return nodes.get(idx);
	}

	public int getNodeCount() {
		return nodes.size();
	}

	/**
	 * True only when every component is obligatory and every one of its elements is marked
	 * default; an order with no groups gives true.
	 */
	public boolean allDefinitionsValid() {
		for (int i = 0; i < size(); i++) {
			MelviLixComponent def = get(i).getDefinition();
			
			if (!def.isObligatory())
				return false;

			for (MelviLixElement element : def.getElements().getItems())
				if (!element.isDefault())
					return false;
		}
		return true;
	}

	/**
	 * Requires every group to be valid. It then returns true if any group is obligatory or, when
	 * none is, if any line is paid. An empty order gives false.
	 */
	public boolean hasPendingPayment() {
		for (int i = 0; i < size(); i++) {
			if (!get(i).isValid())
				return false;
		}

		boolean requiresPayment = false;
		boolean itemSelected = false;

		for (int i = 0; i < size(); i++) {
			if (get(i).getDefinition().isObligatory()) {
				requiresPayment = true;
				break;
			}
			for (OrderLine it : getLines())
				if (it.isPaid()) {
					itemSelected = true;
					break;
				}
		}

		return requiresPayment || itemSelected;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Rebuilds every line from the catalog. With reset false every line ends up unpaid; otherwise
	 * the lines marked default start paid.
	 */
	public void resetLines(boolean reset) {
		for (OrderLine it : getLines())
			it.reset(reset);
		modified = false;
	}

	/**
	 * Assigns a receipt item to the first unpaid line with the same product id whose group accepts
	 * another selection and whose unit price equals the receipt price after both are rounded
	 * half-up to 2 places. For example, 12.345 and 12.35 both become 12.35 and match. Returns
	 * false when no line qualifies.
	 */
	public boolean applyPaymentResult(ReceiptItem it) {
		for (OrderLine line : getLines()) {
			if (line.getProduct().getProductId() == it.getProductInfo().getProductId()) {
				if (line.isPaid())
					continue;

				// czy ta sama pozycja nie byla juz przydzielona
				if (line.getGroup().getDefinition().isMultiSelected() || (line.getGroup().countSelected() <= 0))
					if (line.getUnitPrice().roundHalfUp(2).compareTo(it.getPrice().roundHalfUp(2)) == 0) {
						
						// setPaid runs first because it also resets the amount to the catalog
						// quantity and, in single-select groups, unpays the other lines. The
						// setters that follow then overwrite the saved fields with the receipt
						// values.
						line.setPaid(true);
						line.setPrice(it.getQuantity());	// przypisz ilosc produktu z pozycji paragonu
						line.setBackupPrice(it.getPrice());
						line.setPosition(it.getItemId());
						line.setUuid(it.getUuid());
						line.setId(it.getParentUuid());
						line.setDefaultQuantity(it.getItemOrderForKitchen());
						// Copying saved into current and then current into saved leaves both sets
						// equal and takes the line out of its working state.
						line.restoreState();
						line.saveState();								// utwardz wybor
						return true;
					}
			}
		}
		return false;
	}
	
	public void setListener(OrderListener listener) {
		this.listener = listener;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
