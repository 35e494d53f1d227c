/*
 * Abstracts the screen and input layer that a payment session drives. It covers message, status
 * and wait displays, confirmations, validated input requests, and dialogs whose buttons report a
 * ButtonResult. PaymentDevice.createSession receives an implementation, and isCancelRequested lets
 * long operations poll for a user cancel.
 */
package app.tlv;

public interface CardPaymentUi{

    public enum OperatorRole {
        CUSTOMER,
        OPERATOR,
        MANAGER
    }

    public interface MenuItem {

        String getText();

        boolean isEnabled();
    }

    public enum DisplayTarget {
        CASHIER,
        CUSTOMER
    }

    public enum InputType {
        None,
        Alpha,
        Num,
        AlphaNum,
        Password,
        CardData,
        Amount,
        Capital,
        All
    }

    public interface InputValidator {
        boolean isValid();

    }
    public enum DialogType {
        Ok,
        OkCancel,
        YesNo,
        NoYes,
        YesNoCancel,
        Cancel,
        Menu,
        MenuCancel,
        CardData
    }

    public enum ButtonResult {
        Ok,
        Cancel,
        No,
        Yes,
        Reverse,
        NotImplemented,
        Error,
    }

    public String translate(String s);

    public boolean isCancelRequested();

    public void refreshScreen();

    public MenuItem openTerminal(String password);

    public void logError(String m, Exception e);

    public boolean showConfirmation(String question);

    /**
     * Takes the dialog type, its texts, the expected input kind with its min and max, the role the
     * dialog addresses and a validator; the returned DialogButton reports which button closed it
     * and its label.
     */
    DialogButton createPaymentOperation(DialogType dialogType, String name, String message, String action, InputType userData, int min, int max, OperatorRole operator, InputValidator inputValidator);

    void clearScreen();

    void showWaitDialog();

    void hideMessage();

    void hideWaitDialog();

    void showMessage(String message);

    /**
     * The target chooses whether the request is shown on the cashier or the customer display; the
     * validator judges the entered data.
     */
    public boolean requestInput(String message, InputValidator inputValidator, DisplayTarget target);

    public interface DialogButton {

        ButtonResult getResult();

        String getLabel();

    }

    void showStatus(String message);

}
