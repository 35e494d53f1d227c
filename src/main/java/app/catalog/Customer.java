/*
 * Represents one customer record and moves it between a database row, a company-register lookup
 * result, SQL statements, an export map and the fiscal printer's buyer interfaces. A record is
 * built in one of three ways: empty, from a `Struct` row, or from `ClientData`. It is written back
 * through `buildInsertSql` or `buildUpdateSql`, whose named placeholders `toParams` fills.
 * Classifier rows (`CustomerDescription`) carry the PKD codes, the third-party role and the
 * internal NIP identifier: `buildClassifiers` turns the fields into rows, and `setClassifiers` and
 * `findClassifier` read rows back. The country dictionary is reloaded from the database through
 * `AppContext` by most country-related methods.
 */
package app.catalog;

import app.client.lookup.ClientData;
import app.client.lookup.PkdCode;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.TypedValue2;
import app.db.param.ValueFactory;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.filter.CommonFilter;
import app.ui.AppContext;
import app.vat.KasResponse;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalPrinter;
import fiscal.printer2.PrinterModel;
import fiscal.text.StringUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import velmevan.IdFactories;

/**
 * Answers the printer and address interfaces by delegating to its own fields; the vehicle,
 * bank-name, remark and alias values are constant empty strings.
 */
public class Customer implements Cloneable, SqlRecord, PrinterModel.ReceiptDetails, PrinterModel.Details, FiscalPrinter.Address {
    /**
     * Adapter used by the `forEach` in `getCountryNames` to collect each dictionary entry's
     * display name.
     */
    private static void addCountryName(ArrayList<CharSequence> names, Country country) {
        names.add(country.getName());
    }

