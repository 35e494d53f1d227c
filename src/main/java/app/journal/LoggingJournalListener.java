/*
 * Writes each receipt and shift event as one Polish INFO line, tagged with the register name, to a
 * logger prefixed "CEL". It then forwards the same event with unchanged arguments to each added
 * listener, in the order they were added. Some events are only forwarded and get no log line:
 * discount applied and updated, display message, price level, sale raised and parked. Logging
 * always comes first. If building the line throws, for example on a null amount, no listener gets
 * the event. A listener that throws stops delivery to the listeners after it. dispose forwards to
 * every child.
 */
package app.journal;

import decimal.Decimal;
import document.display.DisplayData;
import rows.RowView;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import java.util.ArrayList;
import java.util.logging.Level;

class LoggingJournalListener implements ReceiptListenerSet {
	/**
	 * Children in the order they were added. Duplicates are allowed, so a listener added twice
	 * receives each event twice.
	 */
	private ArrayList<ReceiptEventListener> listeners;
	/**
	 * Appears in every log line except the one written by onTransactionStarted.
	 */
	private String registerName;
	private AppLogger logger = null;

	LoggingJournalListener(AppLogger baseLogger, String registerName) {
		this.listeners = new ArrayList();
		this.logger = null;
		this.registerName = registerName;
		// Only this prefixed wrapper is used for logging. The null set just above is overwritten
		// before any use.
		this.logger = Loggers.createPrefixed("CEL", baseLogger);
	}

	@Override
	public void addListener(ReceiptEventListener listener) {
		// There is no null or duplicate check. A null entry would cause a NullPointerException at
		// the next forwarded event.
		this.listeners.add(listener);
	}

	@Override
	public void dispose() {
		// The list is not cleared, so the children stay registered and still receive events if any
		// arrive after dispose.
		for (ReceiptEventListener events : this.listeners) {
			events.dispose();
		}
	}

