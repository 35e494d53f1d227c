/*
 * Stand-in for the print interface of the PAX/PEP terminal-management service (test use only). It
 * is not the terminal's service: it is the binder the app's print client (app.printer.ipc
 * PrinterApi, bound by app.receipt2.ReceiptPrinter2 to pl.pep.mngapp's
 * aidl.TerminalManagementApiService with action "pl.pep.ipc.printer") gets back; it keeps each
 * printout (the JSON document the driver sends) and answers the callback with success.
 * A test hands it to the bind of that service (Robolectric's bindService registry).
 */
package stubs.pax;

import android.os.RemoteException;

import app.printer.ipc.PrintCallback;
import app.printer.ipc.PrinterApi;

import java.util.ArrayList;
import java.util.List;

public class PaxPrintServiceStandIn extends PrinterApi.PrinterApiStub {

    private final List<String> printouts = new ArrayList<>();

    public PaxPrintServiceStandIn() {
        attachInterface(this, "pl.pep.ipc.printer.PrinterApiInterface");
    }

    @Override
    public void print(String text, PrintCallback callback) throws RemoteException {
        synchronized (printouts) {
            printouts.add(text);
        }
        callback.onSuccess();
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    /** The printouts received so far, oldest first. */
    public List<String> getPrintouts() {
        synchronized (printouts) {
            return new ArrayList<>(printouts);
        }
    }
}
