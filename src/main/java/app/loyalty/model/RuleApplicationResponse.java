/*
 * Turns a rule application response into a result, card info, a points change and a list of point
 * changes. When the result is not OK, it is kept as is and the other parts stay null or empty.
 * When the result is OK but ruleApplItems has no ruleAppl child, the result is replaced with a
 * BRAK_PRZYPISANEJ_REGULY error result, so callers see that case as a failure.
 */
package app.loyalty.model;

import json.JsonNode;
import java.util.ArrayList;

public class RuleApplicationResponse {
    private PacketResult result;
    private PointsChangeResponse pointsChange;
    private ArrayList<PointsChange> ruleApplications;
    private CardInfo ruleApplication;
    
    private RuleApplicationResponse(final PacketResult result, final CardInfo ruleApplication, final PointsChangeResponse pointsChange, final ArrayList<PointsChange> ruleApplications) {
        super();
        // These defaults are overwritten right below by the constructor arguments, so the final
        // state is exactly what the caller passed in.
        this.result = null;
        this.ruleApplication = null;
        this.pointsChange = null;
        this.ruleApplications = new ArrayList<PointsChange>();
        this.result = result;
        this.ruleApplication = ruleApplication;
        this.pointsChange = pointsChange;
        this.ruleApplications = ruleApplications;
    }
    
    static RuleApplicationResponse fromResponse(final JsonNode source) {
        PacketResult result = PacketResult.parse(source.getChild("result"));
        PointsChangeResponse pointsChange = null;
        ArrayList<PointsChange> ruleApplications = new ArrayList<PointsChange>();
        CardInfo ruleApplication = null;
        if (result.getErrorCode() == ResultCode.ErrorCode.OK) {
            final JsonNode body = source.getChild("body");
            final JsonNode ruleApplItems = body.getChild("ruleApplItems");
            if (ruleApplItems.hasChild("ruleAppl")) {
                // The card info and the points change are both parsed from the body node itself;
                // only the list of point changes comes from ruleApplItems.
                ruleApplication = CardInfo.parse(body);
                pointsChange = PointsChangeResponse.fromResponse(body);
                ruleApplications = PointsChange.fromResponse(ruleApplItems);
            }
            else {
                // The message is the enum constant's own toString text, so this result carries no
                // message from the server.
                result = new PacketResult(ResultCode.ErrorCode.BRAK_PRZYPISANEJ_REGULY, ResultCode.ErrorCode.BRAK_PRZYPISANEJ_REGULY.toString());
            }
        }
        return new RuleApplicationResponse(result, ruleApplication, pointsChange, ruleApplications);
    }
    
    public PointsChangeResponse getPointsChange() {
        return this.pointsChange;
    }
    
    public PacketResult getResult() {
        return this.result;
    }
}
