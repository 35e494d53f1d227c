/*
 * Parses the service's reply to a receipt. The result packet is always read. Only when its error
 * code is OK does parsing go on to read the card info from the body, the rule applications into a
 * PointsInfo, a single coupon and a single voucher, and the voucherEmItems and couponEmItems
 * lists. Parts not found stay null, while the two lists are always non-null and are simply empty.
 */
package app.loyalty.model;

import json.JsonNode;
import java.util.ArrayList;

public class ReceiptResult {
    private PacketResult result = null;
    private CardInfo body = null;
    private PointsInfo pointsInfo = null;
    private Coupon coupon = null;
    private Coupon voucher = null;
    private ArrayList<Voucher> voucherEmItems = new ArrayList<>();
    private ArrayList<CouponItem> couponEmItems = new ArrayList<>();

    ReceiptResult(PacketResult result, CardInfo body, PointsInfo pointsInfo, Coupon coupon, ArrayList<Voucher> voucherEmItems,
                  ArrayList<CouponItem> couponEmItems, Coupon voucher) {
        this.result = result;
        this.body = body;
        this.pointsInfo = pointsInfo;
        this.coupon = coupon;
        this.voucher = voucher;
        this.voucherEmItems = voucherEmItems;
        this.couponEmItems = couponEmItems;
    }

    static ReceiptResult parse(JsonNode element) {
        PacketResult result = null;
        CardInfo body = null;
        PointsInfo pointsInfo = null;
        Coupon coupon = null;
        Coupon voucher = null;
        ArrayList<Voucher> voucherItems = new ArrayList<Voucher>();
        ArrayList<CouponItem> couponItems = new ArrayList<CouponItem>();

        result = PacketResult.parse(element.getChild("result"));
        if (result.getErrorCode() == ResultCode.ErrorCode.OK) {
            JsonNode bodyNode = element.getChild("body");
            JsonNode[] xmlAtoms = null;

            body = CardInfo.parse(bodyNode);

            // PointsInfo is built only when ruleApplItems has at least one ruleAppl child, and it
            // then receives all children of ruleApplItems; otherwise getPointsInfo returns null.
            JsonNode ruleApplItems = bodyNode.hasChild("ruleApplItems") ? bodyNode.getChild("ruleApplItems") : null;
            if (ruleApplItems != null && ruleApplItems.hasChild("ruleAppl")) {
                xmlAtoms = ruleApplItems.getChildren();
                pointsInfo = PointsInfo.parse(bodyNode, xmlAtoms);
            }

            if (bodyNode.hasChild("coupon")) {
                JsonNode childElement = bodyNode.getChild("coupon");
                coupon = Coupon.parse(childElement);

                // An id attribute on the coupon element, when present, replaces any rule id that
                // Coupon.parse took from a nested ruleAppl; a non-numeric id makes Integer.valueOf
                // throw NumberFormatException, which is not caught here.
                String ruleId = childElement.getAttributes().getValue("id");
                if (ruleId != null) {
                    coupon.setRuleId(Integer.valueOf(ruleId));
                }
            }

            if (bodyNode.hasChild("voucher")) {
                JsonNode childElement = bodyNode.getChild("voucher");
                // The voucher is read with the same Coupon parser, and its id attribute is handled
                // in the same way.
                voucher = Coupon.parse(childElement);

                String ruleIdVoucher = childElement.getAttributes().getValue("id");
                if (ruleIdVoucher != null) {
                    voucher.setRuleId(Integer.valueOf(ruleIdVoucher));
                }
            }

            JsonNode[] voucherAtoms = null;
            if (bodyNode.hasChild("voucherEmItems")) {
                voucherAtoms = bodyNode.getChild("voucherEmItems").getChildren();
                for (JsonNode voucherNode : voucherAtoms) {
                    // Each child of voucherEmItems is read with the tmp form of Voucher, matching
                    // the form Receipt writes for these vouchers; each child of couponEmItems
                    // below goes through CouponItem.parse.
                    Voucher voucherItem = Voucher.fromTmpResponse(voucherNode);
                    voucherItems.add(voucherItem);
                }
            }

            JsonNode[] couponAtoms = null;
            if (bodyNode.hasChild("couponEmItems")) {
                couponAtoms = bodyNode.getChild("couponEmItems").getChildren();
                for (JsonNode couponNode : couponAtoms) {
                    CouponItem couponItem = CouponItem.parse(couponNode);
                    couponItems.add(couponItem);
                }
            }
        }

        return new ReceiptResult(result, body, pointsInfo, coupon, voucherItems, couponItems, voucher);
    }

    public ArrayList<CouponItem> getCouponEmItems() {
        return couponEmItems;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public PacketResult getResult() {
        return result;
    }

    public PointsInfo getPointsInfo() {
        return pointsInfo;
    }

    public ArrayList<Voucher> getVoucherEmItems() {
        return voucherEmItems;
    }

    public Coupon getVoucher() {
        return voucher;
    }
}
