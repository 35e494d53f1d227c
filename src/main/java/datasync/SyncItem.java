/*
 * One imported record, holding its entity type, its action and a payload.
 */
package datasync;

import app.db.result.Struct;

public class SyncItem implements ImportRecord {
    
    private ImportRecord.ImportEntityType type;
    
    private Object value;
    
    
    private boolean enabled = true;
    
    private ImportRecord.ImportAction source;
    
    private Struct itemData;
    

    public SyncItem(ImportRecord.ImportEntityType type, Object value, ImportRecord.ImportAction source) {
        this.type = type;
        // A Struct payload goes to itemData and anything else goes to value, so at most one of
        // getValue and getItemData is non-null; a null payload leaves both null.
        if (value instanceof Struct) {
            this.itemData = (Struct)value;
        } else {
            this.value = value;
        }
        this.source = source;
    }

    @Override
    public ImportRecord.ImportEntityType getType() {
        return type;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public ImportRecord.ImportAction getSource() {
        return source;
    }

    @Override
    public Struct getItemData() {
        return itemData;
    }

}
