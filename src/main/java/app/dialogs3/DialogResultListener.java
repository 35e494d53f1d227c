/*
 * Callback that pairs a result notification with the dialog cancel callback it inherits.
 */
package app.dialogs3;

import android.content.DialogInterface;

public interface DialogResultListener extends DialogInterface.OnCancelListener {
    public void onResult();
}
