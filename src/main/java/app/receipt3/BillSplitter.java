package app.receipt3;

import android.content.Context;

import app.catalog.Product;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.loyalty.DeviceRegistry;
import app.progress.ProgressListener;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import decimal.Decimal;

import java.util.ArrayList;

/**
 * Splits a bill: lines of the source document (a receipt or a gastro order) are moved, whole or
 * in part, to a new document of the same type and back; split() stores both documents.
 */
public class BillSplitter {

    private final ReceiptEditor source;
    private final ReceiptEditor target;

    public BillSplitter(Context context, PosDatabase database, Receipt receipt, DeviceRegistry loyalty) throws CloneNotSupportedException {
        this(context, database, new ReceiptEditor(context, database, receipt), loyalty);
    }

    public BillSplitter(Context context, PosDatabase database, ReceiptEditor order, DeviceRegistry loyalty) throws CloneNotSupportedException {
        // the lines move on a copy: a split given up leaves the order (the sale screen's open receipt) as it was
        this.source = new ReceiptEditor(context, database, order.getReceipt().clone());
        this.target = new ReceiptEditor(context, database, order.getDocumentKind(), loyalty);
    }

    /** The document being split. */
    public ReceiptEditor getSource() {
        return source;
    }

    /** The new document that takes the moved lines. */
    public ReceiptEditor getTarget() {
        return target;
    }

    public void moveItemToSplit(ReceiptItem item, Decimal amount) throws DocumentException {
        move(source, target, item, amount);
    }

    public void moveItemToSource(ReceiptItem item, Decimal amount) throws DocumentException {
        move(target, source, item, amount);
    }

    public void mergeSourceIntoSplit() throws DocumentException {
        moveAll(source, target);
    }

    public void mergeSplitIntoSource() throws DocumentException {
        moveAll(target, source);
    }

    /** Stores both documents as parked (frozen) receipts, as the dialog's "Zaparkuj paragon" says: the open receipt split on the sale screen is not fiscalised unpaid. */
    public void split(ProgressListener progress) throws DatabaseException {
        source.setDocumentType(PosDatabase.DocumentType.dtFrozenReceipt);
        target.setDocumentType(PosDatabase.DocumentType.dtFrozenReceipt);
        source.acceptReceipt(progress);
        target.acceptReceipt(progress);
    }

    // The amount goes to the other document as a new line at the same price and with the line's
    // discount (a percent one always, an amount with the whole line only); the line left behind
    // keeps the rest, or is cancelled when nothing is left.
    private static void move(ReceiptEditor from, ReceiptEditor to, ReceiptItem item, Decimal amount) throws DocumentException {
        Product product = item.getProductInfo();
        ReceiptEditorItem line = to.addProduct(product, item.getBarcode(), amount, item.getPrice(), false, true);
        Decimal rest = item.getQuantity().subtract(amount);
        Discount discount = from.getItemDiscount(item);
        if (discount.type == Discount.DiscountType.dtItemPercent || (discount.type == Discount.DiscountType.dtItemValue && !rest.isPositive())) {
            to.setAllowClose(line.getUuid(), discount, false, false);
        }
        if (rest.isPositive()) {
            from.changeItemQuantity(item.getUuid(), rest);
        } else {
            from.cancelItem(item.getUuid(), true);
        }
    }

    private static void moveAll(ReceiptEditor from, ReceiptEditor to) throws DocumentException {
        for (ReceiptItem item : new ArrayList<>(from.getReceipt().getActiveItems())) {
            move(from, to, item, item.getQuantity());
        }
    }
}
