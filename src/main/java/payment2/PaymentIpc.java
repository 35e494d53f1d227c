package payment2;

import android.content.Context;

import app.collections.Document2;

import ipc.ServiceClient;
import ipc.ServiceConnector;

import logging.Logs;

public final class PaymentIpc {

    public static final PaymentIpc INSTANCE = new PaymentIpc();

    private PaymentIpc() {
    }

    public ServiceClient connect(Context context) {
        Document2.checkNotNull(context, "context");
        Logs.INSTANCE.tag("PEPIPC").log("pl.pep.ipc.payment , version: 1.1.1, type:  release");
        return ServiceConnector.INSTANCE.connect(context, "pl.pep.mngapp", "pl.pep.mngapp.aidl.TerminalManagementApiService", "pl.pep.ipc.payment");
    }
}
