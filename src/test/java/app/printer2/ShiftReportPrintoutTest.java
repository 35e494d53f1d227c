/*
 * Builds a shift report from a real app database and checks the fields the cashier report printout
 * reads from it. Currency and payment form rows are inserted first, then a shift is saved.
 * Receipts and payments are written with SQL against the shift's id. CashierShiftManager turns
 * them into the CashierShift that ShiftReportSource formats.
 */
package app.printer2;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import app.db.PosDatabase2;
import app.devicedb.AndroPosDbHelper;
import app.receipt.OperatorShift;
import app.receipt3.CashierShift;
import app.receipt3.CashierShiftManager;
import datetime.CalendarDate;
import datetime.DateUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cashier report printout's fields (the template source of the app's own printers) over the
 * shift report of a closed shift whose cashier declared less cash than the drawer should hold.
 */
@RunWith(RobolectricTestRunner.class)
public class ShiftReportPrintoutTest {

    @Test
    public void closedShiftPrintsShortageAndSales() throws Exception {
        AppLogger logger = Loggers.createConsole();
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        SQLiteDatabase sql = helper.getWritableDatabase();
        PosDatabase2 db = new PosDatabase2(helper, logger);
        // INSERT OR REPLACE lets the seed rows take these ids even if the helper already created
        // rows under them.
        sql.execSQL("INSERT OR REPLACE INTO Currency (CurrencyId, IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault) VALUES (1, 1, 'Złoty polski', 'PLN', 1, 1, 1)");
        sql.execSQL("INSERT OR REPLACE INTO PaymentForm (PaymentFormId, IsActive, Name, Type, IsChangeAllowed) VALUES (1, 1, 'Gotówka', 0, 1)");
        CalendarDate start = DateUtils.now();
        // The shift starts one hour before now and ends now.
        start.addMillis(-60 * 60 * 1000);
        int shiftId = db.saveShift(new OperatorShift(1, 0, start, DateUtils.now(), OperatorShift.ShiftStatus.st04_DayClosed, OperatorShift.OperatorType.fromCode(0)));
        sql.execSQL("INSERT INTO Receipt (PosId, ShiftId, Type, ExtType, IsActive, TotalBrutto, DepositSold) VALUES (1, ?, 1, 0, 1, 60, 0)", new Object[] {shiftId});
        // The payment attaches to the receipt just inserted through MAX(ReceiptId), so it has to
        // follow that insert directly: 60 in cash with no change.
        sql.execSQL("INSERT INTO ReceiptPayment (ReceiptId, PosId, PaymentFormId, CurrencyId, Value, ValueInCurrency, Change, ChangeInCurrency) VALUES ((SELECT MAX(ReceiptId) FROM Receipt), 1, 1, 1, 60, 60, 0, 0)");
        // Type 4 with ext type 2 is the cash declared at the close: 58 here, 2 less than the 60
        // taken in cash.
        sql.execSQL("INSERT INTO Receipt (PosId, ShiftId, Type, ExtType, IsActive, TotalBrutto) VALUES (1, ?, 4, 2, 1, 58)", new Object[] {shiftId});

        CashierShift shift = new CashierShiftManager(db, RuntimeEnvironment.getApplication()).buildShiftReport(shiftId, null);
        Locale locale = Locale.getDefault();
        // The default locale is pl_PL only while the source is built and is restored in finally;
        // the Polish closed-shift label checked below is therefore fixed at construction.
        Locale.setDefault(new Locale("pl", "PL"));
        ShiftReportSource printout;
        try {
            printout = new ShiftReportSource(db.readShopInfo(), shift);
        } finally {
            Locale.setDefault(locale);
        }

        assertEquals(1, printout.measureHeight("ds_HeaderCashierReport"));
        assertEquals("zamknięta", printout.resolveValue("", "uf_IsShiftClosed"));
        assertEquals("60.00", printout.resolveValue("", "uf_TotalReceiptValue"));
        // Cash should be 60 from the cash payment and the declaration is 58, so the shortage
        // section has one row with 2.00.
        assertEquals("60.00", printout.resolveValue("", "uf_CashShouldBe"));
        assertEquals("58.00", printout.resolveValue("", "uf_CashDeclared"));
        assertEquals(1, printout.measureHeight("ds_Ullage"));
        assertEquals("2.00", printout.resolveValue("", "uf_UllageValue"));
        assertEquals("PLN", printout.resolveValue("", "uf_DefCurrencyCode"));
    }

    @Test
    public void shiftWithoutPaymentsPrintsZeroCashInTheDrawer() throws Exception {
        AppLogger logger = Loggers.createConsole();
        AndroPosDbHelper helper = new AndroPosDbHelper(RuntimeEnvironment.getApplication(), null, logger, null);
        // No seed rows and no documents: the cash in the drawer must come out as 0.00, not as an
        // empty value or an error.
        PosDatabase2 db = new PosDatabase2(helper, logger);
        CalendarDate start = DateUtils.now();
        start.addMillis(-60 * 60 * 1000);
        int shiftId = db.saveShift(new OperatorShift(1, 0, start, DateUtils.now(), OperatorShift.ShiftStatus.st04_DayClosed, OperatorShift.OperatorType.fromCode(0)));

        CashierShift shift = new CashierShiftManager(db, RuntimeEnvironment.getApplication()).buildShiftReport(shiftId, null);
        ShiftReportSource printout = new ShiftReportSource(db.readShopInfo(), shift);

        assertEquals("0.00", printout.resolveValue("", "uf_CashShouldBe"));
    }
}
