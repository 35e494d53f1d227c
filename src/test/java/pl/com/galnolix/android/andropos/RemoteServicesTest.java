package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.connection.Channel2;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.connection.ChannelFactory;
import app.ipc.ResultCode;
import app.receipt.Receipt;
import app.terminal4.FrobTerminalTest;
import app.ui.PrefsNamespace;
import decimal.Amounts;
import device2.DeviceTypeDetector;
import fiscal.printer.FiscalPrinters;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrinterFactory;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.pax.PayAppStandIn;

/**
 * The app's remote services started from their settings: the shared fiscal printer (setting
 * FiscalPrinter/RemoteServer) served on port 4444 to another point of sale's RemoteFiscalPrinter;
 * on a PAX terminal the card key paying through the PeP PayApp (the payment app's bound service).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RemoteServicesTest {

    private ActivityController<ActivitySale> screen;

    @After
    public void stopModules() throws Exception {
        if (screen != null)
            screen.pause().stop().destroy();
        ((TAppAndroPos) RuntimeEnvironment.getApplication()).shutdownModules();
    }

    /** Starts the modules with the printer-sharing switch on (no card service ticked). */
    private static TAppAndroPos startWithPrinterServer() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        PrefsNamespace printer = app.getSection("FiscalPrinter");
        printer.putBoolean("RemoteServer", true);
        printer.commit();
        FrobTerminalTest.startWith("Spoof", "Spoof", s -> { });
        return app;
    }

    /** Another point of sale's remote printer, connected to this device's printer server on 127.0.0.1:4444. */
    private static FiscalPrinter remotePrinter(TAppAndroPos app, Channel2 channel) throws Exception {
        PrefsNamespace prefs = app.getSection("RemotePrinterClient");
        return PrinterFactory.createPrinter("RemoteFiscalPrinter", prefs, prefs, app.getLogger(), null, false,
                FiscalPrinters.createConnection(channel), false, null, false, null);
    }

    private static Channel2 channel(TAppAndroPos app) throws Exception {
        return ChannelFactory.createChannel("127.0.0.1", 4444, "FiscalPrinter", "FiscalPrinter", "kasa 2",
                app.getVersion(), app.getLogger(), 10000, false, false, false);
    }

    @Test
    public void sharedPrinterPrintsAReceiptSentByAnotherPointOfSale() throws Exception {
        TAppAndroPos app = startWithPrinterServer();
        // a restart of the modules (settings saved) serves the printer again on the same port
        FrobTerminalTest.startWith("Spoof", "Spoof", s -> { });
        Channel2 channel = channel(app);
        FiscalPrinter remote = remotePrinter(app, channel);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // this device's (spoof) fiscal printer prints on standard output
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            FiscalPrinter.Receipt receipt = remote.beginTransaction(PrinterFactory.createTextLine("jan", "Jan", "Kowalski", "1", ""),
                    "2", "S-9", true, null, null, "12");
            remote.printItem(receipt, "Chleb", "szt", PrinterFactory.createVat(new BigDecimal("23"), false), Amounts.fromInt(2),
                    Amounts.fromDecimal(new BigDecimal("3.50")), PrinterFactory.createLine(0, BigDecimal.ZERO), new String[0], "", false);
            remote.finishReceipt(receipt, Amounts.fromDecimal(new BigDecimal("7.00")), PrinterFactory.createLine(0, BigDecimal.ZERO),
                    new FiscalPrinter.SaleItem[0], new FiscalPrinter.AdditionalInfo[0]);
        } finally {
            System.setOut(out);
            channel.close();
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("[RECEIPT BEGIN]") && text.contains("Chleb") && text.contains("[RECEIPT END]"));
    }

    @Test
    public void aCommandTheSharedPrinterDoesNotCarryOutIsAnsweredWithItsError() throws Exception {
        TAppAndroPos app = startWithPrinterServer();
        Channel2 channel = channel(app);
        try {
            // setParams: a printer command known by name that the printer server does not carry out
            MapStruct command = new MapStruct();
            command.putString("Function", "setParams");
            Struct reply = FiscalPrinters.createConnection(channel).send(command);
            assertEquals(Boolean.FALSE, reply.getBoolean("Result"));
            String message = reply.getStruct("Exception").getString("Message");
            assertTrue(message, message.contains("setParams"));
        } finally {
            channel.close();
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi") // a PAX terminal is held upright (the start refuses landscape there)
    public void onAPaxTerminalTheCardKeyPaysThroughThePayApp() throws Exception {
        TAppAndroPos app = (TAppAndroPos) RuntimeEnvironment.getApplication();
        app.getDeviceInfo().setDeviceType(DeviceTypeDetector.DeviceType.Pax);
        // the terminal-management app's payment interface answers the sale: accepted
        PayAppStandIn payApp = new PayAppStandIn(ResultCode.SUCCESS);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("pl.pep.ipc.payment").setClassName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"),
                new ComponentName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"), payApp);
        screen = GastroSaleScreenTest.openSale();
        SalePaymentTest.sellBreadPaidWith(screen.get(), "Karta");

        assertEquals(java.util.Collections.singletonList(450L), payApp.getSales());
        Receipt saved = SalePaymentTest.savedReceipt();
        assertEquals(1, saved.getPayments().size());
        assertEquals("Karta", saved.getPayments().get(0).getPaymentForm().getName());
        assertEquals("4.50", saved.getPayments().get(0).getValue().format("0.00"));
    }
}
