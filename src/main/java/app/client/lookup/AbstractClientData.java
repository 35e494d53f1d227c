/*
 * Abstract holder of one register lookup's company data. Subclasses assign the protected fields,
 * and the getters hand them back unchanged. The exceptions are getPostOffice, which turns null
 * into "", getVoivodeship, which reads province, and getFlatNumber and getApartmentNumber, which
 * share one field. No getter does any conversion or check, so a value reads exactly as a subclass
 * stored it.
 */
package app.client.lookup;

import java.util.ArrayList;
import java.util.List;

import json.JsonNode;
import xml.LicenseXmlHandler;

/**
 * Base of a register lookup answer: the parsers (regon.FullReport) fill these fields from the
 * service's reply and the getters hand them to the customer form. Unset fields read as null.
 */
public abstract class AbstractClientData implements ClientData {

    /** The reply's parsed node tree and the handler that built it. */
    protected JsonNode xmlDocument;
    protected LicenseXmlHandler transformer;
    /** Set when the reply held a complete company report. */
    protected boolean valid;
    /**
     * Starts as an empty list, so getActivities gives an empty list rather than null until a
     * subclass adds codes or replaces the list.
     */
    protected List<PkdCode> activities = new ArrayList<>();
    protected PkdCode primaryActivity;
    protected String name;
    protected String nip;
    protected String regon;
    protected String firstName;
    protected String lastName;
    protected String email;
    protected String phone;
    protected String fax;
    protected String website;
    /**
     * Read back by getVoivodeship, which is the interface's name for this value.
     */
    protected String province;
    protected String county;
    protected String commune;
    protected String city;
    protected String postOffice;
    protected String postalCode;
    protected String street;
    protected String houseNumber;
    protected String apartmentNumber;
    protected String correspondenceProvince;
    protected String correspondenceCounty;
    protected String correspondenceCommune;
    protected String correspondenceCity;
    protected String correspondencePostOffice;
    protected String correspondencePostalCode;
    protected String correspondenceStreet;
    protected String correspondenceHouseNumber;
    protected String correspondenceApartmentNumber;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNip() {
        return nip;
    }

    @Override
    public String getRegon() {
        return regon;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getFax() {
        return fax;
    }

    @Override
    public String getVoivodeship() {
        return province;
    }

    @Override
    public String getCounty() {
        return county;
    }

    @Override
    public String getCommune() {
        return commune;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public String getPostOffice() {
        // This is the only string getter that replaces null. The others pass null through, so only
        // this value can be appended or compared without a null check.
        return postOffice == null ? "" : postOffice;
    }

    @Override
    public String getStreet() {
        return street;
    }

    @Override
    public String getHouseNumber() {
        return houseNumber;
    }

    @Override
    public String getFlatNumber() {
        // Reads the same field as getApartmentNumber, so a subclass sets apartmentNumber once and
        // both getters agree.
        return apartmentNumber;
    }

    @Override
    public String getApartmentNumber() {
        return apartmentNumber;
    }

    @Override
    public List<PkdCode> getActivities() {
        // Returns the list held in the field, not a copy, so a caller that changes it changes this
        // object's activities.
        return activities;
    }

    @Override
    public PkdCode getPrimaryActivity() {
        return primaryActivity;
    }
}
