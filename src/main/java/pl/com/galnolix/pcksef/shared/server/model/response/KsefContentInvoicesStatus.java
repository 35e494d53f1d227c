package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.invoice.status.InvoiceStatusSessionModel;

/**
 * Reply with the statuses of the invoices in a session (key invoicesStatusSession).
 */
public class KsefContentInvoicesStatus implements IKsefContent {
	private InvoiceStatusSessionModel invoicesStatusSession;

	public InvoiceStatusSessionModel getInvoicesStatusSession() {
		return invoicesStatusSession;
	}

	public void setInvoicesStatusSession(InvoiceStatusSessionModel invoicesStatusSession) {
		this.invoicesStatusSession = invoicesStatusSession;
	}
}
