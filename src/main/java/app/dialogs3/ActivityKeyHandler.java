/*
 * Contract for a handler that receives dispatched key events and supplies an activity.
 */
package app.dialogs3;

import android.app.Activity;
import android.view.KeyEvent;

public interface ActivityKeyHandler {
    public void dispatchKey(int keyCode, KeyEvent event);
    public Activity getActivity2();
}
