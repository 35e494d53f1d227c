/*
 * Turns each child of a response node into a PointsChange holding an id, a name and the points
 * balance before and after, all read from that child's attributes.
 */
package app.loyalty.model;

import java.util.ArrayList;

import org.xml.sax.Attributes;

import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;

/**
 * Class for points change
 */
public class PointsChange {

    private Integer id;
    private String name;
    private Decimal pointsBefore;
    private Decimal pointsAfter;

    private PointsChange(Integer id, String name, Decimal pointsBefore, Decimal pointsAfter){
        this.id = id;
        this.name = name;
        this.pointsBefore = pointsBefore;
        this.pointsAfter = pointsAfter;
    }

    /**
     * Keeps the children's order and returns an empty list for a node with no children.
     * Integer.valueOf throws NumberFormatException when an id attribute is missing or not numeric,
     * which aborts the whole list rather than skipping one entry.
     */
    static ArrayList<PointsChange> fromResponse(JsonNode response){
        ArrayList<PointsChange> pointsChanges = new ArrayList<>();
        for (JsonNode jsonNode : response.getChildren()){
            Attributes xmlAttrs = jsonNode.getAttributes();
            pointsChanges.add(new PointsChange(Integer.valueOf(xmlAttrs.getValue("id")),
                                                               xmlAttrs.getValue("name"),
                                                               Amounts.parse(xmlAttrs.getValue("pointsBefore")),
                                                               Amounts.parse(xmlAttrs.getValue("pointsAfter"))));
        }
        return pointsChanges;
    }

}
