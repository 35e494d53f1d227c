package pl.com.galnolix.receiptexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.PosDatabase;
import app.receipt.Receipt;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import datetime.DateUtils;
import discount.ReceiptTypes;
import io.printer.connection.Loggers;
import obtaria.ObtaRiaClient;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.tpk.TpkServerStub;
import pl.com.galnolix.android.andropos.AppStartTest;

/**
 * The receipt export to the REST API under /apd/v1 (setting TPK/Api) against its stand-in on
 * 127.0.0.1: the shop registers as the settings' registration does, then a saved receipt goes out
 * encrypted with the key the service handed out and is no longer waiting for export.
 */
@RunWith(RobolectricTestRunner.class)
public class TpkExportTest {

    /**
     * PC-Paragon (LoyaltyService/ObtaRia) and the Hop&Shop document storage (eStorageService/Devices) switched on:
     * the start joins neither, for the licence holds no PC-Paragon module and the version isn't full (the
     * e-storage settings are shown to a full version only): the device holds no registration.
     */
    @Test
    public void lockedExportsDoNotStart() {
        TAppAndroPos app = (TAppAndroPos) AppContext.getInstance();
        app.getSettings().writeBoolean("LoyaltyService", "ObtaRia", true);
        app.getSettings().flush();
        PrefsNamespace storage = app.getSection("eStorageService");
        storage.putStringArray("Devices", new String[] {"ESBrateVexService"});
        storage.commit();
        // a till set up (its Pos record), started again
        AppStartTest.startModules().shutdownModules();
        app.getDbHelper().getWritableDatabase()
                .execSQL("INSERT INTO Pos (PosId, Number, Type, PosGroupId, Name, IsActive, ExternalId) VALUES (1, 1, 0, 1, 'Kasa 1', 1, '')");
        AppStartTest.startModules();
        try {
            assertNull(ExportService.getActiveProvider());
            assertNull(ObtaRiaClient.getInstance());
            for (Thread thread : Thread.getAllStackTraces().keySet())
                assertFalse(thread.getName(), thread.getName().startsWith("TMPosEStorageEngine") || thread.getName().startsWith("PC-Paragon"));
        } finally {
            app.shutdownModules();
        }
    }

    @Test
    public void savedReceiptIsSentAfterRegistration() throws Exception {
        TAppAndroPos app = AppStartTest.startModules();
        app.getDbHelper().getWritableDatabase()
                .execSQL("INSERT INTO Pos (PosId, Number, Type, PosGroupId, Name, IsActive, ExternalId) VALUES (1, 1, 0, 1, 'Kasa 1', 1, '')");
        app.getDbHelper().getWritableDatabase()
                .execSQL("INSERT INTO Operator (OperatorId, IsActive, ProfileId, Number, FirstName, FamilyName, LoginName)"
                        + " VALUES (1, 1, 1, 1, 'Jan', 'Kowalski', 'kasjer')");
        Receipt receipt = new Receipt(0, app.getPos().getId(), 0, 1, 0,
                ReceiptTypes.DiscountType.DISCOUNT_IN_VALUE_1, PosDatabase.DocumentType.dtReceipt);
        app.getDatabase().saveReceipt(receipt, true);

        try (TpkServerStub server = new TpkServerStub()) {
            AppContext.getSettings().writeString("TPK", "Api", server.getAddress());
            AppContext.getSettings().flush();
            new ExportService("TPK", "ABC12345678", "1234", Loggers.createConsole(), false, false);
            TpkApiClient client = ExportService.getTpkCommunicator("TPK");
            client.register();
            assertEquals("POST /apd/v1/auth/registration", server.getRequests().get(0));

            ArrayList<Receipt> waiting = ReceiptQueries.findReceipts(DateUtils.startOfDay(DateUtils.now()), false, 10);
            assertEquals(1, waiting.size());
            assertTrue(client.sendReceipts(waiting));

            assertEquals(1, server.getReceipts().size());
            assertEquals(1, new JSONArray(server.getReceipts().get(0)).length());
            assertEquals(0, ReceiptQueries.findReceipts(DateUtils.startOfDay(DateUtils.now()), false, 10).size());
        }
    }

    /** stop() from another thread ends the job's 30 s start wait at once. */
    @Test
    public void stopEndsTheExportJobsWait() throws Exception {
        ExportJob job = new ExportJob("");
        Thread runner = new Thread(job);
        runner.start();
        while (runner.isAlive() && runner.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        job.stop();
        runner.join(5000);
        assertFalse(runner.isAlive());
    }

    /** A registration reply without location_data still gives its token, and an empty address. */
    @Test
    public void registrationReplyWithoutLocationDataGivesItsToken() throws Exception {
        RegistrationResponse reply = new RegistrationResponse(new JSONObject("{\"token\":\"T-1\",\"crypto_key\":\"K-1\"}"));
        assertEquals("T-1", reply.getToken());
        assertEquals("", reply.getLocationData().getAddress().getStreet());
    }
}
