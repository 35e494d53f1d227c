package item;

/**
 * A transport (delivery) order; holds the delivery address its printout names.
 */
public final class TransportOrder {

  private TransportOrder() {
  }

  /**
   * The customer a transport order is delivered to.
   */
  public interface CustomerAddress {
    String getCustomerName();

    String getStreetBuildingApartment();

    String getZipCode();

    String getCity();

    String getCityZipCode();

    String getNip();

    String getPhoneNumber();
  }
}
