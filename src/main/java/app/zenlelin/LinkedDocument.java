/*
 * Wraps a Receipt with a display state and an optional number override. getNumber returns the
 * override only when it is positive, otherwise the receipt's getDecimals, and getRootId is the
 * receipt's getNumber; DocumentLinks uses this pair as lookup keys. Closed means the receipt is
 * not active, and setWriteEnabled writes through to the receipt itself.
 */
package app.zenlelin;

import app.receipt.Receipt;
import item.Item;

public class LinkedDocument {
    private final Receipt document;
    private Item.DocumentState state;
    private int overrideNumber = 0;

    public LinkedDocument(Receipt document) {
        this.document = document;
        state = Item.DocumentState.DOC_OPEN;
    }

    public LinkedDocument(Receipt document, Item.DocumentState state) {
        this.document = document;
        this.state = state;
    }

    public Item.DocumentState getState() {
        return state;
    }

    public boolean isClosed() {
        return !document.isActive();
    }

    public int getRootId() {
        return document.getNumber();
    }

    public Receipt getDocument() {
        return document;
    }

    public int getNumber() {
        if (overrideNumber > 0) return overrideNumber;
        else return document.getDecimals();
    }

    public void setState(Item.DocumentState state) {
        this.state = state;
    }

    public void setWriteEnabled(boolean a) {
        document.setEnabled(a);
    }

    public void setOverrideNumber(int a) {
        this.overrideNumber = a;
    }
}
