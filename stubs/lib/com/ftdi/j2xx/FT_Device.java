/*
 * Stands in for FTDI's D2xx Java driver for Android (com.ftdi.j2xx), which is not served here: a
 * device layer that can't be had. D2xxManager opens no device here, so nothing creates one; only
 * the members the port layer (pl.com.galnolix.android.serialport.FtdiDriverSerialPort) calls are
 * declared.
 */
package com.ftdi.j2xx;

/** An opened FTDI device. */
public abstract class FT_Device {

    public abstract boolean isOpen();

    public abstract void close();

    public abstract boolean setBitMode(byte mask, byte bitMode);

    public abstract boolean setBaudRate(int baudRate);

    public abstract boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity);

    public abstract boolean setFlowControl(short flowControl, byte xon, byte xoff);

    public abstract short getModemStatus();

    /** Bytes waiting in the receive queue. */
    public abstract int getQueueStatus();

    public abstract int read(byte[] data);

    public abstract int write(byte[] data);

    public abstract boolean setDtr();

    public abstract boolean clrDtr();

    public abstract boolean setRts();

    public abstract boolean clrRts();
}
