package pl.com.galnolix.pcksef.shared.ksef.model.invoice;

/**
 * Answer that an invoice was taken for processing: its element reference number, processing code and description, and the acquisition time.
 */
public class InvoiceAcceptedModel {
	private String elementReferenceNumber;
	private String processingCode;
	private String processingDescription;
	private String timestamp;

	public String getElementReferenceNumber() {
		return elementReferenceNumber;
	}

	public void setElementReferenceNumber(String elementReferenceNumber) {
		this.elementReferenceNumber = elementReferenceNumber;
	}

	public String getProcessingCode() {
		return processingCode;
	}

	public void setProcessingCode(String processingCode) {
		this.processingCode = processingCode;
	}

	public String getProcessingDescription() {
		return processingDescription;
	}

	public void setProcessingDescription(String processingDescription) {
		this.processingDescription = processingDescription;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
