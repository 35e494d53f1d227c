package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.buttons.SaleButton;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * The local loyalty programme (PC-Loyalty offline: the shop's own rules, cards and customers in the
 * POS database) and the PC-Loyalty card registration key of the sale screen. Both are a bought
 * module ("mposPcLoyalty"): without it the start registers no loyalty service and the key refuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SaleLocalLoyaltyTest {

    private static final String CARD = "2900000000017";

    private ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws InterruptedException {
        GastroSaleScreenTest.closeSale(screen);
    }

    private ActivitySale startSale() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        return screen.get();
    }

    /** A customer with one account and the card CARD of card type 3; discount level 3 takes 10%. */
    private static void insertCustomerCard() {
        SQLiteDatabase db = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Customer (CustomerId, Name, IsActive, LevelNumber, DiscountRate) VALUES (501, 'Jan Kowalski', 1, 0, 0)");
        db.execSQL("INSERT INTO CustomerAccount (AccountId, CustomerId, Type, IsActive, Name, LastUpdateBalance) VALUES (601, 501, 1, 1, 'Punkty', '2026-01-02 10:00:00.000')");
        db.execSQL("INSERT INTO CustomerCard (CustomerId, AccountId, IsActive, CardCode, IsSuspended, CardType) VALUES (501, 601, 1, '" + CARD + "', 0, 3)");
        db.execSQL("INSERT OR REPLACE INTO DiscountLevel (LevelNumber, DiscountRate, IsActive, Name) VALUES (3, 10, 1, 'Karta 10%')");
    }

    /** The message of the error box now shown on the sale screen. */
    private static String shownError() {
        android.app.Dialog box = AppStartTest.latestAlert();
        assertTrue("no error shown", box != null && box.isShowing());
        return String.valueOf(AppStartTest.alertText(box));
    }

    /**
     * The offline programme switched on in the settings, without its licence: the start registers
     * no loyalty service, so a customer card given on the receipt finds none and the receipt keeps
     * no loyalty session.
     */
    @Test
    public void withoutItsLicenceTheLocalProgrammeDoesNotStartAndACardFindsNoService() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        app.getSharedPreferences().edit().putBoolean("LoyaltyService/PcLoyaltyOffline", true).commit();
        ActivitySale sale = startSale();
        insertCustomerCard();
        editor(sale).addItemByCode("5900000000017");
        assertTrue(app.isLoyaltyEnabled());

        SaleEditTest.type(sale, CARD);
        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_CustomerCard, "");
        idle();

        assertTrue(shownError().contains("Nie znaleziono serwisu lojalnościowego"));
        assertNull(editor(sale).getLoyaltySession());
    }

    /**
     * PC-Loyalty online switched on without the module: the start makes no PC-Loyalty handler, and the
     * card registration key ("Rejestr. karty") is refused without opening the registration dialog.
     */
    @Test
    public void theCardRegistrationKeyIsRefusedWithoutThePcLoyaltyLicence() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        app.getSharedPreferences().edit().putBoolean("LoyaltyService/PcLoyaltyOnline", true).commit();
        ActivitySale sale = startSale();
        assertNull(TAppAndroPos.getLoyaltySessions().getConfig());

        sale.handleKeyAction(SaleButton.btn_sale_A1, ActionType.actn_RegisterCardPCL, "");
        idle();

        assertNull(sale.getSupportFragmentManager().findFragmentByTag("TAG_REGISTERCARDPCL"));
        assertTrue(shownError().contains(sale.getString(R.string.prefs_pcloyalty_notSerialized)));
    }
}
