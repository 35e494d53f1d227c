/*
 * Turns receipt print jobs into kitchen order documents, one per printer number, and delivers them
 * to the built-in fiscal printer, text printers and a kitchen server. printReceipt groups job
 * items by printer number, builds a document for each group and queues it in pendingDocs. The
 * "Kitchen" thread started by the constructor drains that queue, can cut each document down to its
 * changes against the matching entry in activeDocs, and hands PrintTask jobs to executors. It then
 * records the document as active and saves activeDocs to docsActive.xml. activeDocs is loaded on a
 * separate thread at construction, and printReceipt waits for that load to finish.
 */
package app.zenlelin;

import android.util.Pair;
import android.util.SparseArray;

import app.catalog.Operator;
import app.catalog.Product;
import app.catalog.ProductType;
import app.db.PosDatabase;
import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.filter.CommonFilter;
import app.filter.Filter;
import app.printer.Printer;
import app.printer.PrinterCollection;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.transport.IdentifierResolver;
import app.transport.XmlConversionException;
import app.transport.XmlConverter;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import item.Item;
import item.ItemFactory;
import velmevan.IdFactories;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

class ZenleLinManager implements Runnable
{
    /**
     * Configuration read throughout: device type, copy count, print scope, the prefix for the
     * saved file name, kitchen and change-only switches.
     */
    private final OrderPrinterConfig settings;
    private final AppLogger listener;
    private final PosDatabase database;
    /**
     * Queue filled by printReceipt and drained from the front by run. The Boolean is the job's
     * reprint flag, which makes run print the whole document instead of filtering it to changes.
     * Writers and the remover synchronize on the list itself.
     */
    private final ArrayList<Pair<Item, Boolean>> pendingDocs;
    /**
     * Documents already dispatched, matched by printer number plus identifier. addActive removes
     * any previous match before adding, so each pair has at most one entry. Guarded by
     * synchronizing on the list, and used as the baseline when computing changes.
     */
    private final ArrayList<Item> activeDocs;
    private final PrinterCollection printers;
    private final FiscalPrinter builtInPrinter;
    private final KitchenBrokerManager kitchenServer;
    /**
     * Shared by both import and export of docsActive.xml so identifiers round-trip through the
     * same resolver.
     */
    private final IdentifierResolver xmlContext = XmlConverter.createStructFactory();
    /**
     * Set through setStopped; checked by the run loop and by every retry loop in PrintTask, so a
     * stop also ends pending retries.
     */
    private boolean stopRequested = false;
    /**
     * Last failure per printer number. A later successful task for the same number removes the
     * entry, so the map holds only printers whose most recent attempt failed.
     */
    private final ConcurrentHashMap<Integer, PrintOutcome> failedJobs = new ConcurrentHashMap<Integer, PrintOutcome>();
    /**
     * One executor per text printer, created in the constructor from the printers present at that
     * time. A printer number with no executor is skipped without logging by sendToTextPrinter.
     */
    private final ConcurrentHashMap<Integer, ThreadPoolExecutor> textExecutors = new ConcurrentHashMap<Integer, ThreadPoolExecutor>();
    /**
     * Fiscal and kitchen tasks run on separate executors, so a stalled device does not hold up the
     * other. A rejected submission is caught by the send methods and logged as a dropped order,
     * with 100 quoted as the limit.
     */
    private final ThreadPoolExecutor fiscalExecutor = StringUtils.newExecutor(100, 1);
    private final ThreadPoolExecutor kitchenExecutor = StringUtils.newExecutor(100, 1);
    /**
     * Volatile because the init thread writes it while printReceipt polls it from the caller's
     * thread.
     */
    private volatile ManagerState state = ManagerState.NOT_INIT;
    /**
     * Orders linked documents by ascending number, so printReceipt collects their items in
     * document order.
     */
    private static final Comparator<LinkedDocument> sortComparator = new Comparator<LinkedDocument>()
    {
        @Override
        public int compare(final LinkedDocument a, final LinkedDocument b)
        {
            return Integer.compare(a.getNumber(), b.getNumber());
        }
    };
    
    /**
     * startInit runs before printers, builtInPrinter and kitchenServer are assigned. The loading
     * path only touches settings, database, listener, activeDocs, pendingDocs and xmlContext,
     * which are already set by then. The Kitchen thread is started last, once every field is in
     * place.
     */
    ZenleLinManager(final PosDatabase database, final OrderPrinterConfig settings, final FiscalPrinter builtInPrinter, final PrinterCollection printers, final KitchenBrokerManager kitchenServer, final AppLogger listener) {
        this.listener = listener;
        this.settings = settings;
        this.database = database;
        this.pendingDocs = new ArrayList<Pair<Item, Boolean>>();
        this.activeDocs = new ArrayList<Item>();
        this.startInit();
        this.printers = printers;
        this.builtInPrinter = builtInPrinter;
        this.kitchenServer = kitchenServer;
        for (final Printer p : printers.getPrinters()) {
            final ThreadPoolExecutor executor = StringUtils.newExecutor(100, 1);
            this.textExecutors.put(p.getPrinterNo(), executor);
        }
        new Thread(this, "Kitchen").start();
    }
    
    /**
     * Returns "Normal" for a storno item or a zero-quantity item not sold by weight, and an empty
     * string otherwise. This is the same condition toItem uses for the snapshot's cancelled flag.
     */
    private String resolveType(final ReceiptItem item) {
        return ((item.getQuantity().isZero() && !item.getProductInfo().getDishByWeight()) || item.isStorno()) ? "Normal" : "";
    }
    
