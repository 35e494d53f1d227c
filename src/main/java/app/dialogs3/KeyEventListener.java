/*
 * Single-method callback that takes a key code and its event and returns a boolean.
 */
package app.dialogs3;

import android.view.KeyEvent;

public interface KeyEventListener {
    public abstract boolean onKey2(int keyCode, KeyEvent event);
}
