/*
 * Provides a queue-backed port where callers never touch the transport directly: writes append
 * bytes to outBuffer, and reads poll inBuffer until enough bytes arrive or timeout milliseconds
 * pass. A ReaderTask, run on a thread the subclass starts, calls the subclass hooks pumpIn and
 * pumpOut roughly every 5 ms to move bytes between the device and the two queues. Subclasses
 * supply the transport through pumpIn, pumpOut and checkOpen. lastReadCount records how many bytes
 * the most recent read or get returned.
 */
package comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import fiscal.text.StringUtils;

public abstract class AbstractCommPort extends BaseCommPort implements CommPort {
	protected ReaderTask reader = null;

	protected LinkedBlockingQueue<Byte> inBuffer;
	protected LinkedBlockingQueue<Byte> outBuffer;

	protected int timeout;
	protected int lastReadCount;

	public AbstractCommPort() {
		inBuffer = new LinkedBlockingQueue<Byte>();
		outBuffer = new LinkedBlockingQueue<Byte>();
		timeout = 5000;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public byte[] read(int len) {
		int i;
		long start;

		lastReadCount = 0;
		checkOpen();
		start = System.currentTimeMillis();
		while (System.currentTimeMillis() < start + timeout) {
			if (inBuffer.size() >= len) {
				byte[] data = new byte[len];
				for (i = 0; i < len; i++)
					data[i] = inBuffer.poll().byteValue();
				lastReadCount = len;
				return data;
			}
			StringUtils.sleep(2);
		}
		/* Jeśli w buforze jest mniej bajtów niż oczekiwana liczba, to tylko tyle ile jest */
		int size = inBuffer.size();
		if (size <= len)
			len = size;
		byte[] data = new byte[len];
		for (i = 0; i < len; i++)
			data[i] = inBuffer.poll().byteValue();
		lastReadCount = len;
		return data;
	}

	/**
	 * On timeout this returns 0 with lastReadCount left at 0, so only getLastReadCount tells a
	 * timeout from a received zero byte.
	 */
	public byte get() {
		Byte data;

		lastReadCount = 0;
		checkOpen();
		long start = System.currentTimeMillis();
		while (true) {
			data = inBuffer.poll();
			if (data != null) {
				lastReadCount = 1;
				return data.byteValue();
			}
			StringUtils.sleep(5);
			if (System.currentTimeMillis() < start + timeout)
				continue;
			return 0;
		}
	}

	public String readString(int len) {
		return StringUtils.bytesToString(read(len));
	}

	public void write(byte dat[], boolean clearIn) throws CommException {
		List<Byte> arr;

		checkOpen();
		// Dropping unread input first means a following read sees only bytes that arrive after
		// this write.
		if (clearIn)
			inBuffer.clear();
		arr = new ArrayList<Byte>();
		for (byte b : dat)
			arr.add(b);
		outBuffer.addAll(arr);
	}

	public void writeByte(byte b, boolean clearIn) {
		checkOpen();
		if (clearIn)
			inBuffer.clear();
		try {
			outBuffer.put(b);
		} catch (InterruptedException ignore) {
		}
	}

	public void writeString(String string, boolean clearIn) throws CommException {
		write(StringUtils.stringToBytes(string), clearIn);
	}

	protected abstract void pumpIn() throws IOException, InterruptedException;

	protected abstract void pumpOut() throws IOException;

	protected abstract void checkOpen();

	public class ReaderTask implements Runnable {
		private volatile boolean stopped = false;

		/**
		 * Waits up to about one second, checking every 50 ms, for pumpOut to drain outBuffer
		 * before ending the loop, so queued writes still get a chance to be sent.
		 */
		public void stop() {
			long start = System.currentTimeMillis();
			while (true) {
				if (outBuffer.size() == 0)
					break;
				if (System.currentTimeMillis() - start >= 1000)
					break;
				StringUtils.sleep(50);
			}
			stopped = true;
		}

		public void run() {
			// An interrupt ends the loop at once and an IOException stops it for good, while any
			// other Throwable is printed and pumping continues.
			while (!stopped) {
				try {
					pumpIn();
					pumpOut();
					StringUtils.sleep(5);
				} catch (InterruptedException e) {
					break;
				} catch (IOException e) {
					e.printStackTrace();
					stopped = true;
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	@Override
	public int getLastReadCount() {
		return lastReadCount;
	}

	@Override
	public int getAvailable() {
		return inBuffer.size();
	}

}
