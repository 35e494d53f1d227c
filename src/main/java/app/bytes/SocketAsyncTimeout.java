/*
 * Binds a timeout to one socket: on expiry, timedOut closes the socket, and newTimeoutException
 * builds the SocketTimeoutException that callers see.
 */
package app.bytes;

import app.collections.Preconditions;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

final class SocketAsyncTimeout extends AsyncTimeout {
    private final Logger logger;
    private final Socket socket;

    @Override
    protected IOException newTimeoutException(IOException cause) {
        SocketTimeoutException ioe = new SocketTimeoutException("timeout");
        // The cause is chained only when one is given; a null cause leaves a bare timeout
        // exception.
        if (cause != null) {
            ioe.initCause((Throwable)cause);
        }

        return (IOException)ioe;
    }

    @Override
    protected void timedOut() {
        try {
            try {
                this.socket.close();
            } catch (Exception e) {
                this.logger.log(Level.WARNING, "Failed to close timed out socket " + this.socket, (Throwable)e);
            } catch (AssertionError e) {
                // Only an AssertionError that SocketErrors.isAndroidGetsocknameError recognizes is
                // logged and swallowed; any other is rethrown.
                if (!SocketErrors.isAndroidGetsocknameError(e)) {
                    throw (Throwable)e;
                }

                this.logger.log(Level.WARNING, "Failed to close timed out socket " + this.socket, (Throwable)e);
            }

        } catch (Throwable thrown) {
            // Rethrows the throwable unchanged through sneakyThrow, since timedOut declares no
            // checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public SocketAsyncTimeout(Socket socket) {
        super();
        Preconditions.checkNotNull(socket, "socket");
        this.socket = socket;
        // Close failures are logged under the okio.Okio logger name.
        this.logger = Logger.getLogger("okio.Okio");
    }
}
