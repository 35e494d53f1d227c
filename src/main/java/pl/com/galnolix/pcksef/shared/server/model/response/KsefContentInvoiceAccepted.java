package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.invoice.InvoiceAcceptedModel;

/**
 * Reply telling that an invoice was accepted for processing (key invoiceAccepted).
 */
public class KsefContentInvoiceAccepted implements IKsefContent {
	private InvoiceAcceptedModel invoiceAccepted;

	public InvoiceAcceptedModel getInvoiceAccepted() {
		return invoiceAccepted;
	}

	public void setInvoiceAccepted(InvoiceAcceptedModel invoiceAccepted) {
		this.invoiceAccepted = invoiceAccepted;
	}
}
