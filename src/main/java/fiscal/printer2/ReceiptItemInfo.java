/*
 * Declares seven String getters: an id, name parts, position, title and address.
 */
package fiscal.printer2;

public interface ReceiptItemInfo {
    String getId();

    String getSurname();

    String getPosition();

    String getTitle();

    String getName();

    String getStreet();

    String getCity();
}
