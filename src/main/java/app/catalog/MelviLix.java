/*
 * Holds the ordered components of a set product, plus two flags, isReceptura and isStalaCena,
 * which this class only stores and copies. addComponent and removeComponent rewrite every ordinal
 * to its list position, while the constructors and clone keep ordinals as loaded. resolvePrices
 * later fills in any element whose product did not come with it.
 */
package app.catalog;

import app.db.DatabaseException;
import app.db.QueryService;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;

public class MelviLix extends EntityList<MelviLixComponent> {
    private boolean isStalaCena;
    private boolean isReceptura;

    /**
     * Used by clone; both flags start false and the list starts empty.
     */
    MelviLix() {
        isReceptura = false;
        isStalaCena = false;
    }

    /**
     * Reads rows until the cursor is exhausted, one component per row with its stored Ordinal, all
     * sharing the given product.
     */
    public MelviLix(Cursor2 cursor, Product product) throws UdrException {
        isReceptura = false;
        isStalaCena = false;
        while (cursor.next()) {
            MelviLixComponent item = new MelviLixComponent(cursor.current(), product);
            add(item);
        }
    }

    /**
     * User-input form: missing or null flags stay false, a missing MelviLixElements table gives
     * an empty set. Rows are added directly without renumbering.
     */
    public MelviLix(Struct st, Product product) throws UdrException {
        this.isReceptura = false;
        this.isStalaCena = false;
        if (st.hasField("isReceptura") && st.getValue2("isReceptura") != null)
            this.isReceptura = st.getBoolean("isReceptura");
        if (st.hasField("isStalaCena") && st.getValue2("isStalaCena") != null)
            this.isStalaCena = st.getBoolean("isStalaCena");
        if (st.hasField("MelviLixElements") && st.getValue2("MelviLixElements") != null) {
            Table t = st.getTable("MelviLixElements");
            for (int i = 0; i < t.getCount(); i++) {
                Struct row = (Struct)t.getRow(i);
                MelviLixComponent component = new MelviLixComponent(row, product, true);
                items.add(component);
            }
        }
    }

    /**
     * Sets ordinals to 0..size-1 in list order, so removing the middle one of three components
     * leaves ordinals 0 and 1.
     */
    private void renumber() {        
        for (int i = 0; i < size(); i++)
            get(i).setOrdinal(i);
    }

    public void addComponent(MelviLixComponent component) {
	super.add(component);
        renumber();
    }

    @Override
    public MelviLix clone() {
        MelviLix r = new MelviLix();
        r.isReceptura = this.isReceptura;
        r.isStalaCena = this.isStalaCena;
        for (MelviLixComponent x : getItems())
            r.add(x.clone());
        return r;
    }

    public boolean isReceptura() {
        return this.isReceptura;
    }

    public boolean isStalaCena() {
        return this.isStalaCena;
    }

    public void removeComponent(MelviLixComponent component) {
        super.remove(component);
        renumber();
    }

    public void setReceptura(boolean isReceptura) {
        this.isReceptura = isReceptura;
    }

    public void setStalaCena(boolean isStalaCena) {
        this.isStalaCena = isStalaCena;
    }

    /**
     * Loads the product for each element whose product is still null, with one getProduct call per
     * such element. Elements that already hold a product are left untouched.
     */
    public void resolvePrices(QueryService queryService) throws DatabaseException {
        for (int i = 0; i < size(); i++) {
            MelviLixComponent x = get(i);
            for (int j = 0; j < x.getElements().size(); j++) {
                MelviLixElement u = x.getElements().get(j);
                if (u.getProductItem() == null) {
                    Product p2 = queryService.getProduct(u.getProductId());
                    u.setProductItem(p2);
                }
            }
        }
    }
}
