package app.receipt;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import app.catalog.EntityList;
import app.db.PosDatabase;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.ui.AppContext;
import fiscal.text.StringUtils;

/**
 * Lista informacji nagłówkowych o paragonach.
 */
public class ReceiptHeaderList extends EntityList<ReceiptHeader> {

	/**
	 * ReceiptIds that are waiting to be deactivated by the background worker. The value -1 is
	 * reserved as the stop sentinel.
	 */
	private final LinkedBlockingQueue<Integer> deactivationQueue = new LinkedBlockingQueue<Integer>();
	private DeactivateWorker worker = null;

	/**
	 * Tworzy listę informacji nagłówkowych o paragonach na podstawie listy nagłówków.
	 *
	 * @param receipts Lista nagłówków paragonów.
	 */
	public ReceiptHeaderList(List<ReceiptHeader> receipts) {
		for (ReceiptHeader r : receipts)
			add(r);
	}

	/**
	 * Tworzy listę informacji nagłówkowych o paragonach na podstawie z listy struktur
	 * Struct pobieranych z kursora.
	 *
	 * @param cursor Kursor z zapytania pobierającego nagłówki paragonów.
	 * @throws UdrException Błąd odczytu danych z kursora.
	 */
	public ReceiptHeaderList(Cursor2 cursor) throws UdrException {
		// The finally block always joins the worker, even when reading the cursor fails. Queued
		// deactivations therefore finish before the constructor returns or throws.
		try {
			while (cursor.next()) {
				Struct rec = cursor.current();
				if (filterRecord(rec)) {
					add(new ReceiptHeader(rec));
				}
			}
		} finally {
			finishWorker();
		}
	}

	/**
	 * Metoda zwracający flagę {@code true}, jeżeli rekord ma zostać przekazany do
	 * metody {@link #add}.
	 *
	 * @param record Rekord pobrany z kursora.
	 * @return Flaga {@code true}, jeżeli rekord ma zostać przekazany do metody {@link #add}
	 *		i {@code false}, jeżeli ma być odrzucony.
	 */
	private boolean filterRecord(Struct record) {
		// Records with a null Type are accepted at once. The order-type check below is reached
		// only when Type is set.
		if (record.isNull("Type")) {
			return true;
		}
		if (PosDatabase.DocumentType.fromValue(record.getInteger("Type")) == PosDatabase.DocumentType.dtOrderFromCustomer) {
			// Deaktywuj stare rekordy.
			startWorker();
			// A customer order that has neither a TransactionUUID nor an ExternalId is queued for
			// deactivation and left out of the list.
			return queueForDeactivation(record);
		} else
			return true;
	}

	private boolean queueForDeactivation(Struct record) {
		boolean hasTransactionUuid = record.hasField("TransactionUUID") && !StringUtils.isEmpty(record.getString("TransactionUUID"));
		boolean hasExternalId = record.hasField("ExternalId") && !StringUtils.isEmpty(record.getString("ExternalId"));
		if (!hasTransactionUuid && !hasExternalId) {
			deactivationQueue.add(record.getInteger("ReceiptId"));
			return false;
		}
		return true;
	}

	private void startWorker() {
		if (worker == null) {
			worker = new DeactivateWorker();
			worker.start();
		}
	}

	/**
	 * Sends the sentinel, waits for the worker, and then reports the first deactivation error it
	 * saw, if any, as a UdrException.
	 */
	private void finishWorker() throws UdrException {
		if (worker == null)
			return;
		worker.requestStop();
		try {
			worker.join();
		} catch (InterruptedException ex) {
			// On interrupt, the worker is interrupted as well, and the caller's interrupt flag is
			// restored before throwing.
			worker.interrupt();
			worker = null;
			Thread.currentThread().interrupt();
			throw new UdrException("Przerwano oczekiwanie na zakończenie workera deaktywacji zamówień od klientów.", ex);
		}
		Exception err = worker.workerError;
		worker = null;
		if (err != null) {
			throw new UdrException("Błąd podczas deaktywacji niepoprawnego zamówienia od klienta.", err);
		}
	}

	private class DeactivateWorker extends Thread {

		/**
		 * volatile so that the joining thread sees the error written by the worker. Only the first
		 * error is kept; later ones are only logged.
		 */
		private volatile Exception workerError = null;

		DeactivateWorker() {
			super("TBillerReceiptHeaderList.TDeactivateWorker");
		}

		void requestStop() {
			deactivationQueue.add(-1);	// Wake up & exit.
		}

		@Override
		public void run() {
			while (true) {
				Integer receiptId;
				try {
					receiptId = deactivationQueue.take();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return;
				}
				if (receiptId == -1) // Exit, if sentinel received.
					return;
				// A failure on one receipt doesn't stop the loop; the remaining queued ids are
				// still processed.
				try {
					AppContext.getInstance().getDatabase().deactivateReceipt(receiptId, -1);
				} catch (Exception ex) {
					if (workerError == null)
						workerError = ex;
					AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd deaktywacji rekordu ReceiptId=" + receiptId, ex);
				}
			}
		}
	}
}
