/*
 * Describes one print request: a list of LinkedDocument entries starting with the receipt, its
 * table number, the operator and a reprint flag. save() expands the list to every document linked
 * to the first entry and loads gastro sets for each. replaceItem swaps in an updated entry by
 * number.
 */
package app.zenlelin;

import java.util.ArrayList;
import java.util.logging.Level;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.Receipt;
import app.ui.AppContext;
import item.Item;
import app.catalog.Operator;

public class PrintJob {
    Operator operator = null;

    final ArrayList<LinkedDocument> items = new ArrayList<> ();

    int tableNo;
    final boolean reprint;

    public PrintJob(PosDatabase db, Receipt receipt, boolean reprint) {
        if(receipt != null) items.add(new LinkedDocument(receipt));
        this.tableNo = receipt!=null ? receipt.getTableNumber() : 0;
        this.reprint = reprint;
        if(receipt !=null) {
            try {
                // A failed operator lookup is logged and leaves operator null, and construction
                // still succeeds.
                this.operator = db.findOperatorById(receipt.getOperatorId());
            } catch(Throwable e) {
                AppContext.getLogger().log(Level.SEVERE, "Błąd odczytu operatora w TReceiptEditor.removeItem()");
            }
        }
    }
    public PrintJob(Operator operator, Receipt receipt, boolean reprint) {
        if(receipt != null) items.add(new LinkedDocument(receipt));
        this.tableNo = receipt!=null ? receipt.getTableNumber() : 0;
        this.operator = operator;
        this.reprint = reprint;
    }
    private void replaceItems(ArrayList<LinkedDocument> newItems) {
        items.clear();
        items.addAll(newItems);
    }
    public int getTableNo() {
        return tableNo;
    }

    public int getPersonCount() {
        LinkedDocument linkedDocument = getFirstItem();
        if(linkedDocument != null){
            int seatNo = linkedDocument.getNumber();
            // A first entry numbered 0 or below falls back to the table number; for example,
            // number 0 on table 5 returns 5. An empty list returns 0.
            return seatNo <= 0 ? tableNo : seatNo;
        }
        return 0;
    }
    public LinkedDocument getFirstItem() {
        return (items == null || items.isEmpty()) ? null : items.get(0);
    }

    public boolean isNotOpen() {
        // Returns true when no entry is in the DOC_OPEN state, including for an empty list.
        for(LinkedDocument item: items) {
            if(item.getState() == Item.DocumentState.DOC_OPEN)
                return false;
        }
        return true;
    }

    public void save(PosDatabase db) throws DatabaseException {
        ArrayList<LinkedDocument> newItems = DocumentLinks.getAllLinkedDocs2(this.getFirstItem());
        for(LinkedDocument item: newItems) {
            item.getDocument().loadGastroSets(db);
        }
        // The list is replaced only after every document has loaded its gastro sets, so a
        // DatabaseException leaves the old items in place.
        this.replaceItems(newItems);
    }

    public void setTableNo(int tableNo) {
        this.tableNo = tableNo;
    }

    public void replaceItem(LinkedDocument document) {
        int idx = -1;
        for(int i=0; i<items.size(); i++) {
            if(items.get(i).getNumber() == document.getNumber()) {
                idx = i;
                break;
            }
        }
        // Only the first entry with the same number is replaced, and a document with no match is
        // not added.
        if(idx > -1) {
            items.set(idx, document);
        }

    }
}
