/*
 * IKsefContent variant holding one InvoiceStatusModel in a single field. The plain setter and
 * getter write and read it with no check.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.invoice.status.InvoiceStatusModel;

/**
 * Reply with the status of one invoice (key invoiceStatus).
 */
public class KsefContentInvoiceStatus implements IKsefContent {
	/**
	 * Null until the setter or the deserializer fills it.
	 */
	private InvoiceStatusModel invoiceStatus;

	public InvoiceStatusModel getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(InvoiceStatusModel invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
	}
}
