/*
 * Carries a card code, a time and a customer, and writes them as a request element: the card code
 * as text, the time in the shared ResponseFields date pattern, and then the customer's own request
 * element.
 */
package app.loyalty.model;

import datetime.CalendarDate;
import json.JsonObject;

public class CardRegistration {
	private String cardCode;
	private CalendarDate time;
	private LoyaltyCustomer customer;
	
	public CardRegistration(String cardCode, CalendarDate time, 
		LoyaltyCustomer customer) {
		this.cardCode = cardCode;
		this.time = time;
		this.customer = customer;
	}

	public JsonObject toXml() {
		JsonObject registration = new JsonObject();
		registration.addElement("cardCode", String.valueOf(this.cardCode));
		registration.addElement("time", ResponseFields.formatDate(this.time));
		registration.addChild(this.customer.toRequest());
		return registration;
	}
}
