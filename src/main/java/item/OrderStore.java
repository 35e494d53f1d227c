/*
 * Keeps a list of orders in memory and mirrors it to an XML file named orders.xml under
 * storagePath. The constructor loads the file into the static orders list, keeping only items that
 * pass the expiry filter. submitOrder matches each incoming item against the list by identifier,
 * then updates, merges, adds or removes entries, and rewrites the whole file after every call.
 * Because orders, storagePath and sortByDate are static, every OrderStore instance shares one list
 * and one file.
 */
package item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;

import app.transport.IdentifierResolver;
import app.transport.XmlConversionException;
import app.transport.XmlConverter;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import fiscal.text.StringUtils;

import decimal.Amounts;

public class OrderStore
{
    /**
     * Must be set before the first OrderStore is built, since init and both file methods build
     * their paths from it.
     */
    public static String storagePath;
    /**
     * Shared by all instances and changed in place by loadOrders and submitOrder.
     */
    public static ArrayList<Item> orders = new ArrayList<>();
    /**
     * Decides which object submitOrder returns after a merge: the merged item when true, the
     * stored item when false.
     */
    public static boolean sortByDate = false;
    private ArrayList<Item> pendingOrders = new ArrayList<>();
    IdentifierResolver xmlFactory;

    /**
     * Returns true only when the index is in range and the stored item has a non-null comment that
     * differs from the new one; in that case the new comment is written as the stored item's
     * storno type. A null or equal stored comment leaves the item unchanged and returns false.
     */
    private boolean updateNumber(String comment, int index)
    {
        if (orders.size() > index)
        {
            String itemComment = orders.get(index).getComments();
            if (itemComment != null && !itemComment.equals(comment))
            {
                orders.get(index).setStornoType(comment);
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search for the first stored item that isSuitableFor the given item's identifier;
     * returns -1 when none matches or the list is empty.
     */
    private int indexOf(Item item)
    {
        for (int i = 0; i < orders.size(); i += 1)
        {
            Item wrap = orders.get(i);
            if (wrap.isSuitableFor(item.getIdentifier()))
                return i;
        }
        return -1;
    }

    public OrderStore() throws KitchenOrderException
    {
        // The struct factory must exist before init, because loading parses the XML with it.
        xmlFactory = XmlConverter.createStructFactory();
        init();
    }

    private void loadOrders(String fileName, ArrayList<Item> outList, boolean excludeExpired) throws KitchenOrderException
    {
        CalendarDate today = DateUtils.now();
        // Fails when today's date cannot be built
        try
        {
            DateUtils.ofDate(today.getYear(), today.getMonth(), today.getDayOfMonth());
        }
        catch (DateException e)
        {
            throw new KitchenOrderException("Błąd podczas tworzenia daty", e);
        }

        // Locks the target list while it is filled.
        synchronized (outList)
        {
            File file = new File(StringUtils.ensureTrailingSlash(storagePath) + fileName);
            // A missing file is not an error; the list stays as it was.
            if (!file.exists())
                return;

            try
            {
                FileInputStream fis = new FileInputStream(file);
                // An empty file is closed and loads nothing.
                if (fis.available() > 0)
                {
                    try
                    {
                        Struct struct = XmlConverter.importStruct(xmlFactory, fis);

                        Table table = struct.getTable("data");
                        for (int i = 0; i < table.getCount(); i += 1)
                        {
                            Item item;
                            try
                            {
                                // Each row of the data table becomes one item; a row that cannot
                                // be converted aborts the whole load.
                                item = ItemFactory.createFromProperties((Struct)table.getRow(i));
                            }
                            catch (UdrException e)
                            {
                                throw new KitchenOrderException("Błąd podczas tworzenia obiektu TDocDisplay z UDR", e);
                            }
                            // With excludeExpired false, every item is kept; with it true, only
                            // items for which isExpiredAt(-1L) returns true are kept.
                            if (item.isExpiredAt(-1L) || !excludeExpired)
                                outList.add(item);
                        }
                    }
                    catch (XmlConversionException e)
                    {
                        throw new KitchenOrderException("Błąd podczas konwersji xml na UDR", e);
                    }
                    finally
                    {
                        fis.close();
                    }
                }
                else
                    fis.close();
            }
            catch (Throwable e)
            {
                throw new KitchenOrderException("Błąd podczas tworzenia/odczytu pliku xml", e);
            }
        }
    }

    public void init() throws KitchenOrderException
    {
        // A missing directory is created with mkdir, which makes one level only, and nothing is
        // loaded.
        File file = new File(storagePath);
        if (!file.exists())
        {
            file.mkdir();
            return;
        }
        loadOrders("orders.xml", orders, true);
    }

    /**
     * Replaces the file's contents: the old file is deleted, the items are converted into rows of
     * a data table, and the table is written as XML.
     */
    public void saveOrders(String fn, ArrayList<Item> items) throws KitchenOrderException
    {
        File realFile = new File(StringUtils.ensureTrailingSlash(storagePath) + fn);
        if (realFile.exists())
            realFile.delete();
        try
        {
            // This local table shadows the static orders field inside this method.
            ArrayTable orders = new ArrayTable(Struct.FieldType.STRUCT);
            if (!items.isEmpty())
            {
                // Drop entries that duplicate the first one
                Item positionArrayListWrap = items.get(0);
                for (int i = 1; i < items.size(); i++)
                {
                    Item wrap = items.get(i);
                    // An entry counts as a duplicate when its description text equals the first
                    // entry's, or when the first entry isSuitableFor its identifier; the caller's
                    // list itself is modified.
                    if (positionArrayListWrap.getDescriptionText().equals(wrap.getDescriptionText()) || positionArrayListWrap.isSuitableFor(wrap.getIdentifier()))
                        items.remove(i);
                }
            }

            for (int i = 0; i < items.size(); i++)
            {
                Item item = items.get(i);
                orders.add(item.toProperties());
            }

            MapStruct objects = new MapStruct();
            objects.putTable("data", orders);

            realFile.createNewFile();
            // Append mode writes into the file just created, which is empty after the delete
            // above.
            FileOutputStream fos = new FileOutputStream(realFile, true);

            try {
                XmlConverter.exportStruct(objects, xmlFactory, fos);
            } catch (Exception e) {
                throw new KitchenOrderException("Błąd podczas konwersji UDR na xml", e);
            } finally {
                fos.close();
            }
        }
        catch (Throwable e)
        {
            throw new KitchenOrderException("Błąd podczas konwersji listy IDocDisplay na UDR", e);
        }
    }

    /**
     * Returns the item the caller should act on, or null when there is nothing to act on. The
     * incoming item is first copied through a toProperties round trip, so the caller's instance is
     * never stored; after matching and merging, the list is always saved.
     */
    public Item submitOrder(Item item) throws KitchenOrderException
    {
        Item returnWrap = null;
        Item ret = null;
        try
        {
            ret = ItemFactory.createFromProperties(item.toProperties());
        }
        catch (UdrException e)
        {
            throw new KitchenOrderException("Błąd podczas tworzenia obiektu TDocDisplay z UDR", e);
        }

        int idx = indexOf(ret);
        boolean remove;
        if (idx >= 0 && idx < orders.size())
        {
            // A changed comment marks the copy as finalized.
            boolean updated = updateNumber(item.getComments(), idx);
            ret.setFinalized(updated);
            // A deleted item is merged into the stored one, and the stored entry is then removed
            // when none of its first getPriority() snapshots is a non-storno line with quantity
            // above zero.
            if (ret.isDeleted())
            {
                Item wrapper = orders.get(idx);
                wrapper.setFinalized(ret.isFinalized());
                wrapper.setChanged(ret.isMelviLixItem());

                wrapper.isSameItem(ret);
                returnWrap = wrapper.mergeWith(ret);
                returnWrap.setFinalized(ret.isFinalized());
                returnWrap.setChanged(ret.isMelviLixItem());

                wrapper.setParent(ret);

                remove = true;
                // Example: a storno snapshot of quantity 2 and a non-storno one of quantity 0
                // leave remove true, so the entry is dropped; one non-storno snapshot of quantity
                // 1 keeps it.
                for (int i = 0; i < wrapper.getPriority(); i++)
                {
                    Item.ItemSnapshot itemSnapshot = wrapper.getItem(i);
                    if (!itemSnapshot.isStorno() && itemSnapshot.getQuantity().compareTo2(Amounts.ZERO) > 0) {
                        remove = false;
                        break;
                    }
                }

                if (remove)
                    orders.remove(idx);

                if (sortByDate)
                    ret = returnWrap;
                else
                    ret = wrapper;
            }
            else
            {
                // A document in DOC_WRITE_NORMAL state is taken off the list after any merge
                // below.
                remove = ret.getDocumentState() == Item.DocumentState.DOC_WRITE_NORMAL;
                // Merging happens when the stored item differs or the copy is finalized; the
                // result is returned only if the copy reports isChanged, otherwise null.
                if (!orders.get(idx).isSameItem(ret) || ret.isFinalized())
                {
                    Item wrapper = orders.get(idx);
                    wrapper.setFinalized(ret.isFinalized());
                    wrapper.setChanged(ret.isMelviLixItem());

                    Item merged = ret.mergeWith(wrapper);
                    merged.setFinalized(ret.isFinalized());
                    merged.setChanged(ret.isMelviLixItem());

                    // The copy takes over the stored entry's sort order and kitchen time.
                    ret.setSortOrder(wrapper.getSortOrder());
                    ret.setKitchenTime(wrapper.getKitchenTime());

                    wrapper.setParent(ret);

                    if (ret.isChanged())
                        ret = sortByDate ? merged : wrapper;
                    else
                        ret = null;
                }
                else
                    ret = null;

                if (remove)
                    orders.remove(idx);
            }
        }
        else
        {
            // An unmatched item is added only when its state is neither DOC_WRITE_NORMAL nor
            // DOC_CANCELED.
            if (ret.getDocumentState() != Item.DocumentState.DOC_WRITE_NORMAL &&
                    ret.getDocumentState() != Item.DocumentState.DOC_CANCELED)
                orders.add(ret);
            // returnWrap is still null on this path, so a canceled unmatched item returns null.
            if (ret.getDocumentState() == Item.DocumentState.DOC_CANCELED)
                ret = returnWrap;
        }
        // The file is rewritten on every call, whether or not the list changed.
        saveOrders("orders.xml", orders);
        return ret;
    }
}
