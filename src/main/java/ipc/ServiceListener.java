package ipc;

import android.os.IBinder;

/**
 * What a ServiceClient tells its user about the bound PEP service: the service's binder once it is
 * connected, and the loss of it (the service went away, or the client disconnected).
 */
public interface ServiceListener {
    void onServiceConnected(IBinder service);

    void onServiceDisconnected();
}
