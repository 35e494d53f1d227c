/*
 * Wraps one DrsApiClient for a device session. The constructor loads the saved token and crypto
 * key from a directory, and loads the MCU id from the Protocol store. Most request methods first
 * call refreshIfExpiring and then delegate to a single client call. When fewer than two days of
 * token validity remain, refreshToken re-registers, swaps the client's credentials and MCU id,
 * confirms, and persists the new values. A failure during that refresh puts the previous
 * credentials back on the client.
 */
package app.storage;

import app.rpc.ApiException;
import app.rpc.Product;
import app.rpc.Protocol;
import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import io.printer.connection.AppLogger;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class AuthSession {
    private AppLogger client;
    private Protocol keyStorage;
    /**
     * This is the single client that every method delegates to, and refreshToken, setMcuid and
     * setAutoRefresh change its state in place.
     */
    private DrsApiClient store;
    private String directory;

    public AuthSession(AppLogger client, FiscalSettings fiscalSettings, Protocol keyStorage, String directory, String baseUrl, String clientId, String clientSecret, DrsApiClient.Vendor vendor, DrsApiClient.PosModel posModel, String tag, String domain) {
        this.client = client;
        this.keyStorage = keyStorage;

        // The directory always ends up with a trailing separator, so "/data/drs" becomes
        // "/data/drs/". The reassigned parameter is also what the credential read below uses.
        if (!directory.endsWith(File.separator)) {
            directory = directory + File.separator;
        }
        this.directory = directory;

        store = new DrsApiClient(client, fiscalSettings, baseUrl, clientId, clientSecret, vendor, posModel, tag, domain);
        store.setCredentials(TokenStore.readToken(directory), TokenStore.readCryptoKey(directory));

        // If the stored MCU id can't be read, the error is swallowed and the client keeps whatever
        // MCU id it had after construction.
        try {
            store.setMcuId(keyStorage.encode("CompDRSMcuid"));
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * A token with fewer than two days left counts as expiring: 1, 0 or negative days trigger a
     * refresh, while 2 does not. Refresh errors are swallowed so the caller's request still runs,
     * using the credentials that refreshToken restores on failure.
     */
    private void refreshIfExpiring() {
        int daysLeft = TokenStore.getTokenDaysLeft(store.getAuthToken(), store.getCryptoKey());
        if (daysLeft < 2) {
            client.log(Level.INFO, "Data ważności tokenu krótsza niż 2 dni, nastąpi próba odnowienia.");
            try {
                refreshToken();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    public String getMcuid() {
        return store.getMcuId();
    }

    public DrsResponse getToken() {
        refreshIfExpiring();
        return store.fetchConfiguration();
    }

    public DrsResponse enrollDevice(String locationId, Decimal amount, String externalId, String comment, DrsApiClient.PaymentType type) throws ApiException {
        refreshIfExpiring();
        // The amount is converted to hundredths for the client, so 12.34 gives 1234.
        int value = amount.multiply(Amounts.HUNDRED).intValue();
        return store.confirmCoupon(locationId, externalId, value, comment, type);
    }

    public DrsResponse requestToken(String externalId, Decimal amount, CalendarDate expirationDate, Product[] products) throws ApiException {
        refreshIfExpiring();
        List<DrsApiClient.EanEntry> list = new ArrayList<>();
        // Each product becomes one entry holding its SKU and its max and min quantities, kept in
        // array order.
        for (Product product : products) {
            list.add(new DrsApiClient.EanEntry(product.getSku(), product.getMaxQuantity(), product.getMinQuantity()));
        }
        int qrValue = amount.multiply(Amounts.HUNDRED).intValue();
        long expiry = TokenStore.toUnixSeconds(expirationDate);
        DrsApiClient.EanEntry[] array = list.toArray(new DrsApiClient.EanEntry[list.size()]);
        return store.issueCoupon(externalId, qrValue, expiry, array);
    }

    public DrsResponse loadToken(int page) {
        refreshIfExpiring();
        return store.listCoupons(page);
    }

    public DrsResponse fetchToken(String token) throws ApiException {
        refreshIfExpiring();
        return store.getCouponValue(token);
    }

    public DrsResponse getStoredToken() throws ApiException {
        refreshIfExpiring();
        return store.sendDiagnostics();
    }

    public DrsResponse listDevices(CalendarDate date, String name, int start, int limit) {
        refreshIfExpiring();
        // A null date is passed on as a null ISO date rather than being formatted.
        String isoDate = date != null ? TokenStore.formatIsoDate(date.toDate()) : null;
        return store.listEans(isoDate, name, start, limit);
    }

    public DrsResponse submitDevice(String tag, CalendarDate date, String email, String phone, String deviceId,
                                    HashMap<String, Decimal> products) {
        refreshIfExpiring();
        List<DrsApiClient.EanEntry> entries = new ArrayList<DrsApiClient.EanEntry>();
        // Every map key becomes an entry with its quantity as an integer and a minimum of 0. Entry
        // order follows HashMap iteration order, which is unspecified.
        for (String ean : products.keySet()) {
            Decimal quantity = products.get(ean);
            entries.add(new DrsApiClient.EanEntry(ean, quantity.intValue(), 0));
        }
        long expiry = TokenStore.toUnixSeconds(date);
        DrsApiClient.EanEntry[] eans = entries.toArray(new DrsApiClient.EanEntry[entries.size()]);
        return store.sendPackage(tag, expiry, email, phone, deviceId, eans);
    }

    public DrsResponse refreshToken() throws ApiException {
        // The old values are captured first so that either catch branch can return the client to
        // the credentials it had before registering.
        String oldToken = store.getAuthToken();
        String oldKey = store.getCryptoKey();
        String oldMcuid = store.getMcuId();
        try {
            DrsResponse registrationResponse = store.register();
            String newToken = registrationResponse.getString("token");
            String newKey = registrationResponse.getString("crypto_key");
            String newMcuid = registrationResponse.getString("mcuid");

            // The new token and key are installed before confirmRegistration so that the
            // confirmation request is made with them.
            store.setCredentials(newToken, newKey);
            store.setMcuId(newMcuid);

            DrsResponse confirmationResponse = store.confirmRegistration();
            // A failure in diagnostics does not undo a registration that has already been
            // confirmed.
            try {
                store.sendDiagnostics();
            } catch (Exception ignored) {
            }
            // Persisting happens only after confirmation succeeds, so an unconfirmed registration
            // is never saved to the directory or the Protocol store.
            TokenStore.saveCredentials(directory, newToken, newKey);
            keyStorage.addParameter("CompDRSMcuid", newMcuid);
            return confirmationResponse;
        } catch (ApiException ex) {
            store.setCredentials(oldToken, oldKey);
            store.setMcuId(oldMcuid);
            throw ex;
        } catch (Exception ex) {
            store.setCredentials(oldToken, oldKey);
            store.setMcuId(oldMcuid);
            throw new ApiException(ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * This only toggles the client's verbose logging and has no effect on refreshIfExpiring.
     */
    public void setAutoRefresh(boolean enable) {
        store.setVerboseLogging(enable);
    }

    public void setMcuid(String mcuid) {
        store.setMcuId(mcuid);
    }
}
