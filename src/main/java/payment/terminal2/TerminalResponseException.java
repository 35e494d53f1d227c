/*
 * Checked exception keeping a TransactionResponse; its message is that response's result
 * description, taken once at construction.
 */
package payment.terminal2;

/**
 * TerminalResponseException.
 */
class TerminalResponseException extends Exception {
    private final TransactionResponse response;

    TerminalResponseException(TransactionResponse response) {
        super(response.result.getDescription());
        this.response = response;
    }

    TransactionResponse getResponse() {
        return response;
    }
}
