/*
 * Provider identified as KAS that owns one connection, built with the fixed values 5000 and 15000
 * and a logger prefixed KAS.
 */
package app.vat;

import app.client.lookup.LookupService;
import app.client.lookup.ServiceProvider;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;

public class KasService implements ServiceProvider {
	final AppLogger httpClient;
	final KasConnection connection;

	public KasService(AppLogger logger) {
		this.httpClient = Loggers.createPrefixed("KAS", logger);
		this.connection = new KasConnection(5000, 15000, httpClient);
	}

	/** The register's address (setting KAS_Url, e.g. a local stand-in); empty keeps the built-in one. */
	public void setServiceUrl(String url) {
		connection.setBaseUrl(url);
	}

	@Override
	public String getName() {
		return "TBIKasService";
	}
	
	@Override
	public String getId() {
		return "KAS";
	}

	@Override
	public void dispose() {
		
	}
	
	/**
	 * A new KasClient on each call, all sharing this service's single connection.
	 */
	@Override
	public LookupService getLookupService() {
		return new KasClient(this);
	}

}
