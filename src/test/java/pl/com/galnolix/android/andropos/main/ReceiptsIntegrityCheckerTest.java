package pl.com.galnolix.android.andropos.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.PosDatabase;
import app.receipt.Receipt;
import discount.ReceiptTypes;

/**
 * The service menu's receipts check: a receipt whose stored total differs from its lines is
 * reported, and the repair saves it with the total of its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsIntegrityCheckerTest {

    @Test
    public void receiptWithWrongStoredTotalIsReportedAndRepaired() throws Exception {
        TAppAndroPos app = TAppAndroPosStartTest.installedDaysAgo(1);
        app.initModules(new TAppAndroPosStartTest.Stages(), null, true, true);
        assertEquals(0, app.checkReceiptsIntegrity(null, false, null, null));

        // this point of sale (a new database has none yet)
        app.getDbHelper().getWritableDatabase()
                .execSQL("INSERT INTO Pos (PosId, Number, Type, PosGroupId, Name, IsActive, ExternalId) VALUES (1, 1, 0, 1, 'Kasa 1', 1, '')");
        // and its cashier
        app.getDbHelper().getWritableDatabase()
                .execSQL("INSERT INTO Operator (OperatorId, IsActive, ProfileId, Number, FirstName, FamilyName, LoginName)"
                        + " VALUES (1, 1, 1, 1, 'Jan', 'Kowalski', 'kasjer')");
        int operatorId = 1;
        Receipt receipt = new Receipt(0, app.getPos().getId(), 0, operatorId, 0,
                ReceiptTypes.DiscountType.DISCOUNT_IN_VALUE_1, PosDatabase.DocumentType.dtReceipt);
        int receiptId = app.getDatabase().saveReceipt(receipt, true);
        // a receipt without lines whose header says 99.00
        app.getDbHelper().getWritableDatabase()
                .execSQL("UPDATE Receipt SET TotalBrutto = 99 WHERE ReceiptId = " + receiptId);

        assertEquals(1, app.checkReceiptsIntegrity(null, false, null, null));
        assertEquals(1, app.checkReceiptsIntegrity(null, true, null, null));
        assertEquals(0, app.checkReceiptsIntegrity(null, false, null, null));
    }
}
