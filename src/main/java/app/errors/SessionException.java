/*
 * Checked exception with no members, declared by two ServerSession fetch methods.
 */
package app.errors;

public class SessionException extends java.lang.Exception {
}
