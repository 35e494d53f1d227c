/*
 * Adapts a channel into a printer session. open, send, close and release delegate to the channel.
 * Resource errors from open and send are rethrown as printer failures with fixed messages, and
 * release drops its errors. setListener installs an error reporter on the channel that forwards
 * each message to the current listener and passes the listener's reply to the channel's error
 * handler.
 */
package fiscal.printer;

import app.connection.Channel2;
import app.connection.ResourceException;
import app.db.result.Struct;
import fiscal.printer2.DeviceListener;
import fiscal.printer2.PrinterFailure;
import fiscal.printer2.PrinterSession;
import resource.protocol.ErrorReporter;

class RemoteFiscalConnection implements PrinterSession {
    private Channel2 connection;
    /**
     * The reporter reads this field on each report instead of capturing the argument, so the
     * listener set most recently receives the messages.
     */
    private DeviceListener listener = null;

    public RemoteFiscalConnection(Channel2 connection) {
        this.connection = connection;
    }

    @Override
    public void open() throws PrinterFailure {
        try {
            connection.open();
        } catch (ResourceException e) {
            throw new PrinterFailure("[FPRemoteConnection:lock]Błąd blokady zasobu", e);
        }
    }

    @Override
    public Struct send(Struct packet) throws PrinterFailure {
        try {
            return connection.transmit(packet);
        } catch (ResourceException e) {
            throw new PrinterFailure("[FPRemoteConnection:sendAndReceive]Błąd przy wykonywaniu rozkazu", e);
        }
    }

    @Override
    public void setListener(final DeviceListener listener) {
        this.listener = listener;

        connection.setHandler(new ErrorReporter() {
            @Override
            public void report(String message, final ErrorHandler errorHandler) {
                // With a null listener the message is dropped, and errorHandler.handle is never
                // called for it.
                if(RemoteFiscalConnection.this.listener != null) {
                    RemoteFiscalConnection.this.listener.onMessage(message, new DeviceListener.MessageCallback() {
                        @Override
                        public void reply(String message) {
                            errorHandler.handle(message);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void close() {
        connection.close();
    }

    @Override
    public void release() {
        try {
            connection.release();
        } catch (ResourceException ignored) {

        }
    }
}
