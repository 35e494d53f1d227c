/*
 * Signals a failed transaction and keeps its end response. The message is a fixed cancellation
 * text when aborted is true, otherwise the description of the response's result.
 */
package app.terminal.response;

class TransactionAbortedException extends Exception{

    TransactionAbortedException( TransactionEndResponse _transaction, boolean aborted ){
        super( aborted ?
                "Transakcja unieważniona" :
                _transaction.result.getDescription()
        );
        transaction = _transaction;
    }

    TransactionEndResponse getTransaction(){
        return transaction;
    }

    private final TransactionEndResponse transaction;
}
