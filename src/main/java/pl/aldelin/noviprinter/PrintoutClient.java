/*
 * Keeps an Android bound-service connection to a print service and prints the raster fragments it
 * pushes through a callback. start creates two handler threads, one for connection upkeep and one
 * for printing, then binds; onServiceConnected links a death recipient, registers the callback and
 * starts a heartbeat that pings the binder every 5 seconds. Disconnection, binder death, a failed
 * link, a failed ping and a failed bind all lead to scheduleReconnect, which tears down and
 * rebinds after 2 seconds. stop removes pending work, releases the binding and quits both threads.
 */
package pl.aldelin.noviprinter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import device.callback.IsdfCallback;
import device.callback.IsdfService;
import app.printer.escpos.EscPosPrinterView;

/**
 * Klient usługi druku SDF (AIDL): odbiera z usługi fragmenty rastra wydruku,
 * przekazuje je do drukarki i pilnuje połączenia (heartbeat, ponowne łączenie).
 */
public class PrintoutClient {

    private static final String TAG = "SdfPrintoutClient";

    /** Pakiety usługi SDF sprawdzane po kolei przy łączeniu. */
    private static final String[] servicePackages = {
            "pl.aldelin.sdf64",
    };

    /**
     * Volatile because the main-thread connection callbacks, the binder-death callback and the
     * watchdog thread all read or write these.
     */
    private volatile IsdfService service = null;
    private volatile IBinder binder = null;
    /**
     * True while a rebind is queued; scheduleReconnect checks it so at most one rebind is pending,
     * and rebind clears it before binding so a failed bind can queue the next attempt.
     */
    private volatile boolean reconnecting = false;

