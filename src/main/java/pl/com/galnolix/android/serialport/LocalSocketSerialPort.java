/*
 * Presents an Android local (Unix-domain) socket through the serial-port interface, so callers
 * read and write bytes by socket path as if it were a COM port. open2 connects and caches the
 * socket's two streams. read, get, write and getAvailable then work on those cached streams, and
 * they return empty or zero results while isActive reports the link down. Line settings passed to
 * open2 and the DTR/RTS calls have no effect on the socket. lastReadCount is state that each read
 * resets and sets, and get depends on it.
 */
package pl.com.galnolix.android.serialport;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import comm.BaseCommPort;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import lombok.SneakyThrows;

/**
 * Funkcjonalność klasy odpowiada za portu szeregowego
 * Zasoby dla android
 */
public class LocalSocketSerialPort extends BaseCommPort implements CommPort {
    private LocalSocket socket = null;

    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private boolean connected = false;
    /**
     * Byte count from the most recent read. It holds the raw InputStream.read result, so it is -1
     * once the stream has ended.
     */
    private int lastReadCount = 0;
    private AppLogger logger;

    LocalSocketSerialPort(AppLogger logger) {
        this.logger = logger;
    }

    /**
     * Returns the socket read timeout in milliseconds, or 0 when no socket is open or the query
     * fails.
     */
    @Override
    public int getTimeout() {
        int timeout = 0;
        if(socket != null) {
            try {
                timeout = socket.getSoTimeout();
            } catch(IOException e) {
                timeout = 0;
            }
        }
        return timeout;
    }
    
    @Override
    public String readString(int sizeInBytes) {
        return StringUtils.bytesToString(read(sizeInBytes));
    }

    /**
     * Does nothing when the port is already active. Otherwise it clears any stale socket through
     * close, connects to the path and sets a 1000 ms read timeout before taking the streams. On
     * any failure the half-built socket is closed and all three references are cleared, so
     * isActive is false by the time CommException reaches the caller.
     */
    @Override
    public void open2(String path, BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity) throws CommException {
        if(!isActive()) {
            try {
                close();
                connected = true;
                socket = new LocalSocket();
                socket.connect(new LocalSocketAddress(path));
                socket.setSoTimeout(1000);

                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
            } catch(Exception ex) {
                if(socket != null) {
                    try {
                        socket.close();
                    } catch(Throwable ignore) { }
                    socket = null;
                    outputStream = null;
                    inputStream = null;
                }
                throw new CommException("Nie można nawiązać połączenia z " + path);
            }
        }
    }

    @Override
    public void close() {
        connected = false;
        if(socket != null) {
            try {
                outputStream.close();
                inputStream.close();
                socket.close();
            } catch(Throwable ignore) { }
            // The references are cleared even when one of the closes throws, so a later isActive
            // returns false and open2 can connect again.
            socket = null;
            outputStream = null;
            inputStream = null;
        }
    }

    /**
     * The returned array is always limit bytes long, whatever was received; only the first
     * getLastReadCount() entries are data. A failed read comes out as CommException, rethrown
     * undeclared through SneakyThrows.
     */
    @Override
    @SneakyThrows
    public byte[] read(int limit) {
        lastReadCount = 0;
        try {
            if(isActive()) {
                byte[] buffer = new byte[limit];
                lastReadCount = inputStream.read(buffer);
                return buffer;
            } else {
                lastReadCount = 0;
                return new byte[] { };
            }
        } catch(IOException e) {
            throw new CommException(e.getMessage(), e);
        }
    }

    /**
     * When drain is set, bytes already waiting are read off and logged at FINE before sending. A
     * failure during that step is logged and the write still goes ahead. With no socket the call
     * silently does nothing.
     */
    @Override
    @SneakyThrows
    public void write(byte[] bytes, boolean drain) {
        try {
            if(socket != null) {
                //jeśli wymagane wyczyszczenie bufora wejściowego przed wysłaniem danych
                try {
                    if(drain && getAvailable() > 0) {
                        if(logger != null) logger.log(Level.FINE, "Odczyt zaległych danych z portu");
                        byte[] buf = read(getAvailable());
                        if(logger != null) logger.log(Level.FINE, StringUtils.formatBytes(buf));
                    }
                } catch(Exception ex) {
                    if(logger != null) logger.logException(Level.FINE, "Błąd podczas odczytu zaległych danych z portu", ex);
                }

                outputStream.write(bytes);
                outputStream.flush();
            }
        } catch(IOException e) {
            throw new CommException(e.getMessage(), e);
        }
    }

    @Override
    public void setTimeout(int timeout) {
        try {
            if(socket != null) {
                socket.setSoTimeout(timeout);
            }
        } catch(IOException ex) {}
    }

    @Override
    public void writeByte(byte data, boolean drain) {
        write(new byte[] { data }, drain);
    }

    /**
     * Returns 0x00 when nothing was read, so a real zero byte and no data look the same; check
     * getLastReadCount() to tell them apart.
     */
    @Override
    public byte get() {
        byte[] buffer = read(1);
        byte b = 0x00;
        if(lastReadCount >= 1)
            b = buffer[0];
        return b;
    }

    @Override
    public void writeString(String value, boolean drain) {
        write(StringUtils.stringToBytes(value), drain);
    }

    /**
     * The available() call probes the input stream. If it throws, hasInput stays false and the
     * port counts as inactive even though the socket still reports connected. A null input stream
     * does not count against activity.
     */
    @Override
    public boolean isActive() {
        boolean hasInput = false;
        try {
            if(inputStream != null) {
                inputStream.available();
            }
            hasInput = true;
        } catch(Exception ex) {
        }
        return socket != null && socket.isConnected() && hasInput;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getLastReadCount() {
        return lastReadCount;
    }

    /**
     * Zero covers both an inactive port and a failed query.
     */
    @Override
    public int getAvailable() {
        if(isActive()) {
            try {
                return inputStream.available();
            } catch(Exception ex) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void setDTR(boolean value) {}

    @Override
    public void setRTS(boolean value) {}
}
