/*
 * Reads barcodes from one or more serial ports and delivers them to listeners. Each port gets its
 * own ComThread, which sends the configured init, idle or listening bytes and the RTS level, then
 * collects characters up to a carriage return and passes the code to addBarcode. A single
 * ListenerThread drains the shared queue via notifyListeners and retries rejected codes the same
 * way as the camera reader. connect opens every port and starts all threads. disconnect stops the
 * port threads before the delivery thread.
 */
package app.barcode;

import java.util.ArrayList;
import java.util.LinkedList;

import comm.CommException;
import fiscal.text.StringUtils;
import config.MonitoringFactory;
import config.MonitoringModel;
import config.Modules;

class SerialBarcodeReader implements BarcodeReader {

	private SerialReaderConfig[] ports;
	/**
	 * One slot per configured port, filled by connect and cleared by disconnect.
	 */
	private ComThread[] comThreads;

	private ArrayList<BarcodeListener> listeners = new ArrayList<>();
	private LinkedList<String> prendingBarcodes = new LinkedList<>();
	private ArrayList<PendingScan> rejectedBarcodes = new ArrayList<>();
	private ListenerThread listenerThread = null;
	private int duplicateDelay = 0;

	private long lastScanTime = 0;
	private String lastBarcode = "";
	private volatile boolean stopped = false;

	private class ListenerThread extends Thread {

		private boolean stopRequested = false;

		ListenerThread() {
			setName("TBarcodeReader.TListenersThread");
			start();
		}

		private synchronized boolean isStopRequested() {
			return stopRequested;
		}

		private void removeExpired() {
			ArrayList<PendingScan> remove = new ArrayList<>();
			long time = System.currentTimeMillis();
			for (PendingScan scan : rejectedBarcodes) {
				if (time > scan.timestamp + 20000) remove.add(scan);
			}
			for (PendingScan p : remove) {
				rejectedBarcodes.remove(p);
				log("#### REMOVED TOO OLD: " + p.code);
			}
		}

		synchronized void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			long lastTime = System.currentTimeMillis();
			while (true) {
				try {
					if (rejectedBarcodes.size() > 0) {
						if (System.currentTimeMillis() > lastTime + 200) {
							lastTime = System.currentTimeMillis();
							retryRejected();
						}
						removeExpired();
					} else while (hasPendingBarcodes() && !isStopRequested() && !stopped) {
						notifyListeners(takeBarcode());
					}
					Thread.sleep(50);
				} catch (InterruptedException x) {
					// zakończenie
					requestStop();
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
				if (isStopRequested()) break;
			}
		}
	}

	/**
	 * Each pass resends the idle or listening bytes for the current listener state, then waits up
	 * to the poll delay for the first byte of a code.
	 */
	private class ComThread extends Thread {

		private boolean stopRequested = false;
		private SerialReaderConfig port;
		private String buffer = "";
		private volatile boolean suspended = false;
		private volatile boolean initPending = true;

		private synchronized boolean isStopped() {
			return stopRequested;
		}

		ComThread(SerialReaderConfig serialReaderConfig, String name) throws CommException {
			port = serialReaderConfig;
			port.getPort().openByConfig(port.getPortName());
			setName(name);
			start();
		}

		synchronized void requestStop() {
			stopRequested = true;
		}

		@Override
		public void run() {
			while (true) {
				try {
					// zabezpieczenie przed zepsutą komendą
					if (buffer.length() != 0)
						buffer = "";

					// inicjalizacja
					if (initPending && port.getInitBytes().length != 0) {
						for (byte b : port.getInitBytes()) {
							port.getPort().writeByte(b, false);
						}
						initPending = false;

						// Gives the reader 700 ms after the init bytes before it is polled.
						StringUtils.sleep(700);
					}

					// The suspended flag is never changed in this class, so here only the presence
					// of listeners picks idle versus listening.
					if (!hasListeners() || suspended) {
						if (port.getIdleBytes().length != 0) {
							for (byte b : port.getIdleBytes()) {
								port.getPort().writeByte(b, false);
							}
						}
						if (port.isRtsEnabled()) {
							port.getPort().setRTS(false);
						}
					} else {
						if (port.getListeningBytes().length != 0) {
							for (byte b : port.getListeningBytes()) {
								port.getPort().writeByte(b, false);
							}
						}
						if (port.isRtsEnabled()) {
							port.getPort().setRTS(true);
						}
					}

					// With the poll delay as the timeout, a missing first byte returns control
					// quickly, so stop requests are seen about once per poll delay.
					port.getPort().setTimeout(port.getPollDelay());
					byte ch = port.getPort().get();
					if (port.getPort().getLastReadCount() != 0) {
						buffer += (char) ch;

						// After the first byte, a 100 ms gap without data ends the read without a
						// carriage return, and that partial code is dropped at the top of the next
						// pass.
						port.getPort().setTimeout(100);
						boolean finished;
						do {
							ch = port.getPort().get();
							if (port.getPort().getLastReadCount() != 0) {
								// Carriage return (13) ends a code, and it is not added to the
								// buffer. For example, bytes 4, 2, CR queue the code "42".
								if (ch == 13) {
									addBarcode(buffer);
									break;
								} else buffer += (char) ch;
							}
							finished = port.getPort().getLastReadCount() == 0;
						} while (!finished);
					}
					if (isStopped()) {
						port.getPort().close();
						break;
					}
				} catch (CommException x) {
					port.getPort().close();
					x.printStackTrace();
					break;
				}
			}
		}
	}

