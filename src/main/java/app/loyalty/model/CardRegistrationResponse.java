/*
 * Reads a card registration reply. The result block is always parsed, but the body becomes a
 * LoyaltyCard only when the result code is OK, so getBody is null for any other code and callers
 * check getResult first.
 */
package app.loyalty.model;

import app.loyalty.model.ResultCode.ErrorCode;
import json.JsonNode;

public class CardRegistrationResponse {
    private LoyaltyCard body;
    private PacketResult result;
    
    public CardRegistrationResponse(PacketResult result, LoyaltyCard body) {
        this.result = result;
        this.body = body;
    }

    public LoyaltyCard getBody() {
        return this.body;
    }

    public PacketResult getResult() {
        return this.result;
    }
    
    static CardRegistrationResponse parse(JsonNode node) {
    	PacketResult result = PacketResult.parse(node.getChild("result"));
    	LoyaltyCard body = null;
    	if (result.getErrorCode() == ErrorCode.OK) {
    		body = LoyaltyCard.parse(node.getChild("body"));
    	}
    	return new CardRegistrationResponse(result, body);
    }
}
