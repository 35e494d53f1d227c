package ipc;

import android.content.Context;
import android.content.Intent;

/**
 * Makes the clients of the PEP terminal-management app's bound service: one service class in one
 * package, which hands out each interface (payment, printer, barcode scanner) by the action of the
 * bind intent.
 */
public final class ServiceConnector {
    public static final ServiceConnector INSTANCE = new ServiceConnector();

    private ServiceConnector() {
    }

    /**
     * Returns a client for the given service and interface action; nothing is bound until the
     * client's connect().
     */
    public ServiceClient connect(Context context, String packageName, String serviceClassName, String action) {
        Intent intent = new Intent(action);
        intent.setClassName(packageName, serviceClassName);
        return new ServiceClient(context, intent);
    }
}
