/*
 * Settings of the fiscal setup: owner and contact details, tax id, currency, decimals and
 * precision, receipt header, footer and trailer, locale and date and time formats, a copy limit
 * and the printer model. Several values have only a getter here, among them VAT rate, logo,
 * cashier, port, serial number and store id.
 */
package fiscal.settings;

public interface FiscalSettings {
    void setOwnerName(String ownerName);

    void setOwnerAddress(String companyAddress);

    String getOwnerAddress();

    String getTaxId();

    /**
     * getDecimals is boxed and so can yield null, while getPrecision returns a primitive int.
     */
    Integer getDecimals();

    void setTaxId(String taxNumber);

    void setPhone(String companyPhone);

    String getPhone();

    void setEmail(String companyEmail);

    String getEmail();

    void setWebsite(String companyWebsite);

    void setBankAccount(String bankAccount);

    void setDecimals(Integer numberDecimals);

    void setCurrency(String currency);

    String getCurrency();

    String getBankAccount();

    void setFooter(String scaleNumberLeft);

    String getFooter();

    void setHeader(String pinValue);

    void setTrailer(String trailer);

    String getHeader();

    String getTrailer();

    String getWebsite();

    String getOwnerName();

    String getVatRate();

    String getLogo();

    String getCashier();

    int getPrecision();

    String getDateFormat();

    String getTimeFormat();

    String getLanguage();

    String getCountry();

    String getReceiptNote();

    void setPrecision(int pricePrecision);

    String getTimezone();

    String getStoreId();

    /**
     * setMaxCopies takes a boxed Integer while getMaxCopies returns a primitive int.
     */
    void setMaxCopies(Integer maxCopies);

    void setLanguage(String language);

    void setCountry(String country);

    String getPort();

    int getMaxCopies();

    String getPrinterModel();

    String getSerialNumber();

    void setPrinterModel(String printerModel);

    String getName();

    String getOwnerCode();

    String getNip();
}
