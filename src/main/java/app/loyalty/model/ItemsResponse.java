/*
 * Parses a loyalty items response into its result status and an array of LoyaltyRule entries. The
 * body/items path is read only when the error code is OK; for any other code the array stays empty
 * rather than null, so getItemCount returns 0 and callers can loop without a null check.
 */
package app.loyalty.model;

import json.JsonNode;

/**
 * Result of loyalty items fetch.
 */
public class ItemsResponse {

    private PacketResult result;
    private LoyaltyRule[] items;

    public ItemsResponse(PacketResult result, LoyaltyRule[] items){
        this.result = result;
        this.items = items;
    }

    static ItemsResponse fromResponse(JsonNode response){
        PacketResult result = PacketResult.parse(response.getChild("result"));
        LoyaltyRule[] items = new LoyaltyRule[0];
        if (result.getErrorCode() == ResultCode.ErrorCode.OK) {
            JsonNode bodyNode = response.getChild("body");
            JsonNode itemsNode = bodyNode.getChild("items");
            JsonNode[] xmlItems = itemsNode.getChildren();
            items = new LoyaltyRule[xmlItems.length];
            for (int i = 0; i < xmlItems.length; i++) {
                items[i] = LoyaltyRule.parse(xmlItems[i], true);
            }
        }
        return new ItemsResponse(result, items);
    }

    /**
     * Indexes the array directly; an i outside 0 to getItemCount() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public LoyaltyRule getItem(int i){
        return this.items[i];
    }

    public int getItemCount(){
        return this.items.length;
    }
}
