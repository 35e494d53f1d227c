/*
 * Builds a list of product groups from one cursor and links them into a tree from a second cursor
 * of parent and child id pairs. Groups hidden on the biller are skipped when hideHiddenOnBiller is
 * set, and links that touch a skipped group are ignored. The remaining methods are linear lookups
 * and a child-to-parent id map read from the linked tree.
 */
package app.catalog;

import android.util.SparseArray;
import android.util.SparseIntArray;

import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.UdrException;
import java.util.ArrayList;
import java.util.List;

public class ProductGroupList2 extends EntityList<ProductGroup> {
    public final boolean includeActive;
    public final boolean includeInactive;
    public final boolean hideHiddenOnBiller;
    private SparseIntArray parentLinks = new SparseIntArray();

    public ProductGroupList2(Cursor2 groups, Cursor2 links, boolean hideHiddenOnBiller, boolean includeActive, boolean includeInactive) throws UdrException {
        this.includeActive = includeActive;
        this.includeInactive = includeInactive;
        this.hideHiddenOnBiller = hideHiddenOnBiller;
        // Indexes groups by id to resolve the links. If an id repeats, only the last group is kept
        // here, though both stay in the list.
        SparseArray<ProductGroup> all = new SparseArray<>();
        while (groups.next()) {
            ProductGroup what = new ProductGroup(groups.current());
            if (!hideHiddenOnBiller || !what.isHiddenOnBiller()) {
                add(what);
                all.put(what.getGroupId(), what);
            }
        }
        if (links != null) {
            while (links.next()) {
                Struct link = links.current();
                Integer parentId = link.getInteger("GroupId");
                Integer childId = link.getInteger("ChildGroupId");
                if (parentId != null && childId != null) {
                    ProductGroup parent = all.get(parentId);
                    ProductGroup child = all.get(childId);
                    // Both ends must be among the kept groups. Since addChild never detaches, a
                    // child named under two parents appears in both children lists, and its parent
                    // is set by whichever link came last.
                    if (parent != null && child != null) {
                        parent.addChild(child);
                    }
                }
            }
        }
    }

    public ProductGroup findByCode(String code) {
        for (ProductGroup pgroup : getItems()) {
            // Compares against getDescription, which turns a null external id into "-1", so
            // searching for "-1" matches such groups; code must not be null.
            if (code.equals(pgroup.getDescription()))
                return pgroup;
        }
        return null;
    }

    public ProductGroup findById(int id) {
        for (ProductGroup pgroup : getItems()) {
            if (pgroup.getGroupId() == id)
                return pgroup;
        }
        return null;
    }

    public ArrayList<String> getNames() {
        ArrayList<String> names = new ArrayList<>();
        for (ProductGroup pgroup : getItems())
            names.add(pgroup.getName());
        return names;
    }

    public int indexOfId(int gId) {
        List<ProductGroup> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            ProductGroup pgroup = items.get(i);
            if (pgroup.getGroupId() == gId)
                return i;
        }
        return -1;
    }
    
    /**
     * Maps each child group id to its parent group id; root groups get no entry.
     */
    public SparseIntArray getParentMap() {
    	SparseIntArray map = new SparseIntArray();
        for (ProductGroup pgroup : items) {
        	ProductGroup parent = pgroup.getParent();
			if (parent != null) {
        		map.put(pgroup.getGroupId(), parent.getGroupId());
        	}
        }
        return map;
    }

    public ProductGroup find(Integer id) {
        // A null id gives null without a scan.
        return id == null ? null : findById(id);
    }
}
