/*
 * Describes the outcome for one invoice: its id, element reference number, two links and an
 * optional error of the KSeF model's own Exception type. An instance comes from the four-argument
 * constructor when there is no error, from the five-argument one to attach an error, or from the
 * empty one followed by setters.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

public class ResponseMessageInvoice {
	private String elementReferenceNumber;
	/**
	 * This is the project's own error model class, not java.lang.Exception, hence the fully
	 * qualified name.
	 */
	private pl.com.galnolix.pcksef.shared.ksef.model.error.Exception exception;
	private String id;
	private String invoiceLink;
	private String invoiceVendorLink;

	public String getElementReferenceNumber() {
		return elementReferenceNumber;
	}

	public pl.com.galnolix.pcksef.shared.ksef.model.error.Exception getException() {
		return exception;
	}

	public String getId() {
		return id;
	}

	public String getInvoiceLink() {
		return invoiceLink;
	}

	public String getInvoiceVendorLink() {
		return invoiceVendorLink;
	}

	public void setElementReferenceNumber(String elementReferenceNumber) {
		this.elementReferenceNumber = elementReferenceNumber;
	}

	public void setException(pl.com.galnolix.pcksef.shared.ksef.model.error.Exception exception) {
		this.exception = exception;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInvoiceLink(String invoiceLink) {
		this.invoiceLink = invoiceLink;
	}

	public void setInvoiceVendorLink(String invoiceVendorLink) {
		this.invoiceVendorLink = invoiceVendorLink;
	}

	public ResponseMessageInvoice() {
		super();
	}

	/**
	 * Leaves exception null; use the five-argument form to record an error.
	 */
	public ResponseMessageInvoice(String id, String elementReferenceNumber, String invoiceLink, String invoiceVendorLink) {
		super();

		this.setId(id);
		this.setElementReferenceNumber(elementReferenceNumber);
		this.setInvoiceLink(invoiceLink);
		this.setInvoiceVendorLink(invoiceVendorLink);
	}

	public ResponseMessageInvoice(String id, String elementReferenceNumber, String invoiceLink, String invoiceVendorLink, pl.com.galnolix.pcksef.shared.ksef.model.error.Exception exception) {
		super();

		this.setId(id);
		this.setElementReferenceNumber(elementReferenceNumber);
		this.setInvoiceLink(invoiceLink);
		this.setInvoiceVendorLink(invoiceVendorLink);
		this.setException(exception);
	}
}
