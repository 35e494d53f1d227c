/*
 * Shows a progress message, optionally with a button, and dismisses it.
 */
package app.tlv;

public interface ProgressListener{

    public void showMessage(String message, boolean showButton);
    public void dismiss();
}
