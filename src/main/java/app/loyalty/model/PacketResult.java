/*
 * Holds the error code and the message taken from a reply's result element.
 */
package app.loyalty.model;

import app.loyalty.model.ResultCode.ErrorCode;
import json.JsonNode;
import lombok.SneakyThrows;

public class PacketResult {
    private final ResultCode.ErrorCode errorCode;
    private final String message;
    
    public PacketResult(ErrorCode code, String msg) {
    	errorCode = code;
    	message = msg;
    }
    
    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public String getMessage() {
        return this.message;
    }
    
    @SneakyThrows
    static PacketResult parse(JsonNode resultNode) {
    	// Any failure while reading the code or message, a missing child included, is rethrown as
    	// a bare NoSuchFieldException. SneakyThrows lets this checked exception leave a method
    	// that declares none.
    	try {
    		ResultCode code = new ResultCode(resultNode.getChildText("code"));
    		String message = resultNode.getChildText("message");
    		return new PacketResult(code.getResultCode(), message);
    	} catch (Throwable th) {
    		throw new NoSuchFieldException();
    	}
    }
}
