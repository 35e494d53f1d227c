/*
 * Holds the order lines built from one catalog component and answers selection questions about
 * them: how many lines are paid, their summed total, and whether the selection meets the
 * component's rules. The owning Order creates it, runs beginEdit and endEdit across all its lines,
 * and sets the parent again after cloning.
 */
package app.order;

import app.catalog.EntityList;
import app.catalog.MelviLixComponent;
import app.catalog.MelviLixElement;
import decimal.Amounts;
import decimal.Decimal;

public class ItemGroup extends EntityList<OrderLine> implements OrderNode, Cloneable {

	private MelviLixComponent definition;
	private Order parent;
	
	/**
	 * Used only by clone, so the copy starts empty instead of building new lines from the
	 * definition.
	 */
	private ItemGroup() {
	}
	
	ItemGroup(MelviLixComponent definition, Order parent) {
		this.definition = definition;
		this.parent = parent;
		
		// One OrderLine per catalog element, in element order, each pointing back at this group.
		EntityList<MelviLixElement> elements = definition.getElements();
		for (int i=0; i<elements.size(); i++)
			add(new OrderLine(elements.get(i), this));
	}
	
	@Override
	public ItemGroup clone() throws CloneNotSupportedException {
		ItemGroup result = new ItemGroup();
		
		result.definition = definition;
		result.parent = parent;
		
		result.clear();
		// Each line copy is pointed at the new group; the caller still has to set the copy's
		// parent.
		for (int i=0; i<size(); i++) {
			OrderLine line = get(i).clone();
			line.setGroup(result);
			result.add(line);
		}
		
		return result;
	}
	
	void beginEdit() {
		for (int i=0; i<size(); i++)
			get(i).restoreState();
	}
	
	void endEdit() {
		for (int i=0; i<size(); i++)
			get(i).saveState();
	}
	
	public MelviLixComponent getDefinition() {
		return definition;
	}
	
	public Order getParent() {
		return parent;
	}
	
	public int countSelected() {
		int result = 0;
		
		for (int i=0; i<size(); i++) {
			if (get(i).isPaid())
				result++;
		}
		
		return result;
	}
	
	public Decimal totalAmount() {
		Decimal result = Amounts.ZERO;
		
		for (int i=0; i<size(); i++)
			result = result.add(get(i).getTotal());
		
		return result;
	}
	
	public boolean isValid() {
		int c = countSelected();

		// Fails when an obligatory component has no paid line, or when a single-select one has two
		// or more; for example, two paid lines in a group that is not multi-selected give false.
		if ((definition.isObligatory()) && (c == 0))
			return false;
		
		if ((!definition.isMultiSelected()) && (c > 1))
			return false;
		
		// zerowa wartosc wybranej pozycji
		if (!parent.isLocked())
		for (OrderLine it : getItems())
			if (it.isPaid() && it.getTotal().roundHalfUp(2).isZero())
					return false;
	
		return true;
	}
	
	void setParent(Order parent) {
		this.parent = parent;
	}

	@Override
	public String toString() {
		return definition.getName();
	}
}
