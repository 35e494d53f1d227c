/*
 * Mutable payload of a ResponseMessage that gathers every field a response may need: session data
 * (token, XML, closed flag), reference numbers, invoice links, query results, per-invoice
 * elements, exceptions, certificate data and a polymorphic KSeF part. Callers fill only the fields
 * their call uses and leave the rest null, so readers must null-check whatever they read. Beyond
 * getters, setters and the constructor defaults, the class has no logic.
 */
package pl.com.galnolix.pcksef.shared.server.model.response;

import java.util.ArrayList;

import pl.com.galnolix.pcksef.shared.ksef.model.query.QueryInvoiceModel;

public class ResponseMessageContent {
	private String accessTokensSaved;
	private String acquisitionTimestamp;
	private String details;
	private String elementReferenceNumber;
	private String invoiceLink;
	private String invoiceVendorLink;
	private String ksefReferenceNumber;
	private String message;
	private String referenceNumber;
	/**
	 * Flag-like values such as sessionClosed and accessTokensSaved are held as strings, not
	 * booleans.
	 */
	private String sessionClosed;
	private String sessionToken;
	private String sessionXML;
	private QueryInvoiceModel queryInvoices;	
	/**
	 * Raw list: the setter accepts any ArrayList, so the element type is not checked when the list
	 * is stored.
	 */
	private ArrayList invoiceElements;
	private String generateNewAccessToken;	
	/**
	 * Also raw; getExceptions hands it out as a list of ResponseMassageException, so only such
	 * elements should go in, or a reader's cast fails when it reads an element.
	 */
	private ArrayList exceptions;

	/**
	 * Holds any IKsefContent implementation, such as KsefContentGetInvoiceStatusCommon, so readers
	 * must check the runtime type before casting.
	 */
	private IKsefContent ksefContent;
	private ResponseMessageCertificate certificate;

	public String getAccessTokensSaved() {
		return accessTokensSaved;
	}

	public String getAcquisitionTimestamp() {
		return acquisitionTimestamp;
	}

	public ResponseMessageCertificate getCertificate() {
		return certificate;
	}

	public String getDetails() {
		return details;
	}

	public String getElementReferenceNumber() {
		return elementReferenceNumber;
	}

	public ArrayList<ResponseMassageException> getExceptions() {
		return exceptions;
	}

	public String getGenerateNewAccessToken() {
		return generateNewAccessToken;
	}

	public ArrayList getInvoiceElements() {
		return invoiceElements;
	}

	public String getInvoiceLink() {
		return invoiceLink;
	}

	public String getInvoiceVendorLink() {
		return invoiceVendorLink;
	}

	public IKsefContent getKsefContent() {
		return ksefContent;
	}

	public String getKsefReferenceNumber() {
		return ksefReferenceNumber;
	}

	public String getMessage() {
		return message;
	}

	public QueryInvoiceModel getQueryInvoices() {
		return queryInvoices;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public String getSessionClosed() {
		return sessionClosed;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public String getSessionXML() {
		return sessionXML;
	}

	public void setAccessTokensSaved(String accessTokensSaved) {
		this.accessTokensSaved = accessTokensSaved;
	}

	public void setAcquisitionTimestamp(String acquisitionTimestamp) {
		this.acquisitionTimestamp = acquisitionTimestamp;
	}

	public void setCertificate(ResponseMessageCertificate certificate) {
		this.certificate = certificate;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setElementReferenceNumber(String elementReferenceNumber) {
		this.elementReferenceNumber = elementReferenceNumber;
	}

	public void setExceptions(ArrayList exceptions) {
	    this.exceptions = exceptions;
	}

	public void setGenerateNewAccessToken(String generateNewAccessToken) {
		this.generateNewAccessToken = generateNewAccessToken;
	}

	public void setInvoiceElements(ArrayList invoiceElements) {
        this.invoiceElements = invoiceElements;
	}

	public void setInvoiceLink(String invoiceLink) {
		this.invoiceLink = invoiceLink;
	}

	public void setInvoiceVendorLink(String invoiceVendorLink) {
		this.invoiceVendorLink = invoiceVendorLink;
	}

	public void setKsefContent(IKsefContent ksefContent) {
		this.ksefContent = ksefContent;
	}

	public void setKsefReferenceNumber(String ksefReferenceNumber) {
		this.ksefReferenceNumber = ksefReferenceNumber;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setQueryInvoices(QueryInvoiceModel queryInvoices) {
		this.queryInvoices = queryInvoices;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public void setSessionClosed(String sessionClosed) {
		this.sessionClosed = sessionClosed;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setSessionXML(String sessionXML) {
		this.sessionXML = sessionXML;
	}

	public ResponseMessageContent() {
		super();

		// Message and details start as empty strings and can be read without a null check;
		// exceptions, ksefContent and queryInvoices are set to null explicitly, and every other
		// field is null by default.
		this.setMessage("");
		this.setDetails("");
		this.setExceptions(null);
		this.setKsefContent(null);
		this.setQueryInvoices(null);
	}
}
