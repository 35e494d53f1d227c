package ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A binding to one interface of the PEP service (Context.bindService). The binder arrives
 * asynchronously on the main thread through the listener set with setListener.
 */
public final class ServiceClient {
    private final Context context;
    private final Intent intent;
    private ServiceListener listener;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceListener current = listener;
            if (current != null) {
                current.onServiceConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceListener current = listener;
            if (current != null) {
                current.onServiceDisconnected();
            }
        }
    };

    ServiceClient(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void setListener(ServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Asks the system to bind the service; when it can't be found or bound, nothing is reported.
     */
    public void connect() {
        if (!bound) {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds; the system sends no disconnect for an unbind of our own, so the listener is told
     * here.
     */
    public void disconnect() {
        if (bound) {
            bound = false;
            context.unbindService(connection);
            connection.onServiceDisconnected(intent.getComponent());
        }
    }

    /**
     * Drops the listener: nothing more is reported to it.
     */
    public void release() {
        listener = null;
    }
}
