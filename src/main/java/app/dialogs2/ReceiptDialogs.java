package app.dialogs2;

import android.content.Context;
import android.text.format.DateFormat;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.QueryFilter;
import app.receipt.ReceiptHeaderList;
import datetime.CalendarDate;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Shared helpers of the frozen-receipts panel: reading the parked receipts and formatting their
 * order time.
 */
public final class ReceiptDialogs {

    private ReceiptDialogs() {
    }

    /**
     * The headers of the frozen (parked) receipts still active, as the frozen-receipts list reads
     * them.
     */
    public static ReceiptHeaderList readReceiptHeaders() throws DatabaseException {
        return TAppAndroPos.getInstance().getDatabase2().buildProductColumns(
                QueryFilter.forDocType(PosDatabase.DocumentType.dtFrozenReceipt),
                QueryFilter.forIsActive(true));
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
