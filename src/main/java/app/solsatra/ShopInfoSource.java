/*
 * Reads the shop's fiscal settings from the app database reached through the AppContext singleton.
 * A DatabaseException is logged at SEVERE with a localized message built from the exception text
 * and becomes a null result, so callers must handle null.
 */
package app.solsatra;

import java.util.logging.Level;

import app.db.DatabaseException;
import app.ui.AppContext;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.R;

public class ShopInfoSource implements ShopInfoProvider {
    AppContext context = AppContext.getInstance();
    AppLogger logger;

    public ShopInfoSource(AppLogger logger) {
        this.logger = logger;
    }

    @Override
    public FiscalSettings getShopInfo() {

        try {
            return context.getDatabase().readShopInfo();
        } catch (DatabaseException ex) {
            logger.log(Level.SEVERE, context.getString(R.string.ksef_getShopInfo_error, ex.toString()));
            return null;
        }
    }

}
