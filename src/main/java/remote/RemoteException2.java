/*
 * Checked exception raised by both transfer clients; the two-argument form keeps the underlying
 * failure as its cause.
 */
package remote;

/**
 * Wyjątek opakowujący błędy klientów SFTP/FTPS.
 * 
 */
public class RemoteException2 extends Exception {
   
    public RemoteException2(String message) {
        super(message);
    }
    
    public RemoteException2(String message, Throwable cause) {
        super(message, cause);
    }
}
