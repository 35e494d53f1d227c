/*
 * Builds the saleAccount request element that checkSaleAccount sends: the card code as a child
 * element, and the rule id as the id attribute of a nested ruleAppl element.
 */
package app.loyalty.model;

import json.JsonObject;

public class SaleAccountData {
	private int ruleId;
	private String cardCode;
	
	public SaleAccountData(int ruleId, String cardCode) {
		this.ruleId = ruleId;
		this.cardCode = cardCode;
	}
	
	public JsonObject toXml() {
		JsonObject saleAccount = new JsonObject("saleAccount", "");
		saleAccount.addElement("cardCode", this.cardCode);
		JsonObject ruleAppl = new JsonObject("ruleAppl", "");
		ruleAppl.setAttribute("id", String.valueOf(this.ruleId));
		saleAccount.addChild(ruleAppl);
		return saleAccount;
	}
}
