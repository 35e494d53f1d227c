/*
 * Supplies successive split totals, and lets the caller set the split timeout in milliseconds.
 */
package app.loyalty;

public interface SplitSource {
    Totals nextSplit() throws RuleException;

    void setSplitTimeout(long millis) throws RuleException;
}
