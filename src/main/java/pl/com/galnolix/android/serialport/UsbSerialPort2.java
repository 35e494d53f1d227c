/*
 * Runs a serial port over a USB-serial adapter, picked by address from the attached USB devices
 * and driven through UsbSerialConnection. open2 finds the device, opens it and applies the baud
 * rate and the line settings translated to integer codes. It then installs a listener that pushes
 * each received byte into the base class's inBuffer and starts a reader thread. pumpOut sends the
 * bytes queued in outBuffer in batches, while pumpIn has nothing to fetch because the listener
 * delivers input. close stops the thread and closes the connection, and isActive also checks that
 * the device is still plugged in.
 */
package pl.com.galnolix.android.serialport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds2;
import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import lombok.SneakyThrows;
import usb.UsbDataListener;
import usb.UsbSerialConnection;

class UsbSerialPort2 extends AbstractCommPort {
    /**
     * Used for USB system-service lookups and for the resource strings in error messages.
     */
    private final Context context;

    /**
     * Address last passed to open2; isActive compares the attached devices against it.
     */
    private String portName;
    private UsbSerialConnection connection;

    /**
     * Thread that runs the base-class reader task; it is set and cleared together with reader.
     */
    private Thread readerThread = null;

    UsbSerialPort2(Context context) {
        this.context = context;
        connection = null;
    }

    /**
     * Lists only devices that UsbSerialConnection supports, and returns an empty list when the USB
     * service is unavailable.
     */
    static List<SerialPortInfo> listDevices(Context context) {
        List<SerialPortInfo> serialDevices = new ArrayList<>();
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if(manager != null) {
            for(UsbDevice d : manager.getDeviceList().values()) {
                if(UsbSerialConnection.isSupported(d)) {
                    serialDevices.add(new UsbDevicePortInfo(d));
                }
            }
        }
        return serialDevices;
    }

    /**
     * Maps the enum to a bit count: DATABITS_5, _6 and _7 give 5, 6 and 7, and any other constant
     * gives 8.
     */
    private int dataBitsCode(CommPort.DataBits dataBits) {
        int code = 8;
        switch(dataBits) {
            case DATABITS_5:
                code = 5;
                break;
            case DATABITS_6:
                code = 6;
                break;
            case DATABITS_7:
                code = 7;
                break;
            default:
                code = 8;
                break;
        }
        return code;
    }

    /**
     * Parity code passed to the connection: odd gives 1, even 2, mark 3, space 4, and any other
     * constant 0.
     */
    private int parityCode(CommPort.Parity parity) {
        int code = 0;
        switch(parity) {
            case PARITY_EVEN:
                code = 2;
                break;
            case PARITY_MARK:
                code = 3;
                break;
            case PARITY_ODD:
                code = 1;
                break;
            case PARITY_SPACE:
                code = 4;
                break;
            default:
                code = 0;
                break;
        }
        return code;
    }

    /**
     * Stop-bit code passed to the connection: STOPBITS_2 gives 2, STOPBITS_1_5 gives 3, and any
     * other constant gives 1.
     */
    private int stopBitsCode(CommPort.StopBits stopBits) {
        int code = 1;
        switch(stopBits) {
            case STOPBITS_1_5:
                code = 3;
                break;
            case STOPBITS_2:
                code = 2;
                break;
            default:
                code = 1;
                break;
        }
        return code;
    }

    /**
     * Copies each received chunk into inBuffer one byte at a time. If a put throws, the rest of
     * that chunk is skipped without notice.
     */
    private UsbDataListener createDataListener() {
        return new UsbDataListener() {
            @Override
            public void onData(byte[] data) {
                try {
                    for(int i = 0; i < data.length; i++) {
                        inBuffer.put(data[i]);
                    }
                } catch(Exception ignore) {
                }
            }
        };
    }

