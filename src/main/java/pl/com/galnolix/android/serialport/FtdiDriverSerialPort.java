/*
 * Drives a serial port through the D2xx USB driver library, and finds each device by its serial
 * number. open2 checks the settings and stores them in fields. It then rescans the driver's device
 * list until the serial number appears or timeoutMillis passes, opens the device into driverPort,
 * applies the line settings through configureDriver and starts a ReaderTask thread. pumpIn and
 * pumpOut move bytes between driverPort and the shared inBuffer and outBuffer, and close stops the
 * reader and releases the device. Most public methods and both pumps synchronize on the instance,
 * so they don't overlap with open2 or close.
 */
package pl.com.galnolix.android.serialport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds2;
import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import lombok.SneakyThrows;

public final class FtdiDriverSerialPort extends AbstractCommPort {

	private String portName;
	private final Context context;
	/**
	 * Caps how long open2 keeps rescanning for the device. The deadline is tested after each 500
	 * ms sleep, so with 2000 the list is scanned at about 0, 500, 1000 and 1500 ms: four scans
	 * before giving up.
	 */
	private int timeoutMillis = 2000;
	/**
	 * Line settings written by open2 and read by configureDriver. They are null until the first
	 * open2, so configureDriver must only run after it.
	 */
	private CommPort.BaudRate baudRate;
	private CommPort.DataBits dataBits;
	private CommPort.StopBits stopBits;
	private CommPort.Parity parity;
	/**
	 * Handle to the open device, or null when closed. isActive, checkOpen and the pumps test it to
	 * decide whether the port can be used.
	 */
	private FT_Device driverPort = null;

