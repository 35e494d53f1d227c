/*
 * Parses a sale check reply, the counterpart of SaleItemData. With an OK result it reads the
 * barcode, the quantity and the ruleAppl id from body/sale. Otherwise it returns rule id -1 with a
 * null barcode and quantity.
 */
package app.loyalty.model;

import app.loyalty.model.ResultCode.ErrorCode;
import decimal.Decimal;
import json.JsonNode;

public class SaleCheckResponse {
    private int ruleId;
    private String barcode;
    private PacketResult result;
    private Decimal quantity;

    public SaleCheckResponse(PacketResult result, int ruleId, String barcode, Decimal quantity) {
        this.result = result;
        this.ruleId = ruleId;
        this.barcode = barcode;
        this.quantity = quantity;
    }
    
    public Decimal getQuantity() {
        return this.quantity;
    }

    public PacketResult getResult() {
        return this.result;
    }
    
    static SaleCheckResponse parse(JsonNode node) {
    	PacketResult result = PacketResult.parse(node.getChild("result"));
    	if (result.getErrorCode() == ErrorCode.OK) {

    		JsonNode body = node.getChild("body");
    		JsonNode sale = body.getChild("sale");
			String m_barcode = ResponseFields.readString(sale, "barcode");
			Decimal m_quantity = ResponseFields.readAmount(sale, "quantity");
			String m_id = sale.getChild("ruleAppl").getAttributes().getValue("id");
	    	// The id is required: text that is not an integer throws NumberFormatException, while
	    	// an empty barcode or quantity only becomes null.
	    	int m_ruleId = Integer.parseInt(m_id);
			return new SaleCheckResponse(result, m_ruleId, m_barcode, m_quantity);

    	} else {
    		return new SaleCheckResponse(result, -1, null, null);
    	}
    }
}
