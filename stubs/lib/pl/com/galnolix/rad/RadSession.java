package pl.com.galnolix.rad;

import android.app.Activity;

/**
 * Stand-in for a session of the remote administration (RAD) service library (not in the first
 * commit, not rebuilt): its controller takes the screen it runs on and returns from start at once,
 * as no administration server is connected.
 */
public class RadSession {

    public final Controller controller = new Controller();

    public static class Controller {
        private Activity activity;

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void start(int mode) {
        }
    }
}
