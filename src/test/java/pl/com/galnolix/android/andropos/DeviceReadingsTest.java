package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.editor;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.idle;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import app.buttons.ActionType;
import app.dialogs.CustomerDisplay;
import app.receipt.ReceiptItem;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.util.ResultCallback;
import pl.aldelin.k17radlib.gui.K17RadMenu;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.devices.AngelScaleStandIn;

/**
 * What the sale screen makes of its devices' readings: a weighed-goods barcode (an EAN-13 of a
 * barcode format: prefix, product number, weight or value digits, check digit) sells the product
 * stored under the format's masked code with the weight as its quantity, or with the value as its
 * price; the customer second screen shows the receipt's lines and total; the K17 terminal's RAD
 * menu shows its request's title; the device profile is
 * detected from the device's make and model; a scale set in the settings after the first weighing
 * weighs once the modules restart (the pole display's totals with a line discount: SaleDevicesTest);
 * a PAX terminal's own scanner and the camera key's scan (the Barcode Scanner app) put their code on the receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DeviceReadingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private org.robolectric.android.controller.ActivityController<ActivitySale> screen;

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
        TAppAndroPos app = TAppAndroPos.getInstance();
        if (app != null && app.getCustomerScreen() != null)
            app.getCustomerScreen().stopSync();
        if (app != null && app.getCardService() != null)
            app.getCardService().disconnect();
    }

    @Test
    public void weighedAndPricedBarcodesSellTheirProductByTheFormat() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        SQLiteDatabase db = TAppAndroPos.getInstance().getDbHelper().getWritableDatabase();
        // "27" + 4-digit number + weight in thousandths; "28" + 4-digit number + value in hundredths
        // (NumberLength is stored as its zero-based index: 3 = four digits)
        db.execSQL("INSERT INTO BarcodeFormat (IsActive, Name, Prefix, NumberLength, PluGroupIdentifier, PriceVerifier, WeighedInterpretation, WeighedPrecision, ExternalId)"
                + " VALUES (1, 'Waga', '27', 3, 0, 0, 0, 3, ''), (1, 'Cena', '28', 3, 0, 0, 1, 2, '')");
        // the apples (3.99 a kilo) under both masked codes, as the product dialog saves a format's code
        db.execSQL("INSERT INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price)"
                + " VALUES (3, '270003???????', 0, 1, 'Jabłka', 0, 0), (3, '280003???????', 0, 1, 'Jabłka', 0, 0)");

        SaleEditTest.sell(sale, "2700030012506");
        waitFor(() -> editor(sale).getItemCount() == 1);
        ReceiptItem weighed = editor(sale).getItem(0).getItem();
        assertEquals("Jabłka", weighed.getProductInfo().getName());
        assertEquals("1.250", weighed.getQuantity().format("0.000"));
        assertEquals("4.99", weighed.getTotalBrutto().format("0.00"));

        SaleEditTest.sell(sale, "2800030004997");
        waitFor(() -> editor(sale).getItemCount() == 2);
        ReceiptItem priced = editor(sale).getItem(1).getItem();
        assertEquals("Jabłka", priced.getProductInfo().getName());
        assertEquals("4.99", priced.getPrice().format("0.00"));
        assertEquals("4.99", priced.getTotalBrutto().format("0.00"));
    }

    @Test
    public void customerScreenShowsTheReceiptLinesAndTotal() throws Exception {
        CustomerScreenFtpTest.addCustomerScreen();
        ShadowSettings.setCanDrawOverlays(true);
        AppContext.getSettings().writeString("CustomerScreen", "Screen", "Ekran klienta");
        AppContext.getSettings().writeString("CustomerScreen", "Storage", folder.getRoot().getPath());
        AppContext.getSettings().writeString("CustomerScreen", "OnlineActualization", "false");
        AppContext.getSettings().commit();
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        SaleEditTest.sell(sale, "5900000000017");
        SaleEditTest.sell(sale, "5900000000024");

        Dialog shown = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof CustomerDisplay) shown = d;
        // beside the images: the lines, then the total
        ViewGroup panel = (ViewGroup) ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        String total = editor(sale).getTotal().formatWithDigits(2);
        waitFor(() -> total.equals(((TextView) panel.getChildAt(1)).getText().toString()));
        String lines = ((TextView) panel.getChildAt(0)).getText().toString();
        assertTrue(lines, lines.contains("Chleb pszenny") && lines.contains("Masło 200 g"));
    }

    @Test
    public void k17RadMenuShowsItsRequestsTitle() {
        // the K17 terminal's RAD library starts its menu screen with the req_show_menu request
        Intent request = new Intent(RuntimeEnvironment.getApplication(), K17RadMenu.class).putExtra("data",
                "{\"req_show_menu\":{\"title\":\"Serwis\",\"positions\":[{\"position\":[\"Raport\"]}]}}");
        K17RadMenu menu = Robolectric.buildActivity(K17RadMenu.class, request).setup().get();
        assertEquals("Serwis", ((TextView) menu.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void aSunmiTerminalIsDetectedFromItsMakeAndModel() {
        // the app detects its device once, as it starts (before a test body runs): the detection as it runs there
        ShadowBuild.setBrand("SUNMI");
        ShadowBuild.setModel("D2s");
        device2.DeviceTypeDetector profile = new device2.DeviceTypeDetector(TAppAndroPos.getInstance());
        assertEquals(device2.DeviceTypeDetector.DeviceType.Sunmi, profile.getDeviceType());
    }

    @Test
    public void aScaleSetAfterTheFirstWeighingWeighsOnceTheModulesRestart() throws Exception {
        try (AngelScaleStandIn scale = new AngelScaleStandIn()) {
            scale.setWeight("1.250");
            screen = GastroSaleScreenTest.openSale();
            ActivitySale sale = screen.get();
            // no scale set yet: the weigh key says so
            SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_ProductWeight).performClick();
            idle();
            assertTrue(TAppAndroPos.getInstance().getPosScales().isEmpty());

            // the Angel scale set in the settings; going back from them restarts the modules (ActivityLoginBase)
            PrefsNamespace settings = TAppAndroPos.getInstance().getSection("Scales");
            settings.putString("DeviceType", "Angel");
            settings.putString("Port", "TCPIP:127.0.0.1;" + scale.getPort());
            settings.commit();
            restartModules(sale);

            SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_ProductWeight).performClick();
            waitFor(() -> editor(sale).getQuantity().toBigDecimal().compareTo(new java.math.BigDecimal("1.250")) == 0);
        } finally {
            for (app.scale.Scale s : TAppAndroPos.getInstance().getPosScales())
                s.close();
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi") // a PAX terminal is held upright
    public void onAPaxTerminalItsOwnScannersCodeGoesOnTheReceipt() throws Exception {
        // no reader port set; the terminal-management app's scanner interface is the stand-in
        TAppAndroPos pos = TAppAndroPos.getInstance();
        pos.getDeviceInfo().setDeviceType(device2.DeviceTypeDetector.DeviceType.Pax);
        stubs.pax.PaxScannerStandIn scanner = new stubs.pax.PaxScannerStandIn();
        org.robolectric.Shadows.shadowOf(pos).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("pl.pep.ipc.barcode.scanner").setClassName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"),
                new android.content.ComponentName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"), scanner);
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        waitFor(scanner::isListened);

        scanner.scan("5900000000017");
        waitFor(() -> editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    @Test
    public void theCameraKeysScanGoesOnTheReceipt() throws Exception {
        // the camera key scans through the Barcode Scanner app (zxing's scan intent), installed here
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        android.content.pm.ResolveInfo scannerApp = new android.content.pm.ResolveInfo();
        scannerApp.activityInfo = new android.content.pm.ActivityInfo();
        scannerApp.activityInfo.packageName = "com.google.zxing.client.android";
        scannerApp.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scannerApp);
        screen = GastroSaleScreenTest.openSale();
        ActivitySale sale = screen.get();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SaleDevicesTest.actionButton(sale.getWindow().getDecorView(), ActionType.actn_BarcodeCam).performClick();
        idle();

        // the app answers with the code it read
        Intent asked = org.robolectric.Shadows.shadowOf(sale).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android", asked.getPackage());
        screen.pause();
        org.robolectric.Shadows.shadowOf(sale).receiveResult(asked, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "5900000000017"));
        screen.resume().postResume();
        waitFor(() -> editor(sale).getItemCount() == 1);
        assertEquals("Chleb pszenny", editor(sale).getItem(0).getItem().getProductInfo().getName());
    }

    /** The modules restarted, as going back from the settings restarts them (ActivityLoginBase). */
    static void restartModules(android.app.Activity activity) throws InterruptedException {
        CountDownLatch restarted = new CountDownLatch(1);
        TAppAndroPos.getInstance().restartModules(activity, null, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                restarted.countDown();
            }

            @Override
            public void onFailure(Object error) {
            }
        });
        assertTrue(restarted.await(30, TimeUnit.SECONDS));
    }
}
