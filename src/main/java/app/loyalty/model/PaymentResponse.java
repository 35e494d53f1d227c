package app.loyalty.model;

import markup.MarkupNode;

public class PaymentResponse {
    private PacketResult result;
    private ServerInfo body;

    public PaymentResponse(PacketResult result, ServerInfo body) {
        this.result = result;
        this.body = body;
    }
    /**
     * The body is parsed only when the error code is OK; otherwise getBody returns null and only
     * the result status is meaningful.
     */
    static PaymentResponse parse(MarkupNode node){
        PacketResult resultNode = PacketResult.parse(node.get("result"));
        ServerInfo bodyNode = null;
        if(resultNode.getErrorCode() == ResultCode.ErrorCode.OK)
            bodyNode = ServerInfo.fromResponse(node.get("body"));
        return new PaymentResponse(resultNode, bodyNode);
    }

    public ServerInfo getBody() {
        return body;
    }

    public PacketResult getResultStatus() {
        return result;
    }
}
