/*
 * Talks to a USB accessory through Android's UsbManager, and accepts only accessories whose
 * manufacturer and model match the MANUFACTURERS and MODELS tables. open2 records the settings,
 * registers permissionReceiver and takes the first matching accessory. It then either opens it at
 * once or asks the user for permission, and in that case the receiver opens and configures it when
 * the grant arrives. Opening wraps the accessory's file descriptor in streams plus a ReaderTask
 * thread, all held in one AccessoryConnection, and isActive and checkOpen test whether that
 * connection exists. Writes go straight to the output stream; pumpIn blocks on the input stream
 * and fills inBuffer.
 */
package pl.com.galnolix.android.serialport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.resources.ResourceIds2;
import app.ui.AppContext;
import app.util.AndroidUtils;
import comm.AbstractCommPort;
import comm.CommException;
import comm.CommPort;
import fiscal.text.StringUtils;
import lombok.SneakyThrows;

/**
 * Android port driver, providing serial port communications over USB
 * (as USB accessory).
 */
public final class UsbAccessorySerialPort extends AbstractCommPort {

	/**
	 * An accessory qualifies only if both its manufacturer and its model match an entry here,
	 * compared case-insensitively. listAccessories and open2 apply the same test.
	 */
	private static final String MANUFACTURERS[] = { "FTDI" };
	private static final String MODELS[] = { "FTDIUARTDemo" };

	/**
	 * Czy wysłano prośbę o prawo dostępu do portu USB i oczekuje się na
	 * odpowiedź użytkownika urządzenia.
	 */
	private boolean permissionRequested = false;
	/**
	 * Whether permissionReceiver is currently registered with the context.
	 */
	private boolean receiverRegistered = false;
	private String portName;
	private final Context context;
	/**
	 * Defaults until open2 stores the caller's values. permissionReceiver reads these fields when
	 * it configures the port after a grant.
	 */
	private CommPort.BaudRate baudRate = CommPort.BaudRate.BR__9600;
	private CommPort.DataBits dataBits = CommPort.DataBits.DATABITS_8;
	private CommPort.StopBits stopBits = CommPort.StopBits.STOPBITS_1;
	private CommPort.Parity parity = CommPort.Parity.PARITY_NONE;
	private final UsbManager usbManager;
	/**
	 * Broadcast that the system sends with the user's answer to requestPermission. It carries
	 * ACTION_USB_PERMISSION, so permissionReceiver picks it up.
	 */
	private final PendingIntent permissionIntent;

	/**
	 * Bundles everything one open accessory owns, so close can release it as a unit and a single
	 * null check on connection tells whether the port is open. Both streams wrap the same file
	 * descriptor.
	 */
	private class AccessoryConnection {

		private final UsbAccessory accessory;
		private final ParcelFileDescriptor descriptor;
		private final FileInputStream inputStream;
		private final FileOutputStream outputStream;
		private final ReaderTask runnable;
		private final Thread thread;

		private AccessoryConnection(UsbAccessory port,
				ParcelFileDescriptor fileDescriptor, FileInputStream in,
				FileOutputStream out, ReaderTask runnable, Thread thread) {
			super();
			this.accessory = port;
			this.descriptor = fileDescriptor;
			this.inputStream = in;
			this.outputStream = out;
			this.runnable = runnable;
			this.thread = thread;
		}

	}

	private AccessoryConnection connection = null;

