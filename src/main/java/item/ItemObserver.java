package item;

import app.rules.OrderType;
import datetime.CalendarDate;

/**
 * Prints the transport (delivery) order of a kitchen order.
 */
public interface ItemObserver {
  void printTransportOrder(TransportOrder.CustomerAddress address, String orderNumber, String driverName,
      boolean pickup, boolean updateOnly, CalendarDate deliveryTime, OrderType orderType, String phoneNumber)
      throws ItemProcessingException;
}
