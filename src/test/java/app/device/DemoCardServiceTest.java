package app.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.tlv.CardPaymentUi;
import app.tlv.PaymentDevice;
import app.tlv.PaymentFactory;
import app.tlv.PaymentTerminal;
import app.tlv.ReceiptTerminal;
import app.tlv.TransactionContext;
import app.ui.PrefsNamespace;
import datetime.DateUtils;
import decimal.Amounts;

/**
 * A card sale of a receipt through the DEMO card service (no device) as ServiceFactory builds it:
 * the demo terminal authorizes the amount, the signature is confirmed by the cashier and the slip
 * goes to the printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DemoCardServiceTest {

    /** Printer stand-in: keeps the transaction data of every slip printed. */
    private static ReceiptTerminal printer(List<PaymentTerminal.TransactionData> slips) {
        return (ReceiptTerminal) Proxy.newProxyInstance(ReceiptTerminal.class.getClassLoader(),
                new Class<?>[]{ReceiptTerminal.class}, (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof PaymentTerminal.TransactionData) {
                        slips.add((PaymentTerminal.TransactionData) args[0]);
                    }
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.TRUE : r == int.class ? 0 : null;
                });
    }

    static CardPaymentUi ui() {
        return new CardPaymentUi() {
            public String translate(String s) { return s; }
            public boolean isCancelRequested() { return false; }
            public void refreshScreen() { }
            public MenuItem openTerminal(String password) { return null; }
            public void logError(String m, Exception e) { }
            public boolean showConfirmation(String question) { return false; }
            public DialogButton createPaymentOperation(DialogType dialogType, String name, String message, String action,
                    InputType userData, int min, int max, OperatorRole operator, InputValidator inputValidator) { return null; }
            public void clearScreen() { }
            public void showWaitDialog() { }
            public void hideMessage() { }
            public void hideWaitDialog() { }
            public void showMessage(String message) { }
            public boolean requestInput(String message, InputValidator inputValidator, DisplayTarget target) {
                return message.contains("podpis");
            }
            public void showStatus(String message) { }
        };
    }

    @Test
    public void saleIsAuthorizedForTheReceiptAmountAndTheSignedSlipPrinted() {
        List<PaymentTerminal.TransactionData> slips = new ArrayList<>();
        ReceiptTerminal printer = printer(slips);
        PaymentDevice service = ServiceFactory.createPaymentHandler(
                new PrefsNamespace(RuntimeEnvironment.getApplication().getSharedPreferences("demo", Context.MODE_PRIVATE), "CPDEMOService"),
                printer, printer, null, false);
        TransactionContext sale = PaymentFactory.createRequest(TransactionContext.OperationType.CPD_Sale, false,
                Amounts.parse("25.00"), Amounts.ZERO, 0, 1, 1, "", null, "", null,
                "Paragon 1", "", DateUtils.now(), TransactionContext.CardholderAction.CP_CB_SKIP, false,
                Amounts.ZERO, Amounts.ZERO, Amounts.ZERO);

        service.createSession(ui()).onEvent(sale);

        assertEquals("", sale.getAuthCode());
        assertEquals("4000000000000002", sale.getResponseText());
        // the amount reaches the demo terminal in hundredths and comes back on the slip
        assertEquals(2500, slips.get(0).getReceiptCopies());
        assertEquals("VISA", slips.get(0).getPaymentScheme());
    }
}
