/*
 * Pairs a packet result with a coupon. The coupon is parsed from body.voucher only when the result
 * code is OK; for any other code it stays null, so callers must check the result before using
 * getVoucher.
 */
package app.loyalty.model;

import json.JsonNode;

public class PriorityVoucherResponse {
    private PacketResult result;
    private Coupon voucher;

    private PriorityVoucherResponse(final PacketResult result, final Coupon voucher) {
        super();
        this.result = result;
        this.voucher = voucher;
    }
    
    static PriorityVoucherResponse fromResponse(final JsonNode source) {
        PacketResult result = PacketResult.parse(source.getChild("result"));
        Coupon voucher = null;
        if (result.getErrorCode() == ResultCode.ErrorCode.OK) {
            final JsonNode body = source.getChild("body");
            voucher = Coupon.parse(body.getChild("voucher"));
            // The priority element is optional; when it is absent, the coupon keeps whatever
            // priority Coupon.parse gave it.
            final Integer priority = ResponseFields.readInteger(body, "priority");
            if (priority != null) {
                voucher.setPriority(priority);
            }
        }
        return new PriorityVoucherResponse(result, voucher);
    }
    
    public Coupon getVoucher() {
        return this.voucher;
    }
}
