/*
 * Checks once a second on a background thread whether the soft keyboard is showing and reports
 * shown or hidden to the callback registered most recently. Callbacks form a stack: register
 * pushes one and starts the thread if none is running, unregister removes a callback from anywhere
 * in the stack, and reset clears everything and stops polling. Callbacks run on that thread, not
 * the UI thread, and fire every second, not only when the state changes.
 */
package app.dialogs3;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import java.util.Stack;

import app.util.AndroidUtils;
import fiscal.text.StringUtils;

public class SoftKeyboardWatcher {

    private KeyboardCallback callback;
    private Stack<KeyboardCallback> callbacks = new Stack<>();
    private Activity activity;
    /**
     * Smallest height gap, in pixels derived from 50 dp, that counts as a keyboard.
     */
    private final int thresholdPx = Math.round(AndroidUtils.dpToPx(50.0F));
    private KeyboardPollThread pollThread = null;

    public SoftKeyboardWatcher() {

    }

    private View getContentView() {
        return activity.findViewById(android.R.id.content);
    }

    public void register(Activity activity, KeyboardCallback callback) {
        if (callback!=null) {
            this.activity = activity;
            callbacks.push(callback);
            startPolling();
        }
    }

    public void reset() {
        activity = null;
        callback = null;
        callbacks.clear();
        stopPolling();
    }

    private void startPolling() {
        if (pollThread==null) {
            pollThread = new KeyboardPollThread();
            pollThread.start();
        }
    }

    private void stopPolling() {
        if (pollThread!=null) {
            // The thread sees the flag at its next loop check, which can be up to a second later.
            pollThread.stopped = true;
            pollThread = null;
        }
    }

    public boolean isKeyboardVisible() {
        Rect visibleFrame = new Rect();
        View rootView = getContentView();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        // Root view height minus the visible frame height; for example, with a 100 px threshold,
        // 1800 minus 1000 gives 800, which reports the keyboard as visible.
        return rootView.getHeight() - visibleFrame.height() > thresholdPx;
    }

    public void unregister(KeyboardCallback callback) {
        if (callback!=null)
            callbacks.removeElement(callback);
    }

    public interface KeyboardCallback {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    private class KeyboardPollThread extends Thread {
        boolean stopped;

        KeyboardPollThread() {
            super("SoftKbd");
            stopped = true;
        }

        @Override
        public void run() {
            stopped = false;
            while (activity != null && !stopped) {
                try {
                    StringUtils.sleep(1000);
                    if (!callbacks.isEmpty()) {
                        KeyboardCallback cb = callbacks.peek();
                        if (isKeyboardVisible()) {
                            cb.onKeyboardShown();
                        } else {
                            cb.onKeyboardHidden();
                        }
                    }
                } catch (Throwable e) {
                }
            }
            stopped = true;
        }
    }

}
