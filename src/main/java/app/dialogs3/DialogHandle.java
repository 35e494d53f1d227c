/*
 * Wraps any object as a DialogInterface whose cancel and dismiss do nothing; getTarget returns the
 * wrapped object.
 */
package app.dialogs3;

import android.content.DialogInterface;

public class DialogHandle  implements DialogInterface {
    private final Object target;

    public DialogHandle(Object target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void dismiss() {
    }
}
