package remotefiles;

/**
 * Connection timeouts of a SecureFileClient, in seconds: connectTimeout for opening the control
 * connection, readTimeout for reading a file transfer. Taken over at connect.
 */
public class SecureFileSettings {
    private int connectTimeout;
    private int readTimeout;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
