package app.auth;

/**
 * Checks the logged-in operator's privileges against the operator profile.
 */
public class AuthHandler
{
  /** What a profile allows for one privilege (stored by constant name). */
  public enum AuthStatus
  {
    AVAILABLE, AUTHORIZATION, UNAVAILABLE
  }
}