	SerialBarcodeReader(SerialReaderConfig[] ports) {
		this.ports = ports;
		comThreads = new ComThread[ports.length];
	}

	/**
	 * Applies the same duplicate filter as the camera reader: lastScanTime moves forward even for
	 * dropped repeats, and a negative delay drops every immediate repeat. Port threads call it
	 * concurrently, and the lock serialises them.
	 */
	private synchronized void addBarcode(String barcode) {
		log("#### ADD BARCODE: " + barcode);
		if (barcode.compareTo(lastBarcode) == 0) {
			if (duplicateDelay == 0) {
				prendingBarcodes.addLast(barcode);
			} else if (duplicateDelay > 0) {
				if (lastScanTime + duplicateDelay < System.currentTimeMillis()) {
					prendingBarcodes.addLast(barcode);
				}
			}
		} else {
			prendingBarcodes.addLast(barcode);
		}
		lastScanTime = System.currentTimeMillis();
		lastBarcode = barcode;
		log("#### BARCODES WAITING: " + prendingBarcodes.size());
	}

	private synchronized boolean hasListeners() {
		return !listeners.isEmpty();
	}

	private synchronized void notifyListeners(String barcodeId) {
		MonitoringFactory.model.addEntry(
						Modules.ModuleCatalog.barcodeReader,
						BarcodeReaderFactory.LogHandlerRegistry.readerLogHandler,
						barcodeId);
		if (!stopped) {
			for (BarcodeListener listener : listeners) {
				log("#### NOTIFY BARCODE: " + barcodeId);
				try {
					if (!listener.accept(barcodeId)) {
						rejectedBarcodes.add(new PendingScan(barcodeId, listener));
						log("#### REJECTED BARCODE: " + barcodeId);
						MonitoringModel model = MonitoringFactory.model;
						if (model != null) {
							model.addEntry(
											Modules.ModuleCatalog.barcodeReader,
											BarcodeReaderFactory.LogHandlerRegistry.scanLogHandler,
											barcodeId);
						}
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		}
	}

	private synchronized void retryRejected() {
		ArrayList<PendingScan> pending = new ArrayList<>();
		if (!stopped) {
			// The label lets a found listener skip straight to the next parked code. Reaching the
			// line after the inner loop means the rejecting listener is no longer registered, and
			// the code stays parked until it expires.
			scans:
			for (PendingScan scan : rejectedBarcodes) {
				MonitoringFactory.model.addEntry(
								Modules.ModuleCatalog.barcodeReader,
								BarcodeReaderFactory.LogHandlerRegistry.errorLogHandler,
								scan.code);
				for (BarcodeListener listener : listeners) {
					if (listener == scan.listener) {
						log("#### NOTIFY REJECTED: " + scan.code);
						if (listener.accept(scan.code)) {
							log("#### SUCCESSFULLY NOTIFIED");
							pending.add(scan);
						}
						continue scans;
					}
				}
				log("#### NO LISTENER REGISTERED FOR REJECTED: " + scan.code);
			}
		}
		// Removal happens after iterating, so the list is not changed while being walked.
		for (PendingScan p : pending) {
			rejectedBarcodes.remove(p);
			log("#### REMOVED: " + p.code);
		}
	}

	private synchronized String takeBarcode() {
		if (prendingBarcodes.size() == 0) return "";

		String code = prendingBarcodes.getFirst();
		prendingBarcodes.removeFirst();
		return code;
	}

	private void log(String text) {
	}

	@Override
	public synchronized void addListener(BarcodeListener listener) {
		log("#### REGISTER BARCODE LISTENER " + listener.getClass().getName());

		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void connect() throws ReaderException {
		// With no ports, neither the port threads nor the delivery thread are started.
		if (ports == null || ports.length == 0) return;

		listenerThread = new ListenerThread();
		for (int i = 0; i < ports.length; i++) {
			try {
				comThreads[i] = new ComThread(ports[i], "TBarcodeReader.TComThread(" + i + ")");
			} catch (CommException exception) {
				// Ports opened before the failing one keep their running threads, and disconnect
				// still stops them.
				throw new ReaderException(
						"Błąd podczas otwierania połączenia RS-232 z czytnikiem kodów kreskowych",
						exception);
			}
		}
	}

	@Override
	public synchronized void removeAllListeners() {
		log("#### REMOVE ALL BARCODE LISTENERS");
		listeners.clear();
	}

	@Override
	public void setDuplicateDelay(int timeout) {
		duplicateDelay = timeout;
	}

	@Override
	public void disconnect() {
		// zakończyć odbierające wątki kom
		for (int i = 0; i < comThreads.length; i++) {
			// Port threads are stopped first, so nothing new is queued while the delivery thread
			// is shut down. Each join can last up to one poll delay plus a 100 ms read gap.
			if (comThreads[i] != null) {
				try {
					comThreads[i].requestStop();
					comThreads[i].join();
					comThreads[i] = null;
				} catch (InterruptedException ignored) {
				}
			}
		}
		try {
			if (listenerThread != null) {
				listenerThread.requestStop();
				listenerThread.join();
				listenerThread = null;
			}
		} catch (InterruptedException ignored) {
		}
	}

	@Override
	public synchronized void removeListener(BarcodeListener listener) {
		log("#### REMOVE BARCODE LISTENER " + listener.getClass().getName());

		listeners.remove(listener);
	}

	public synchronized boolean hasPendingBarcodes() {
		return prendingBarcodes.size() != 0;
	}

}
