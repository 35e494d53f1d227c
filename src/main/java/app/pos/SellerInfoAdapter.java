/*
 * Exposes fiscal settings as a Seller, each getter returning one settings field, or an empty
 * string when the settings object or that field is null.
 */
package app.pos;

import fiscal.protocol.Seller;
import fiscal.settings.FiscalSettings;

/**
 * Adapter interfejsu {@link Seller} na obiekt ustawień fiskalnych (<code>FiscalSettings</code>).
 * <p>
 * Udostępnia dane sprzedawcy bez modyfikowania pól obiektu źródłowego;
 * brakujące wartości zastępowane są pustym tekstem.
 */
public class SellerInfoAdapter implements Seller {

    /**
     * Package-private and may be null; every getter checks it before reading.
     */
    FiscalSettings source;

    public SellerInfoAdapter(FiscalSettings source) {
        super();
        this.source = source;
    }

    /**
     * Mapping by code: address from header, tax id from trailer, phone from owner name, city from
     * logo, postal code from cashier, street from website, and name from name.
     */
    @Override
    public String getAddress() {
        return ((source != null) && (source.getHeader() != null)) ? source.getHeader() : "";
    }

    @Override
    public String getTaxId() {
        return ((source != null) && (source.getTrailer() != null)) ? source.getTrailer() : "";
    }

    @Override
    public String getPhone() {
        return ((source != null) && (source.getOwnerName() != null)) ? source.getOwnerName() : "";
    }

    @Override
    public String getName() {
        return ((source != null) && (source.getName() != null)) ? source.getName() : "";
    }

    @Override
    public String getCity() {
        return ((source != null) && (source.getLogo() != null)) ? source.getLogo() : "";
    }

    @Override
    public String getPostalCode() {
        return ((source != null) && (source.getCashier() != null)) ? source.getCashier() : "";
    }

    @Override
    public String getStreet() {
        return ((source != null) && (source.getWebsite() != null)) ? source.getWebsite() : "";
    }
}
