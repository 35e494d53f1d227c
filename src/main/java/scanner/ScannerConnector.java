/*
 * Singleton whose connect logs an info line tagged PEPIPC, then asks ServiceConnector to connect
 * to a fixed package, service class and interface name, returning the resulting ServiceClient.
 */
package scanner;

import android.content.Context;
import ipc.ServiceClient;
import ipc.ServiceConnector;
import app.logging.LogFacade;

public final class ScannerConnector {
    public static final ScannerConnector INSTANCE = new ScannerConnector();

    private ScannerConnector() {
    }

    public final ServiceClient connect(Context context)
    {
        LogFacade.rootTree.tag("PEPIPC").logInfo("pl.pep.ipc.barcode-scanner, version: 1.1.0-v1-cfd36da,  type: release");
        return ServiceConnector.INSTANCE.connect(context, "pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService", "pl.pep.ipc.barcode.scanner");
    }


}
