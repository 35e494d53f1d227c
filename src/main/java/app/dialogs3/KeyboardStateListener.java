/*
 * Callbacks for the soft keyboard being shown, hidden or changed.
 */
package app.dialogs3;

public interface KeyboardStateListener {
    public void onKeyboardShown();
    public void onKeyboardHidden();
    public void onKeyboardChanged();
}
