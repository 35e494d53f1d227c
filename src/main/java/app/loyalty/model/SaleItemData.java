/*
 * Builds the sale request element that checkSale sends: barcode and quantity as child elements,
 * with the quantity written through toString, and the rule id as the id attribute of a nested
 * ruleAppl element.
 */
package app.loyalty.model;

import decimal.Decimal;
import json.JsonObject;

public class SaleItemData {
	private int ruleId;
	private String barcode;
	private Decimal quantity;
	
	public SaleItemData(int ruleId, String barcode, Decimal quantity) {
		this.ruleId = ruleId;
		this.barcode = barcode;
		this.quantity = quantity;
	}
	
	public JsonObject toXml() {
		JsonObject sale = new JsonObject("sale", "");
		sale.addElement("barcode", this.barcode);
		sale.addElement("quantity", this.quantity.toString());
		JsonObject ruleAppl = new JsonObject("ruleAppl", "");
		ruleAppl.setAttribute("id", String.valueOf(this.ruleId));
		sale.addChild(ruleAppl);
		return sale;
	}	
}
