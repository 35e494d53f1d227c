/*
 * Decoded payment reply: parse reads the "result" child into a PacketResult and, only on success,
 * the "body" child into ServerInfo.
 */
package app.loyalty.model;

import json.JsonNode;

public class PaymentResponse {
    private PacketResult result;
    private ServerInfo body;

    public PaymentResponse(PacketResult result, ServerInfo body) {
        this.result = result;
        this.body = body;
    }
    static PaymentResponse parse(JsonNode node){
        PacketResult resultNode = PacketResult.parse(node.getChild("result"));
        ServerInfo bodyNode = null;
        // If the error code is anything but OK, the body is left null, so callers must check
        // getResultStatus before using getBody.
        if(resultNode.getErrorCode() == ResultCode.ErrorCode.OK)
            bodyNode = ServerInfo.fromResponse(node.getChild("body"));
        return new PaymentResponse(resultNode, bodyNode);
    }

    public ServerInfo getBody() {
        return body;
    }

    public PacketResult getResultStatus() {
        return result;
    }
}
