/*
 * Keeps a list of keyboard listeners without duplicates and tells each one, in the order they were
 * added, that the keyboard was shown or hidden; reset and clear both empty the list.
 */
package app.dialogs3;

import java.util.ArrayList;

public class KeyboardNotifier {

    private final ArrayList<KeyboardStateListener> listeners = new ArrayList<>();

    public void reset() {
        clear();
    }

    public void notifyKeyboardState(boolean keybshown) {
        if (keybshown) {
            for (KeyboardStateListener listener : listeners) {
                listener.onKeyboardShown();
            }
        } else {
            for (KeyboardStateListener listener : listeners) {
                listener.onKeyboardHidden();
            }
        }
    }

    public void addListener(KeyboardStateListener listener) {
        // contains compares with equals, so a listener equal to one already held is not added
        // again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void clear() {
        listeners.clear();
    }

    public void removeListener(KeyboardStateListener listener) {
        listeners.remove(listener);
    }

}
