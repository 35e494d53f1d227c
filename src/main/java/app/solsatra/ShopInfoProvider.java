/*
 * Hides where the shop's FiscalSettings come from behind one getter.
 */
package app.solsatra;

import fiscal.settings.FiscalSettings;

public interface ShopInfoProvider {
    public FiscalSettings getShopInfo();
}
