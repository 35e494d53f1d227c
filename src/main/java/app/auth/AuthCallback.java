package app.auth;

/**
 * Answer of a permission check: true when the operator (or an authorizing supervisor) may go on.
 */
public interface AuthCallback {
  void onResult(boolean authorized);
}
