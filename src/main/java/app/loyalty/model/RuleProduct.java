/*
 * Holds one product entry of a rule: product id, meaning, code, price, quantity and an integer
 * parameter, tagged with its rule id. The constructor is private, so instances come only from
 * parse, which reads a JSON node. toPayload maps the fields to a struct with short keys.
 */
package app.loyalty.model;

import app.db.result.MapStruct;
import app.db.result.Struct;
import decimal.Decimal;
import json.JsonNode;

public class RuleProduct {

	private Integer ruleId;
	private Integer productId;
	private Integer meaning;
	private String code;
	private Decimal price;
	private Decimal quantity;
	private Integer param;

	private RuleProduct(Integer ruleId, Integer productId, Integer meaning,
			String code, Decimal price, Decimal quantity, Integer param) {
		super();
		this.ruleId = ruleId;
		this.productId = productId;
		this.meaning = meaning;
		this.code = code;
		this.price = price;
		this.quantity = quantity;
		this.param = param;
	}

	/**
	 * The price and quantity are read as amounts, and the rule id comes from the caller instead of
	 * from the node.
	 */
	static RuleProduct parse(JsonNode towarNode, Integer ruleId) {
		Decimal price = ResponseFields.readAmount(towarNode, "cena");
		Decimal quantity = ResponseFields.readAmount(towarNode, "ilosc");
		String code = ResponseFields.readString(towarNode, "kod");
		Integer productId = ResponseFields.readInteger(towarNode, "towarId");
		Integer meaning = ResponseFields.readInteger(towarNode, "znaczenie");
		Integer param = ResponseFields.readInteger(towarNode, "parametr");
		return new RuleProduct(ruleId, productId, meaning, code, price,
				quantity, param);
	}
	

	/**
	 * Here regulaid is written as an integer, while RuleParam writes it as a decimal. Null price
	 * or quantity stays null instead of being converted.
	 */
	Struct toPayload() {
		MapStruct product = new MapStruct();
		product.putInteger("regulaid", ruleId);
		product.putInteger("towid", productId);
		product.putInteger("znaczenie", meaning);
		product.putInteger("parametr", param);
		product.putString("kod", code);
		product.putDecimal("cena", price != null ? price.toBigDecimal() : null);
		product.putDecimal("ilosc",
				quantity != null ? quantity.toBigDecimal() : null);
		return product;
	}

}
