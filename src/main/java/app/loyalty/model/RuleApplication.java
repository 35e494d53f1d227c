/*
 * Records one rule that was applied, as name, id, type and points before and after. parse reads
 * these from node attributes, and toXml writes name, id and a nonzero type back onto a ruleAppl
 * object, leaving the points out. Ordering compares names first and then ids.
 */
package app.loyalty.model;

import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;
import json.JsonObject;
import org.xml.sax.Attributes;

/* <ruleAppl name="30001 dla Konta" id="1270" /> */

public class RuleApplication implements Comparable<RuleApplication> {

	private String name = "";

	private String id = "";
	
	private int type = 0;
	
	private Decimal pointsBefore = Amounts.ZERO;
	/**
	 * Until the five-argument constructor or parse sets them, both point values start at
	 * Amounts.ZERO.
	 */
	private Decimal pointsAfter = pointsBefore;

	public RuleApplication(String name, String id, int type) {
		super();
		this.name = name;
		this.id = id;
		this.type = type;
	}
	
	public RuleApplication(String name, String id, int type, Decimal pointsBefore, Decimal pointsAfter) {
		this(name, id, type);
		this.pointsBefore = pointsBefore;
		this.pointsAfter = pointsAfter;
	}
	
	

	public static RuleApplication parse(JsonNode parent) {

		Attributes atts = parent.getAttributes();

		String name = atts.getValue("name");
		String id = atts.getValue("id");
		// A missing type becomes 0. A present but non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		int type = atts.getValue("type") != null ? Integer.valueOf(atts.getValue("type")) : 0;

		// Missing point attributes stay at zero instead of null.
		Decimal pointsBefore = Amounts.ZERO;
		Decimal pointsAfter = Amounts.ZERO;
		if (atts.getValue("pointsBefore") != null) {
			pointsBefore = Amounts.parse(atts.getValue("pointsBefore"));
		}
		
		if (atts.getValue("pointsAfter") != null) {
			pointsAfter = Amounts.parse(atts.getValue("pointsAfter"));
		}
		
		return new RuleApplication(name, id, type, pointsBefore, pointsAfter);
	}

	public int getType() {
		return type;
	}

	public JsonObject toXml() {
		JsonObject ruleAppl = new JsonObject("ruleAppl", "");
		ruleAppl.setAttribute("name", name);
		ruleAppl.setAttribute("id", id);
		// Type 0 is the default that parse assigns to a missing attribute, so it is left out and
		// reads back as 0.
		if (type != 0) {
			ruleAppl.setAttribute("type", String.valueOf(type));
		}
		
		return ruleAppl;
	}

	/**
	 * Orders by name, then by id; returns 0 only when name and id both match.
	 */
	@Override
	public int compareTo(RuleApplication o) {
		
		// Type and the point values play no part in the order.
		int byName = name.compareTo(o.name);
		if (byName != 0) return byName;
		int byId = id.compareTo(o.id);
		if (byId != 0) return byId;
		
		return 0;
	}

	public String getId() {
		return id;
	}
	
	public Decimal getPointsAfter() {
		return pointsAfter;
	}

	public Decimal getPointsBefore() {
		return pointsBefore;
	}

}
