/*
 * Pairs the result block of a card-info reply with its card data. The body is parsed, points
 * included, only when the result code is OK; otherwise getCardInfo returns null.
 */
package app.loyalty.model;

import app.loyalty.model.ResultCode.ErrorCode;
import json.JsonNode;

public class CardInfoResponse {
    private CardInfo body;
    private PacketResult result;
    
    public CardInfoResponse(PacketResult result, CardInfo body) {
        this.result = result;
        this.body = body;
    }

    public CardInfo getCardInfo() {
        return this.body;
    }

    public PacketResult getResult() {
        return this.result;
    }
    
    static CardInfoResponse parse(JsonNode node) {
    	PacketResult result = PacketResult.parse(node.getChild("result"));
    	CardInfo info = null;
    	if (result.getErrorCode() == ErrorCode.OK) {
    		info = CardInfo.parseWithPoints(node.getChild("body"));
    	}
    	return new CardInfoResponse(result, info);
    }
}
