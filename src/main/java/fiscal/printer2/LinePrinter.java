/*
 * Declares three callbacks: two show a message, and one returns a yes/no answer.
 */
package fiscal.printer2;

public interface LinePrinter {
    void showMessage(String str);

    void showFlaggedMessage(String str, boolean styled);

    boolean confirm(String str);
}
