package app.client.lookup;

import java.util.List;

/**
 * A company (or person running a business) as a register lookup returns it: the data a new
 * customer is filled from.
 */
public interface ClientData {

    String getName();

    String getNip();

    String getRegon();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getPhone();

    String getFax();

    String getVoivodeship();

    String getCounty();

    String getCommune();

    String getCity();

    String getPostalCode();

    /** The post office's town ("" when the register gives none). */
    String getPostOffice();

    String getStreet();

    String getHouseNumber();

    String getFlatNumber();

    String getApartmentNumber();

    /** Every PKD code of the company. */
    List<PkdCode> getActivities();

    /** The main PKD code, or null. */
    PkdCode getPrimaryActivity();
}
