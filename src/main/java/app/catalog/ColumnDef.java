/*
 * Describes one column by a PosDatabase document type, a length and a name, all set once in the
 * constructor and only read afterwards.
 */
package app.catalog;

import app.db.PosDatabase;

public class ColumnDef implements Cloneable {
    private PosDatabase.DocumentType type;
    private int length;
    private String name;

    public ColumnDef(PosDatabase.DocumentType type, int length, String name) {
        this.type = type;
        this.length = length;
        this.name = name;
    }

    public PosDatabase.DocumentType getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }
}