    /**
     * Checks the items at indices below getPriority(). It returns false at the first non-storno
     * item, and true when all are storno or when getPriority() is 0.
     */
    private boolean allItemsReady(final Item doc) {
        for (int i = 0; i < doc.getPriority(); ++i) {
            if (!doc.getItem(i).isStorno()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A null list gives false, but an empty list gives true because the loop never runs. A printer
     * that received no items is therefore treated as fully cancelled by buildDocument.
     */
    private boolean allCancelled(final ArrayList<ReceiptItem> items) {
        if (items == null) {
            return false;
        }
        for (final ReceiptItem item : items) {
            if (!item.isStorno()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True for a cancelled document that this printer never received, so printReceipt does not
     * queue a cancellation the printer has nothing to match against.
     */
    private boolean isCanceledUnknown(final Item doc, final int printerNo) {
        return doc.getDocumentState() == Item.DocumentState.DOC_CANCELED && this.findActiveDoc(doc.getIdentifier(), printerNo) == null;
    }
    
    /**
     * Returns true when no active document exists for this identifier and printer, or when the
     * active one differs (isSameItem is false). It returns false only when an identical document
     * is already active, which lets run skip printing a repeat.
     */
    private boolean isUnchanged(final Item item) {
        final Item activeItem = this.findActiveDoc(item.getIdentifier(), item.getItemNumber());
        return (activeItem != null) ? (!activeItem.isSameItem(item)) : true;
    }
    
    /**
     * Documents matching any of these conditions are not kept in activeDocs: no items, all items
     * storno, cancelled, or in the DOC_WRITE_NORMAL state.
     */
    private boolean shouldSkip(final Item doc) {
        return doc.getPriority() == 0 || this.allItemsReady(doc) || doc.getDocumentState() == Item.DocumentState.DOC_CANCELED || doc.getDocumentState() == Item.DocumentState.DOC_WRITE_NORMAL;
    }
    
    /**
     * Rejects a document with a null entry in either its indexed items or its getItems() list,
     * logging a severe message. Invalid documents are neither loaded from nor written to the file.
     */
    private boolean isValid(final Item doc) {
        for (int i = 0; i < doc.getPriority(); ++i) {
            if (doc.getItem(i) == null) {
                this.log(Level.SEVERE, "Nullowa pozycja w dokumencie zlecenia!", false);
                return false;
            }
        }
        for (final Item.ItemSnapshot item : doc.getItems()) {
            if (item == null) {
                this.log(Level.SEVERE, "Nullowa pozycja zrealizowana w dokumencie zlecenia!", false);
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only children whose direct parent is a v06_MELVILIX product count; any other parent type
     * returns false.
     */
    private boolean isMelviLixChild(final ReceiptItem item) {
        return item.getParentItem() != null && item.getParentItem().getProductInfo().getProductType() == ProductType.v06_MELVILIX;
    }
    
    /**
     * A storno item is dropped when there is no active document, or when the active document has
     * no item whose uuid equals the item's uuid or parent uuid. A cancellation is therefore sent
     * only for items the printer has already seen, while non-storno items always pass.
     */
    private boolean skipItem(final ReceiptItem item, final Item doc) {
        return (doc == null && item.isStorno()) || (doc != null && item.isStorno() && this.findItemByUuid(doc, item.getUuid(), item.getParentUuid()) == null);
    }
    
    /**
     * Runs on the init thread: reads the saved list, drops stale entries, then rewrites the file
     * with what remains. Any Throwable sets ERROR, which makes every later printReceipt call
     * return without printing.
     */
    private void loadActiveDocs() {
        try {
            this.readDocsFile("docsActive.xml", this.activeDocs, false);
            this.cleanupActive();
            this.writeDocsFile("docsActive.xml", this.activeDocs);
            this.log(Level.INFO, String.format("Kuchnia: DocsActive: %d", this.activeDocs.size()), false);
            this.state = ManagerState.INIT;
        }
        catch (Throwable e) {
            this.log(Level.INFO, "Niepowodzenie podczas wczytywania docsActive.xml", false);
            this.state = ManagerState.ERROR;
        }
    }
    
    /**
     * The path is settings.getName() followed by fileName. A missing file leaves the list
     * untouched. With removeCompleted false, every valid document is added; with true, only those
     * for which isExpiredAt(settings.getStatus()) holds.
     */
    private void readDocsFile(final String fileName, final ArrayList<Item> items, final boolean removeCompleted) {
        try {
            final File file = new File(this.settings.getName() + fileName);
            if (!file.exists()) {
                return;
            }
            final FileInputStream stream = new FileInputStream(file);
	    try {
		// The saved format is a root struct holding a table under "data", one struct row per
		// document, matching what writeDocsFile produces.
		final Table table = XmlConverter.importStruct(this.xmlContext, stream).getTable("data");
		for (int i = 0; i < table.getCount(); ++i) {
		    final Item doc = ItemFactory.createFromProperties((Struct)table.getRow(i));
		    if (this.isValid(doc)) {
			if (doc.isExpiredAt(this.settings.getStatus()) || !removeCompleted) {
			    items.add(doc);
			}
		    }
		}
	    }
	    catch (XmlConversionException e) {
		this.logError(Level.SEVERE, "B\u0142\u0105d odczytu listy zlece\u0144 kuchennych z pliku XML", e);
	    }
	    catch (UdrException e2) {
		this.logError(Level.SEVERE, "B\u0142\u0105d odczytu struktury UDR podczas odczytu listy zlece\u0144 kuchennych do pliku XML", e2);
	    }
	    finally {
		// Closed in finally whether parsing succeeds or not. XML and UDR errors are logged here;
		// anything else, including failure to open the stream, reaches the outer catch.
		stream.close();
	    }
        }
        catch (Throwable e3) {
            this.logError(Level.SEVERE, "B\u0142\u0105d odczytu listy zlece\u0144 kuchennych z pliku XML", e3);
        }
    }
    
    /**
     * Rebuilds the file from scratch: the old file is deleted, valid documents are converted with
     * toProperties into a "data" table, and the table is exported. Callers pass activeDocs, so the
     * file mirrors that list minus invalid entries.
     */
    private void writeDocsFile(final String fileName, final ArrayList<Item> items) {
        try {
	    final File file = new File(this.settings.getName() + fileName);
	    if (file.exists()) {
		file.delete();
	    }
	    final ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);
	    for (int i = 0; i < items.size(); ++i) {
		final Item item = items.get(i);
		if (this.isValid(item)) {
		    table.add(item.toProperties());
		}
	    }
	    final MapStruct root = new MapStruct();
	    root.putTable("data", table);
	    file.createNewFile();
	    // Append mode is opened on a file that was just deleted and recreated, so writing starts
	    // from an empty file.
	    final FileOutputStream stream = new FileOutputStream(file, true);
	    try {
		XmlConverter.exportStruct(root, this.xmlContext, stream);
	    }
	    catch (Exception e) {
		this.logError(Level.SEVERE, "B\u0142\u0105d zapisu listy zlece\u0144 kuchennych do pliku XML", e);
	    }
	    finally {
		stream.close();
	    }
	}
        catch (Exception e2) {
            this.logError(Level.SEVERE, "B\u0142\u0105d odczytu struktury UDR podczas zapisu listy zlece\u0144 kuchennych do pliku XML", e2);
        }
        catch (Throwable e3) {
            this.logError(Level.SEVERE, "B\u0142\u0105d zapisu listy zlece\u0144 kuchennych do pliku XML", e3);
        }
    }
    
    /**
     * Loading runs off the constructing thread, so construction does not block on file and
     * database access; printReceipt waits on state instead.
     */
    private void startInit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZenleLinManager.this.loadActiveDocs();
            }
        }).start();
    }
    
    /**
     * Without a listener, errors are dropped silently.
     */
    private void logError(final Level level, final String text, final Throwable e) {
        if (this.listener != null) {
            this.listener.logWithCause(level, text, e);
        }
    }
    
    /**
     * When echo is true, the text is also printed to standard output, whether or not a listener
     * exists.
     */
    private void log(final Level level, final String text, final boolean echo) {
        if (this.listener != null) {
            this.listener.log(level, text);
        }
        if (echo) {
            System.out.println(text);
        }
    }
    
    /**
     * Without an active match, the new document is returned whole. Otherwise parent uuids are
     * linked onto the active copy and the new document is merged against it. A null result tells
     * printOnPrinters to print nothing.
     */
    private Item mergeChanges(final Item item) {
        Item merged = item;
        final Item activeItem = this.findActiveDoc(merged.getIdentifier(), item.getItemNumber());
        this.log(Level.FINEST, "\n\nNOWY:\n" + item.toString(), true);
        if (activeItem != null) {
            this.linkItems(activeItem, item);
            this.log(Level.FINEST, "\n\nSTARY:\n" + activeItem.toString(), true);
            merged = item.mergeWith(activeItem);
            this.log(Level.FINEST, "\n\nZMIANY:\n" + merged.toString(), true);
            // The merge is kept when it is changed and still has items, or when it is a MelviLix
            // item. For example, a changed merge with priority 0 that is not MelviLix becomes
            // null.
            if (!(merged.isChanged() && merged.getPriority() != 0) && !merged.isMelviLixItem()) {
                merged = null;
            }
        }
        return merged;
    }
    
    /**
     * Removes only the first entry matching printer number and identifier, and returns it, or null
     * when nothing matched.
     */
    private Item removeActive(final Item doc) {
        synchronized (this.activeDocs) {
            int i = 0;
            int index = -1;
            while (i < this.activeDocs.size()) {
                final Item o = this.activeDocs.get(i);
                if (o.getItemNumber() == doc.getItemNumber() && o.isSuitableFor(doc.getIdentifier())) {
                    index = i;
                    break;
                }
                ++i;
            }
            if (index > -1) {
                return this.activeDocs.remove(index);
            }
            return null;
        }
    }
    
    /**
     * Only queues the task; PrintTask.printBuiltIn then retries on its own.
     */
    private void sendToFiscal(final Item doc) {
        try {
            this.fiscalExecutor.execute(new PrintTask(doc, PrinterType.FISCAL_PRINTER));
            this.log(Level.INFO, String.format("Dodano zadanie wydruku zlecenia na drukarce fiskalnej. Stan kolejki: %d/%d", this.fiscalExecutor.getQueue().size(), 100), false);
        }
        catch (RejectedExecutionException e) {
            final String msg = String.format("Kolejka zada\u0144 przepe\u0142niona (limit == %d zada\u0144) prawdopodobnie z powodu problemu komunikacji z drukark\u0105 wbudowan\u0105. Zlecenie nr: %s nie zostanie wydrukowane", 100, doc.getDescription1());
            this.log(Level.WARNING, msg, false);
        }
    }
    
    /**
     * Runs only when the kitchen is enabled, the device type is not Internal, and the broker
     * manager has a printer for this document. Otherwise the call does nothing.
     */
    private void sendToKitchen(final Item doc) {
        if (this.settings.isKitchenActive() && this.settings.getDeviceType() != PrintService.PrinterTarget.Internal && this.kitchenServer.hasPrinter(doc)) {
            Item activeItem = this.findActiveDoc(doc.getIdentifier(), doc.getItemNumber());
            if (activeItem != null) {
                doc.mergeWith(activeItem);
            }
            try {
                this.kitchenExecutor.execute(new PrintTask(doc, PrinterType.KITCHEN_SERVER));
                this.log(Level.INFO, String.format("Dodano zadanie wydruku zlecenia na serwerze kuchennym. Stan kolejki: %d/%d", this.kitchenExecutor.getQueue().size(), 100), false);
            } catch (RejectedExecutionException e) {
                final String msg = String.format("Kolejka zada\u0144 przepe\u0142niona (limit == %d zada\u0144) prawdopodobnie z powodu braku po\u0142\u0105czenia z serwerem kuhennym. Zlecenie nr: %s nie zostanie wys\u0142ane", 100, doc.getDescription1());
                this.log(Level.WARNING, msg, false);
            }
        }
    }
    
    /**
     * Repeats the dispatch once per configured copy. Each continue moves on to the next copy and
     * bypasses the fiscal send. For example, with InternalAndText, internal printer 1, two copies
     * and a document for printer 3, two text tasks are queued if printer 3 exists. A document for
     * printer 1 gets two fiscal tasks.
     */
    private void printOnPrinters(final Item doc) {
        if (doc == null) {
            return;
        }
        for (int i = 0; i < this.settings.getCopies(); ++i) {
            switch (this.settings.getDeviceType()) {
                case Internal: {
                    if (doc.getItemNumber() != this.settings.getInternalPrinterNo()) {
                        continue;
                    }
                    break;
                }
                case InternalAndText: {
                    if (doc.getItemNumber() != this.settings.getInternalPrinterNo()) {
                        if (this.printers.hasPrinter(doc.getItemNumber())) {
                            this.sendToTextPrinter(doc);
                        }
                        continue;
                    }
                    break;
                }
                case TextPrinter: {
                    if (this.printers.hasPrinter(doc.getItemNumber())) {
                        this.sendToTextPrinter(doc);
                    }
                    continue;
                }
                // Any other device type dispatches nothing for any copy.
                default: {
                    continue;
                }
            }
            // Only documents addressed to the built-in printer reach this point
            this.sendToFiscal(doc);
        }
    }
    
    /**
     * The executor is chosen by the document's printer number. A number with no executor gets no
     * task and no log.
     */
    private void sendToTextPrinter(final Item doc) {
        try {
            final ThreadPoolExecutor executor = this.textExecutors.get(doc.getItemNumber());
            if (executor != null) {
                executor.execute(new PrintTask(doc, PrinterType.TEXT_PRINTER));
                this.log(Level.INFO, String.format("Dodano zadanie wydruku zlecenia na drukarce tekstowej. Stan kolejki: %d/%d", executor.getQueue().size(), 100), false);
            }
        }
        catch (RejectedExecutionException e) {
            final String msg = String.format("Kolejka zada\u0144 przepe\u0142niona (limit == %d zada\u0144) prawdopodobnie z powodu problemu komunikacji z drukark\u0105 tekstow\u0105. Zlecenie nr: %s nie zostanie wydrukowane", 100, doc.getDescription1());
            this.log(Level.WARNING, msg, false);
        }
    }
    
    /**
     * Only frozen receipts are checked, and only once closed. A closed one is printable just when
     * its state is DOC_WRITE_NORMAL. Every other document type, and open frozen receipts, count as
     * printable.
     */
    private boolean isPrintable(final LinkedDocument doc) {
        boolean isVisible = true;
        switch (doc.getDocument().getDocumentType()) {
            case dtFrozenReceipt: {
                if (!doc.isClosed()) {
                    break;
                }
                isVisible = (doc.getState() == Item.DocumentState.DOC_WRITE_NORMAL);
                break;
            }
        }
        return isVisible;
    }
    
    /**
     * Changes the receipt item in place. A child of a storno parent becomes storno, and a
     * zero-quantity item not sold by weight becomes storno. buildDocument's skipItem then drops
     * such items unless the printer already knows them.
     */
    private void markForPrint(final ReceiptItem item) {
        final ReceiptItem parent = item.getParentItem();
        if (parent != null && parent.isStorno() && !item.isStorno()) {
            item.setStorno(true);
        }
        if (item.getQuantity().isZero() && !item.isStorno() && !item.getProductInfo().getDishByWeight()) {
            item.setStorno(true);
        }
    }
    
    /**
     * Replaces any previous entry for the same printer and identifier. A document that shouldSkip
     * rejects only removes the old entry, so the next job with that identifier starts without a
     * baseline. Kept documents are reset to DOC_OPEN.
     */
    private void addActive(final Item doc) {
        synchronized (this.activeDocs) {
            this.removeActive(doc);
            if (!this.shouldSkip(doc)) {
                doc.setDocumentState(Item.DocumentState.DOC_OPEN);
                this.activeDocs.add(doc);
            }
        }
    }
    
    /**
     * For each source item that has a parent uuid, looks up the target item whose uuid equals that
     * parent uuid and stamps it with the same parent-uuid string. UUID.fromString throws on a
     * malformed non-empty string.
     */
    private void linkItems(final Item target, final Item source) {
        for (int i = 0; i < source.getPriority(); ++i) {
            final Item.ItemSnapshot item = source.getItem(i);
            if (item.getParentUuid() != null && !item.getParentUuid().isEmpty()) {
                final Item.ItemSnapshot parent = this.findItemByUuid(target, null, UUID.fromString(item.getParentUuid()));
                if (parent != null) {
                    ItemFactory.setParentUuid(parent, item.getParentUuid());
                }
            }
        }
    }
    
    /**
     * Writes the order number, zero-padded to two digits (7 becomes "07"), into the receipt log.
     * This happens only when a receipt exists with id rid. Failures are logged and never stop
     * document building.
     */
    private void updateOrderNumber(final int rid, final int frid, final int orderNo) {
        try {
            final ArrayList<Filter> filters = new ArrayList<Filter>();
            filters.add(CommonFilter.ofIdRange(new Pair<Integer, Integer>(rid, rid)));
            final ArrayList<Integer> ids = this.database.listReceiptIds(filters.toArray(new Filter[filters.size()]));
            if (ids != null && !ids.isEmpty()) {
                this.database.insertLog(rid, frid, DescriptionType.DescKitchenInfoOrderNo.getCode(), String.format("%02d", orderNo));
            }
        }
        catch (Throwable e) {
            this.logError(Level.SEVERE, "B\u0142\u0105d podczas aktualizacji numeru zam\u00f3wienia w bazie", e);
        }
    }
    
    /**
     * When no match is found, the item is appended. A matching new item that is storno or MelviLix
     * is ignored. Otherwise a storno match is replaced outright, and a live match gets the
     * quantities added. For example, old quantity 2 "no onion" plus new quantity 1 "spicy" gives 3
     * "no onion spicy".
     */
    private void addItem(final ArrayList<Item.ItemSnapshot> items, final Item.ItemSnapshot item) {
        final int i = this.indexOfItem(items, item);
        if (i > -1) {
            if (!item.isMelviLixItem() && !item.isStorno()) {
                final Item.ItemSnapshot old = items.get(i);
                if (old.isStorno()) {
                    items.set(i, item);
                }
                else {
                    Item.ItemSnapshot result = ItemFactory.copyWithQuantity(old, old.getQuantity().add2(item.getQuantity()), false);
                    // Differing comments are joined with a single space. If setting them fails,
                    // the summed quantity is still stored with the old comments.
                    if (!old.getCommentsToItem().equals(item.getCommentsToItem())) {
                        final String wholeComment = String.format("%s %s", old.getCommentsToItem(), item.getCommentsToItem());
						try 
						{
							result = ItemFactory.withComments(result, wholeComment, false);
						} 
						catch (Exception e) {
							this.logError(Level.SEVERE, "B\u0142\u0105d podczas \u0142\u0105czenia komentarzy do pozycji", e);
						}
                    }
                    items.set(i, result);
                }
            }
        }
        else {
            items.add(item);
        }
    }
    
    /**
     * Negation of isCanceledUnknown, so everything except a cancellation the printer never saw is
     * queued.
     */
    private boolean shouldAdd(final Item item, final int printerNo) {
        return !this.isCanceledUnknown(item, printerNo);
    }
    
    /**
     * Removes, by reference identity, the entries returned by filterStale. This runs only during
     * loading, before state becomes INIT.
     */
    private void cleanupActive() {
        final long start = System.nanoTime();
        final ArrayList<Item> list = this.filterStale();
        final Iterator<Item> iter = this.activeDocs.iterator();
        while (iter.hasNext()) {
            Item current = iter.next();
            for (final Item toRemove : list) {
                if (current == toRemove) {
                    iter.remove();
                    break;
                }
            }
        }
        final long time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        this.log(Level.INFO, String.format("Czas sprz\u0105tania docsActive: %d ms", time), false);
    }
    
    /**
     * Builds the order document for one printer from its share of the job's items. It returns null
     * when everything is cancelled and the printer never had this order.
     */
    private Item buildDocument(final int printNo, final PrintJob job, final ArrayList<ReceiptItem> items) {
        UUID prevParentId = null;
        final ArrayList<Item.ItemSnapshot> kitchenItems = new ArrayList<Item.ItemSnapshot>(items == null ? 0 : items.size());
        // Computed before filtering, so a printer whose list is empty or entirely storno is
        // handled as a cancellation.
        final boolean isCanceled = this.allCancelled(items);
        // The identifier is the document number, person count and version, in that order. Jobs
        // sharing this triple match the same active document, and filterStale decodes it by these
        // positions.
        final Identifier uniqueID = IdFactories.create().ofIntArray(new int[] { job.getFirstItem().getDocument().getNumber(), job.getPersonCount(), job.getFirstItem().getDocument().getVersion() });
        final Item activeDoc = this.findActiveDoc(uniqueID, printNo);
        if (isCanceled && activeDoc == null) {
            this.log(Level.INFO, "Dokument anulowany i nigdy wcze\u015bniej nie przys\u0142any - pomijam tworzenie zam\u00f3wienia", false);
            return null;
        }
        if (items != null) {
            ReceiptItem prevParent = null;
            // A MelviLix parent is inserted before its first child. prevParentId holds the last
            // inserted parent only while a child is processed, so the parent is added again only
            // when the parent changes. For example, children A1, A2, B1 give A, A1, A2, B, B1.
            for (final ReceiptItem item : items) {
                if (this.skipItem(item, activeDoc)) {
                    continue;
                }
                if (this.isMelviLixChild(item)) {
                    final ReceiptItem parent = item.getParentItem();
                    if (prevParent != null) {
                        prevParentId = prevParent.getUuid();
                    }
                    if (!parent.getUuid().equals(prevParentId)) {
                        this.addItem(kitchenItems, this.toItem(parent));
                        prevParent = parent;
                    }
                }
                this.addItem(kitchenItems, this.toItem(item));
                prevParentId = null;
            }
        }
        final Operator operator = job.operator;
        final String cashierName = (operator != null) ? operator.getFullName() : "";
        // Cancellation takes precedence. Otherwise a job that is not open yields DOC_WRITE_NORMAL,
        // which addActive will not keep.
        Item.DocumentState docState = Item.DocumentState.DOC_OPEN;
        if (isCanceled) {
            docState = Item.DocumentState.DOC_CANCELED;
        }
        else if (job.isNotOpen()) {
            docState = Item.DocumentState.DOC_WRITE_NORMAL;
        }
        final long time = System.currentTimeMillis();
        final CalendarDate createdAt = DateUtils.fromMillis(time);
        // Called once for each printer document built, and the number is also written to the
        // receipt log before the document exists.
        final int orderNo = job.getFirstItem().getDocument().nextKitchenOrderNo(true);
        this.updateOrderNumber(job.getPersonCount(), job.getFirstItem().getRootId(), orderNo);
        // With version 2 and order number 7 this gives "207" when the POS number is included, and
        // "7" otherwise. The item order number would be "2;07;" followed by the current
        // milliseconds.
        final String orderNumber = this.settings.isOrderNoWithPosNo() ? String.format("%d%02d", job.getFirstItem().getDocument().getVersion(), orderNo) : String.format("%d", orderNo);
        final String itemOrderNumber = String.format("%d;%02d;%d", job.getFirstItem().getDocument().getVersion(), orderNo, time);
        final String countToDisplay = this.formatCount(job.getFirstItem().getDocument());
        final String desc2 = this.buildDescription(job);
        final Item orderDoc = ItemFactory.createItem(kitchenItems, printNo, itemOrderNumber, orderNumber, cashierName, countToDisplay, docState, createdAt, job.getFirstItem().getDocument().getLabel(), job.getFirstItem().getDocument().getNumber(), job.getFirstItem().getDocument().getVersion(), uniqueID, desc2, job.getFirstItem().getDocument().getCachedIndex(), true);
        // New documents are marked new and printed, and partial-done follows the forced setting.
        orderDoc.setNew(true);
        orderDoc.setPrinted(true);
        orderDoc.setPartialDone(this.settings.isForced());
        return orderDoc;
    }
    
    /**
     * Converts a receipt item into the snapshot stored in kitchen documents. Weighted dishes get
     * quantity zero. Any parent, not only a MelviLix one, sets the MelviLix flag and the parent
     * name. A MelviLix product uses its own name as parent name. The cancelled flag follows
     * resolveType's rule.
     */
    private Item.ItemSnapshot toItem(final ReceiptItem item) {
        final Product product = item.getProductInfo();
        final Decimal quantity = product.getDishByWeight() ? Amounts.ZERO : item.getQuantity();
        Item.ItemSnapshot.ItemType type = Item.ItemSnapshot.ItemType.None;
        String parentName = "";
        boolean isMelviLixItem = false;
        if (item.getParentItem() != null) {
            isMelviLixItem = true;
            parentName = item.getParentItem().getProductInfo().getName();
        }
        // Product types without a case here keep ItemType.None.
        switch (product.getProductType()) {
            case v00_ARTICLE:
            case v02_SERVICE:
            case v03_PREPAID:
            case v04_FUEL:
            case v05_VIGNETTE:
            case v99_Other: {
                type = Item.ItemSnapshot.ItemType.Product;
                break;
            }
            case v01_PACKAGE:
            case v10_PACKAGE_DRS: {
                type = Item.ItemSnapshot.ItemType.Package;
                break;
            }
            case v06_MELVILIX: {
                type = Item.ItemSnapshot.ItemType.MelviLixName;
                parentName = product.getName();
                break;
            }
        }
        // The product's kitchen printer numbers are copied into a plain int array for the
        // snapshot.
        final int[] nos = new int[product.getKitchenPrinterNumbers().size()];
        for (int i = 0; i < product.getKitchenPrinterNumbers().size(); ++i) {
            nos[i] = product.getKitchenPrinterNumbers().get(i);
        }
        return ItemFactory.createSnapshot(item.getItemId(), false, isMelviLixItem, false, quantity, product.getName(), product.getAbbrevName(), item.getGastroComments(), (quantity.isZero() && !product.getDishByWeight()) || item.isStorno(), this.resolveType(item), item.getPrice(), product.getDescription1(), product.getDescription2(), product.getDescription3(), product.getDescription4(), product.getDescription5(), parentName, item.getUuid(), (item.getParentUuid() != null) ? item.getParentUuid().toString() : "", item.getItemOrderForKitchen(), item.getComments(), Item.ItemSnapshot.ItemState.NONE, false, "", type, product.getDishByWeight(), nos, null);
    }
    
    /**
     * True when a queued document has the same printer number and a matching identifier.
     * filterStale uses this to keep entries that are about to be replaced.
     */
    private boolean isPendingDuplicate(final Item doc) {
        for (final Pair<Item, Boolean> p : this.pendingDocs) {
            final Item other = p.first;
            if (other.getItemNumber() == doc.getItemNumber() && other.isSuitableFor(doc.getIdentifier())) {
                return true;
            }
        }
        return false;
    }
    
    // Collects active documents that can be dropped from the active list
    private ArrayList<Item> filterStale() {
        final ArrayList<Item> list = new ArrayList<Item>();
        for (int i = 0; i < this.activeDocs.size(); ++i) {
            try {
                final Item doc = this.activeDocs.get(i);
                final Identifier tag = doc.getIdentifier();
                // Positions follow buildDocument's identifier: index 0 is the document number and
                // index 1 the person count. A person count of 0 marks the entry stale without any
                // database lookup.
                final int[] nos = IdFactories.create().toIntArray(tag);
                if (nos[1] == 0) {
                    list.add(doc);
                }
                else {
                    final Receipt receipt = this.database.getDocumentAt(nos[1], nos[0]);
                    final LinkedDocument linked = DocumentLinks.resolveDocument(new LinkedDocument(receipt), true);
                    // An entry is kept when its resolved document, or any of its recursive
                    // children, is not printable, or when a pending duplicate exists. Otherwise it
                    // is collected for removal.
                    if (!this.isPrintable(linked)) {
                        continue;
                    }
                    boolean allChildrenPrintable = true;
                    for (final LinkedDocument child : DocumentLinks.getChildrenDocsRecursive2(linked)) {
                        if (!this.isPrintable(child)) {
                            allChildrenPrintable = false;
                            break;
                        }
                    }
                    if (!allChildrenPrintable || this.isPendingDuplicate(doc)) {
                        continue;
                    }
                    list.add(doc);
                }
            }
            catch (Throwable e) {}
        }
        return list;
    }
    
    /**
     * Returns the first index whose uuid equals the item's uuid or its parent uuid, or whose
     * non-null parent uuid equals the item's parent uuid. It returns -1 when nothing matches, and
     * addItem appends in that case.
     */
    private int indexOfItem(final ArrayList<Item.ItemSnapshot> items, final Item.ItemSnapshot item) {
        final UUID id = item.getUuid();
        final UUID parentId = StringUtils.parseUuid(item.getParentUuid());
        for (int i = 0; i < items.size(); ++i) {
            final Item.ItemSnapshot old = items.get(i);
            final UUID oldId = old.getUuid();
            final UUID oldParentId = StringUtils.parseUuid(old.getParentUuid());
            if (oldId.equals(id) || oldId.equals(parentId)) {
                return i;
            }
            if (oldParentId != null && oldParentId.equals(parentId)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Flattens the items of every linked document in the job, already sorted by number. Items of
     * inactive documents are marked storno in place. On an error, the error is logged and whatever
     * was collected so far is returned.
     */
    private List<ReceiptItem> collectJobItems(final PrintJob job) {
        final ArrayList<ReceiptItem> sourceItems = new ArrayList<ReceiptItem>();
        try {
            for (final LinkedDocument doc : job.items) {
                final Receipt d = doc.getDocument();
                final ArrayList<ReceiptItem> items = d.getAllItems();
                if (!d.isActive()) {
                    for (final ReceiptItem item : items) {
                        item.setStorno(true);
                    }
                }
                sourceItems.addAll(items);
            }
        }
        catch (Throwable e) {
            this.logError(Level.SEVERE, e.getMessage(), e);
        }
        return sourceItems;
    }
    
    /**
     * Returns the table number as text only when print-all is set and the table number is
     * positive; otherwise an empty string.
     */
    private String formatCount(final Receipt doc) {
        String countToDisplay = "";
        if (this.settings.isPrintAll() && doc.getTableNumber() > 0) {
            countToDisplay = Integer.toString(doc.getTableNumber());
        }
        return countToDisplay;
    }
    
    /**
     * Compares each item's uuid against both arguments. A null argument never matches, so callers
     * can search by uuid or by parent uuid alone.
     */
    private Item.ItemSnapshot findItemByUuid(final Item doc, final UUID id, final UUID parentId) {
        for (int i = 0; i < doc.getPriority(); ++i) {
            final UUID itemId = doc.getItem(i).getUuid();
            if (itemId != null && (itemId.equals(id) || itemId.equals(parentId))) {
                return doc.getItem(i);
            }
        }
        return null;
    }
    
    /**
     * Gathers text info and kitchen comments from active documents only, each entry on its own
     * line under a heading. A heading is used only if at least one entry was added. The two
     * sections are passed to StringUtils.join, with a blank-line separator only when both exist.
     */
    private String buildDescription(final PrintJob job) {
        String emptyStr = "";
        final ArrayList<LinkedDocument> docs = job.items;
        final StringBuilder receiptNames = new StringBuilder("Nazwa paragonu:");
        final StringBuilder orderDescription = new StringBuilder("Opis zam\u00f3wienia:");
        boolean hasReceiptNames = false;
        boolean hasOrderDescription = false;
        for (int i = 0; i < docs.size(); ++i) {
            final Receipt d = docs.get(i).getDocument();
            if (d.isActive()) {
                final String prefix = d.getTextInfo();
                final String text = d.getKitchenComment();
                if (prefix != null && !prefix.isEmpty()) {
                    receiptNames.append("\n");
                    receiptNames.append(prefix);
                    hasReceiptNames = true;
                }
                if (text != null && !text.isEmpty()) {
                    orderDescription.append("\n");
                    orderDescription.append(text);
                    hasOrderDescription = true;
                }
            }
        }
        return StringUtils.join((hasOrderDescription & hasReceiptNames) ? "\n\n" : emptyStr, hasOrderDescription ? orderDescription.toString() : emptyStr, hasReceiptNames ? receiptNames.toString() : emptyStr);
    }
    
    /**
     * A child of a MelviLix parent uses the parent's printer numbers when that list is not empty,
     * and falls back to its own otherwise.
     */
    private List<Integer> getPrinterIds(final ReceiptItem item) {
        if (item.getParentItem() != null && item.getParentItem().getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
            final List<Integer> nos = item.getParentItem().getProductInfo().getKitchenPrinterNumbers();
            if (!nos.isEmpty()) {
                return nos;
            }
        }
        return item.getProductInfo().getKitchenPrinterNumbers();
    }
    
    /**
     * InternalAndText deliberately falls through into Internal, so it gets lists for every text
     * printer plus the internal printer. Configured endpoints then add their kitchen numbers,
     * keeping any list already present. Other device types get only the endpoint keys.
     */
    private HashMap<Integer, ArrayList<ReceiptItem>> createPrinterMap() {
        final HashMap<Integer, ArrayList<ReceiptItem>> map = new HashMap<Integer, ArrayList<ReceiptItem>>();
        switch (this.settings.getDeviceType()) {
            case InternalAndText: {
                for (final Printer p : this.printers.getPrinters()) {
                    map.put(p.getPrinterNo(), new ArrayList<ReceiptItem>());
                }
            }
            case Internal: {
                map.put(this.settings.getInternalPrinterNo(), new ArrayList<ReceiptItem>());
                break;
            }
            case TextPrinter: {
                for (final Printer p : this.printers.getPrinters()) {
                    map.put(p.getPrinterNo(), new ArrayList<ReceiptItem>());
                }
                break;
            }
        }
        final SparseArray<PrinterEndpoint> printers = this.settings.getPrinters();
        for (int i = 0; i < printers.size(); ++i) {
            final PrinterEndpoint printer = printers.get(printers.keyAt(i));
            if (printer != null) {
                final Integer key = printer.getKitchenNo();
                if (!map.containsKey(key)) {
                    map.put(key, new ArrayList<ReceiptItem>());
                }
            }
        }
        return map;
    }
    
    /**
     * Synchronized on activeDocs so lookups from printReceipt and the Kitchen thread do not
     * interleave with additions or removals.
     */
    private Item findActiveDoc(final Identifier uniqueID, final int printerNumber) {
        synchronized (this.activeDocs) {
            for (final Item doc : this.activeDocs) {
                if (doc.getItemNumber() == printerNumber && doc.isSuitableFor(uniqueID)) {
                    return doc;
                }
            }
            return null;
        }
    }
    
    /**
     * Blocks the caller in 100 ms steps until loading has finished, and returns when loading
     * failed. Under PrintConfigured, an item goes to each of its printer numbers, with lists
     * created on demand; for example, printers [1, 3] put it in lists 1 and 3. Under PrintAll, it
     * goes to every pre-created list. Any other scope assigns nothing.
     */
    synchronized void printReceipt(final PrintJob job) {
        if (this.state != ManagerState.INIT) {
            this.listener.log(Level.INFO, "Oczekiwanie na zako\u0144czenie inicjalizacji mened\u017cera wydruk\u00f3w zam\u00f3wie\u0144...");
            while (this.state != ManagerState.INIT) {
                StringUtils.sleep(100);
                if (this.state == ManagerState.ERROR) {
                    this.log(Level.WARNING, "Nie mo\u017cna wudrukowa\u0107 zam\u00f3wienia z powodu niepowodzenia inicjalizacji mened\u017cera wydruk\u00f3w", false);
                    return;
                }
            }
        }
        Collections.sort(job.items, ZenleLinManager.sortComparator);
        HashMap<Integer, ArrayList<ReceiptItem>> printers = new HashMap<Integer, ArrayList<ReceiptItem>>();
        final List<ReceiptItem> sourceItems = this.collectJobItems(job);
        if (this.settings.getPrintProducts() == PrintService.PrintScope.PrintAll) {
            printers = this.createPrinterMap();
        }
        for (final ReceiptItem item : sourceItems) {
            // MelviLix parent items are not assigned directly; buildDocument adds them through
            // their children's getParentItem.
            if (item.getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
                continue;
            }
            this.markForPrint(item);
            if (this.settings.getPrintProducts() == PrintService.PrintScope.PrintConfigured) {
                final List<Integer> ids = this.getPrinterIds(item);
                for (final Integer id : ids) {
                    ArrayList<ReceiptItem> itemsForPrinter = printers.get(id);
                    if (itemsForPrinter == null) {
                        itemsForPrinter = new ArrayList<ReceiptItem>();
                        printers.put(id, itemsForPrinter);
                    }
                    itemsForPrinter.add(item);
                }
            }
            else {
                if (this.settings.getPrintProducts() != PrintService.PrintScope.PrintAll) {
                    continue;
                }
                for (final ArrayList<ReceiptItem> itemsForPrinter2 : printers.values()) {
                    itemsForPrinter2.add(item);
                }
            }
        }
        final String info = String.format("[ReceiptId: %d, FrozenReceiptId: %d, UUID: %s]", job.getTableNo(), job.getPersonCount(), job.getFirstItem().getDocument().getUuid());
        this.log(Level.FINEST, "Przys\u0142ano zlecenie wydruku zam\u00f3wienia:\n" + info, true);
        this.log(Level.FINEST, "Pozycje:\n" + DocumentLinks.formatDishes(sourceItems), true);
        this.log(Level.FINEST, "Przydzia\u0142 do drukarek:\n" + DocumentLinks.formatPrinterSummary(printers), true);
        // Each printer number yields at most one queued document, carrying the job's reprint flag
        // to run.
        for (final Integer printerNo : printers.keySet()) {
            final Item doc = this.buildDocument(printerNo, job, printers.get(printerNo));
            if (doc == null) {
                continue;
            }
            if (this.shouldAdd(doc, printerNo)) {
                synchronized (this.pendingDocs) {
                    this.pendingDocs.add(new Pair<Item, Boolean>(doc, job.reprint));
                }
                this.log(Level.FINEST, String.format("Dodano dokument do g\u0142\u00f3wnej kolejki wydruk\u00f3w dla drukarki %d:\n%s", printerNo, doc.toString()), true);
            }
            else {
                this.log(Level.FINEST, "Dokument nie zostanie dodany do g\u0142\u00f3wnej kolejki wydruk\u00f3w:\n" + doc.toString(), true);
            }
        }
    }
    
    /**
     * Description 1 of each active document is parsed as an amount and compared with the given
     * value. All matches are removed, not only the first.
     */
    synchronized void removeActiveByValue(final Decimal advancedValue) {
        synchronized (this.activeDocs) {
            final ArrayList<Integer> toDelete = new ArrayList<Integer>();
            for (int i = 0; i < this.activeDocs.size(); ++i) {
                final Decimal tmpValue = Amounts.parse(this.activeDocs.get(i).getDescription1());
                if (tmpValue.compareTo2(advancedValue) == 0) {
                    toDelete.add(i);
                }
            }
            if (!toDelete.isEmpty()) {
                // Remove from the highest index down so earlier removals do not shift later ones
                for (int j = toDelete.size() - 1; j >= 0; --j) {
                    this.activeDocs.remove(toDelete.get(j).intValue());
                }
            }
        }
    }
    
    /**
     * Stops the brokers even when the flag is false, and the run loop stops them again when it
     * exits.
     */
    void setStopped(final boolean flag) {
        this.stopRequested = flag;
        this.kitchenServer.stopBrokers();
    }
    
    /**
     * Takes documents from the front of the queue while it is not empty, then sleeps one second
     * between checks. A Throwable ends the thread after being logged, and queued documents are no
     * longer processed.
     */
    @Override
    public void run() {
        try {
            while (!this.stopRequested) {
                while (!this.pendingDocs.isEmpty()) {
                    Item doc = null;
                    Item act = null;
                    boolean flag = false;
                    synchronized (this.pendingDocs) {
                        final Pair<Item, Boolean> item = this.pendingDocs.remove(0);
                        act = item.first;
                        // act is what gets printed and may be cut down to changes. The copy doc is
                        // what goes to the kitchen and becomes active, so the next comparison is
                        // against the full document.
                        doc = ItemFactory.copyFromItem(act);
                        flag = item.second;
                    }
                    boolean shouldPrint = false;
                    // In change-only mode without reprint, only the merged changes are printed,
                    // and nothing is printed when mergeChanges returns null. Otherwise the full
                    // document prints when it differs from the active one or is a reprint.
                    if (this.settings.isPrintOnlyChanges() && !flag) {
                        act = this.mergeChanges(act);
                        shouldPrint = true;
                    }
                    else if (this.isUnchanged(act) || flag) {
                        shouldPrint = true;
                    }
                    if (shouldPrint) {
                        this.printOnPrinters(act);
                    }
                    this.sendToKitchen(doc);
                    this.addActive(doc);
                    // The file is saved once the queue empties, so a burst of documents produces a
                    // single write.
                    if (this.pendingDocs.isEmpty()) {
                        this.writeDocsFile("docsActive.xml", this.activeDocs);
                    }
                    this.log(Level.FINEST, String.format("DocsActive: %d, DocsToSend: %d", this.activeDocs.size(), this.pendingDocs.size()), true);
                }
                StringUtils.sleep(1000);
            }
            this.kitchenServer.stopBrokers();
        }
        catch (Throwable m) {
            this.logError(Level.SEVERE, m.getMessage(), m);
        }
    }
    
    /**
     * Returns the first active document whose description 1, parsed as an amount, equals the
     * value, or null.
     */
    synchronized Item findDocFor(final Decimal advancedValue) {
        for (final Item doc : this.activeDocs) {
            final Decimal tmpValue = Amounts.parse(doc.getDescription1());
            if (tmpValue.compareTo2(advancedValue) == 0) {
                return doc;
            }
        }
        return null;
    }
    
    /**
     * Returns a new list, so callers can iterate it while tasks keep updating the map.
     */
    synchronized List<PrintOutcome> getFailedJobs() {
        final ArrayList<PrintOutcome> jobs = new ArrayList<PrintOutcome>();
        jobs.addAll(this.failedJobs.values());
        return jobs;
    }
    
    private enum ManagerState
    {
        INIT, 
        NOT_INIT, 
        ERROR
    }
    
    /**
     * Runs one delivery on an executor thread. Each target has its own retry loop with up to 120
     * attempts and 5 seconds between failures.
     */
    private class PrintTask implements Runnable
    {
        private final Item doc;
        private final PrinterType target;
        
        PrintTask(final Item doc, final PrinterType target) {
            this.doc = doc;
            this.target = target;
        }
        
        /**
         * The attempt number logged is 120 minus limit: 1 on the first try and 120 on the last.
         * After the 120th failure it gives up without sleeping, so at most 119 pauses (595
         * seconds) occur. A stop request ends the loop after the current pause.
         */
        private void printBuiltIn() {
            boolean success = false;
            int limit = 120;
            do {
                --limit;
                try {
                    ZenleLinManager.this.log(Level.INFO, String.format("Rozpoczynam wydruk zlecenia na drukarce wbudowanej. Tryb wydruku: %s", ZenleLinManager.this.settings.getDeviceType()), false);
                    ZenleLinManager.this.builtInPrinter.handleItem(this.doc);
                    success = true;
                    ZenleLinManager.this.failedJobs.remove(this.doc.getPrinterNumber());
                    ZenleLinManager.this.log(Level.INFO, "Wydruk na drukarce wbudowanej zako\u0144czony powodzeniem", false);
                }
                catch (Throwable e) {
                    ZenleLinManager.this.failedJobs.put(this.doc.getPrinterNumber(), new PrintOutcome(this.doc.getItemNumber(), this.target, e));
                    ZenleLinManager.this.logError(Level.WARNING, String.format("B\u0142\u0105d wydruku na drukarce wbudowanej. Nr zlecenia: %s, pr\u00f3ba: %d", this.doc.getDescription1(), 120 - limit), e);
                    if (limit <= 0) {
                        final String msg = String.format("Limit pr\u00f3b wydruku zlecenia na drukarce wbudowanej przekroczony. Odrzucam zlecenie nr: %s", this.doc.getDescription1());
                        ZenleLinManager.this.log(Level.WARNING, msg, false);
                        break;
                    }
                    StringUtils.sleep(5000);
                    continue;
                }
            } while (!success && !ZenleLinManager.this.stopRequested);
        }
        
        /**
         * FAILURE records the printer in failedJobs, waits 5 seconds and retries, giving up after
         * the 120th attempt. SUCCESS clears the entry and ends the loop.
         */
        private void sendKitchen() {
            int limit = 120;
            KitchenBrokerManager.SendResult result;
            do {
                --limit;
                result = ZenleLinManager.this.kitchenServer.sendOrder(this.doc);
                switch (result) {
                    case SUCCESS: {
                        ZenleLinManager.this.failedJobs.remove(this.doc.getPrinterNumber());
                        final String msg = String.format("Wys\u0142ano zlecenie na kuchni\u0119. Nr zlecenia: %s", this.doc.getDescription1());
                        ZenleLinManager.this.log(Level.INFO, msg, false);
                        break;
                    }
                    case FAILURE: {
                        ZenleLinManager.this.failedJobs.put(this.doc.getPrinterNumber(), new PrintOutcome(this.doc.getItemNumber(), this.target, null));
                        final String msg = String.format("Nie uda\u0142o si\u0119 wys\u0142a\u0107 zlecenia na kuchni\u0119. Nr zlecenia: %s, pr\u00f3ba: %d", this.doc.getDescription1(), 120 - limit);
                        ZenleLinManager.this.log(Level.WARNING, msg, false);
                        if (limit <= 0) {
                            final String notSend = String.format("Limit pr\u00f3b wys\u0142ania przekroczony. Odrzucam zlecenie nr: %s", this.doc.getDescription1());
                            ZenleLinManager.this.log(Level.WARNING, notSend, false);
                            return;
                        }
                        StringUtils.sleep(5000);
                        break;
                    }
                }
            } while (result != KitchenBrokerManager.SendResult.SUCCESS && !ZenleLinManager.this.stopRequested);
        }
        
        /**
         * The printer is looked up again on every attempt, and the ticket uses that printer's
         * column widths together with the change-only setting. Any exception, including an unknown
         * printer number, counts as one failed attempt.
         */
        private void printText() {
            boolean success = false;
            int limit = 120;
            do {
                --limit;
                try {
                    ZenleLinManager.this.log(Level.INFO, String.format("Rozpoczynam wydruk zlecenia na drukarce nr %d. Tryb wydruku: %s", this.doc.getItemNumber(), ZenleLinManager.this.settings.getDeviceType()), false);
                    final Printer printer = ZenleLinManager.this.printers.getPrinter(this.doc.getItemNumber());
                    final PrintOptions options = new PrintOptions(ZenleLinManager.this.settings.isPrintOnlyChanges(), printer.getColumns(), printer.getDoubleWidthColumns());
                    printer.print(new KitchenTicketData(this.doc, options));
                    success = true;
                    ZenleLinManager.this.failedJobs.remove(this.doc.getPrinterNumber());
                    ZenleLinManager.this.log(Level.INFO, String.format("Wydruk na drukarce nr %d zako\u0144czony powodzeniem", this.doc.getItemNumber()), false);
                }
                catch (Throwable e) {
                    ZenleLinManager.this.failedJobs.put(this.doc.getPrinterNumber(), new PrintOutcome(this.doc.getItemNumber(), this.target, e));
                    ZenleLinManager.this.logError(Level.WARNING, String.format("B\u0142\u0105d wydruku na drukarce nr %d. Nr zlecenia: %s, pr\u00f3ba: %d", this.doc.getItemNumber(), this.doc.getDescription1(), 120 - limit), e);
                    if (limit <= 0) {
                        final String msg = String.format("Limit pr\u00f3b wydruku zlecenia na drukarce nr %d przekroczony. Odrzucam zlecenie nr: %s", this.doc.getItemNumber(), this.doc.getDescription1());
                        ZenleLinManager.this.log(Level.WARNING, msg, false);
                        break;
                    }
                    StringUtils.sleep(5000);
                    continue;
                }
            } while (!success && !ZenleLinManager.this.stopRequested);
        }
        
        /**
         * Dispatches by target. Any exception escaping a retry loop is logged, and the task ends.
         */
        @Override
        public void run() {
            try {
                switch (this.target) {
                    case FISCAL_PRINTER: {
                        this.printBuiltIn();
                        break;
                    }
                    case TEXT_PRINTER: {
                        this.printText();
                        break;
                    }
                    case KITCHEN_SERVER: {
                        this.sendKitchen();
                        break;
                    }
                }
            }
            catch (Throwable e) {
                ZenleLinManager.this.logError(Level.WARNING, e.getMessage(), e);
            }
        }
    }
}
