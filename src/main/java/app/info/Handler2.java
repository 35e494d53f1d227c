/*
 * Callback taking a Quad; apply may fail with CardIssueException.
 */
package app.info;

public interface Handler2 {
    void apply(Quad quad) throws CardIssueException;
}
