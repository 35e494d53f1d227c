/*
 * Holds one payment line of a loyalty request: a nominal amount, a points amount and the rule
 * application tier. toRequest turns it into a JSON node that can be sent.
 */
package app.loyalty.model;

import decimal.Decimal;
import json.JsonObject;

public class PaymentItem implements Comparable<PaymentItem>{
    private Decimal nominal;
    private Decimal points;
    private RuleApplication tier;

    public PaymentItem(Decimal nominal, Decimal points, RuleApplication tier) {
        this.nominal = nominal;
        this.points = points;
        this.tier = tier;
    }
    public int compareTo(PaymentItem payment){
        if(nominal.compareTo2(payment.nominal) != 0) return -1;
        if(points.compareTo2(payment.points) != 0) return -1;
        int cmpTier = tier.compareTo(payment.tier);
        if(cmpTier != 0) return cmpTier;
        return 0;
    }
    /**
     * Both amounts are written with the "0.00" pattern, and the tier's own node is attached as a
     * child of the "payment" node rather than as a property.
     */
    public JsonObject toRequest(){
        JsonObject ret = new JsonObject("payment","");
        ret.put("nom",nominal.format("0.00"));
        ret.put("points", points.format("0.00"));
        ret.addChild(tier.toXml());
        return  ret;
    }
}