    /**
     * Synchronized, so concurrent opens on the same port do not interleave. Once the device is
     * found, any failure is reported as a single CommException carrying the open-failed message
     * and the port name, and connection is left null. This includes the CommExceptions thrown
     * inside the try, because the catch wraps them.
     */
    @Override
    public synchronized void open2(String portName, CommPort.BaudRate baudRate, CommPort.DataBits dataBits, CommPort.StopBits stopBits, CommPort.Parity parity) throws CommException {
        this.portName = portName;
        connection = null;
        close();

        UsbDevice usbDevice = null;
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if(manager != null) {
            for(UsbDevice d : manager.getDeviceList().values()) {
                if(UsbSerialConnection.isSupported(d) && new UsbDevicePortInfo(d).getAddress().equals(portName)) {
                    usbDevice = d;
                    break;
                }
            }
        }
        if(usbDevice == null) {
            throw new CommException(context.getString(ResourceIds2.usbDeviceNotFound, portName));
        }

        try {
            // requestPermission only starts an asynchronous prompt. This call does not wait for
            // the answer and goes straight on to openDevice.
            if(!manager.hasPermission(usbDevice)) {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
                manager.requestPermission(usbDevice, permissionIntent);
            }

            connection = UsbSerialConnection.create(usbDevice, manager.openDevice(usbDevice));
            // A null from create means no connection could be built for this device, so it is
            // treated as an open failure.
            if(connection == null) {
                throw new CommException(context.getString(ResourceIds2.usbPortOpenFailed) + " " + portName);
            }

            if(!connection.open()){
                throw new CommException(context.getString(ResourceIds2.usbPortOpenFailed) + " " + portName);
            }

            // The line settings are applied only after open has succeeded.
            connection.setBaudRate(baudRate.getValue());
            connection.setDataBits(this.dataBitsCode(dataBits));
            connection.setStopBits(this.stopBitsCode(stopBits));
            connection.setParity(this.parityCode(parity));

            // Incoming data reaches inBuffer through this listener, not through pumpIn.
            connection.setDataListener(createDataListener());

            reader = new ReaderTask();
            readerThread = new Thread(reader, "TSerialPortUSBSerial (" + this.portName + ")");
            readerThread.start();
        } catch(Exception ex) {
            connection = null;
            throw new CommException(context.getString(ResourceIds2.usbPortOpenFailed) + " " + portName, ex);
        }
    }

    /**
     * Stops the reader and waits at most 10 ms for its thread, so close can return while that
     * thread is still finishing. The connection is closed with errors ignored, but the field keeps
     * its reference, so isActive relies on isOpen afterwards.
     */
    @Override
    public void close() {
        if(reader != null) {
            reader.stop();
            try {
                readerThread.join(10);
            } catch(InterruptedException ignore) { }
            reader = null;
            readerThread = null;
        }
        if(connection != null) {
            try {
                connection.close();
            } catch(Exception ignore) { }
        }
    }

    /**
     * True only while the connection is open and a supported device with the same address is still
     * attached, so an unplugged adapter reads as inactive. Each call walks the system USB device
     * list once.
     */
    @Override
    public boolean isActive() {
        if(connection != null && connection.isOpen()) {
            UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
            if(manager != null) {
                for(UsbDevice d : manager.getDeviceList().values()) {
                    if(UsbSerialConnection.isSupported(d)) {
                        if(new UsbDevicePortInfo(d).getAddress().equals(portName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always reports not ready.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    protected void pumpIn() {
    }

    /**
     * Takes everything queued in outBuffer at once and sends it in one write; an empty queue sends
     * nothing. Bytes taken from the queue are not put back if the write throws, and the exception
     * is swallowed.
     */
    @Override
    protected void pumpOut() {
        List<Byte> bufferBytes = new ArrayList<>();
        outBuffer.drainTo(bufferBytes);
        try {
            byte[] bytes = new byte[bufferBytes.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = bufferBytes.get(i);
            }
            if(connection != null && bytes.length > 0) {
                connection.write(bytes);
            }
        } catch(Exception ex) {
        }
    }

    /**
     * Throws CommException undeclared, via SneakyThrows, when there is no connection or it is
     * closed.
     */
    @Override
    @SneakyThrows
    protected void checkOpen() {
        if(connection == null || !connection.isOpen()) {
            throw new CommException("Port USB nie jest otwarty.");
        }
    }

    @Override
    public void setDTR(boolean value) {
    }

    @Override
    public void setRTS(boolean value) {
    }
}
