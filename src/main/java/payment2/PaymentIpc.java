/*
 * Singleton that rejects a null context, logs its tag and version line, then delegates to
 * ServiceConnector with a package name, a service class name and an identifier, returning the
 * resulting ServiceClient.
 */
package payment2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import ipc.ServiceClient;
import ipc.ServiceConnector;

import app.logging.LogFacade;

public final class PaymentIpc {

    public static final PaymentIpc INSTANCE = new PaymentIpc();

    private PaymentIpc() {
    }

    public ServiceClient connect(Context context) {
        Intrinsics.checkNotNull(context, "context");
        LogFacade.rootTree.tag("PEPIPC").logInfo("pl.pep.ipc.payment , version: 1.1.1, type:  release");
        return ServiceConnector.INSTANCE.connect(context, "pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService", "pl.pep.ipc.payment");
    }
}
