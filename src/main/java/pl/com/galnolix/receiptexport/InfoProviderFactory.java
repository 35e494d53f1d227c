/*
 * Creates a FiscalInfoProvider over the app's POS database when the vendor name matches
 * ExportService.tpkName ignoring case; other names get null, so callers must check.
 */
package pl.com.galnolix.receiptexport;

import app.ui.AppContext;
import app.db.PosDatabase;

class InfoProviderFactory {
	private static String vendorName = ExportService.tpkName;

	static InfoProvider create( String vendorName, String serialNumber, String customId ) {

		if ( vendorName.equalsIgnoreCase( InfoProviderFactory.vendorName ) ) {
			PosDatabase store = AppContext.getInstance().getDatabase();
			return new FiscalInfoProvider( serialNumber, store, customId );
		}

		return null;
	}
}
