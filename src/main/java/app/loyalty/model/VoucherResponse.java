/*
 * Pairs a packet result with a voucher. The voucher is parsed from body.voucher through
 * Voucher.fromResponse only when the result code is OK; for any other code it is null, so check
 * getResult before using getVoucher.
 */
package app.loyalty.model;

import json.JsonNode;

public class VoucherResponse {
    private PacketResult result;
    private Voucher voucher;
    
    public VoucherResponse(final PacketResult result, final Voucher voucher) {
        super();
        this.result = result;
        this.voucher = voucher;
    }

    static VoucherResponse fromResponse(final JsonNode source) {
        final PacketResult result = PacketResult.parse(source.getChild("result"));
        Voucher voucher = null;
        if (result.getErrorCode() == ResultCode.ErrorCode.OK) {
            voucher = Voucher.fromResponse(source.getChild("body").getChild("voucher"));
        }
        return new VoucherResponse(result, voucher);
    }
    
    public PacketResult getResult() {
        return this.result;
    }
    
    public Voucher getVoucher() {
        return this.voucher;
    }
}
