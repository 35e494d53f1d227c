package pl.com.galnolix.android.andropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.andropos.GastroSaleScreenTest.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.buttons.ActionType;
import app.ipc.ResultCode;
import app.receipt.Receipt;
import app.receipt.ReceiptPayment;
import app.terminal4.FrobTerminalTest;
import pl.com.galnolix.android.andropos.activities.ActivitySale;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import stubs.hoppay.HoppayStub;
import stubs.pax.PayAppStandIn;
import stubs.przelewy24.Przelewy24Stub;
import stubs.terminals.EcrEftTerminalStandIn;
import stubs.terminals.ElbeVikTerminalStandIn;
import stubs.terminals.ElbeVikVx510StandIn;
import stubs.terminals.FirstDataTerminalStandIn;

/**
 * What the app keeps and prints after a card payment from the sale screen against the terminal
 * stand-ins and the payment services' replacements: the receipt's payment entries as saved, what
 * reaches the spoof printer and the services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CardResultsTest {

    private ActivityController<ActivitySale> screen;
    @Rule public final SpoofPrinterOutput printed = new SpoofPrinterOutput();

    @After
    public void closeScreen() throws Exception {
        GastroSaleScreenTest.closeSale(screen);
    }

    /** A saved payment entry: form, value/change. */
    private static String entry(ReceiptPayment p) {
        return p.getPaymentForm().getName() + " " + p.getValue().format("0.00") + "/" + p.getChange().format("0.00");
    }

    /** The one receipt saved, kept paid 4.50 by card alone. */
    private static Receipt paidByCard() {
        Receipt saved = SalePaymentTest.savedReceipt();
        assertEquals(1, saved.getPayments().size());
        assertEquals("Karta 4.50/0.00", entry(saved.getPayments().get(0)));
        return saved;
    }

    /** The ElbeVik iPP3xx terminal (CPPayTel2Service) ticked alone, on its stand-in over Ethernet. */
    private static void startElbeVik(ElbeVikTerminalStandIn standIn) throws Exception {
        FrobTerminalTest.startWith("CPPayTel2Service", "GarbeLio", s -> {
            s.putString("GarbeLio_TypeConnection", "Ethernet");
            s.putString("GarbeLio_HostIP", "127.0.0.1");
            s.putString("GarbeLio_PortIP", Integer.toString(standIn.getPort()));
        });
    }

    @Test
    public void cashbackTheTerminalPaysOutIsOnTheCardEntryAndGivenBackAsChange() throws Exception {
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            standIn.setCashback("2000");
            screen = GastroSaleScreenTest.openSale();
            startElbeVik(standIn);
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Karta");

            // the bread 4.50 and the 20.00 paid out: 24.50 charged to the card, 20.00 given back in cash
            Receipt saved = SalePaymentTest.savedReceipt();
            assertEquals(2, saved.getPayments().size());
            assertEquals("Gotówka 0.00/20.00", entry(saved.getPayments().get(0)));
            assertEquals("Karta 24.50/0.00", entry(saved.getPayments().get(1)));
        }
    }

    @Test
    public void theIpp3xxTerminalOnItsRs232PortSettingTakesTheCardPayment() throws Exception {
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            // the iPP3xx chosen as RS232, its port setting the stand-in's TCPIP:host;port string
            FrobTerminalTest.startWith("CPPayTel2Service", "GarbeLio", s -> {
                s.putString("GarbeLio_TypeConnection", "RS232");
                s.putString("GarbeLio_RS232ConnectString", "TCPIP:127.0.0.1;" + standIn.getPort());
            });
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Karta");

            // the terminal took the sale over the port, and the receipt is kept paid 4.50 by card
            paidByCard();
        }
    }

    /** The FirstData terminal chosen as RS232, its port setting the stand-in's TCPIP:host;port string. */
    private static void startFirstData(FirstDataTerminalStandIn standIn) throws Exception {
        FrobTerminalTest.startWith("CPFirstDataService", "FirstData", s -> {
            s.putString("FData_TypeConnection", "RS232");
            s.putString("FData_RS232ConnectString", "TCPIP:127.0.0.1;" + standIn.getPort());
            s.putString("FData_PrintMode", "NONE");
        });
    }

    @Test
    public void theFirstDataTerminalOnItsRs232PortSettingTakesTheCardPayment() throws Exception {
        try (FirstDataTerminalStandIn standIn = new FirstDataTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            startFirstData(standIn);
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Karta");

            // the sale of 4.50 in grosze went over the port, and the receipt is kept paid 4.50 by card
            assertEquals("000000000450", standIn.commands().get(1)[3]);
            paidByCard();
        }
    }

    @Test
    public void theIpp3xxTerminalRefundsAndReversesTheAmountsTypedOnTheSaleScreensKeys() throws Exception {
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            startElbeVik(standIn);
            typedOnCardKey(ActionType.actn_CardServiceRefund, "5.00", "TAG_CARDPAYMENT_REFUND");
            typedOnCardKey(ActionType.actn_CardServiceReversal, "4.00", "TAG_CARDPAYMENT_REVERSAL");

            // the refund of 5.00 and the reversal of 4.00 in grosze went to the terminal
            java.util.List<String> sent = new java.util.ArrayList<>();
            for (String[] request : standIn.requests()) sent.add(String.join(" ", request).replaceFirst("^\\d+ ", ""));
            assertTrue(sent.toString(), sent.contains("trRefund 500 0") && sent.contains("trReversal 400 0"));
        }
    }

    @Test
    public void theFirstDataTerminalRefundsTheAmountTypedOnTheSaleScreensRefundKey() throws Exception {
        try (FirstDataTerminalStandIn standIn = new FirstDataTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            startFirstData(standIn);
            typedOnCardKey(ActionType.actn_CardServiceRefund, "5.00", "TAG_CARDPAYMENT_REFUND");

            // the refund (transaction type 20) of 5.00 in grosze
            assertEquals("20 000000000500", standIn.commands().get(1)[2] + " " + standIn.commands().get(1)[3]);
        }
    }

    @Test
    public void theElbeVikTerminalsDayReportFromTheSaleScreenIsKeptAsAFile() throws Exception {
        try (ElbeVikTerminalStandIn standIn = new ElbeVikTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            startElbeVik(standIn);
            SaleKeysTest.press(screen.get(), ActionType.actn_CardServiceEndOfDay);
            java.io.File folder = new java.io.File(TAppAndroPos.getInstance().getFilesDir(), "data");
            java.io.FilenameFilter reports = (dir, name) -> name.startsWith("report_") && name.endsWith(".xml");
            // the day's one sale of 12.50 read from the terminal is in the report kept in the terminals' folder
            // (read until the driver has written it whole)
            String sale = "(?s).*<Sale><Amount>12.50</Amount><Number>1</Number></Sale>.*";
            java.util.function.Supplier<String> report = () -> {
                java.io.File[] files = folder.listFiles(reports);
                try {
                    return files == null || files.length == 0 ? "" : new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "UTF-8").replaceAll("\\s", "");
                } catch (java.io.IOException e) {
                    return "";
                }
            };
            waitFor(() -> report.get().matches(sale));
            assertTrue(report.get(), report.get().matches(sale));
        }
    }

    @Test
    public void withTheOfflineCardServiceTheCardPaymentIsRecordedWithoutATerminal() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        // the card-service list with the offline service ("Brak") ticked alone
        FrobTerminalTest.startWith("Spoof", "Spoof", s -> { });
        SalePaymentTest.sellBreadPaidWith(screen.get(), "Karta");

        // no card dialog was opened, and the receipt is kept paid 4.50 by card
        assertEquals(null, screen.get().getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT"));
        paidByCard();
    }

    @Test
    public void frobTerminalsSlipIsPrintedOnTheFiscalPrinterAndTheReceiptKeptPaid() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            // the terminal's slip: its print file's quoted segments, N double width
            standIn.setPrintout("N\"POTWIERDZENIE\"\"KARTA ************1234\"\"KOD AUT. 123456\"\"KWOTA 4,50 PLN\"");
            screen = GastroSaleScreenTest.openSale();
            FrobTerminalTest.startFrob(standIn);
            printed.capture();
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Karta");
            waitFor(() -> printed.text().contains("KWOTA 4,50 PLN"));
            printed.release();

            // the sale S of 450 grosze for receipt 1 from point of sale 1 ...
            assertEquals("S 1 1 450 PLN", String.join(" ", standIn.frame("S1")[2], standIn.frame("S1")[3],
                    standIn.frame("S1")[4], standIn.frame("S1")[5], standIn.frame("S1")[8]));
            // ... the terminal's slip line by line on the fiscal printer ...
            String out = printed.text();
            for (String line : new String[] {"POTWIERDZENIE", "KARTA ************1234", "KOD AUT. 123456"})
                assertTrue(out, out.contains(line));
            // ... and the receipt kept paid 4.50 by card
            paidByCard();
        }
    }

    @Test
    public void withCashbackOnThePaymentDialogOffersItForTheFrobTerminal() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            FrobTerminalTest.startWith("CPFROBService", "FROB", s -> {
                s.putString("FROB_TypeConnection", "Ethernet");
                s.putString("FROB_ConnectStringEthernetIP", "127.0.0.1");
                s.putInt("FROB_ConnectStringEthernetPort", standIn.getPort());
                // the cashback switch of the card-payment settings
                app.ui.PrefsNamespace card = TAppAndroPos.getInstance().getSection("CardPayment");
                card.putBoolean("Cashback", true);
                card.commit();
            });
            ActivitySale sale = screen.get();
            sale.findViewById(R.id.btn_sale_tabKeyboard).performClick();
            SalePaymentTest.sellBread(sale);

            // FROB's terminal pays cash out: the payment dialog shows the cashback choice
            android.app.Dialog payment = SalePaymentTest.openPayment(sale);
            assertEquals(View.VISIBLE, payment.findViewById(R.id.checkbox_cashback).getVisibility());
        }
    }

    @Test
    public void frobPairingKeepsItsKeyWhereTheDevicesPagesPairingResetDeletesIt() throws Exception {
        try (EcrEftTerminalStandIn standIn = new EcrEftTerminalStandIn()) {
            screen = GastroSaleScreenTest.openSale();
            FrobTerminalTest.startFrob(standIn);
            SaleKeysTest.press(screen.get(), ActionType.actn_CardServicePairing);
            DialogFragment pairing = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_PAIRING");
            TextView message = pairing.getDialog().findViewById(R.id.tv_message);
            // the device info B1, the terminal's B2, the working key B3 and its confirmation B4
            waitFor(() -> standIn.frame("B3") != null && "Parowanie zakończone.".equals(message.getText().toString()));
            assertTrue(new java.io.File(TAppAndroPos.getInstance().getFilesDir(), "data/frob_aes_key.dat").exists());
        }
    }

    @Test
    public void elbeVikVx510CardPaymentFromTheSaleScreenIsSentForTheReceiptAndKeptPaid() throws Exception {
        try (ElbeVikVx510StandIn standIn = new ElbeVikVx510StandIn()) {
            screen = GastroSaleScreenTest.openSale();
            FrobTerminalTest.startWith("CPElbeVikService", "ElbeVik",
                    s -> s.putString("PT_RS232ConnectString", "TCPIP:127.0.0.1;" + standIn.getPort()));
            SalePaymentTest.sellBreadPaidWith(screen.get(), "Karta");

            // the sale P of 4.50 PLN in grosze, for receipt 1 (16 digits) of cashier 1 (18 digits)
            assertTrue(standIn.requests().get(0), standIn.requests().get(0).matches(
                    "3200000001PPLN000000000450000000000000" + "0{15}1" + "0{17}1" + ".."));
            assertEquals(1, paidByCard().getNumber());
        }
    }

    @Test
    public void hoppayBlikPaymentFromTheSaleScreenIsPairedWithTheShopsNipKeptPaidAndInTheDayReport() throws Exception {
        try (HoppayStub hoppay = new HoppayStub()) {
            screen = GastroSaleScreenTest.openSale();
            // the shop's tax id as the store server sends it
            TAppAndroPos.getInstance().getDatabase2().writeTriple("DaneSklepu", "nip", "5250001009");
            TAppAndroPos.getInstance().loadShopInfo();
            FrobTerminalTest.startWith("CPHoppayService", "Hoppay", s -> s.putString("Hoppay_Address", hoppay.address()));
            ActivitySale sale = screen.get();
            // a new device is paired first (the service's token), with the sale screen's pairing key
            SaleKeysTest.press(sale, ActionType.actn_CardServicePairing);
            DialogFragment pairing = (DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_PAIRING");
            TextView message = pairing.getDialog().findViewById(R.id.tv_message);
            waitFor(() -> message.getText().toString().equals("Pobieranie tokenu autoryzującego zakończone."));
            pairing.dismiss();
            assertEquals("5250001009", hoppay.pairedNip());

            SalePaymentTest.sellBreadAndPress(sale, "Karta");
            // the customer pays by BLIK: the method chosen in the card dialog's menu, the code typed in
            answer((DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT"), "BLIK", "777123");
            waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 0);

            // the service charged 4.50 PLN by BLIK for receipt 1 and the payment is final ...
            org.json.JSONObject paid = hoppay.payment(1);
            assertEquals("450 PLN BLIK 1 FULLY_COMPLETED", paid.getInt("paymentAmount") + " " + paid.getString("currency") + " "
                    + paid.getString("method") + " " + paid.getString("documentId") + " " + paid.getString("status"));
            // ... and the receipt numbered 1 is kept paid 4.50 by card
            assertEquals(1, paidByCard().getNumber());

            // the day report key prints the service's payments of the day on the fiscal printer
            printed.capture();
            SaleKeysTest.press(sale, ActionType.actn_CardServiceEndOfDay);
            waitFor(() -> printed.text().contains("FULLY_COMPLETED"));
            printed.release();
            String report = printed.text();
            assertTrue(report, report.contains("RAPORT TRANSAKCJI"));
            // the BLIK payment of 4.50 PLN, final, for receipt 1 (payment id 1)
            assertTrue(report, report.matches("(?s).*\nBLIK [^\n]* 4\\.50 PLN\n.*"));
            assertTrue(report, report.matches("(?s).*\nFULLY_COMPLETED 1 +1\n.*"));
        }
    }

    @Test
    public void przelewy24BlikPaymentFromTheSaleScreenIsVerifiedPrintedAndKeptPaid() throws Exception {
        try (Przelewy24Stub p24 = new Przelewy24Stub()) {
            screen = GastroSaleScreenTest.openSale();
            FrobTerminalTest.startWith("CPPrzelewy24Service", "Przelewy24", s -> {
                s.putString("Przelewy24_Address", p24.address());
                s.putInt("Przelewy24_MerchantId", 11);
                s.putInt("Przelewy24_PosId", 22);
                s.putBoolean("Przelewy24_SkipQuestionEmail", true);
                s.putString("P24_PrintMode", "ORGINAL_ONLY");
            });
            ActivitySale sale = screen.get();
            SalePaymentTest.sellBreadAndPress(sale, "Karta");
            printed.capture();
            answer((DialogFragment) sale.getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT"), null, "777123");
            waitFor(() -> GastroSaleScreenTest.editor(sale).getItemCount() == 0);
            printed.release();

            // the service verified 4.50 PLN of BLIK order 1000 for a session of receipt 1 ...
            assertEquals(1, p24.verified().size());
            assertTrue(p24.verified().get(0), p24.verified().get(0).matches("1/\\d+ 450 PLN 1000"));
            // ... the confirmation printed on the fiscal printer carries the shop's ids, the amount and the code ...
            String slip = printed.text();
            for (String line : new String[] {"MID: 11", "TID: 22", "Kwota: 4.50", "BLIK: 777123", "Opis: Nr transakcji 1/1"})
                assertTrue(slip, slip.replaceAll(" +", " ").contains(line));
            // ... and the receipt is kept paid 4.50 by card
            paidByCard();
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi") // a PAX terminal is held upright
    public void onAPaxTerminalTheCardRefundKeyRefundsTheAmountTypedThroughThePayApp() throws Exception {
        PayAppStandIn payApp = payAppOnPax();
        screen = GastroSaleScreenTest.openSale();
        SaleKeysTest.press(screen.get(), ActionType.actn_CardServiceRefund);
        SaleCashTest.typeAmount(screen.get(), "5.00");
        DialogFragment card = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_REFUND");
        TextView message = card.getDialog().findViewById(R.id.tv_message);
        waitFor(() -> "Zakończono".equals(message.getText().toString()) || card.getDialog() == null);

        // the payment app was asked to refund 5.00 in grosze, and nothing else
        assertEquals(java.util.Collections.singletonList(500L), payApp.getRefunds());
        assertTrue(payApp.getSales().isEmpty());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port-mdpi")
    public void onAPaxTerminalTheLastTransactionKeyAsksThePayAppForItsLastPrintout() throws Exception {
        payAppOnPax();
        screen = GastroSaleScreenTest.openSale();
        SaleKeysTest.press(screen.get(), ActionType.actn_CardServiceLastTransaction);
        DialogFragment card = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_SERVICE");
        TextView message = card.getDialog().findViewById(R.id.tv_message);
        String unsupported = screen.get().getString(R.string.lt_dialog_mem_card_payment_noSupport);
        waitFor(() -> unsupported.equals(message.getText().toString()) || "last printout not stood in".equals(message.getText().toString()));
        // the payment app was asked for its last printout (which its stand-in refuses), the key not refused as unsupported
        assertEquals("last printout not stood in", message.getText().toString());
    }

    @Test
    public void theLastTransactionKeyRunsOnTheDemoCardService() throws Exception {
        screen = GastroSaleScreenTest.openSale();
        FrobTerminalTest.startWith("CPDEMOService", "Demo", s -> { });
        SaleKeysTest.press(screen.get(), ActionType.actn_CardServiceLastTransaction);
        DialogFragment card = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("TAG_CARDPAYMENT_SERVICE");
        TextView message = card.getDialog().findViewById(R.id.tv_message);
        String unsupported = screen.get().getString(R.string.lt_dialog_mem_card_payment_noSupport);
        SalePaymentTest.answerDemoTerminal(card, () -> unsupported.equals(message.getText().toString())
                || "Operacja zakończona.".equals(message.getText().toString()));
        // the demo terminal's last transaction ran (its slip's signature checked), the key not refused as unsupported
        assertEquals("Operacja zakończona.", message.getText().toString());
    }

    /** The sale screen's card key, the amount typed in its pad: the card dialog of that tag runs until the accepted operation closes it. */
    private void typedOnCardKey(ActionType key, String amount, String tag) throws Exception {
        SaleKeysTest.press(screen.get(), key);
        SaleCashTest.typeAmount(screen.get(), amount);
        DialogFragment card = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag(tag);
        waitFor(() -> card.getDialog() == null || !card.getDialog().isShowing());
    }

    /** The device is a PAX terminal whose payment app is the stand-in answering with success. */
    private static PayAppStandIn payAppOnPax() {
        TAppAndroPos pos = TAppAndroPos.getInstance();
        pos.getDeviceInfo().setDeviceType(device2.DeviceTypeDetector.DeviceType.Pax);
        PayAppStandIn payApp = new PayAppStandIn(ResultCode.SUCCESS);
        org.robolectric.Shadows.shadowOf(pos).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent("pl.pep.ipc.payment").setClassName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"),
                new android.content.ComponentName("pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService"), payApp);
        return payApp;
    }

    /** Answers the card dialog's menu with the entry and its input field with the text, until it closes. */
    private static void answer(DialogFragment card, String menuEntry, String input) throws Exception {
        java.util.Set<String> answered = new java.util.HashSet<>();
        waitFor(() -> {
            if (card.getDialog() == null || !card.getDialog().isShowing()) return true;
            ViewGroup menu = card.getDialog().findViewById(R.id.ll_buttons_menu);
            for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
                View b = menu.getChildAt(i);
                if (b instanceof Button && b.getVisibility() == View.VISIBLE && b.isEnabled()
                        && menuEntry != null && menuEntry.equals(((Button) b).getText().toString()) && answered.add("menu")) {
                    b.performClick();
                    return false;
                }
            }
            EditText field = card.getDialog().findViewById(R.id.et_dialog);
            if (field.getVisibility() == View.VISIBLE && field.isEnabled() && answered.add("input")) {
                field.setText(input);
                card.getDialog().findViewById(R.id.dlg_mem_btnOk).performClick();
            }
            return false;
        });
    }
}
