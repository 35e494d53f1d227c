/*
 * Collects an Ingredient from every cursor row, and findByType returns a new list of those whose
 * packet id equals the given value, empty when none match.
 */
package app.catalog;

import app.db.result.Cursor2;
import java.util.ArrayList;
import java.util.List;

public class ItemList extends EntityList<Ingredient> {
    public ItemList() {
    }

    public ItemList(Cursor2 cursor) throws Exception {
        while (cursor.next()) {
            add(new Ingredient(cursor.current()));
        }
    }

    public List<Ingredient> findByType(int packetID) {
        ArrayList<Ingredient> result = new ArrayList<>();
        for (Ingredient i : this.getItems()) {
            if (i.getPacketId() == packetID) {
                result.add(i);
            }
        }
        return result;
    }
}
