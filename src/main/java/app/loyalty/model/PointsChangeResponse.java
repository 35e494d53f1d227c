/*
 * Parses a points change: the point balance before and after the operation, plus one sale item.
 * fromResponse reads both balances as text, converts them with Amounts.parse, and then parses the
 * single item child under items.
 */
package app.loyalty.model;

import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;
import java.util.ArrayList;

public class PointsChangeResponse {
    private Decimal pointsBefore;
    private Decimal pointsAfter;
    private ArrayList<SaleItem> items = null;
    
    private PointsChangeResponse(Decimal pointsBefore, Decimal pointsAfter) {
        super();
        this.pointsBefore = pointsBefore;
        this.pointsAfter = pointsAfter;
        this.items = new ArrayList();
    }
    
    /**
     * Package-private; RuleApplicationResponse passes it the whole response body node.
     */
    static PointsChangeResponse fromResponse(final JsonNode source) {
        final String pointsBeforeText = source.getString("pointsBefore");
        final String pointsAfterText = source.getString("pointsAfter");
        PointsChangeResponse result = new PointsChangeResponse(Amounts.parse(pointsBeforeText), Amounts.parse(pointsAfterText));
        final JsonNode items = source.getChild("items");
        // Only one item child is read, so the list holds exactly one entry, and that entry is what
        // getItem returns.
        final JsonNode itemJson = items.getChild("item");
        SaleItem item = SaleItem.parse(itemJson);
        result.items.add(item);
        return result;
    }
    
    public SaleItem getItem() {
        return this.items.get(0);
    }

    public Decimal getPointsAfter() {
        return this.pointsAfter;
    }

    public Decimal getPointsBefore() {
        return this.pointsBefore;
    }
}
