/*
 * Keeps a list of barcodes plus one separate default barcode, which is the one whose hasPlusSuffix
 * is true. Barcodes are matched by their code string throughout. putItem replaces the entry with
 * the same code or appends a new one, remove and replaceItem act on the first match, and
 * setDefaultItem takes the new default out of the list. Loading from a cursor uses the same split,
 * so a later suffixed row replaces an earlier default.
 */
package app.catalog;

import app.db.result.Cursor2;
import app.db.result.UdrException;

public class ItemCollection extends EntityList<Barcode> {

    /**
     * Held apart from the list. It stays null until a suffixed barcode is loaded or set.
     */
    private Barcode defaultItem;

    public ItemCollection() {
    }

    public ItemCollection(final Cursor2 cursor) throws UdrException {
        while (cursor.next()) {
            final Barcode item = new Barcode(cursor.current());
            // Only the last suffixed row read is kept as the default; earlier ones are dropped.
            if (item.hasPlusSuffix()) {
                this.defaultItem = item;
            } else {
                this.add(item);
            }
        }
    }

    /**
     * A suffixed barcode replaces the default and never enters the list. Other barcodes keep the
     * list to one entry per code when they are added through this method.
     */
    public void putItem(final Barcode barcode) {
        if (barcode.hasPlusSuffix()) {
            this.defaultItem = barcode;
        } else {
            for (int i = 0; i < this.size(); ++i) {
                if (this.get(i).getCode().equals(barcode.getCode())) {
                    this.set(i, barcode);
                    return;
                }
            }
            this.add(barcode);
        }
    }

    @Override
    public ItemCollection clone() {
        // Shallow copy: the clone has its own list but shares the Barcode objects and the default.
        final ItemCollection collection = new ItemCollection();
        for (final Barcode barcode : this.getItems()) {
            collection.add(barcode);
        }
        collection.defaultItem = this.defaultItem;
        return collection;
    }

    @Override
    public void remove(final Barcode barcode) {
        for (int i = 0; i < this.size(); ++i) {
            if (this.get(i).getCode().equals(barcode.getCode())) {
                this.removeAt(i);
                return;
            }
        }
    }

    public Barcode findItem(final String code) {
        for (int i = 0; i < this.size(); ++i) {
            final Barcode item = this.get(i);
            if (item.getCode().equals(code)) {
                return item;
            }
        }
        // Returns null when no entry has the code.
        return null;
    }

    public Barcode getDefaultItem() {
        return this.defaultItem;
    }

    public boolean hasItem(final String code) {
        for (int i = 0; i < this.size(); ++i) {
            if (this.get(i).getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing if the code is not in the list. The replacement may carry a different code.
     */
    public void replaceItem(final String code, final Barcode item) {
        for (int i = 0; i < this.size(); ++i) {
            if (this.get(i).getCode().equals(code)) {
                this.set(i, item);
                return;
            }
        }
    }

    public void setDefaultItem(final Barcode defaultItem) {
        this.defaultItem = defaultItem;
        // A null argument clears the default and leaves the list alone. Otherwise any list entry
        // with the same code is removed, so the default is not also held in the list.
        if (defaultItem != null && this.hasItem(defaultItem.getCode())) {
            this.remove(defaultItem);
        }
    }
}
