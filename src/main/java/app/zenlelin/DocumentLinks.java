/*
 * Resolves receipts linked through stored relations and lists them with a display state, using a
 * database and logger kept in static fields that init must set before any lookup. resolveDocument
 * follows the first frozen-to-frozen record repeatedly until none is left, and may re-state that
 * final document from its receipt-to-frozen links. getAllLinkedDocs2 puts the resolved document
 * first, then the descendants that getChildrenDocsRecursive2 gathers through getChildrenDocs. The
 * formatting methods turn receipt items grouped by printer number into a multi-line text summary.
 */
package app.zenlelin;

import app.catalog.EntityList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import io.printer.connection.AppLogger;
import item.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class DocumentLinks {

    /**
     * Shared by every lookup; it is null before init and after clearInstances, so queries then
     * throw a NullPointerException, which the two list builders catch and log.
     */
    private static PosDatabase database;
    private static AppLogger logger;

    public static void clearInstances() {
        database = null;
        logger = null;
    }

     /**
      * Each recursive step wraps the first related record in a fresh LinkedDocument, so its state
      * starts as DOC_OPEN and any number override is dropped; logic is passed unchanged to every
      * step.
      */
     public static LinkedDocument resolveDocument(LinkedDocument document, boolean logic) throws DatabaseException {

        EntityList records = database.getRelatedDocs(document.getNumber(), document.getRootId(), PosDatabase.DocumentRelationType.rtr14_frozenToFrozen);
        if (records == null || records.size() == 0) {
            // Only a closed root is re-stated, and only when logic is false; an open or
            // already-resolved root is returned unchanged.
            if (!logic && document.isClosed()) {
                List<Receipt> records_ = database.listRelated(document.getNumber(), document.getRootId(), PosDatabase.DocumentRelationType.rtr16_receiptToFrozen);
                Item.DocumentState value;
                // Example: a closed root with at least one receipt-to-frozen link becomes
                // write-enabled with DOC_WRITE_NORMAL; with none, or a null list, it becomes
                // DOC_CANCELED.
                if (records_ != null && !records_.isEmpty()) {
                    document.setWriteEnabled(true);
                    value = Item.DocumentState.DOC_WRITE_NORMAL;
                } else {
                    value = Item.DocumentState.DOC_CANCELED;
                }
                document.setState(value);
            }

            return document;
        } else {
            // Only the first record is followed, and it must be a Receipt for this cast to
            // succeed.
            Receipt doc = (Receipt) records.get(0);
            return resolveDocument(new LinkedDocument(doc), logic);
        }
    }

    /**
     * Any Throwable is logged at SEVERE instead of thrown; both lookups run before anything is
     * added, so a failure in resolveDocument yields an empty list.
     */
    public static ArrayList<LinkedDocument> getAllLinkedDocs2(LinkedDocument openDocument) {
        ArrayList<LinkedDocument> allRelatedDocuments = new ArrayList<>();
        try {
            LinkedDocument document = resolveDocument(openDocument, false);
            List<LinkedDocument> childs = getChildrenDocsRecursive2(document);
            allRelatedDocuments.add(document);
            allRelatedDocuments.addAll(childs);
        } catch (Throwable exception) {
            logError(Level.SEVERE, "B\u0142\u0105d podczas getAllLinkedDocs()", exception);
        }

        return allRelatedDocuments;
    }

    /**
     * State rule: an active child is DOC_OPEN; an inactive one becomes enabled with
     * DOC_WRITE_NORMAL when it has a receipt-to-frozen link, otherwise DOC_CANCELED. Database
     * errors reach the caller.
     */
    public static List<LinkedDocument> getChildrenDocs(LinkedDocument document) throws DatabaseException {
        ArrayList<LinkedDocument> list = new ArrayList<LinkedDocument>();

        for (Receipt doc : database.listRelated(document.getNumber(), document.getRootId(), PosDatabase.DocumentRelationType.rtr14_frozenToFrozen)) {
            Item.DocumentState state = Item.DocumentState.DOC_OPEN;
            if (!doc.isActive()) {
                List<Receipt> records = database.listRelated(doc.getDecimals(), doc.getNumber(), PosDatabase.DocumentRelationType.rtr16_receiptToFrozen);
                if (records != null && !records.isEmpty()) {
                    state = Item.DocumentState.DOC_WRITE_NORMAL;
                    doc.setEnabled(true);
                } else {
                    state = Item.DocumentState.DOC_CANCELED;
                }
            }

            list.add(new LinkedDocument(doc, state));
        }

        return list;
    }

    /**
     * Order: all direct children first, then each child's own descendants built the same way. A
     * failure is logged and what was gathered so far is returned; each level catches its own
     * errors, so one failing subtree does not stop its siblings.
     */
    public static List<LinkedDocument> getChildrenDocsRecursive2(LinkedDocument document) {
        ArrayList<LinkedDocument> allChilds = new ArrayList<>();
        try {
            List<LinkedDocument> childs = getChildrenDocs(document);
            if (!childs.isEmpty()) allChilds.addAll(childs);
            for (LinkedDocument child : childs) {
                List<LinkedDocument> childsOfChild = getChildrenDocsRecursive2(new LinkedDocument(child.getDocument()));
                if (!childsOfChild.isEmpty()) allChilds.addAll(childsOfChild);
            }
        } catch (Throwable exception) {
            logError(Level.SEVERE, "B\u0142\u0105d podczas getChildrenDocsRecursive()", exception);
        }

        return allChilds;
    }

    public static void init(PosDatabase database, AppLogger logger) {
        DocumentLinks.database = database;
        DocumentLinks.logger = logger;
    }

    private static void logError(Level severity, String message, Throwable exception) {
        if (logger != null) {
            logger.logWithCause(severity, message, exception);
        }
    }

    /**
     * HashMap iteration order decides the printer order; a printer whose list is null gets only
     * its header line, and an empty map gives an empty string.
     */
    public static String formatPrinterSummary(HashMap<Integer, ArrayList<ReceiptItem>> rootGroups) {

        StringBuilder message = new StringBuilder("");

        for (Integer key : rootGroups.keySet()) {
            message.append("Drukarka nr: ").append(key).append("\n").append(formatDishes(rootGroups.get(key)));
        }

        return message.toString();
    }

    public static String formatDishes(List<ReceiptItem> dishes) {
        if (dishes == null) return "";
        StringBuilder message = new StringBuilder("");

        for (ReceiptItem dish : dishes) {
            String dishName = dish.getProductInfo().getName();
            String uuid = dish.getUuid().toString();
            // A missing parent item and a missing parent UUID print different markers, so the two
            // cases can be told apart in the text.
            String parentUUID = (dish.getParentItem() == null ? "brak" : dish.getParentItem().getUuid().toString());
            String parentRootUUID = dish.getParentUuid() == null ? "null" : dish.getParentUuid().toString();
            String quantity = dish.getQuantity().format("0.000");
            String isStorno = dish.isStorno() ? "true" : "false";
            String isDishByWeight = dish.getProductInfo().isSoldByWeight() ? "true" : "false";

            message.append(String.format("- %s, Qnt: %s, Storno: %s, isDishByWeight: %s, UUID: %s, parentUUID: %s, parentRootUUID: %s, receiptId: %d\n", dishName, quantity, isStorno, isDishByWeight, uuid, parentUUID, parentRootUUID, dish.getReceipt().getDecimals()));
        }

        return message.toString();
    }
}
