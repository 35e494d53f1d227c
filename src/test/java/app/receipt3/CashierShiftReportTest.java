/*
 * Builds cashier shift reports from rows written straight into the app database. setUp seeds two
 * currencies and two payment forms. The shift helper saves a shift of a given status and length,
 * and the document helper inserts a receipt with an optional payment. CashierShiftManager then
 * aggregates either one shift or every shift still open or locked.
 */
package app.receipt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.db.PosDatabase2;
import app.db.result.MapStruct;
import app.devicedb.AndroPosDbHelper;
import app.receipt.OperatorShift;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.printer2.ReceiptInfo;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import normetor.CashInOutByExtType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cashier shift report as the shift dialog and the printers read it: built by
 * CashierShiftManager from the documents of the shift in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class CashierShiftReportTest {

    private final AppLogger logger = Loggers.createConsole();
    private PosDatabase2 db;
    private SQLiteDatabase sql;
    private CashierShiftManager manager;

    @Before
    public void setUp() throws Exception {
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        sql = helper.getWritableDatabase();
        db = new PosDatabase2(helper, logger);
        manager = new CashierShiftManager(db, RuntimeEnvironment.getApplication());
        // PLN is the default currency with rate 1; EUR at 4.3 is seeded too, though no document
        // here pays in it.
        sql.execSQL("INSERT OR REPLACE INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault) VALUES (1, 1, 'Złoty polski', 'PLN', 1, 1, 1)");
        sql.execSQL("INSERT OR REPLACE INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault) VALUES (2, 1, 'Euro', 'EUR', 4.3, 0, 0)");
        // Cash (type 0) allows change and card (type 2) does not.
        sql.execSQL("INSERT OR REPLACE INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (1, 1, 'Gotówka', 0, 1)");
        sql.execSQL("INSERT OR REPLACE INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (2, 1, 'Karta', 2, 0)");
    }

    /**
     * Saves a shift that starts the given number of hours before now and ends now. The millisecond
     * product uses int arithmetic, which stays in range up to 596 hours.
     */
    private int shift(OperatorShift.ShiftStatus status, int hours) throws Exception {
        CalendarDate start = DateUtils.now();
        start.addMillis(-hours * 60 * 60 * 1000);
        return db.saveShift(new OperatorShift(1, 0, start, DateUtils.now(), status, OperatorShift.OperatorType.fromCode(0)));
    }

    /**
     * Inserts one receipt row and, when payment values are given, one payment row for it. The
     * payment finds its receipt through MAX(ReceiptId), so it has to follow the receipt insert.
     * Value and change are also copied into their in-currency columns.
     */
    private void document(int shiftId, int type, int extType, int active, String total, int... payment) {
        sql.execSQL("INSERT INTO Receipt (PosId, ShiftId, Type, ExtType, IsActive, TotalBrutto) VALUES (1, ?, ?, ?, ?, ?)",
                new Object[] {shiftId, type, extType, active, total});
        if (payment.length > 0)   // form, currency, value, change
            sql.execSQL("INSERT INTO ReceiptPayment (ReceiptId, PosId, PaymentFormId, CurrencyId, Value, ValueInCurrency, Change, ChangeInCurrency) VALUES ((SELECT MAX(ReceiptId) FROM Receipt), 1, ?, ?, ?, ?, ?, ?)",
                    new Object[] {payment[0], payment[1], payment[2], payment[2], payment[3], payment[3]});
    }

    @Test
    public void closedShiftReportsSalesFundsAndShortage() throws Exception {
        int shiftId = shift(OperatorShift.ShiftStatus.st04_DayClosed, 2);
        document(shiftId, 1, 0, 1, "30", 1, 1, 40, 10);   // cash 40, change 10
        document(shiftId, 1, 0, 1, "20", 2, 1, 20, 0);    // card
        document(shiftId, 1, 0, 0, "7.5");                // cancelled
        document(shiftId, 3, 1, 1, "100");                // cash-in at the open
        document(shiftId, 4, 2, 1, "125");                // cash declared at the close

        CashierShift shift = manager.buildShiftReport(shiftId, null);

        assertTrue(shift.isClosed());
        assertEquals(shiftId, shift.getShiftNumber());
        // Only active sale receipts count: 30 and 20 give 2 receipts worth 50.00, and the inactive
        // 7.5 receipt goes to the cancelled figures.
        assertEquals(2, shift.getReceiptCount());
        assertEquals("50.00", shift.getSalesValue().format("0.00"));
        assertEquals(1, shift.getCancelledReceiptCount());
        assertEquals("7.50", shift.getCancelledReceiptsValue().format("0.00"));
        // Over the 2-hour shift, 2 receipts make 1.00 per hour and 50.00 makes 25.00 per hour.
        assertEquals("1.00", shift.getReceiptsPerHour().format("0.00"));
        assertEquals("25.00", shift.getValuePerHour().format("0.00"));
        ReceiptInfo.ReceiptItem pln = shift.getFunds().get(0);
        assertTrue(pln.isBaseCurrency());
        assertEquals("PLN", pln.getText());
        // Receipt 1 is paid in cash and receipt 2 by card, one each in PLN.
        assertEquals(1, pln.getCashCount());
        assertEquals(1, pln.getCardCount());
        assertEquals("20.00", pln.getGrossValue().format("0.00"));
        // 30 cash taken + 100 paid in - 125 paid out: 5.00 missing from the drawer
        assertEquals("5.00", pln.getUnitPrice().format("0.00"));
        // The cash-in of 100 and the declaration of 125 are summed separately; the declaration
        // also makes hasCashSettlement true.
        assertEquals("100.00", shift.getCashInTotal().format("0.00"));
        assertEquals("125.00", shift.getCashOutTotal().format("0.00"));
        assertTrue(shift.hasCashSettlement());
        assertTrue(shift.isInvoice());
    }

    @Test
    public void reportOfAllOpenShiftsSumsThemAndHasNoShiftNumber() throws Exception {
        // Open and locked shifts are included in the combined report and the closed shift is
        // excluded.
        int open = shift(OperatorShift.ShiftStatus.st00_Open, 1);
        int locked = shift(OperatorShift.ShiftStatus.st02_Locked, 3);
        int closed = shift(OperatorShift.ShiftStatus.st04_DayClosed, 4);   // not in the till's state
        document(open, 1, 0, 1, "12", 1, 1, 12, 0);
        document(locked, 1, 0, 1, "8", 1, 1, 8, 0);
        document(locked, 4, 5, 1, "3");               // a cash-out during the shift, not a settlement
        document(closed, 1, 0, 1, "50", 1, 1, 50, 0);

        CashierShift shift = manager.buildAllShiftsReport(null);

        // The combined report has no single shift, so its number is -1 and it has no close date or
        // operator.
        assertEquals(-1, shift.getShiftNumber());
        assertFalse(shift.isClosed());
        assertNull(shift.getInvoiceDate());
        assertNull(shift.getOperator());
        assertEquals(2, shift.getReceiptCount());
        assertEquals(2, shift.getFunds().get(0).getCashCount());
        // Cash in the drawer is 12 + 8 from the two included sales less the 3 cash-out, giving
        // 17.00; the closed shift's 50 is left out.
        assertEquals("17.00", shift.getFunds().get(0).getUnitPrice().format("0.00"));
        assertFalse(shift.hasCashSettlement());
    }

    @Test
    public void cashInRowWithoutItsValueIsNotReadAsAZeroTotal() {
        MapStruct row = new MapStruct();   // a row of the summary's CashInByExtType table, "Value" missing
        row.putInteger("ExtType", 2);
        row.putInteger("Count", 3);

        // The constructor rejects a row lacking Value with an exception instead of reading it as a
        // zero total.
        assertThrows(RuntimeException.class, () -> new CashInOutByExtType(row));
    }
}
