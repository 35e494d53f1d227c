/*
 * Holds one loyalty rule read from a JSON response and turns it into a keyed struct payload. parse
 * reads the scalar fields, then builds the RuleProduct, RuleParam and AttributeRecord children,
 * each tagged with the rule id. It also derives the active flag from two response flags and from
 * params with meaning 85, 86 and 90. toPayload writes the fields under fixed keys and nests the
 * children as struct tables through their own toPayload or toPacket methods. Both methods return
 * null when they catch an exception, so callers must check for it.
 */
package app.loyalty.model;

import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import datetime.CalendarDate;
import decimal.Decimal;
import json.JsonNode;

public class LoyaltyRule {

	Integer ruleId;
	Integer priority;
	Integer cardType;
	Integer type;
	Integer active;
	String name;
	/**
	 * parse fills this from the value it computes, not from any response field, and toPayload
	 * writes it as Branch.
	 */
	Integer branch;
	CalendarDate dateFrom;
	CalendarDate dateTo;
	CalendarDate lastUpdate;
	/**
	 * Generic slots copied unchanged from int1..int4, number1..number4, str1 and str2 in the
	 * response. They are written back as Int1..Int4, Number1..Number4, str1 and str2.
	 */
	Integer int1;
	Integer int2;
	Integer int3;
	Integer int4;
	Decimal number1;
	Decimal number2;
	Decimal number3;
	Decimal number4;
	RuleProduct[] products;
	RuleParam[] params;
	AttributeRecord[] excludedAsorts;
	String text1;
	String text2;

	/**
	 * The arguments are positional. type comes before priority, and branch follows excludedAsorts,
	 * so any caller must keep this order.
	 */
	public LoyaltyRule(Integer ruleId, Integer type, Integer priority, Integer cardType, Integer active, String name,
			CalendarDate dateFrom, CalendarDate dateTo, CalendarDate lastUpdate,
			Integer int1, Integer int2, Integer int3, Integer int4,
			Decimal number1, Decimal number2, Decimal number3, Decimal number4,
			RuleProduct[] products, RuleParam[] params, AttributeRecord[] excludedAsorts, Integer branch, 
			String text1, String text2) {
		super();
		this.ruleId = ruleId;
		this.priority = priority;
		this.cardType = cardType;
		this.active = active;
		this.type = type;
		this.name = name;
		this.branch = branch;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.lastUpdate = lastUpdate;
		this.int1 = int1;
		this.int2 = int2;
		this.int3 = int3;
		this.int4 = int4;
		this.number1 = number1;
		this.number2 = number2;
		this.number3 = number3;
		this.number4 = number4;
		this.products = products;
		this.params = params;
		this.excludedAsorts = excludedAsorts;
		this.text1 = text1;
		this.text2 = text2;
	}

