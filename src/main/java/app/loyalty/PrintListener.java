/*
 * Receives print messages and errors, and asks for a confirmation answered no, yes or a third
 * option.
 */
package app.loyalty;

public interface PrintListener {
    public static enum ConfirmResult {
        NO,YES,OPTION1;
    };

    public void onPrint(String title, String message);

    public void onError(String title, String message);

    public ConfirmResult onConfirm(String title, String message);
}
