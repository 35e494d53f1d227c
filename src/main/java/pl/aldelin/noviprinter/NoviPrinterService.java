/*
 * Runs as a sticky foreground service that sets up the printing pipeline. Each onStartCommand
 * stops any running print loop, creates the printer view and renderer in PrinterSession, and
 * starts CanvasInitializer with the app's files directory. Only its success callback starts
 * ContinuousPrinter and the PrintoutClient, so printing may begin after onStartCommand has
 * returned. The service then posts an ongoing notification and enters the foreground. onDestroy
 * stops the client and the print loop and clears the static started flag that startAction checks.
 */
package pl.aldelin.noviprinter;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import callback.InitCallback;
import driver.CanvasInitializer;
import util.PathUtils;

public class NoviPrinterService extends IntentService {

    private static final int NOTIFICATION_ID = 534;
    /**
     * Static and in memory only; it is set by startAction and by the init success callback, and
     * cleared in onDestroy.
     */
    private static boolean mServiceStarted = false;
    /**
     * Assigned in onStartCommand; createNotificationChannel reads it, so a notification must not
     * be built before then.
     */
    static NotificationManager notificationManager;
    private PrintoutClient sdfClient;
    private Handler handler = new Handler();

    long lastSendMessage = 0;

    public NoviPrinterService() {
        super("NoviPrinterService");
    }

    /**
     * Called only on API 26 and above, where NotificationChannel exists; returns the id it was
     * given so it can be used as the channel id.
     */
    private static String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_HIGH);

        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        return channelId;
    }

    public static void markServiceStart() {
        mServiceStarted = true;
    }

    public static void markServiceStop() {
        mServiceStarted = false;
    }

    public static void startAction(Context context) {
        // The flag is set right after startService, so a second call before the service runs does
        // not start it again.
        if (!mServiceStarted) {
            context.startService(new Intent(context, NoviPrinterService.class));
            mServiceStarted = true;
        }
    }

    boolean prevConnected = false;

    public void sendMessageToActivity(Boolean connected) {

    }

    public void startNotificationListener() {
        new Thread(new Runnable() {
            public void run() {
                Notification notification = ShowNotification();
            }
        }).start();
    }

    public Notification ShowNotification() {
        // Below API 26 a fixed channel id is used, and the compat builder receives nothing but
        // that id.
        String channelId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? createNotificationChannel("NoviPrinter service", "printer process")
                : "noviprn_channel_01";


        Intent notificationIntent = new Intent(this, NoviPrinterService.class);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder b = new Notification.Builder(this, channelId)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setSmallIcon(NotificationIcons.notificationIcon)
                    .setContentTitle("NoviPrinter 1.28")
                    .setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentText("Wydruki przez AIDL...");

            // Called with no arguments, so the notification carries no action buttons.
            b.setActions();

            notification = b.build();

        } else {
            notification = (new NotificationCompat.Builder(this, channelId)).build();
        }

        return notification;
    }

    @Override
    public void onDestroy() {
        // The client is stopped before the print loop; nulling it means a new one is built if the
        // callback runs again.
        if (sdfClient != null) {
            sdfClient.stop();
            sdfClient = null;
        }
        ContinuousPrinter.stop();
        markServiceStop();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        ContinuousPrinter.stop();
        // The view must exist before initRenderer, which attaches the renderer to it.
        PrinterSession.initManager(getApplicationContext(), 0, 48, 0);


        PrinterSession.initRenderer();
        CanvasInitializer.init(0, PathUtils.normalize(getFilesDir().getAbsolutePath() + "/\0"), this, new InitCallback() {
            @Override
            public void onFail() {
                Log.e("Canvas-Init", "fail");
            }

            @Override
            public void onSuccess() {
                Log.e("Canvas-Init", "success");
                ContinuousPrinter.start(NoviPrinterService.this);
                markServiceStart();
                // An existing client is reused when the service is started again.
                if (sdfClient == null) sdfClient = new PrintoutClient(NoviPrinterService.this);
                sdfClient.start();
            }
        });
        // Must be assigned before ShowNotification on the next line, because channel creation uses
        // it.
        notificationManager = (NotificationManager) getApplication().getSystemService(NOTIFICATION_SERVICE);
        startForeground(NOTIFICATION_ID, ShowNotification());
        return START_STICKY;
    }

}