	@Override
	public void onCashierAssigned(String cashier, String details) {
		String message;
		// Logs the opening of a service shift together with the cashier. The details argument is
		// only forwarded.
		message = "Otwarcie zmiany serwisowej, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onCashierAssigned(cashier, details);
		}
	}

	@Override
	public void onCashierLogin(String cashier, String details) {
		String message;
		// Logs a shift opening.
		message = "Otwarcie zmiany, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onCashierLogin(cashier, details);
		}
	}

	@Override
	public void onDiscountApplied(String cashier, Decimal value, Decimal total, boolean flag, Receipt receipt) {
		// Forwarded only. value, total and flag go to the children unlogged.
		for (ReceiptEventListener listener : this.listeners) {
			listener.onDiscountApplied(cashier, value, total, flag, receipt);
		}
	}

	@Override
	public void onDiscountRemoved(String cashier, Decimal discountAmount, Decimal receiptValue, Receipt receipt) {
		String message;
		// Logs an amount discount on the receipt, using the pattern "0.00" for both amounts.
		// Calling format on a null amount throws before any forwarding.
		message = "Udzielenie rabatu kwotowego na paragon, "
				+ "kasa: " + this.registerName
				+ ", kasjer: " + cashier
				+ ", kwota rabatu: " + discountAmount.format("0.00")
				+ ", nowa wartość paragonu: " + receiptValue.format("0.00");
		
		this.logger.log(Level.INFO, message);
		
		for (ReceiptEventListener listener : this.listeners) {
			listener.onDiscountRemoved(cashier, discountAmount, receiptValue, receipt);
		}
	}

	@Override
	public void onDiscountUpdated(String cashier, Decimal value, Decimal total, boolean flag, Receipt receipt) {
		for (ReceiptEventListener listener : this.listeners) {
			listener.onDiscountUpdated(cashier, value, total, flag, receipt);
		}
	}

	@Override
	public void onDisplayMessage(String text) {
		for (ReceiptEventListener listener : this.listeners) {
			listener.onDisplayMessage(text);
		}
	}

	@Override
	public void onItemAdded(int position, String cashier, String barcode, String product, Decimal quantity, Decimal price,
			Decimal receiptValue, Decimal itemDiscount, RowView vatRate, boolean flag, Receipt receipt) {
		String message;
		// Quantity is formatted with three decimals and money with two. The VAT rate is logged by
		// its name, while flag and receipt are only forwarded.
		message = "Dodanie pozycji na paragon, kasa: " + this.registerName +
				", kasjer: " + cashier + ", numer pozycji: " + position +
				", kod kreskowy: " + barcode + ", produkt: " + product +
				", ilość: " + quantity.format("0.000") + ", cena: " + price.format("0.00") +
				", rabat w pozycji: " + itemDiscount.format("0.00") +
				", nowa wartość paragonu: " + receiptValue.format("0.00") +
				" stawka vat: " + vatRate.getName();
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onItemAdded(position, cashier, barcode, product, quantity, price, receiptValue, itemDiscount, vatRate, flag,
					receipt);
		}
	}

	@Override
	public void onItemChanged(int position, String cashier, String product, String code, Decimal oldValue, Decimal quantity,
			Decimal price, Decimal receiptValue, Decimal itemDiscount, RowView vatRate, boolean flag, Receipt receipt) {
		String message;
		// oldValue is not logged and is passed to the children as it came.
		message = "Zmiana pozycji na paragonie, kasa: " + this.registerName +
				", kasjer: " + cashier + ", numer pozycji: " + position +
				", produkt: " + product + ", kod: " + code +
				", ilość: " + quantity.format("0.000") + ", cena: " + price.format("0.00") +
				", rabat w pozycji: " + itemDiscount.format("0.00") +
				", nowa wartość paragonu: " + receiptValue.format("0.00") +
				", stawka vat: " + vatRate.getName();
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onItemChanged(position, cashier, product, code, oldValue, quantity, price, receiptValue, itemDiscount,
					vatRate, flag, receipt);
		}
	}

	@Override
	public void onItemVoided(int position, String cashier, String product, String code, Decimal quantity, Decimal price,
			Decimal receiptValue, Receipt receipt) {
		String message;
		// Logs removal of a line item. No item discount is part of this event.
		message = "Usunięcie pozycji z paragonu, kasa: " + this.registerName + ", kasjer: " + cashier + ", numer pozycji: " + position + ", produkt: " + product + ", kod: " + code + ", ilość: " + quantity.format("0.000") + ", cena: " + price.format("0.00") + ", nowa wartość paragonu: " + receiptValue.format("0.00");
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onItemVoided(position, cashier, product, code, quantity, price, receiptValue, receipt);
		}
	}

	@Override
	public void onOperatorSet(String cashier, String details) {
		String message;
		// Logs a return from a break.
		message = "Powrót z przerwy, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onOperatorSet(cashier, details);
		}
	}

	@Override
	public void onPriceLevelChanged(String value, Receipt receipt) {
		for (ReceiptEventListener listener : this.listeners) {
			listener.onPriceLevelChanged(value, receipt);
		}
	}

	@Override
	public void onRecordsReceived(String cashier, DisplayData[] entries) {
		// One log line is written per entry before any forwarding. For two entries that means two
		// lines, and then each listener receives the whole array once. A null array throws before
		// anything is logged.
		for (int i = 0; i < entries.length; ++i) {
			String message;
			message = "Wpłata do kasy, kasa: " + this.registerName + ", kasjer: " + cashier +
					", kwota: " + entries[i].getGross().format("0.00") + ", waluta:  " + entries[i].getHeader().getCode();
			this.logger.log(Level.INFO, message);
		}
		for (ReceiptEventListener listener : this.listeners) {
			listener.onRecordsReceived(cashier, entries);
		}
	}

	@Override
	public void onRecordsUpdated(String cashier, DisplayData[] entries) {
		for (int i = 0; i < entries.length; ++i) {
			String message;
			// Same shape as onRecordsReceived, but the line records a payout from the register.
			message = "Wypłata z kasy, kasa: " + this.registerName + ", kasjer: " + cashier +
					", kwota: " + entries[i].getGross().format("0.00") + ", waluta:  " + entries[i].getHeader().getCode();
			this.logger.log(Level.INFO, message);
		}
		for (ReceiptEventListener listener : this.listeners) {
			listener.onRecordsUpdated(cashier, entries);
		}
	}

	@Override
	public void onSaleRaised(Receipt receipt) {
		for (ReceiptEventListener listener : this.listeners) {
			listener.onSaleRaised(receipt);
		}
	}

	@Override
	public void onSessionClosed(String cashier, String details) {
		String message;
		// Logs the start of a break.
		message = "Przerwa, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onSessionClosed(cashier, details);
		}
	}

	@Override
	public void onSessionInfo(String cashier) {
		String message;
		// Logs a drawer opening. Only the cashier is available to log.
		message = "Otwarcie szuflady, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onSessionInfo(cashier);
		}
	}

	@Override
	public void onSessionReset(String cashier, String details) {
		String message;
		// Logs the closing of a service shift.
		message = "Zamknięcie zmiany serwisowej, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onSessionReset(cashier, details);
		}
	}

	@Override
	public void onSessionStarted(String cashier, String details) {
		String message;
		// Logs a shift closing.
		message = "Zamknięcie zmiany, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onSessionStarted(cashier, details);
		}
	}

	@Override
	public void onStatusUpdate(String cashier) {
		String message;
		
		// Logs a daily fiscal report.
		message = "Raport fiskalny dobowy, kasa: " + this.registerName + ", kasjer: " + cashier;
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onStatusUpdate(cashier);
		}
	}

	@Override
	public void onSubtotalDiscount(String cashier, Decimal discountPercent, Decimal receiptValue, Receipt receipt) {
		String message;
		// Logs a percentage discount on the receipt. The percent and the new value are both
		// formatted with "0.00".
		message = "Udzielenie rabatu procentowego na paragon, kasa: " + this.registerName + ", kasjer: " + cashier +
				", procent rabatu: " + discountPercent.format("0.00") + ", nowa wartość paragonu: " + receiptValue.format("0.00");
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onSubtotalDiscount(cashier, discountPercent, receiptValue, receipt);
		}
	}

	@Override
	public void onTransactionCancelled(String cashier, Decimal value, Receipt receipt) {
		String message;
		
		// Logs a receipt cancellation with its value.
		message = "Anulowanie paragonu, kasa: " + this.registerName + ", kasjer: " + cashier + ", wartość: " + value.format("0.00");
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener listener : this.listeners) {
			listener.onTransactionCancelled(cashier, value, receipt);
		}
	}

	@Override
	public void onTransactionFinished(String cashier, Decimal value, Decimal change, int documentNumber, String documentType,
			Receipt receipt) {
		String message;
		
		// The document is shown as type, "#" and number, so type "P" with number 17 gives "Zapis
		// dokumentu (P#17)". The change amount is logged next to the value.
		message = "Zapis dokumentu (" + documentType + "#" + Integer.toString(documentNumber) + ")"
				+ ", kasa: " + this.registerName
				+ ", kasjer: " + cashier
				+ ", wartość: " + value.format("0.00")
				+ ", reszta: " + change.format("0.00");
		this.logger.log(Level.INFO, message);
		for (ReceiptEventListener events : this.listeners) {
			events.onTransactionFinished(cashier, value, change, documentNumber, documentType, receipt);
		}
	}

	@Override
	public void onTransactionParked(Receipt receipt) {
		// Forwarded only.
		for (ReceiptEventListener listener : this.listeners) {
			listener.onTransactionParked(receipt);
		}
	}

	@Override
	public void onTransactionStarted(Receipt receipt) {
		// The only logged event whose line has neither the register name nor a cashier.
		this.logger.log(Level.INFO, "Inicjacja paragonu");
		for (ReceiptEventListener listener : this.listeners) {
			listener.onTransactionStarted(receipt);
		}
	}
}
