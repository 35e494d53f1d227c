/*
 * Holds one rule parameter: a meaning code, an integer param1 and a text param2, tagged with its
 * rule id. parse reads it from a JSON node, and toPayload writes it under the response's own key
 * names.
 */
package app.loyalty.model;

import app.db.result.MapStruct;
import app.db.result.Struct;
import json.JsonNode;
import java.math.BigDecimal;

public class RuleParam {

	private Integer ruleId;
	private Integer meaning;
	private Integer param1;
	private String param2;

	public RuleParam(Integer ruleId, Integer meaning, Integer param1,
			String param2) {
		super();
		this.ruleId = ruleId;
		this.meaning = meaning;
		this.param1 = param1;
		this.param2 = param2;
	}

	static RuleParam parse(JsonNode paramNode, Integer ruleId) {
		Integer meaning = ResponseFields.readInteger(paramNode, "znaczenie");
		Integer param1 = ResponseFields.readInteger(paramNode, "param1");
		String param2 = ResponseFields.readString(paramNode, "param2");			
		return new RuleParam(ruleId, meaning, param1, param2);
	}

	Struct toPayload() {
		MapStruct param = new MapStruct();
		param.putInteger("param1", param1);
		param.putString("param2", param2);
		// regulaid is written as a decimal built from ruleId's int value, so ruleId must not be
		// null here.
		param.putDecimal("regulaid", BigDecimal.valueOf(ruleId.intValue()));
		param.putInteger("znaczenie", meaning);
		return param;
	}

	public Integer getParam1() {
		return param1;
	}

	public Integer getMeaning() {
		return meaning;
	}

}