    /**
     * Builds a `Country` from the fixed default name and code and passes it to the database's
     * `countByCategory`; any exception is swallowed, so callers cannot tell whether anything was
     * stored.
     */
    private void saveCountry() {
        Country country = new Country(countryName, countryCode);
        try {
            AppContext.getInstance().getDatabase().countByCategory(country, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Queries the active countries afresh on each call with no caching, and rethrows a
     * `DatabaseException` unchecked. Every constructor calls this, so constructing a `Customer`
     * needs a working `AppContext` database.
     */
    public CountryList loadCountryDictionary() {
        try {
            return AppContext.getInstance().getDatabase().getCountries(CommonFilter.ofActive(true, true));
        } catch (DatabaseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stays null until `setThirdPartyRole` is called; only `buildClassifiers` reads it, while
     * `getThirdPartyRole` reads the loaded classifiers instead.
     */
    private String thirdPartyRoleCode;
    /**
     * Written only by `setInternalId` and read only by `buildClassifiers`; `getInternalIdNip`
     * reads the classifier list, not this field.
     */
    private String internalIdNipKsef;
    private int levelNumber = 0;
    private int defaultPriceLevel = 1;
    private List<CustomerAccount> entries = new ArrayList<>();
    private List<PkdCode> pkdCodes = new ArrayList<>();
    /**
     * An empty code means "no main activity"; `buildClassifiers` skips it in that case.
     */
    private PkdCode mainPkdCode = new PkdCode("", "");
    /**
     * Replaced by `setClassifiers` and searched by `findClassifier`; it is not rebuilt when the
     * PKD fields or the role change.
     */
    private List<CustomerDescription> classifiers = new ArrayList<>();
    /**
     * Default country name and code, used by `saveCountry` when seeding an empty dictionary;
     * `resolveCountryId` looks up the same two values as literals.
     */
    final String countryName = "Polska";
    final String countryCode = "PL";

    /**
     * -1 marks a record not yet stored; `toString` shows it, e.g. "Acme[-1]".
     */
    private int id = -1;
    private String externalId = "";
    private boolean active = true;
    private String name = "";
    private String abbrevName = "";
    private String town = "";
    private String postalCode = "";
    private String street = "";
    private String nip = "";
    private String phone = "";
    private String email = "";
    private Decimal discountRate = Amounts.ZERO;
    private String bankAccount = "";
    /**
     * Null means no recorded VAT payer status; `toParams` then binds SQL null.
     */
    private KasResponse.VatStatus vatStatus = null;
    private CalendarDate vatStatusDate = null;
    /**
     * Set to "" by the no-arg constructor and by `setContextCode`; the other two constructors
     * leave it null.
     */
    private String contextCode;

    private String house = "";
    private String apartmentNo = "";
    private String voivodeship = "";
    private String county = "";
    private String commune = "";
    /**
     * 0 means no country chosen: `toParams` binds a typed null, the export writes null for
     * `KontrKrajId`, and `getCountryNames` adds a blank entry.
     */
    private int countryId = 0;
    private String postalName = "";

    private boolean retailCustomer = false;
    private boolean customerFlag = true;
    private boolean manufacturer = false;
    private boolean supplier = false;
    private boolean shop = false;
    private boolean centralStore = false;

    /**
     * Final and assigned only in the constructors; only the row constructor can give them a value,
     * the others leave them null.
     */
    private final CalendarDate lastUpdate;
    private final CalendarDate creation;

    /**
     * A snapshot loaded at construction; only `getCountryNames` reads it, while the other country
     * methods reload the dictionary.
     */
    private CountryList countryDictionary;

    /**
     * Empty customer with the field defaults: id -1, active, flagged as a customer, zero discount
     * and no country.
     */
    public Customer() {
        contextCode = "";
        lastUpdate = null;
        creation = null;
        countryDictionary = loadCountryDictionary();
    }

    /**
     * Each column is optional. A missing column falls back to a default (mostly "" or false), and
     * a null string column is turned into "" so the address methods can call `trim` and `isEmpty`
     * safely.
     */
    public Customer(Struct row) {
        if (row.hasField("CustomerId")) {
            id = row.getInteger("CustomerId");
        } else {
            id = -1;
        }

        if (row.hasField("ExternalId")) {
            externalId = row.getString("ExternalId");
        } else {
            externalId = "";
        }

        // Without an `IsActive` column the field keeps its initial value true.
        if (row.hasField("IsActive")) {
            active = row.getBoolean("IsActive");
        }

        if (row.hasField("Name")) {
            name = row.getString("Name");
            if (name == null) {
                name = "";
            }
        } else {
            name = "";
        }

        if (row.hasField("AbbrevName")) {
            abbrevName = row.getString("AbbrevName");
            if (abbrevName == null) {
                abbrevName = "";
            }
        } else {
            abbrevName = "";
        }

        if (row.hasField("Town")) {
            town = row.getString("Town");
            if (town == null) {
                town = "";
            }
        } else {
            town = "";
        }

        if (row.hasField("PostalCode")) {
            postalCode = row.getString("PostalCode");
            if (postalCode == null) {
                postalCode = "";
            }
        } else {
            postalCode = "";
        }

        if (row.hasField("Street")) {
            street = row.getString("Street");
            if (street == null) {
                street = "";
            }
        } else {
            street = "";
        }

        if (row.hasField("Nip")) {
            nip = row.getString("Nip");
            if (nip == null) {
                nip = "";
            }
        } else {
            nip = "";
        }

        if (row.hasField("Phone")) {
            phone = row.getString("Phone");
            if (phone == null) {
                phone = "";
            }
        } else {
            phone = "";
        }

        if (row.hasField("Email")) {
            email = row.getString("Email");
            if (email == null) {
                email = "";
            }
        } else {
            email = "";
        }

        if (row.hasField("BankAccount")) {
            bankAccount = row.getString("BankAccount");
            if (bankAccount == null) {
                bankAccount = "";
            }
        } else {
            bankAccount = "";
        }

        // `parse` receives the raw string, which may be null when the column is present but empty.
        if (row.hasField("VatPayerStatus")) {
            vatStatus = KasResponse.VatStatus.parse(row.getString("VatPayerStatus"));
        } else {
            vatStatus = null;
        }

        // A present but null date leaves the field at its initial null, the same result as a
        // missing column.
        if (row.hasField("VatPayerStatusDate")) {
            java.util.Date value = row.getDate("VatPayerStatusDate");
            if (value != null) {
                vatStatusDate = DateUtils.fromDate(value);
            }
        } else {
            vatStatusDate = null;
        }

        if (row.hasField("IsRetailCustomer")) {
            retailCustomer = row.getBoolean("isRetailCustomer");
        } else {
            retailCustomer = false;
        }

        // A missing `IsCustomer` column gives false here, although a new record defaults to true.
        if (row.hasField("IsCustomer")) {
            customerFlag = row.getBoolean("IsCustomer");
        } else {
            customerFlag = false;
        }

        if (row.hasField("IsManufacturer")) {
            manufacturer = row.getBoolean("IsManufacturer");
        } else {
            manufacturer = false;
        }

        if (row.hasField("IsSupplier")) {
            supplier = row.getBoolean("IsSupplier");
        } else {
            supplier = false;
        }

        if (row.hasField("IsShop")) {
            shop = row.getBoolean("IsShop");
        } else {
            shop = false;
        }

        if (row.hasField("IsCentralStore")) {
            centralStore = row.getBoolean("IsCentralStore");
        } else {
            centralStore = false;
        }

        // Unlike `VatPayerStatusDate`, these dates are converted without a null check, so a null
        // column value goes straight to `DateUtils.fromDate`.
        if (row.hasField("Creation")) {
            creation = DateUtils.fromDate(row.getDate("Creation"));
        } else {
            creation = null;
        }

        if (row.hasField("LastUpdate")) {
            lastUpdate = DateUtils.fromDate(row.getDate("LastUpdate"));
        } else {
            lastUpdate = null;
        }

        if (row.hasField("House")) {
            house = row.getString("House");
            if (house == null) {
                house = "";
            }
        } else {
            house = "";
        }

        if (row.hasField("ApartmentNo")) {
            apartmentNo = row.getString("ApartmentNo");
            if (apartmentNo == null) {
                apartmentNo = "";
            }
        } else {
            apartmentNo = "";
        }

        if (row.hasField("Wojewodztwo")) {
            voivodeship = row.getString("Wojewodztwo");
            if (voivodeship == null) {
                voivodeship = "";
            }
        } else {
            voivodeship = "";
        }
        if (row.hasField("Powiat")) {
            county = row.getString("Powiat");
            if (county == null) {
                county = "";
            }
        } else {
            county = "";
        }
        if (row.hasField("Gmina")) {
            commune = row.getString("Gmina");
            if (commune == null) {
                commune = "";
            }
        } else {
            commune = "";
        }

        if (row.hasField("PostalName")) {
            postalName = row.getString("PostalName");
            if (postalName == null) {
                postalName = "";
            }
        } else {
            postalName = "";
        }

        // A null or missing id becomes 0, the "no country" value.
        if (row.hasField("CountryId")) {
            Integer value = row.getInteger("CountryId");
            if (value != null) {
                countryId = value;
            } else {
                countryId = 0;
            }
        } else {
            countryId = 0;
        }

        // `LevelNumber` and `DefaultPriceLevel` keep their field defaults (0 and 1) when the
        // column is absent or null.
        if (row.hasField("LevelNumber")) {
            Integer value = row.getInteger("LevelNumber");
            if (value != null) {
                levelNumber = (value);
            }
        }

        if (row.hasField("DefaultPriceLevel")) {
            Integer value = row.getInteger("DefaultPriceLevel");
            if (value != null) {
                defaultPriceLevel = (value);
            }
        }

        // The `BigDecimal` column is converted into the app's `Decimal` type; null or absent gives
        // zero.
        if (row.hasField("DiscountRate")) {
            BigDecimal value = row.getBigDecimal("DiscountRate");
            if (value != null) {
                discountRate = Amounts.fromDecimal(value);
            } else {
                discountRate = Amounts.ZERO;
            }
        } else {
            discountRate = Amounts.ZERO;
        }

        // A row carries no PKD data; the PKD codes come later through `setClassifiers`.
        mainPkdCode = new PkdCode("", "");
        countryDictionary = loadCountryDictionary();
    }


    /**
     * Builds a new, unsaved customer from lookup data. The id of -1 marks it as not yet stored.
     */
    public Customer(ClientData data) {
        id = -1;
        externalId = "";
        active = true;
        // Collapses runs of whitespace to one space, e.g. "ACME  \n Sp. z o.o." becomes "ACME Sp.
        // z o.o.".
        name = data.getName().replaceAll("\\s+", " ");
        abbrevName = "";
        town = data.getCity();
        postalCode = data.getPostalCode();
        postalName = data.getPostOffice();
        street = data.getStreet();
        house = data.getHouseNumber();
        apartmentNo = data.getFlatNumber();
        voivodeship = data.getVoivodeship();
        county = data.getCounty();
        commune = data.getCommune();
        nip = data.getNip();
        phone = data.getPhone();
        email = data.getEmail();;
        discountRate = Amounts.ZERO;
        bankAccount = "";
        vatStatus = null;
        vatStatusDate = null;
        retailCustomer = false;
        customerFlag = true;
        manufacturer = false;
        supplier = false;
        shop = false;
        centralStore = false;
        // Takes the lookup's activity list as the PKD list; `buildClassifiers` later turns it into
        // `LISTA_KODOW_PKD` rows.
        pkdCodes = (data.getActivities());
        // A lookup without a primary activity gets an empty code, which `buildClassifiers` skips.
        mainPkdCode = (data.getPrimaryActivity() == null ? new PkdCode("", "") : data.getPrimaryActivity());

        lastUpdate = null;
        creation = null;

        countryDictionary = loadCountryDictionary();
    }


    /**
     * Column name to type map describing a customer row, matching the columns the row constructor
     * reads, plus `USCode`, which that constructor does not read.
     */
    public static HashMap<String, FieldType> getFieldTypes() {
        HashMap<String, FieldType> map = new HashMap<>();
        map.put("CustomerId", FieldType.INTEGER);
        map.put("Name", FieldType.STRING);
        map.put("AbbrevName", FieldType.STRING);
        map.put("Town", FieldType.STRING);
        map.put("PostalCode", FieldType.STRING);
        map.put("PostalName", FieldType.STRING);
        map.put("Street", FieldType.STRING);
        map.put("Nip", FieldType.STRING);
        map.put("Phone", FieldType.STRING);
        map.put("Email", FieldType.STRING);
        map.put("BankAccount", FieldType.STRING);
        map.put("VatPayerStatus", FieldType.STRING);
        map.put("VatPayerStatusDate", FieldType.DATE);
        map.put("IsActive", FieldType.BOOLEAN);
        map.put("ExternalId", FieldType.STRING);
        map.put("IsRetailCustomer", FieldType.BOOLEAN);
        map.put("IsCustomer", FieldType.BOOLEAN);
        map.put("IsManufacturer", FieldType.BOOLEAN);
        map.put("IsSupplier", FieldType.BOOLEAN);
        map.put("IsShop", FieldType.BOOLEAN);
        map.put("IsCentralStore", FieldType.BOOLEAN);
        map.put("Creation", FieldType.DATE);
        map.put("LastUpdate", FieldType.DATE);
        map.put("House", FieldType.STRING);
        map.put("ApartmentNo", FieldType.STRING);
        map.put("Wojewodztwo", FieldType.STRING);
        map.put("Powiat", FieldType.STRING);
        map.put("Gmina", FieldType.STRING);
        map.put("USCode", FieldType.STRING);
        map.put("CountryId", FieldType.INTEGER);
        map.put("LevelNumber", FieldType.INTEGER);
        map.put("DefaultPriceLevel", FieldType.INTEGER);
        map.put("DiscountRate", FieldType.BIGDECIMAL);
        return map;
    }


    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultPriceLevel() {
        return defaultPriceLevel;
    }

    public void setAbbrevName(String abbrevName) {
        this.abbrevName = abbrevName;
    }

    /**
     * Linear scan returning the first classifier of the given type in list order, or null when
     * none matches.
     */
    public CustomerDescription findClassifier(CustomerDescription.CustomerDescType descType) {
        for (CustomerDescription classifier : this.classifiers) {
            if (classifier.getDescType() == descType) {
                return classifier;
            }
        }
        return null;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    /**
     * Builds classifier rows from the current fields, all tagged with the current `getId()`, so on
     * a new record they carry -1. The main PKD code gets ordinal 0. The role row is added whenever
     * a role was set, even role 0, and the internal identifier row only when it is non-blank.
     */
    public List<CustomerDescription> buildClassifiers() {
        ArrayList<CustomerDescription> classifiers = new ArrayList<>();
        if (mainPkdCode != null && !mainPkdCode.getCode().isEmpty()) {
            classifiers.add(new CustomerDescription(getId(), CustomerDescription.CustomerDescType.GLOWNY_KOD_PKD, 0, mainPkdCode.getCode()));
        }

        // The ordinal is the list index, including skipped entries, so codes [A, "", B] give rows
        // with ordinals 0 and 2.
        for (int i = 0; i < pkdCodes.size(); i++) {
            PkdCode pkdCode = pkdCodes.get(i);
            if (pkdCode != null && !(pkdCode.getCode().isEmpty())) {
                classifiers.add(new CustomerDescription(getId(), CustomerDescription.CustomerDescType.LISTA_KODOW_PKD, i, pkdCode.getCode()));
            }
        }
        if (thirdPartyRoleCode != null) {
            CustomerDescription thirdPartyRole = new CustomerDescription();
            thirdPartyRole.setCustomerId(getId());
            thirdPartyRole.setOrdinal(0);
            thirdPartyRole.setDescType(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO);
            thirdPartyRole.setDescription(thirdPartyRoleCode);
            classifiers.add(thirdPartyRole);
        }
        if (internalIdNipKsef != null && !internalIdNipKsef.trim().isEmpty()) {
            CustomerDescription identyfikator = new CustomerDescription();
            identyfikator.setCustomerId(getId());
            identyfikator.setDescType(CustomerDescription.CustomerDescType.IDENTYFIKATOR_WEWN_Z_NIP_KSEF);
            identyfikator.setDescription(internalIdNipKsef);
            classifiers.add(identyfikator);
        }
        return classifiers;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Decimal getDiscountRate() {
        return discountRate;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getEmail() {
        return email;
    }

    public void setPostalName(String postalName) {
        this.postalName = postalName;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    /**
     * Stores the role as its decimal text, e.g. 3 becomes "3", for `buildClassifiers` to emit.
     */
    public void setThirdPartyRole(int role) {
        thirdPartyRoleCode = String.valueOf(role);
    }

    public String getCommune() {
        return commune;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * Reads the identifier from the loaded classifiers, giving "" when there is none.
     */
    public String getInternalIdNip() {
        return findClassifier(CustomerDescription.CustomerDescType.IDENTYFIKATOR_WEWN_Z_NIP_KSEF) != null ? findClassifier(CustomerDescription.CustomerDescType.IDENTYFIKATOR_WEWN_Z_NIP_KSEF).getDescription() : "";
    }

    public void setTown(String town) {
        this.town = town;
    }

    public CalendarDate getLastUpdate() {
        return lastUpdate;
    }

    public void setVatStatus(KasResponse.VatStatus vatStatus) {
        this.vatStatus = vatStatus;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public void setVatStatusDate(CalendarDate vatStatusDate) {
        this.vatStatusDate = vatStatusDate;
    }

    public String getPhone() {
        return phone;
    }

    public void setVoivodeship(String voivodeship) {
        this.voivodeship = voivodeship;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Flattens the record into an export map. Several keys hold fixed values rather than fields:
     * `ShopNumber` 0, empty `BankName`, `DefaultPriceLevel` 1, `DefaultPaymentTerm` 0, and null
     * payment form, discount level and loyalty points.
     */
    public MapStruct toExportStruct(PosDatabase session) {
        MapStruct map = new MapStruct();
        map.putIdentifier("CustomerId", IdFactories.create().ofInt(id));
        map.putString("ExternalId", externalId);
        // The same flag is written twice, inverted as a boolean and direct as 0/1, e.g. active
        // gives `IsDeleted` false and `IsActive` 1.
        map.putBoolean("IsDeleted", !active);
        map.putInteger("IsActive", active ? 1 : 0);
        map.putInteger("ShopNumber", 0);
        map.putString("Name", name);
        map.putString("AbbrevName", abbrevName);
        map.putString("City", town);
        map.putString("Street", street);
        map.putString("House", "");
        map.putString("ZipCode", postalCode);
        map.putString("Nip", nip);
        map.putString("PhoneNumber", phone);
        map.putString("Email", email);
        map.putString("BankName", "");
        map.putString("BankAccount", bankAccount);
        map.putBoolean("IsRetailCustomer", retailCustomer);
        map.putBoolean("IsCustomer", customerFlag);
        map.putBoolean("IsManufacturer", manufacturer);
        map.putBoolean("IsShop", shop);
        map.putBoolean("Issupplier", supplier);
        map.putBoolean("IsCentralStore", centralStore);
        map.putInteger("DefaultPaymentForm", null);
        map.putDecimal("DiscountRate", discountRate.toBigDecimal());
        map.putInteger("DiscountLevel", null);
        map.putInteger("DefaultPriceLevel", 1);
        map.putDecimal("LoyaltyPoints",  null);
        map.putInteger("DefaultPaymentTerm", 0);

        // Empty tables for cards, plates and driver names, since a customer record holds none of
        // these.
        map.putTable("Cards", new ArrayTable(FieldType.STRUCT));
        map.putTable("LicensePlates", new ArrayTable(FieldType.STRUCT));
        map.putTable("CarDriverNames", new ArrayTable(FieldType.STRING));

        // Calls `toDate` on both dates, so they must be non-null here; only a record built from a
        // row that has `Creation` and `LastUpdate` meets that.
        map.putDate("Creation", creation.toDate());
        map.putDate("LastUpdate", lastUpdate.toDate());

        map.putString("House", house);
        map.putString("Apartment", apartmentNo);
        map.putString("Poczta", postalName);
        map.putString("Wojewodztwo", voivodeship);
        map.putString("Powiat", county);
        map.putString("Gmina", commune);
        // Maps the "no country" value 0 to null.
        map.putInteger("KontrKrajId", countryId != 0 ? countryId : null);
        // Both values come from the loaded classifiers, so the role is "0" when none is loaded and
        // the identifier is "" when none is loaded.
        map.putString("RolaPodmiotuTrzeciego", String.valueOf(getThirdPartyRole()));
        map.putString("IdentyfikatorWewnZNipKSeF", String.valueOf(getInternalIdNip()));
        // Reloads the dictionary and looks up the external id using the numeric id as text, e.g.
        // id 5 is looked up as "5".
        map.putString("CountryExtId", loadCountryDictionary().getExternalIdById(String.valueOf(countryId)));

        return map;
    }

    public String getPostalName() {
        return postalName;
    }

    public String getCounty() {
        return county;
    }

    /**
     * Turns the numeric role from `getThirdPartyRole` into its label.
     */
    public String getThirdPartyRoleName() {
        return CustomerDescription.InvoiceRole.labelOf(getThirdPartyRole());
    }

    /**
     * Parses the role classifier's description as an int. A missing classifier or any parsing
     * failure (non-numeric or null text) yields 0.
     */
    public int getThirdPartyRole() {
        int rola = 0;
        try {
            rola = (findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO) != null) ? Integer.parseInt(findClassifier(CustomerDescription.CustomerDescType.ROLA_PODMIOTU_TRZECIEGO).getDescription()) : 0;
        } catch (Exception ignored) {
        }
        return rola;
    }

    public String getStreet() {
        return street;
    }

    public String getTown() {
        return town;
    }

    public KasResponse.VatStatus getVatStatus() {
        return vatStatus;
    }

    public CalendarDate getVatStatusDate() {
        return vatStatusDate;
    }

    public String getVoivodeship() {
        return voivodeship;
    }

    public int getCountryId() {
        return countryId;
    }

    public boolean isActive() {
        return active;
    }

    public String getCityName() {
        return getTown();
    }

    public boolean isCentralStore() {
        return centralStore;
    }

    public String getContextCode() {
        return contextCode;
    }

    public boolean isCustomer() {
        return customerFlag;
    }

    /**
     * Returns the postal code.
     */
    public String getInternalId() {
        return this.getPostalCode();
    }

    public boolean isManufacturer() {
        return manufacturer;
    }

    @Override
    public String getNip() {
        return nip;
    }

    public boolean isRetailCustomer() {
        return retailCustomer;
    }

    public boolean isShop() {
        return shop;
    }

    /**
     * The house and apartment are joined with "/" only when an apartment is given, then joined
     * with the street by `joinParts`: house "12 " and apartment "3" give "12/3", while house "12"
     * with no apartment gives "12".
     */
    public String getAddressLine() {
        String address = apartmentNo.isEmpty() ? house.trim() : house.trim() + "/" + apartmentNo.trim();
        return StringUtils.joinParts(street.trim(), address);
    }

    public boolean isSupplier() {
        return supplier;
    }

    @Override
    public String getCity() {
        return getTown();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAdditionalName() {
        return "";
    }

    public void setEntries(List<CustomerAccount> entries) {
        this.entries = entries;
    }

    public String getAbbrevName() {
        return abbrevName;
    }

    @Override
    public String getNameAbbrev() {
        return abbrevName;
    }

    @Override
    public String getZipCode() {
        return getPostalCode();
    }

    @Override
    public String getStreetBuildingApartment() {
        return getAddressLine();
    }

    /**
     * Returns the town itself, not `postalName`.
     */
    @Override
    public String getMiastoPoczta() {
        return getCityName();
    }

    @Override
    public String getDescription() {
        return getAdditionalName();
    }

    @Override
    public String getComment() {
        return getRemarks();
    }

    /**
     * A customer record holds no vehicle or meter data; the buyer's vehicle lines stay empty.
     */
    @Override
    public String getCarType() {
        return "";
    }

    @Override
    public String getRegistrationNumber() {
        return "";
    }

    @Override
    public String getMeterInfo() {
        return "";
    }

    @Override
    public String getDriveName() {
        return "";
    }

    public String getAddress() {
        return getAddressLine();
    }

    public String getTaxId() {
        return getNip();
    }

    public void setApartmentNo(String apartmentNo) {
        this.apartmentNo = apartmentNo;
    }

    public String getBankName() {
        return "";
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    @Override
    public String buildUpdateSql() {
        // The placeholders match the names bound by `toParams`. `LastUpdate` is set by the
        // server's `GETDATE()`, `Creation` is left unchanged, and the row is chosen by
        // `:CustomerId`.
        return "UPDATE Customer SET IsActive = :IsActive, Name = :Name, AbbrevName = :AbbrevName, Town = :Town, PostalCode = :PostalCode, PostalName = :PostalName, Street = :Street, Nip = :Nip, Phone = :Phone, Email = :Email, DiscountRate = :DiscountRate, BankAccount = :BankAccount, VatPayerStatus = :VatPayerStatus, VatPayerStatusDate = :VatPayerStatusDate, IsRetailCustomer = :IsRetailCustomer, IsCustomer = :IsCustomer, IsManufacturer = :IsManufacturer, IsSupplier = :IsSupplier, IsShop = :IsShop, IsCentralStore = :IsCentralStore, House = :House, ApartmentNo = :ApartmentNo, CountryId = :CountryId, Wojewodztwo = :Wojewodztwo, Powiat = :Powiat, Gmina = :Gmina, USCode = :USCode, Externalid = :Externalid, LastUpdate = GETDATE() WHERE CustomerId = :CustomerId";
    }


    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getFieldValue() {
        return "";
    }

    public void setContextCode(String kodKontekstu) {
        this.contextCode = kodKontekstu;
    }

    /**
     * Binds every placeholder used by the insert and update statements. The booleans are sent as
     * 0/1, the VAT status as its `toString` text or null, and `USCode` always as "".
     */
    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ValueFactory.createIntValue("CustomerId", id));
        params.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        params.add(ValueFactory.createString("Name", name));
        params.add(ValueFactory.createString("AbbrevName", abbrevName));
        params.add(ValueFactory.createString("Town", town));
        params.add(ValueFactory.createString("PostalCode", postalCode));
        params.add(ValueFactory.createString("PostalName", postalName));
        params.add(ValueFactory.createString("Street", street));
        params.add(ValueFactory.createString("Nip", nip));
        params.add(ValueFactory.createString("Phone", phone));
        params.add(ValueFactory.createString("Email", email));
        params.add(ValueFactory.createNumber("DiscountRate", discountRate));
        params.add(ValueFactory.createString("BankAccount", bankAccount));
        params.add(ValueFactory.createString("VatPayerStatus", vatStatus == null ? null : vatStatus.toString()));
        params.add(ValueFactory.createTimestamp("VatPayerStatusDate", vatStatusDate));
        params.add(ValueFactory.createString("Externalid", externalId));
        params.add(ValueFactory.createIntValue("IsRetailCustomer", retailCustomer ? 1 : 0));
        params.add(ValueFactory.createIntValue("IsCustomer", customerFlag ? 1 : 0));
        params.add(ValueFactory.createIntValue("IsManufacturer", manufacturer ? 1 : 0));
        params.add(ValueFactory.createIntValue("IsSupplier", supplier ? 1 : 0));
        params.add(ValueFactory.createIntValue("IsShop", shop ? 1 : 0));
        params.add(ValueFactory.createIntValue("IsCentralStore", centralStore ? 1 : 0));
        params.add(ValueFactory.createString("House", house));
        params.add(ValueFactory.createString("ApartmentNo", apartmentNo));
        // A country id of 0 or below is sent as a typed INTEGER null, so the column stays empty
        // instead of holding 0.
        params.add(countryId > 0 ? ValueFactory.createIntValue("CountryId", countryId) : ValueFactory.createValue("CountryId", TypedValue2.ValueType.INTEGER));
        params.add(ValueFactory.createString("Wojewodztwo", voivodeship));
        params.add(ValueFactory.createString("Powiat", county));
        params.add(ValueFactory.createString("Gmina", commune));
        params.add(ValueFactory.createString("USCode", ""));
        return params;
    }

    /**
     * Stores the list and copies PKD codes back into the fields with blank descriptions. The main
     * code is replaced, but list codes are appended to the current `pkdCodes`, so calling this
     * twice adds them twice. Other classifier types are only kept in the list.
     */
    public void setClassifiers(List<CustomerDescription> classifiers) {
        this.classifiers = classifiers;
        for (CustomerDescription classifier : classifiers) {
            switch (classifier.getDescType()) {
                case GLOWNY_KOD_PKD:
                    mainPkdCode = new PkdCode(classifier.getDescription(), "");
                    break;
                case LISTA_KODOW_PKD:
                    pkdCodes.add(new PkdCode(classifier.getDescription(), ""));
                    break;
            }
        }
    }

    public String getRemarks() {
        return "";
    }

    public void setDiscountRate(Decimal discountRate) {
        this.discountRate = discountRate;
    }

    public String getAlias() {
        return "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String buildInsertSql(boolean withId) {
        // With `withId` false the `CustomerId` column and placeholder are both left out, so the
        // database must supply the key; both dates are set by `GETDATE()`.
        return "INSERT INTO Customer (" + (withId ? "CustomerId, " : "") + "IsActive, Name, AbbrevName, Town, PostalCode, PostalName, Street, Nip, Phone, Email, DiscountRate, BankAccount, VatPayerStatus, VatPayerStatusDate, IsRetailCustomer, IsCustomer, IsManufacturer, IsSupplier, IsShop, IsCentralStore, House, ApartmentNo, CountryId, Wojewodztwo, Powiat, Gmina, USCode, Externalid, Creation, LastUpdate) VALUES (" + (withId ? ":CustomerId, " : "") + ":IsActive, :Name, :AbbrevName, :Town, :PostalCode, :PostalName, :Street, :Nip, :Phone, :Email, :DiscountRate, :BankAccount, :VatPayerStatus, :VatPayerStatusDate, :IsRetailCustomer, :IsCustomer, :IsManufacturer, :IsSupplier, :IsShop, :IsCentralStore, :House, :ApartmentNo, :CountryId, :Wojewodztwo, :Powiat, :Gmina, :USCode, :Externalid, GETDATE(), GETDATE())";
    }

    public void setExternalId(String identifier) {
        this.externalId = identifier;
    }

    public void setCommune(String commune) {
        this.commune = commune;
    }

    // Looks up the default country by name, then by code; can seed the dictionary when it is empty
    public int resolveCountryId(boolean createIfMissing) {
        // The seeding runs only when the dictionary is empty and the caller allows it; the
        // dictionary is then reloaded so the lookups below see the new entry.
        if (loadCountryDictionary().getItems().isEmpty() && createIfMissing) {
            saveCountry();
            countryDictionary = loadCountryDictionary();
        }
        // Each lookup reloads the dictionary; 0 counts as not found, and 0 is returned when
        // neither the name nor the code matches.
        int id = loadCountryDictionary().getIdByNameOrCode("Polska");
        if (id == 0) {
            id = loadCountryDictionary().getIdByNameOrCode("PL");
        }
        return id;
    }

    public void setInternalId(String internalId) {
        this.internalIdNipKsef = internalId;
    }

    /**
     * `Object.clone` copies the fields shallowly, so the clone shares the lists and the dictionary
     * with the original; on failure it prints the stack trace and returns null.
     */
    @Override
    public Customer clone() {
        Customer thisClone = null;
        try {
            thisClone = (Customer) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return thisClone;
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    @Override
    public String toString() {
        return name + "[" + id + "]";
    }

    public void setCentralStore(boolean isCentralStore) {
        this.centralStore = isCentralStore;
    }

    public List<CustomerAccount> getEntries() {
        return entries;
    }

    public void setCustomerFlag(boolean isCustomer) {
        this.customerFlag = isCustomer;
    }

    public void setCustomer(boolean isCustomer) {
        setCustomerFlag(isCustomer);
    }

    public void setNameAbbrev(String abbrevName) {
        this.abbrevName = abbrevName;
    }

    public void setCity(String city) {
        setTown(city);
    }

    public String getBuildingNo() {
        return getHouse();
    }

    public void setBuildingNo(String buildingNo) {
        setHouse(buildingNo);
    }

    public int getCountryCode() {
        return getCountryId();
    }

    public void setCountryCode(int countryId) {
        setCountryId(countryId);
    }

    public CountryList getCountryDictionary() {
        return loadCountryDictionary();
    }

    /**
     * A null argument counts as false, so nothing is seeded.
     */
    public int getDefaultCountryCode(Boolean createIfMissing) {
        return resolveCountryId(createIfMissing != null && createIfMissing);
    }

    public String getApartmentNo() {
        return apartmentNo;
    }

    public void setManufacturer(boolean isProducer) {
        this.manufacturer = isProducer;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setRetailCustomer(boolean isRetailCustomer) {
        this.retailCustomer = isRetailCustomer;
    }

    public String getHouse() {
        return house;
    }

    public void setShop(boolean isShop) {
        this.shop = isShop;
    }

    /**
     * Returns the sorted display names from the dictionary loaded at construction. A leading "" is
     * added when no country is chosen; it sorts first, e.g. ["", "Niemcy", "Polska"].
     */
    public ArrayList<CharSequence> getCountryNames() {
        ArrayList<CharSequence> names = new ArrayList<>();
        if (countryId == 0) {
            names.add("");
        }
        countryDictionary.getItems().forEach(country -> addCountryName(names, country));
        names.sort(Comparator.comparing(CharSequence::toString));
        return names;
    }

    public void setSupplier(boolean isSupplier) {
        this.supplier = isSupplier;
    }
}
