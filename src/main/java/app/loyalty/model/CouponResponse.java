/*
 * Parses a coupon reply made of a result packet and, only when its error code is OK, the coupon
 * from the body with an optional priority.
 */
package app.loyalty.model;

import json.JsonNode;

public class CouponResponse {
    private PacketResult result;
    private Coupon coupon;

    private CouponResponse(PacketResult result, Coupon coupon) {
        this.result = result;
        this.coupon = coupon;
    }

    static CouponResponse parse(JsonNode element) {
        PacketResult result = null;
        Coupon coupon = null;

        result = PacketResult.parse(element.getChild("result"));

        // On any other error code the coupon stays null, so getCoupon returns null.
        if (result.getErrorCode() == ResultCode.ErrorCode.OK) {
            JsonNode bodyNode = element.getChild("body");

            JsonNode couponNode = bodyNode.getChild("coupon");
            coupon = Coupon.parse(couponNode);

            // The priority sits beside the coupon in the body, not inside it; when it is absent
            // the coupon keeps priority 0.
            Integer priority = ResponseFields.readInteger(bodyNode, "priority");
            if (priority != null) {
                coupon.setPriority(priority.intValue());
            }
        }

        return new CouponResponse(result, coupon);
    }


    public Coupon getCoupon() {
        return coupon;
    }

    public PacketResult getResult() {
        return result;
    }
}