    private ServiceConnection connection;
    /**
     * The same callback object is reused across reconnects, which lets onServiceConnected
     * unregister it before registering so it is not held twice.
     */
    private final IsdfCallback.CallbackStub callback = new IsdfCallback.CallbackStub() {
        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void onReceipt(int op, int part, int totalparts, int graphw, int graphh, String iface, String url, byte[] graph) {
            // printHandler is null before start and after stop, so fragments arriving then are
            // dropped.
            if (printHandler == null) return;

            // Posting to the single print thread keeps fragments in arrival order and returns the
            // binder thread at once.
            printHandler.post(new Runnable() {
                @Override
                public void run() {
                    printFragment(op, part, totalparts, graphw, graphh, graph);
                }
            });
        }

        @Override
        public boolean onPrint(int op, String iface, String url, String params, String printer) {
            return true;
        }

        @Override
        public void onStatus(String whatsthis, String status, int code) {
        }

        @Override
        public boolean onEvent(String whatsthis, int code, String status, String info) {
            return true;
        }
    };

    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.w(TAG, "binderDied -> reconnect");
            scheduleReconnect();
        }
    };

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            boolean alive = false;
            // Copied to a local so the null check and the ping use the same binder even if rebind
            // clears the field meanwhile.
            IBinder b = binder;
            try {
                // A failed ping, a dead binder, a missing service or any exception all count as
                // dead.
                if (service != null && b != null && b.isBinderAlive() && b.pingBinder())
                    alive = true;
            } catch (Exception ignored) {
            }
            if (!alive) {
                Log.w(TAG, "heartbeat: po\u0142\u0105czenie martwe -> reconnect");
                scheduleReconnect();
            } else if (watchdogHandler != null) {
                // Re-posts itself only while the link is alive; once it schedules a reconnect the
                // chain ends until the next successful connection starts a new one.
                watchdogHandler.postDelayed(this, 5000L);
            }
        }
    };

    private HandlerThread watchdogThread;
    private Handler watchdogHandler;
    private HandlerThread printThread;
    private Handler printHandler;
    private final Context appContext;

    public PrintoutClient(Context context) {
        this.appContext = context.getApplicationContext();
    }

    private void bind() {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IsdfService.IsdfServiceStub.asInterface(binder);
                PrintoutClient.this.binder = binder;
                try {
                    // A RemoteException here means the remote process has already died, so the
                    // method stops before registering and queues a rebind.
                    binder.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    Log.w(TAG, "linkToDeath failed: " + e.getMessage());
                    scheduleReconnect();
                    return;
                }
                try {
                    // Unregistering first, with failures ignored when nothing is registered, keeps
                    // a repeated connection from registering the callback twice.
                    service.unregisterCallback(callback);
                } catch (Exception ignored) {
                }
                try {
                    service.registerCallback(callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "registerCallback: " + e.getMessage());
                }
                reconnecting = false;
                // Startujemy heartbeat dopiero tu - połączenie jest gotowe.
                // start() i rebind() nie muszą ręcznie uruchamiać watchdoga.
                if (watchdogHandler != null) {
                    // Removing any queued heartbeat first keeps a single chain running even if
                    // this callback fires again.
                    watchdogHandler.removeCallbacks(heartbeat);
                    watchdogHandler.postDelayed(heartbeat, 5000L);
                }
                Log.i(TAG, "Po\u0142\u0105czono z us\u0142ug\u0105 SDF");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only service is cleared here; binder and the death link stay until rebind
                // releases them.
                service = null;
                Log.w(TAG, "onServiceDisconnected -> reconnect");
                scheduleReconnect();
            }
        };

        // Candidate packages are tried in order until one binds; after a failed bindService the
        // connection is still unbound before the next attempt, as Android expects.
        boolean connected = false;
        for (String pkg : servicePackages) {
            Intent intent = new Intent("com.example.aidl_service");
            intent.setComponent(new ComponentName(pkg,
                    "pl.aldelin.hdsoft.AidlServerService"));
            try {
                connected = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.e(TAG, "bindService(" + pkg + "): " + e.getMessage());
                connected = false;
            }
            Log.i(TAG, "bindService(" + pkg + ") wynik: " + connected);
            if (connected) break;
            try {
                appContext.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
        // With no package bound, connection is dropped so rebind and stop skip unbinding, and a
        // retry follows in 2 seconds provided the watchdog thread exists.
        if (!connected) {
            connection = null;
            scheduleReconnect();
        }
    }

    /**
     * Drukuje jeden fragment rastra otrzymany z usługi. Szerokość wiersza to 53 bajty,
     * a gdy długość danych się przez nią nie dzieli - graphw. Po ostatnim fragmencie
     * kończy wydruk.
     */
    private void printFragment(int op, int part, int totalparts, int graphw, int graphh, byte[] graph) {
        // With no printer session the fragment is dropped before the cut check, so a missing final
        // part also means no cut.
        EscPosPrinterView pman = PrinterSession.getManager();
        if (pman == null) {
            Log.w(TAG, "Drukarka niegotowa - pomijam fragment part=" + part);
            return;
        }
        try {
            if (graph != null && graph.length > 0) {
                int recordSize = 53;
                // For example, 5300 bytes print as 100 rows of 53 bytes; 4800 bytes with graphw 48
                // fall back to 100 rows of 48; 4800 bytes with graphw 0 print nothing.
                if (graph.length % recordSize != 0) {
                    // Fallback: użyj graphw jako szerokości wiersza
                    if (graphw > 0 && graph.length % graphw == 0) {
                        recordSize = graphw;
                    } else {
                        Log.w(TAG, "Nietypowy raster: dataLen=" + graph.length
                                + " nie dzieli si\u0119 przez 53 ani graphLen=" + graphw + " - pomijam");
                        recordSize = 0;
                    }
                }
                if (recordSize > 0) {
                    int heightPx = graph.length / recordSize;
                    if (heightPx > 0) {
                        // recordSize is passed as the row width in bytes and heightPx as the
                        // number of rows.
                        pman.printImage(recordSize, heightPx, graph);
                    }
                }
            }
            // Parts are zero-based, so with totalparts 3 the cut follows part 2; totalparts 0 cuts
            // on every fragment. The cut also runs when the fragment carried no image data.
            if (part == totalparts - 1 || totalparts == 0) {
                pman.cutPaper(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "handlePrintout: " + e.getMessage());
        }
    }

    /**
     * Releases the callback registration, death link and binding, ignoring failures since the
     * remote side may already be gone, then binds from scratch with reconnecting cleared.
     */
    private void rebind() {
        if (service != null) {
            try {
                service.unregisterCallback(callback);
            } catch (Exception ignored) {
            }
        }
        if (binder != null) {
            try {
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Exception ignored) {
            }
            binder = null;
        }
        if (connection != null) {
            try {
                appContext.unbindService(connection);
            } catch (Exception ignored) {
            }
            connection = null;
        }
        service = null;
        reconnecting = false;
        bind();
    }

    /** Planuje ponowne połączenie za 2 s; kolejne wywołania są pomijane, dopóki ono oczekuje. */
    private void scheduleReconnect() {
        // Without the watchdog thread, as before start or after stop, nothing is queued, so no
        // reconnect happens once stop has run.
        if (watchdogHandler == null || reconnecting) return;
        reconnecting = true;
        // The heartbeat is stopped so it cannot fire during teardown; the next successful
        // connection restarts it.
        watchdogHandler.removeCallbacks(heartbeat);
        watchdogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rebind();
            }
        }, 2000L);
    }

    /** Rozpoczyna nasłuchiwanie usługi druku. Bezpieczne przy wielokrotnym wywołaniu. */
    public void start() {
        // Each thread is created only when absent, so repeated calls reuse the running threads and
        // handlers.
        if (watchdogThread == null) {
            watchdogThread = new HandlerThread("SdfAidlWatchdog");
            watchdogThread.start();
            watchdogHandler = new Handler(watchdogThread.getLooper());
            // Heartbeat startuje dopiero w onServiceConnected - nie tu.
        }
        if (printThread == null) {
            printThread = new HandlerThread("SdfPrintout");
            printThread.start();
            printHandler = new Handler(printThread.getLooper());
        }
        // Returns without binding when a service is already connected.
        if (service != null) return;
        bind();
    }

    /** Zatrzymuje nasłuchiwanie, odpina callback i zamyka wątki. */
    public void stop() {
        // Clearing the whole watchdog queue first drops the heartbeat and any pending rebind, so
        // nothing reconnects during teardown.
        if (watchdogHandler != null) watchdogHandler.removeCallbacksAndMessages(null);
        if (service != null) {
            try {
                service.unregisterCallback(callback);
            } catch (Exception ignored) {
            }
        }
        if (binder != null) {
            try {
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Exception ignored) {
            }
            binder = null;
        }
        if (connection != null) {
            try {
                appContext.unbindService(connection);
            } catch (Exception ignored) {
            }
            connection = null;
        }
        service = null;
        reconnecting = false;

        // quitSafely lets messages already due finish; nulling the handlers makes later callbacks
        // and reconnect requests return early.
        if (watchdogThread != null) {
            watchdogThread.quitSafely();
            watchdogThread = null;
            watchdogHandler = null;
        }
        if (printThread != null) {
            printThread.quitSafely();
            printThread = null;
            printHandler = null;
        }
    }
}
