package pl.com.galnolix.android.andropos.dialogs;

import android.content.DialogInterface;

/**
 * Cancel listener that an edit dialog hands to the message box it opens over itself. Cancelling
 * the message box only returns to the owner, which stays open (the owner is kept so the box can be
 * traced back to the dialog that opened it).
 */
public class DialogCallback
  implements DialogInterface.OnCancelListener
{
  private final Object owner;

  public DialogCallback(Object owner) {
    this.owner = owner;
  }

  public Object getOwner() {
    return owner;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // nothing to do: the owner dialog stays on screen
  }
}
