/*
 * Screen shown while a RAD session runs. If the application's RAD service is active, a worker
 * thread gives this activity to the session controller, calls start(0) and then finishes the
 * screen. Otherwise it shows a warning and enables cancel at once. Back and the cancel button
 * close the screen only while cancel is enabled, which onResume does after 5 seconds unless the
 * screen was paused in the meantime.
 */
package pl.com.galnolix.android.andropos.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.ui.AppContext;
import pl.com.galnolix.rad.RadSession;
import pl.com.galnolix.rad.RadService.ServiceState;

public class ActivityRad extends ActivityBase2 {
    /**
     * Its enabled state decides whether back closes the screen.
     */
    private Button cancelButton = null;
    /**
     * Set by onPause and cleared by onResume, so while paused the delayed callback in onResume
     * does not enable the cancel button.
     */
    private boolean paused = false;

    @Override
    public void onBackPressed() {
        //sprawdam czy przycisk anuluj jest wlaczony
        if (cancelButton.isEnabled()) {
            super.onBackPressed();
        }
    }

    public void onBtnCancel(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rad_activity_background);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        if (TAppAndroPos.getInstance().getRadServiceState() == ServiceState.rs_Active) {
            //Service Istnieje i jest gotowy do pracy
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TAppAndroPos app = TAppAndroPos.getInstance();
                        //Uzyskaj obiekt sesji RAD
                        RadSession session = app.getRadSession();
                        session.controller.setActivity(ActivityRad.this);
                        // start(0) runs on the worker thread, and finish is reached only if it
                        // returns normally; any Throwable is logged so the thread ends without
                        // crashing.
                        session.controller.start(0);
                        finish();
                    } catch (Throwable t) {
                        TAppAndroPos.getLogger().log(Level.WARNING, "Błąd w ActivityRad.onCreate..run()", t);
                    }

                }
            }).start();
        } else {
            AppContext.getDialogs()
                    .showWarning(this, R.string.rad_notInitialized);
            cancelButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        //odblokuj przycisk anuluj po 5 s, jesli w miedzyczasie nie bylo pauzy
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    cancelButton.setEnabled(true);
                }
            }
        }, 5000);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
