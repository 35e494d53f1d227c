package app.dialogs2;

import android.content.Context;
import android.text.format.DateFormat;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptHeaderList;
import app.tables.TableItem;
import app.ui.AppContext;
import datetime.CalendarDate;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * Shared helpers of the frozen-receipts panel: reading the parked receipts and formatting their
 * order time; and the gastro tables grid's tables, with the parked receipts at each.
 */
public final class ReceiptDialogs {

    /**
     * The number of tables the tables grid shows; no setting names it (the settings only switch the
     * tables panel on), so a parked receipt at a higher table adds the tables up to it.
     */
    private static final int TABLE_COUNT = 24;

    private ReceiptDialogs() {
    }

    /**
     * The headers of the frozen (parked) receipts still active, as the frozen-receipts list reads
     * them.
     */
    public static ReceiptHeaderList readReceiptHeaders() throws DatabaseException {
        return TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtFrozenReceipt),
                QueryFilter.forIsActive(true));
    }

    /**
     * The tables of the gastro tables grid, numbered from 1 (table n at position n-1): each frozen
     * receipt is an order at its table, by its receipt id (GastroOrderInfoDialog places the open
     * receipt the same way).
     */
    public static List<TableItem> readTables() {
        List<ReceiptHeader> receipts;
        try {
            receipts = readReceiptHeaders().getItems();
        } catch (DatabaseException e) {
            AppContext.getLogger().logWithCause(Level.WARNING, "Błąd podczas pobierania listy rachunków z bazy.", e);
            receipts = Collections.emptyList();
        }
        int count = TABLE_COUNT;
        for (ReceiptHeader receipt : receipts)
            count = Math.max(count, receipt.getGastroTableNo());
        List<TableItem> tables = new ArrayList<>();
        for (int tableNo = 1; tableNo <= count; tableNo++)
            tables.add(new TableItem(tableNo));
        for (ReceiptHeader receipt : receipts)
            if (receipt.getGastroTableNo() > 0)
                tables.get(receipt.getGastroTableNo() - 1).select(receipt.getReceiptId());
        return tables;
    }

    /**
     * The time of day in the device's format, preceded by the date when withDate is set.
     */
    public static String formatDate(Context context, CalendarDate date, boolean withDate) {
        String time = DateFormat.getTimeFormat(context).format(date.toDate());
        if (withDate) {
            return DateFormat.getDateFormat(context).format(date.toDate()) + " " + time;
        }
        return time;
    }
}
