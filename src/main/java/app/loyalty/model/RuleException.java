/*
 * A checked exception that carries only a message string.
 */
package app.loyalty.model;

public class RuleException extends Exception {
    public RuleException(String error) {
        super(error);
    }
}