	/**
	 * Handles two broadcasts. A permission answer opens and configures the accessory when granted.
	 * Accessory detachment shows a toast and closes the port.
	 */
	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Inside the anonymous receiver, this is permissionReceiver itself, which is the
				// same monitor open2 and close lock around permissionRequested.
				synchronized (this) {
					final UsbAccessory accessory = intent
							.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						AppContext.getLogger()
								.log(Level.INFO, "USB permission allowed");
						try {
							openAccessory(accessory);
							// A configuration failure is only printed, because there is no caller
							// to throw to. The accessory then stays open with its reader running.
							configurePort(baudRate, dataBits, stopBits, parity);
						} catch (CommException e) {
							e.printStackTrace();
						}
					} else {
						AppContext.getLogger().log(Level.INFO, "USB permission denied");
					}
					// Cleared whether permission was granted or denied, so a later open2 may ask
					// again.
					permissionRequested = false;
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED
					.equals(action)) {
				AndroidUtils.showResToast(context,
						ResourceIds2.accessoryDetached, Toast.LENGTH_SHORT);
				close();
			}
		}
	};

	/**
	 * Returns the matching accessories in UsbManager's order, or an empty list when UsbManager
	 * lists none.
	 */
	public static List<SerialPortInfo> listAccessories(final Context ctx) {
		List<SerialPortInfo> list = new ArrayList<SerialPortInfo>();
		final UsbManager usbManager = (UsbManager) ctx
				.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		if (accessories != null) {
			for (final UsbAccessory accessory : accessories) {
				boolean valid = false;

				boolean isManufacturerValid = false;
				for (final String manufacturer : MANUFACTURERS) {
					if (accessory.getManufacturer().equalsIgnoreCase(
							manufacturer)) {
						isManufacturerValid = true;
						break;
					}
				}

				boolean isModelValid = false;
				for (final String model : MODELS) {
					if (accessory.getModel().equalsIgnoreCase(model)) {
						isModelValid = true;
						break;
					}
				}

				valid = (isManufacturerValid && isModelValid);
				if (valid)
					list.add(new UsbAccessoryPortInfo(accessory));
			}
		}
		return list;
	}

	UsbAccessorySerialPort(final Context ctx) {
		super();
		this.context = ctx;
		this.usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		this.permissionIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
	}

	/**
	 * A null descriptor from openAccessory becomes a CommException. connection is assigned before
	 * the thread starts, so the reader finds it set from its first pass.
	 */
	private void openAccessory(final UsbAccessory accessory)
			throws CommException {
		final ParcelFileDescriptor fileDescriptor = usbManager
				.openAccessory(accessory);
		if (fileDescriptor == null)
			throw new CommException(context.getString(ResourceIds2.accessoryOpenFailed));
		FileDescriptor fd = fileDescriptor.getFileDescriptor();
		final FileInputStream in = new FileInputStream(fd);
		final FileOutputStream out = new FileOutputStream(fd);
		final ReaderTask runnable = new ReaderTask();
		final Thread thread = new Thread(runnable, "FTDIACommRunnable ("
				+ portName + ")");
		connection = new AccessoryConnection(accessory, fileDescriptor, in,
				out, runnable, thread);
		thread.start();
	}

	/**
	 * Packs the settings into an 8-byte frame. Bytes 0 to 3 hold the baud value least significant
	 * byte first, followed by data bits, stop bits, the parity code and a zero byte. For example,
	 * a value of 9600 (0x2580) gives 0x80, 0x25, 0, 0, and 8N1 gives 8, 1, 0, 0. Stop bits here
	 * are coded 1 and 2. Unsupported data or stop bits throw before anything is sent, and the
	 * frame is written with clear set, which discards input received so far.
	 */
	private void configurePort(final CommPort.BaudRate baudRate,
			final CommPort.DataBits dataBits, final CommPort.StopBits stopBits,
			final CommPort.Parity parity) throws CommException {
		byte data_[] = new byte[8];

		final int baudRateInt = baudRate.getValue();
		data_[0] = (byte) (baudRateInt);
		data_[1] = (byte) (baudRateInt >> 8);
		data_[2] = (byte) (baudRateInt >> 16);
		data_[3] = (byte) (baudRateInt >> 24);

		int nativeDataBits = 0;
		switch (dataBits) {
		case DATABITS_7:
			nativeDataBits = 7;
			break;
		case DATABITS_8:
			nativeDataBits = 8;
			break;
		default:
			throw new CommException(
					context.getString(ResourceIds2.unsupportedPortSettings));
		}
		data_[4] = (byte) nativeDataBits;

		int nativeStopBits = 0;
		switch (stopBits) {
		case STOPBITS_1:
			nativeStopBits = 1;
			break;
		case STOPBITS_2:
			nativeStopBits = 2;
			break;
		default:
			throw new CommException(
					context.getString(ResourceIds2.unsupportedPortSettings));
		}
		data_[5] = (byte) nativeStopBits;

		int nativeParity = 0;
		switch (parity) {
		case PARITY_ODD:
			nativeParity = 1;
			break;
		case PARITY_EVEN:
			nativeParity = 2;
			break;
		case PARITY_NONE:
			nativeParity = 0;
			break;
		case PARITY_MARK:
			nativeParity = 3;
			break;
		case PARITY_SPACE:
			nativeParity = 4;
			break;
		default:
			throw new CommException(
					context.getString(ResourceIds2.unsupportedPortSettings));
		}
		data_[6] = (byte) nativeParity;
		data_[7] = (byte) 0;
		write(data_, true);
	}

	private static final String ACTION_USB_PERMISSION = "pl.com.galnolix.android.serialport.USB_PERMISSION";

	@Override
	public synchronized void open2(String portName, CommPort.BaudRate baudRate,
			CommPort.DataBits dataBits, CommPort.StopBits stopBits, CommPort.Parity parity)
			throws CommException {
		// Opening a port that is already active is an error here.
		if (isActive())
			throw new CommException(
					context.getString(ResourceIds2.portAlreadyOpen));
		this.portName = portName;
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		// Registered before the lookup; close() unregisters it even when no connection was opened.
		context.registerReceiver(permissionReceiver, filter);
		receiverRegistered = true;

		final UsbAccessory[] accessories = usbManager.getAccessoryList();
		// A null accessory list makes open2 return without error and without opening anything. A
		// non-null list with no match throws accessoryNotFound.
		if (accessories != null) {
			UsbAccessory accessory = null;
			for (final UsbAccessory accessory_ : accessories) {

				boolean isManufacturerValid = false;
				for (final String manufacturer : MANUFACTURERS) {
					if (accessory_.getManufacturer().equalsIgnoreCase(
							manufacturer)) {
						isManufacturerValid = true;
						break;
					}
				}

				boolean isModelValid = false;
				for (final String model : MODELS) {
					if (accessory_.getModel().equalsIgnoreCase(model)) {
						isModelValid = true;
						break;
					}
				}
				if ((isManufacturerValid && isModelValid)) {
					accessory = accessory_;
					break;
				}
			}
			if (accessory == null)
				throw new CommException(
						context.getString(ResourceIds2.accessoryNotFound));

			// Without permission, open2 only asks and returns, and the port becomes active later
			// when permissionReceiver handles the grant. Callers can't count on isActive right
			// after open2. permissionRequested stops a second request while one is still pending.
			if (!usbManager.hasPermission(accessory)) {
				synchronized (permissionReceiver) {
					if (!permissionRequested) {
						usbManager.requestPermission(accessory,
								permissionIntent);
						permissionRequested = true;
					}
				}
			} else {
				openAccessory(accessory);
				configurePort(baudRate, dataBits, stopBits, parity);
			}
		}
	}

	@Override
	public synchronized void close() {
		// receiverRegistered stops a second close from unregistering again, which Android rejects
		// with an exception.
		if (receiverRegistered) {
			context.unregisterReceiver(permissionReceiver);
			receiverRegistered = false;
			synchronized (permissionReceiver) {
				permissionRequested = false;
			}
		}
		if (connection == null)
			return;
		// The reader is stopped and interrupted before the descriptor and streams are closed. Each
		// close step swallows its own IOException so the remaining steps still run.
		connection.runnable.stop();
		connection.thread.interrupt();
		try {
			if (connection.descriptor != null)
				connection.descriptor.close();
		} catch (final IOException e) {
			// Do nothing
		}
		try {
			if (connection.outputStream != null)
				connection.outputStream.close();
		} catch (final IOException e) {
			// Do nothing
		}
		try {
			if (connection.inputStream != null)
				connection.inputStream.close();
		} catch (final IOException e) {
			// Do nothing
		}
		connection = null;
	}

	@Override
	public void write(final byte[] bytes, final boolean clear) throws CommException {
		checkOpen();
		try {
			// With clear set, input received before this write is discarded.
			if (clear)
				inBuffer.clear();
			// A write of exactly 64 bytes is split into a 63-byte and a 1-byte write. Every other
			// length, including 0, goes out in one call.
			if (bytes.length != 64) {
				connection.outputStream.write(bytes);
			} else {
				connection.outputStream.write(bytes, 0, 63);
				connection.outputStream.write(bytes, 63, 1);
			}
		} catch (final IOException ioEx) {
			throw new CommException(context.getString(ResourceIds2.accessoryWriteFailed), ioEx);
		}
	}

	@Override
	@SneakyThrows
	public void writeByte(final byte b, final boolean clear) {
		checkOpen();
		try {
			if (clear)
				inBuffer.clear();
			// Writes a single byte directly, after the same open check and optional clear as
			// write.
			connection.outputStream.write(new byte[] {b});
		} catch (final IOException ioEx) {
			throw new CommException(context.getString(ResourceIds2.accessoryWriteFailed), ioEx);
		}
	}

	@Override
	public void writeString(final String string, final boolean cls) throws CommException {
		// StringUtils.toBytes decides the byte encoding. The bytes then go through write,
		// including its 64-byte split.
		final byte[] bytes = StringUtils.toBytes(string);
		write(bytes, cls);
	}

	@Override
	public boolean isReady() {

		// Reports false even while a connection is open, unlike isActive.
		return false;
	}

	@Override
	public synchronized boolean isActive() {
		return connection != null;
	}

	@Override
	public void finalize() {
		// When garbage-collected, a connection still open is closed and an error is logged. close
		// also unregisters the receiver if it is still registered.
		if (connection != null) {
			close();
			Log.e("FTDI", context.getString(ResourceIds2.accessoryPortNotClosed));
		}
	}

	/*
	 * Non-public methods (tool functions, etc.).
	 */
	/**
	 * Reads the bytes pending at the accessory into the input buffer.
	 * 
	 * @throws IOException
	 * @throws InterruptedException
	 */
	@Override
	protected void pumpIn() throws IOException, InterruptedException {
		if (connection == null)
			return;

		final byte[] readBuffer = new byte[1024];
		// Blocks until the accessory sends data and takes up to 1024 bytes per call. At end of
		// stream read returns -1, and the loop below adds nothing.
		final int numRead = connection.inputStream.read(readBuffer);
		synchronized (inBuffer) {
			for (int i = 0; i < numRead; i++)
				inBuffer.put(readBuffer[i]);
		}
	}

	/**
	 * Nothing to transmit here; writes go directly to the accessory stream.
	 */
	@Override
	protected void pumpOut() {
	}

	@Override
	@SneakyThrows
	protected void checkOpen() {
		// Throws through @SneakyThrows. write and writeByte call it first, so connection is
		// non-null when they use it.
		if (connection == null)
			throw new CommException(context.getString(ResourceIds2.accessoryPortNotOpen)
					+ " " + portName);
	}

	/**
	 * DTR and RTS requests have no effect on the accessory.
	 */
	@Override
	public void setDTR(boolean dtrEnabled) {
	}

	@Override
	public void setRTS(boolean rtsEnabled) {
	}

}
