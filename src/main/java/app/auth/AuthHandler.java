package app.auth;

import android.app.Activity;
import android.content.DialogInterface;
import java.util.logging.Level;

import app.catalog.CodeItemList;
import app.catalog.CustomerList;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Checks the logged-in operator's privileges against the operator profile.
 *
 * AVAILABLE lets the operator go on, UNAVAILABLE refuses, AUTHORIZATION asks for the password (or
 * card) of another operator whose profile grants the privilege (through the Authorizer the
 * screens register). With nobody logged in, every
 * privilege needs such an authorization. Setting Basic/SecurityDisabled turns the checks off.
 */
public class AuthHandler
{
  /** What a profile allows for one privilege (stored by constant name). */
  public enum AuthStatus
  {
    AVAILABLE, AUTHORIZATION, UNAVAILABLE
  }

  private final TAppAndroPos app;

  public AuthHandler(TAppAndroPos app) {
    this.app = app;
  }

  /** Service mode: every privilege is available (switched by the service key sequence). */
  private volatile boolean authorized = false;

  public boolean isAvailable() {
    return authorized;
  }

  public void setAuthorized(boolean authorized) {
    this.authorized = authorized;
  }

  /** True when the privilege and password checks are turned off. */
  public boolean isSecurityDisabled() {
    return AppContext.getSettings().readBooleanOr("Basic", "SecurityDisabled", false);
  }

  public boolean isPasswordCheckDisabled() {
    return isSecurityDisabled();
  }

  /** Status of the privilege for the logged-in operator. */
  public AuthStatus getStatus(Permission permission) {
    if (authorized || isSecurityDisabled()) {
      return AuthStatus.AVAILABLE;
    }
    Operator operator = app.getOperator();
    if (operator == null) {
      return AuthStatus.AUTHORIZATION;
    }
    OperatorProfile profile = findProfile(operator.getProfileId());
    return profile == null ? AuthStatus.UNAVAILABLE : profile.getPermission(permission);
  }

  private OperatorProfile findProfile(int profileId) {
    try {
      CodeItemList profiles = app.getDatabase2().getOperatorProfiles();
      return profiles == null ? null : profiles.findById(profileId);
    } catch (Exception ex) {
      AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd odczytu profilu operatora", ex);
      return null;
    }
  }

  /**
   * Tells the callback whether the operator may use the privilege, asking for an authorizing
   * operator's password first when the profile says so.
   */
  public void checkPermission(final Permission permission, final Activity activity, final AuthCallback callback) {
    AuthStatus status = getStatus(permission);
    switch (status) {
      case AVAILABLE:
        answer(callback, true);
        break;
      case AUTHORIZATION:
        askAuthorization(permission, activity, callback);
        break;
      default:
        answer(callback, false);
        break;
    }
  }

  public void requestPermission(Permission permission, Activity activity, AuthCallback callback) {
    checkPermission(permission, activity, callback);
  }

  public void requestAccess(Permission permission, Activity activity, AuthCallback callback) {
    checkPermission(permission, activity, callback);
  }

  public void authorize(Permission permission, Activity activity, AuthCallback callback) {
    checkPermission(permission, activity, callback);
  }

  public void request(Permission permission, Activity activity, AuthCallback callback) {
    checkPermission(permission, activity, callback);
  }

  public void requestConfirmation(Permission permission, Activity activity, AuthCallback callback) {
    checkPermission(permission, activity, callback);
  }

  private static void answer(AuthCallback callback, boolean result) {
    if (callback != null) {
      callback.onResult(result);
    }
  }

  /**
   * Asks another operator to authorize (password or card). The screens register the dialog that
   * asks (setAuthorizer); without one, nobody can authorize and the privilege is refused.
   */
  private void askAuthorization(Permission permission, Activity activity, AuthCallback callback) {
    Authorizer asker = authorizer;
    if (asker == null || activity == null) {
      answer(callback, false);
      return;
    }
    asker.authorize(this, permission, activity, callback);
  }

  /** Shows the authorization prompt; answers true only for an operator that findAuthorizer accepts. */
  public interface Authorizer
  {
    void authorize(AuthHandler handler, Permission permission, Activity activity, AuthCallback callback);
  }

  private volatile Authorizer authorizer = null;

  public void setAuthorizer(Authorizer authorizer) {
    this.authorizer = authorizer;
  }

  /** An active operator with that password (or card code) whose profile grants the privilege. */
  public Operator findAuthorizer(Permission permission, String credential, boolean card) {
    if (credential == null || credential.length() == 0) {
      return null;
    }
    try {
      CustomerList operators = app.getDatabase2().getOperators(false, true, false);
      for (int i = 0; i < operators.size(); ++i) {
        Operator op = operators.get(i);
        boolean match = card
            ? credential.equals(op.getIdCardCode())
            : credential.equals(op.getPlainPassword());
        if (match && op.isActive()) {
          OperatorProfile profile = findProfile(op.getProfileId());
          if (profile != null && profile.getPermission(permission) == AuthStatus.AVAILABLE) {
            return op;
          }
        }
      }
    } catch (Exception ex) {
      AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd autoryzacji operatora", ex);
    }
    return null;
  }

  /**
   * Tells the operator that the privilege is missing. The listener, when given, hears when the
   * message is closed; the text, when given, says what was refused.
   */
  public void showAccessDenied(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    String message = activity.getString(R.string.appctx_accessDenied, permission.getLabel());
    if (text != null && text.length() != 0) {
      message = message + "\n" + text;
    }
    AppContext.getAlertService().showErrorCancellable( activity
                                                      , activity.getString(R.string.alertUi_error)
                                                      , message
                                                      , canceller);
  }

  public void requestAuthorization(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    showAccessDenied(permission, activity, text, canceller);
  }

  public void notifyDenied(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    showAccessDenied(permission, activity, text, canceller);
  }

  public void showDenied(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    showAccessDenied(permission, activity, text, canceller);
  }

  public void reportDenied(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    showAccessDenied(permission, activity, text, canceller);
  }

  public void reportAccessDenied(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    showAccessDenied(permission, activity, text, canceller);
  }

  public void showPermissionDenied(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    showAccessDenied(permission, activity, text, canceller);
  }

  public void recordRejection(Permission permission, Activity activity, String text, DialogInterface.OnCancelListener canceller) {
    showAccessDenied(permission, activity, text, canceller);
  }
}