	/**
	 * Rebuilds the driver's device list and wraps each entry in FtdiHostPortInfo, in driver order.
	 * A driver error is printed, and the method returns whatever entries were added before it,
	 * possibly none, instead of throwing.
	 */
	public static List<SerialPortInfo> listDevices(final Context ctx) {
		List<SerialPortInfo> list = new ArrayList<SerialPortInfo>();

		try {
			D2xxManager D2xxManager;
			D2xxManager = com.ftdi.j2xx.D2xxManager.getInstance(ctx);

			int devCount = D2xxManager.createDeviceInfoList(ctx);
			for (int i = 0; i < devCount; i++) {
				list.add(new FtdiHostPortInfo(D2xxManager
						.getDeviceInfoListDetail(i)));
			}
		} catch (D2xxManager.D2xxException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * The context is kept for the driver manager calls and for looking up localized error
	 * messages.
	 */
	FtdiDriverSerialPort(final Context ctx) {
		super();
		this.context = ctx;
	}

	/**
	 * Does nothing if the port is null or port.isOpen() is false. Data bits 5 and 6 fall back to 8, and
	 * stop bits 1.5 falls to the same code as 1. open2 rejects these values before this point.
	 */
	private void configureDriver(final FT_Device port) {

		if ((port == null) || (port != null && !port.isOpen()))
			return;


		port.setBitMode((byte) 0, (byte) 0);
		port.setBaudRate(baudRate.getValue());

		int flowControl;
		byte xon = 11;
		byte xoff = 13;

		// Flow control stays 0 for every configuration, so the xon and xoff constants above go to
		// the driver unchanged.
		flowControl = 0;

		int nativeDataBits = 8;
		switch (dataBits) {
		case DATABITS_7:
			nativeDataBits = 7;
			break;
		case DATABITS_5:
		case DATABITS_6:
		case DATABITS_8:
			nativeDataBits = 8;
		}

		// One stop bit maps to driver code 0 and two stop bits to code 2.
		int nativeStopBits = 0;

		switch (stopBits) {
		case STOPBITS_1_5:
		case STOPBITS_1:
			nativeStopBits = 0;
			break;
		case STOPBITS_2:
			nativeStopBits = 2;
			break;
		}

		// Parity codes are none 0, odd 1, even 2, mark 3 and space 4. UsbAccessorySerialPort packs
		// the same numbering into its configuration frame.
		int nativeParity = 0;
		switch (parity) {
		case PARITY_EVEN:
			nativeParity = 2;
			break;
		case PARITY_NONE:
			nativeParity = 0;
			break;
		case PARITY_MARK:
			nativeParity = 3;
			break;
		case PARITY_ODD:
			nativeParity = 1;
			break;
		case PARITY_SPACE:
			nativeParity = 4;
			break;
		}

		port.setDataCharacteristics((byte) nativeDataBits, (byte) nativeStopBits,
				(byte) nativeParity);

		port.setFlowControl((short) flowControl, xon,
				xoff);
	}

	@Override
	@SneakyThrows
	public synchronized void open2(final String portName_,
			final CommPort.BaudRate baudRate_, final CommPort.DataBits dataBits_,
			final CommPort.StopBits stopBits_, final CommPort.Parity parity_) {

		// Unsupported settings are rejected before any field changes, so a failed call leaves the
		// previous configuration in place.
		if (dataBits_ == CommPort.DataBits.DATABITS_5 || dataBits_ == CommPort.DataBits.DATABITS_6
				|| stopBits_ == CommPort.StopBits.STOPBITS_1_5)
			throw new CommException(context.getString(ResourceIds2.ftdiUnsupportedSettings));

		// Stored before the device search so that configureDriver, the thread name and the error
		// messages see the new values. If the search then fails, the fields keep these values.
		portName = portName_;
		baudRate = baudRate_;
		dataBits = dataBits_;
		stopBits = stopBits_;
		parity = parity_;

		try {
			final D2xxManager driverManager = D2xxManager.getInstance(context);

			D2xxManager.FtDeviceInfoListNode device = null;
			long timeStart = System.currentTimeMillis();
			// Rescan the device list until the device shows up or the timeout passes.
			for (;;) {
				int devCount = driverManager.createDeviceInfoList(context);
				for (int i = 0; i < devCount; i++) {
					final D2xxManager.FtDeviceInfoListNode node = driverManager.getDeviceInfoListDetail(i);
					// Matching is an exact, case-sensitive comparison, and the first node whose
					// serial number equals portName is used.
					if (node.serialNumber.equals(portName)) {
						device = node;
						break;
					}
				}
				if (device != null)
					break;
				StringUtils.sleep(500);
				if (System.currentTimeMillis() >= timeStart + timeoutMillis)
					break;
			}
			if (device == null)
				throw new CommException(
						context.getString(ResourceIds2.ftdiDeviceNotFound) + " "
								+ portName);

			// driverPort is assigned even when openBySerialNumber returns null, and isActive then
			// stays false.
			final FT_Device port = driverPort = driverManager.openBySerialNumber(
					context, portName);
			if (port == null)
				throw new CommException(
						context.getString(ResourceIds2.ftdiDeviceOpenFailed) + " "
								+ portName);

			// Line settings are applied before the reader thread starts, so reading begins on a
			// configured port.
			configureDriver(port);
			reader = new ReaderTask();
			new Thread(reader, "FTDIHCommRunnable (" + portName + ")").start();

		} catch (final CommException e) {
			throw e;
		} catch (final D2xxManager.D2xxException e) {
			throw new CommException(
					context.getString(ResourceIds2.ftdiDriverError) + " "
							+ portName, e);
		} catch (final Throwable e) {
			throw new CommException(
					context.getString(ResourceIds2.ftdiCommError), e);
		}
	}

	@Override
	public synchronized void close() {
		// The reader is stopped before the device is closed, so it stops touching driverPort. A
		// second close finds driverPort null and only stops the reader again.
		if (reader != null)
			reader.stop();

		try {
			final FT_Device port = driverPort;
			if (port != null && port.isOpen()) {
				port.close();
			}
			driverPort = null;
		} catch (final Throwable e) {
			// Do nothing
		}
	}

	@Override
	public void finalize() {
		// When the object is garbage-collected and the port is still open, finalize closes it and
		// logs an error.
		final FT_Device port = driverPort;
		if (port != null && port.isOpen()) {
			close();
			Log.e("FTDI", context.getString(ResourceIds2.ftdiPortNotClosed));
		}
	}

	@Override
	public synchronized boolean isActive() {
		return driverPort != null && driverPort.isOpen();

	}

	@Override
	public synchronized boolean isReady() throws CommException {
		checkOpen();
		try {
			final int modemStatus = driverPort.getModemStatus();
			// Ready means bit 0x10 of the value returned by driverPort.getModemStatus() is set.
			return (modemStatus & 0x10) != 0;
		} catch (final Throwable e) {
			throw new CommException(
					context.getString(ResourceIds2.ftdiCommError), e);
		}
	}

	@Override
	protected synchronized void pumpIn() throws InterruptedException {
		final FT_Device port = driverPort;
		if (port == null || (port != null && !port.isOpen()))
			return;

		// Reads only as many bytes as port.getQueueStatus() reports, so a non-positive count reads nothing.
		int readLen = port.getQueueStatus();
		if (readLen > 0) {
			final byte[] readBuffer = new byte[readLen];
			driverPort.read(readBuffer);

			for (int i = 0; i < readLen; i++) {
				final byte b = readBuffer[i];
				inBuffer.put(b);
			}
		}
	}

	@Override
	protected synchronized void pumpOut() {
		// Convert the written characters to a byte array.
		final ArrayList<Byte> pending = new ArrayList<Byte>();
		// outBuffer is drained before the port check, so when the device is closed the pending
		// bytes are dropped, not kept for later.
		outBuffer.drainTo(pending);
		final int nBytes = pending.size();
		final byte[] wbuf = new byte[nBytes];
		for (int i = 0; i < nBytes; i++)
			wbuf[i] = pending.get(i);

		// Transmit, if we have a FTDI-device connection.
		final FT_Device port = driverPort;
		if (port == null || (port != null && !port.isOpen()))
			return;

		driverPort.write(wbuf);

	}

	@Override
	@SneakyThrows
	protected void checkOpen() {
		// Throws CommException through @SneakyThrows even though the signature declares none.
		// isReady, setDTR and setRTS call it first so they fail before they touch driverPort.
		final FT_Device port = driverPort;
		if (port == null || (port != null && !port.isOpen()))
			throw new CommException(
					context.getString(ResourceIds2.ftdiPortNotOpen) + " "
							+ portName);
	}

	@Override
	public synchronized void setDTR(boolean dtrEnabled) throws CommException {
		checkOpen();
		try {
			if (dtrEnabled)
				driverPort.setDtr();
			else
				driverPort.clrDtr();
		} catch (final Throwable e) {
			// Wrap all other errors in a communication exception
			// and re-throw.
			throw new CommException(
					context.getString(ResourceIds2.ftdiCommError), e);
		}
	}

	@Override
	public synchronized void setRTS(boolean rtsEnabled) throws CommException {
		checkOpen();
		try {
			if (rtsEnabled)
				driverPort.setRts();
			else
				driverPort.clrRts();
		} catch (final Throwable e) {
			// Wrap all other errors in a communication exception
			// and re-throw.
			throw new CommException(
					context.getString(ResourceIds2.ftdiCommError), e);
		}
	}
}
