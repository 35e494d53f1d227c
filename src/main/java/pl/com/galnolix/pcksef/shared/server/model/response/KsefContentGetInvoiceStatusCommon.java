/*
 * Carries an invoice status model together with a UPO XML string; because it implements
 * IKsefContent, it can be placed in the ksefContent slot of ResponseMessageContent.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import pl.com.galnolix.pcksef.shared.ksef.model.invoice.status.InvoiceStatusCommonModel;

public class KsefContentGetInvoiceStatusCommon implements IKsefContent {
	private String upoXml;	
	private InvoiceStatusCommonModel invoicestatus;

	public InvoiceStatusCommonModel getInvoicestatus() {
		return invoicestatus;
	}

	public String getUpoXml() {
		return upoXml;
	}

	public void setInvoicestatus(InvoiceStatusCommonModel invoicestatus) {
		this.invoicestatus = invoicestatus;
	}

	public void setUpoXml(String upoXml) {
		this.upoXml = upoXml;
	}

	public KsefContentGetInvoiceStatusCommon() {
		super();

		// A new instance has an empty UPO string but a null status, so readers must null-check the
		// status before using it.
		this.upoXml = "";
		this.invoicestatus = null;
	}
}
