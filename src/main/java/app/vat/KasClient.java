/*
 * Lookup service that resolves a document number through the shared connection of its KasService;
 * client search by data always returns null.
 */
package app.vat;

import app.client.lookup.ClientData;
import app.client.lookup.ClientLookupException;
import app.client.lookup.LookupService;
import app.client.lookup.PayerDetails;
import fiscal.text.StringUtils;

class KasClient implements LookupService {
	private final KasService service;

	KasClient(KasService service) {
		this.service = service;
	}
	
	@Override
	public ClientData findClient(String data) {
		return null;
	}

	@Override
	public PayerDetails findDocument(String document) throws ClientLookupException {
		try {
			// Strips the input down to allowed characters first, and wraps any failure in a
			// ClientLookupException that keeps the cause.
			document = StringUtils.keepOnly(document, StringUtils.ALLOWED_CHARS);
			return service.connection.fetchSubject(document);
		} catch (Exception e) {
			throw new ClientLookupException(e.getMessage(), e);
		}
	}

}
