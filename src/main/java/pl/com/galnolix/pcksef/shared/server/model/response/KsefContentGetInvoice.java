package pl.com.galnolix.pcksef.shared.server.model.response;

/**
 * Reply with an invoice as XML (key invoiceXML); a JSON string is kept as the raw XML text.
 */
public class KsefContentGetInvoice implements IKsefContent {
	private String invoiceXML;

	public String getInvoiceXML() {
		return invoiceXML;
	}

	public void setInvoiceXML(String invoiceXML) {
		this.invoiceXML = invoiceXML;
	}
}