	/**
	 * If a read throws NoSuchElementException, the stack trace is printed and null is returned
	 * instead of a partial rule.
	 */
	static LoyaltyRule parse(JsonNode regula, boolean zStaliRule) {
		try {
			Integer ruleId = ResponseFields.readInteger(regula, "regulaId");
			Integer type = ResponseFields.readInteger(regula, "typ");	
			String name = ResponseFields.readString(regula, "nazwa");
			Integer cardType = ResponseFields.readInteger(regula, "typKarty");
			CalendarDate dateFrom = ResponseFields.readDate(regula, "dataCzasOd");
			CalendarDate dateTo = ResponseFields.readDate(regula, "dataCzasDo");
			CalendarDate lastUpdate = ResponseFields.readDate(regula, "zmiana");
			Integer priority = ResponseFields.readInteger(regula, "priorytet");
			Integer active = ResponseFields.readInteger(regula, "aktywny");
			// These two shop-level flags may be null. They only take part in the active decision
			// below.
			Integer regulaSklepActive = ResponseFields.readInteger(regula, "aktywnyRegulaSklep");
			Integer regulaSklepAuthActive = ResponseFields.readInteger(regula, "aktywnyRegulaSklepAuth");
			
			Decimal number1 = ResponseFields.readAmount(regula, "number1");
			Decimal number2 = ResponseFields.readAmount(regula, "number2");
			Decimal number3 = ResponseFields.readAmount(regula, "number3");
			Decimal number4 = ResponseFields.readAmount(regula, "number4");
		
			Integer int1 = ResponseFields.readInteger(regula, "int1");
			Integer int2 = ResponseFields.readInteger(regula, "int2");
			Integer int3 = ResponseFields.readInteger(regula, "int3");
			Integer int4 = ResponseFields.readInteger(regula, "int4");

			String text1 = ResponseFields.readString(regula, "str1");
			String text2 = ResponseFields.readString(regula, "str2");
			
			
			
			// Each child keeps its array position, and each is given this rule's id.
			JsonNode[] towaryNodes = regula.getChild("regulaTowarItems").getChildren();			
			RuleProduct[] products = new RuleProduct[towaryNodes.length];
			for (int i = 0; i < towaryNodes.length; i++) {
				products[i] = RuleProduct.parse(towaryNodes[i], ruleId);
			}
			
			
			
			
			JsonNode[] paramNodes = regula.getChild("regulaParamItems").getChildren();
			RuleParam[] params = new RuleParam[paramNodes.length];
			
			boolean skalowanaWartoscCalegoElementu = false;
			Integer wartoscTypSkali = null;
			// This stays 0 unless a meaning-85 param supplies another value, so a rule with no
			// such param counts as 0 in the last check.
			int skalowanaOdRegularnychRules = 0;
			
			// params with meaning 90, 85 and 86 decide below whether the rule stays active
			for (int i = 0; i < paramNodes.length; i++) {
				RuleParam param = RuleParam.parse(paramNodes[i], ruleId);
				if (param.getMeaning() == 90 && param.getParam1() != null && param.getParam1() == 2) {
					skalowanaWartoscCalegoElementu = true;
				}
				if (param.getMeaning() == 85) {
					skalowanaOdRegularnychRules = param.getParam1();
				}
				
				if (param.getMeaning() == 86) {
					wartoscTypSkali = param.getParam1();
				}
				
				params[i] = param;
			}	
			
			
			// This stays an empty array when regulaAsortItems is absent, so toPayload later sees
			// length 0 and adds no ExcludedAsort table.
			AttributeRecord[] excludedAsorts = new AttributeRecord[0];

			if (regula.hasChild("regulaAsortItems")) {
				JsonNode[] excludedAsortNodes = regula.getChild("regulaAsortItems").getChildren();
				excludedAsorts = new AttributeRecord[excludedAsortNodes.length];
				for (int i = 0; i < excludedAsortNodes.length; i++) {
					excludedAsorts[i] = AttributeRecord.fromResponse(excludedAsortNodes[i], ruleId);
				}
			}
			
			Integer rulezStaliOdRdza = new Integer(1);
			if (zStaliRule) {
				rulezStaliOdRdza = 1;
			}
			
			// A meaning-90 param with param1 2 keeps an active rule at 1. Otherwise
			// aktywnyRegulaSklep, when present, replaces it. For example, active 1 with
			// aktywnyRegulaSklep 0 and no such param gives 0.
			if (active == 1 && skalowanaWartoscCalegoElementu) {
				active = 1;
			} else if (active == 1 && regulaSklepActive != null) {
				active = regulaSklepActive;
			}
			
			// This runs after the step above and can override it. With no meaning-85 param, a
			// meaning-86 param1 of 1 and aktywnyRegulaSklepAuth 0, active becomes 0 even if it was
			// kept at 1.
			if (skalowanaOdRegularnychRules == 0 && wartoscTypSkali != null && wartoscTypSkali == 1 && regulaSklepAuthActive != null && regulaSklepAuthActive == 0) {
				active = 0;
			}


			return new LoyaltyRule(ruleId, type, priority, cardType, active, name, dateFrom, dateTo, lastUpdate, int1, int2, int3, int4, number1, number2, number3, number4, products, params, excludedAsorts, rulezStaliOdRdza, text1, text2);
		} catch (java.util.NoSuchElementException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Null decimals and dates stay null instead of being converted. Number5 and Int5 are always
	 * written as null.
	 */
	public Struct toPayload() {
		MapStruct rule = new MapStruct();
		try {

			rule.putString("RuleExtId", String.valueOf(ruleId));
			rule.putInteger("IsActive", active);
			rule.putInteger("CardType", cardType);
			rule.putInteger("Priority", priority);
			rule.putInteger("Branch", branch);
			rule.putInteger("Typ", type);
			
			rule.putDecimal("Number1", number1 != null ? number1.toBigDecimal() : null);
			rule.putDecimal("Number2", number2 != null ? number2.toBigDecimal() : null);
			rule.putDecimal("Number3", number3 != null ? number3.toBigDecimal() : null);
			rule.putDecimal("Number4", number4 != null ? number4.toBigDecimal() : null);
			rule.putDecimal("Number5", null);
		
			rule.putInteger("Int1", int1);
			rule.putInteger("Int2", int2);
			rule.putInteger("Int3", int3);
			rule.putInteger("Int4", int4);
			rule.putInteger("Int5", null);
			
			rule.putString("str1", text1);
			rule.putString("str2", text2);
			
			rule.putString("Name", name);
			rule.putDate("Date1", dateFrom != null ? dateFrom.toDate() : null);
			rule.putDate("Date2", dateTo != null ? dateTo.toDate() : null);
			rule.putDate("LastUpdate", lastUpdate != null ? lastUpdate.toDate() : null);

			// Each product and param struct is appended in array order, and the tables are added
			// even when they are empty.
			ArrayTable products = new ArrayTable(Struct.FieldType.STRUCT);
			for (int i = 0; i < this.products.length; i++) {
				products.add(this.products[i].toPayload());
			}
			rule.putTable("products", products);

			ArrayTable params = new ArrayTable(Struct.FieldType.STRUCT);
			for (int i = 0; i < this.params.length; i++) {
				params.add(this.params[i].toPayload());
			}
			rule.putTable("params", params);
			
						
			ArrayTable excludedAsortArray;
			// The ExcludedAsort key is added only when there is at least one entry, so an empty
			// list leaves the key out entirely.
			if (excludedAsorts != null && excludedAsorts.length > 0) {
			excludedAsortArray = new ArrayTable(Struct.FieldType.STRUCT);
				for (int i = 0; i < this.excludedAsorts.length; i++) {
					excludedAsortArray.add(this.excludedAsorts[i].toPacket());
				}
				rule.putTable("ExcludedAsort", excludedAsortArray);
			}			

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rule;

	}

	public CalendarDate getLastUpdate() {
		return lastUpdate;
	}
}
