/*
 * Parses a reply holding a result packet and, when the result is OK, a loyalty customer built from
 * the body.
 */
package app.loyalty.model;

import json.JsonNode;

public class ItemResponse {
    private PacketResult result;
    private LoyaltyCustomer item;

    public ItemResponse(PacketResult result, LoyaltyCustomer item) {
        this.result = result;
        this.item = item;
    }

    static ItemResponse parse(JsonNode element) {
        LoyaltyCustomer item = null;

        PacketResult result = PacketResult.parse(element.getChild("result"));

        if (result.getErrorCode() == ResultCode.ErrorCode.OK) {
            JsonNode bodyNode = element.getChild("body");
            // Only the first child of the body is used, whatever its name; with no children, or on
            // any non-OK result, the item stays null.
            JsonNode[] itemNodes = bodyNode.getChildren();
            if (itemNodes.length > 0) {
                item = LoyaltyCustomer.fromResponse(itemNodes[0]);
            }

        }

        return new ItemResponse(result, item);
    }

    public LoyaltyCustomer getItem() {
        return this.item;
    }

    public PacketResult getResult() {
        return this.result;
    }
}
