/*
 * Parses a sale-account check reply. With an OK result it reads the card code, the nom amount and
 * the ruleAppl id attribute from body/saleAccount. Otherwise it fills in rule id -1 and null
 * fields, so only the result is meaningful.
 */
package app.loyalty.model;

import app.loyalty.model.ResultCode.ErrorCode;
import decimal.Decimal;
import json.JsonNode;

public class SaleAccountCheckResponse {
    private int ruleId;
    private String cardCode;
    private PacketResult result;
    private Decimal amount;

    public SaleAccountCheckResponse(PacketResult result, int ruleId, String cardCode, Decimal amount) {
        this.result = result;
        this.ruleId = ruleId;
        this.cardCode = cardCode;
        this.amount = amount;
    }
    
    public Decimal getAmount() {
        return this.amount;
    }

    public PacketResult getResult() {
        return this.result;
    }
    
    static SaleAccountCheckResponse parse(JsonNode node) {
    	PacketResult result = PacketResult.parse(node.getChild("result"));
    	if (result.getErrorCode() == ErrorCode.OK) {
    		JsonNode body = node.getChild("body");
    		JsonNode saleAccount = body.getChild("saleAccount");
			String m_cardCode = ResponseFields.readString(saleAccount, "cardCode");
			Decimal m_amount = ResponseFields.readAmount(saleAccount, "nom");
			String m_id = saleAccount.getChild("ruleAppl").getAttributes().getValue("id");
	    	// Id text that is not an integer throws NumberFormatException here; there is no null
	    	// fallback as there is for cardCode and nom.
	    	int m_ruleId = Integer.parseInt(m_id);
			return new SaleAccountCheckResponse(result, m_ruleId, m_cardCode, m_amount);
    	} else {
    		return new SaleAccountCheckResponse(result, -1, null, null);
    	}
    }
}
