/*
 * Supplies values for the "TransportOrder" template. measureHeight tells the template how many
 * times to emit each section, where 0 hides it. formatValue returns one wrapped line of the shop
 * name per iteration, and resolveValue maps each uf_ property to shop settings, order fields or a
 * formatted date. Unknown names come back as visible marker strings.
 */
package app.printer2;

import app.print.template.TemplateContext;
import app.rules.OrderType;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.settings.FiscalSettings;
import item.TransportOrder;

class TransportOrderData implements TemplateContext {

	private final FiscalSettings shop;
	private final TransportOrder.CustomerAddress order;
	private final String orderNumber;
	private final String driverName;
	private final boolean showCustomer;
	private final boolean isUpdate;
	private final CalendarDate deliveryDate;
	private final OrderType orderType;
	private final String customerPhone;

	private final String[] shopNameLines;

	TransportOrderData(FiscalSettings shop, TransportOrder.CustomerAddress order, String orderNumber, String driverName, boolean showCustomer, boolean isUpdate, CalendarDate deliveryDate, OrderType orderType, String customerPhone) {
		this.shop = shop;
		this.order = order;
		this.orderNumber = orderNumber;
		this.driverName = driverName;
		this.showCustomer = showCustomer;
		this.isUpdate = isUpdate;
		this.deliveryDate = deliveryDate;
		this.orderType = orderType;
		this.customerPhone = customerPhone;
		// The shop name is wrapped to 32 characters once. measureHeight reports the number of
		// lines, and formatValue indexes them by iteration, so iteration must stay below that
		// count.
		shopNameLines = fiscal.text.StringUtils.wrapLines(shop.getName(), 32);
	}

	@Override
	public boolean isKnown(String property) {
		return false;
	}

	@Override
	public String formatValue(String name, int iteration, int iterations, String format) {
		if (name.equals("ds_ShopName")) {
			return shopNameLines[iteration];
		} else {
			// Any other name returns a marker built from the format, for example "s" gives "%s?".
			return "%" + format + "?";
		}
	}

	@Override
	public int measureWidth(String name) {
		return 1;
	}

	@Override
	public int measureHeight(String name) {
		// Exactly one order header shows. EAT_IN gives ds_HeaderEatIn and TAKEAWAY gives
		// ds_HeaderTakeaway. Any other type gives ds_HeaderCustomer when showCustomer is true,
		// otherwise ds_HeaderTransport.
		boolean isDiningOrTakeAway = orderType == OrderType.EAT_IN || orderType == OrderType.TAKEAWAY;
		if (name.equals("ds_ShopName")) {
			return shopNameLines.length;
		} else if (name.equals("ds_HeaderEatIn")) {
			return orderType == OrderType.EAT_IN ? 1 : 0;
		} else if (name.equals("ds_HeaderTakeaway")) {
			return orderType == OrderType.TAKEAWAY ? 1 : 0;
		} else if (name.equals("ds_HeaderCustomer")) {
			return (!isDiningOrTakeAway && showCustomer) ? 1 : 0;
		} else if (name.equals("ds_HeaderTransport")) {
			return (!isDiningOrTakeAway && !showCustomer)? 1 : 0;
		} else if (name.equals("ds_HeaderIsUpdate")) {
			return isUpdate ? 1 : 0;
		}

		// Sections not listed above are emitted once.
		return 1;
	}

	@Override
	public String resolveValue(String prefix, String property) {
		if (property.equals("uf_ShopAddress")) {
			return shop.getTimezone();
		} else if (property.equals("uf_ShopAddress2")) {
			return shop.getVatRate();
		} else if (property.equals("uf_ShopPostalCode")) {
			return shop.getTrailer();
		} else if (property.equals("uf_ShopCity")) {
			return shop.getHeader();
		} else if (property.equals("uf_ShopNip")) {
			return shop.getWebsite();
		} else if (property.equals("uf_DocDate")) {
			return DateUtils.now().format2("HH:mm dd-MM-yyyy");
		} else if (property.equals("uf_CustomerName")) {
			return order != null && order.getCustomerName() != null ? order.getCustomerName() : "";
		} else if (property.equals("uf_DriverName")) {
			return driverName != null ? driverName : "";
		} else if (property.equals("uf_CustomerPhone")) {
			// The separate customerPhone is used only when there is no driver name; otherwise the
			// phone comes from the order and is empty if absent.
			if (driverName == null && customerPhone != null) {
				return customerPhone;
			} else
				return order != null && order.getPhoneNumber() != null ? order.getPhoneNumber() : "";
		} else if (property.equals("uf_CustomerAddressLine1")) {
			return order != null && order.getStreetBuildingApartment() != null ? order.getStreetBuildingApartment() : "";
		} else if (property.equals("uf_CustomerAddressLine2")) {
			return order != null && order.getCityZipCode() != null ? order.getCityZipCode() : "";
		} else if (property.equals("uf_OrderNumber")) {
			return orderNumber != null && orderNumber.length() > 0 ? orderNumber : "";
		} else if (property.equals("uf_DeliveryDate")) {
			// An absent delivery date prints as empty text rather than failing.
			return deliveryDate != null ? deliveryDate.format2("HH:mm dd-MM-yyyy") : "";
		} else {
			// Unknown properties return "@" + property + "?".
			return "@" + property + "?";
		}
	}
}
