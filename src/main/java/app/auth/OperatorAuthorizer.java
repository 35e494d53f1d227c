/*
 * Shows the login screen's password dialog as the authorization prompt and turns its outcome into
 * a single AuthCallback answer. The answer is true once a password or card is accepted, and false
 * when the dialog is cancelled first.
 */
package app.auth;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import pl.com.galnolix.android.andropos.activities.PasswordDialog;

/**
 * The authorization prompt: the password dialog of the login screen, accepting the password or
 * card of an active operator whose profile grants the privilege. Register it once with
 * TAppAndroPos.getInstance().getAuthHandler().setAuthorizer(new OperatorAuthorizer()).
 */
public class OperatorAuthorizer
  implements AuthHandler.Authorizer
{
  @Override
  public void authorize( final AuthHandler handler
                       , final Permission permission
                       , final Activity activity
                       , final AuthCallback callback)
  {
    // The dialog needs a fragment manager, so any other kind of activity is refused at once.
    if (!(activity instanceof FragmentActivity)) {
      callback.onResult(false);
      return;
    }
    // A one-element array lets the inner callbacks set the flag. It keeps a later cancel from
    // answering a second time.
    final boolean[] answered = { false };
    final PasswordDialog.PasswordCallback check = new PasswordDialog.PasswordCallback() {
      @Override
      public int checkPassword(String pwd) {
        return finish(handler.findAuthorizer(permission, pwd, false) != null);
      }

      @Override
      public int checkCard(String code) {
        return finish(handler.findAuthorizer(permission, code, true) != null);
      }

      @Override
      public void cancel() {
        if (!answered[0]) {
          answered[0] = true;
          callback.onResult(false);
        }
      }

      private int finish(boolean ok) {
        if (ok && !answered[0]) {
          answered[0] = true;
          callback.onResult(true);
        }
        // The dialog gets 1 for an accepted credential and 0 otherwise. A rejected credential
        // sends no answer to the callback.
        return ok ? 1 : 0;
      }
    };
    // Fragment transactions must run on the UI thread, whatever thread called authorize.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new PasswordDialog(true, check)
            .show(((FragmentActivity) activity).getSupportFragmentManager(), "authorization");
      }
    });
  }
}
