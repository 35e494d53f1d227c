/*
 * Read-only seller identity: name, tax id, phone and address parts.
 */
package fiscal.protocol;

public interface Seller {
    String getAddress();
    String getTaxId();

    String getPhone();

    String getName();

    String getCity();

    String getPostalCode();

    String getStreet();
}
