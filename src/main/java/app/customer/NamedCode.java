/*
 * Anything identified by a name; CardCodeEntry returns its key.
 */
package app.customer;

public interface NamedCode {
  String getName();
}
