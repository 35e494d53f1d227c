/*
 * Singleton entry point that logs the client's build info and binds the printer service in the
 * management app through ServiceConnector.
 */
package app.printer.ipc;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import ipc.ServiceClient;
import ipc.ServiceConnector;
import app.logging.LogFacade;

public final class PrinterIpc {

    public static final PrinterIpc instance = new PrinterIpc();

    private PrinterIpc() {
    }

    public final ServiceClient bindPrinterService(final Context context) {
        // A null context fails here with a NullPointerException, before any logging or binding.
        Intrinsics.checkNotNull(context, "context");
        String VERSION = "1.1.0";
        String BUILD_TYPE = "release";
        LogFacade.rootTree.tag("PEPIPC").logInfo("pl.pep.ipc.printer, version: " + VERSION + ",  type: " + BUILD_TYPE);
        return ServiceConnector.INSTANCE.connect(context, "pl.pep.mngapp" , "pl.pep.mngapp.aidl.TerminalManagementApiService", "pl.pep.ipc.printer");
    }
}
