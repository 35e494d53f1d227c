/*
 * Runs OkHttp requests synchronously and reports each outcome as an HttpResult instead of an
 * exception. executeOrThrow calls execute and raises HttpException, with a MessageResolver
 * message, for anything but SUCCESS.
 */
package http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RequestExecutor {

    private final OkHttpClient client;
    private final MessageResolver resolver;

    public RequestExecutor(OkHttpClient client, MessageResolver resolver) {
        this.client = client;
        this.resolver = resolver;
    }

    private HttpResult parseResponse(Response response) throws IOException {

        int code = response.code();
        // The body is read whether or not the call succeeded, so error responses keep their body;
        // a missing body becomes an empty string.
        String body = readBody(response);

        if (response.isSuccessful()) {
            return HttpResult.success(code, body);
        }

        return HttpResult.of(
                StatusMapper.fromHttpCode(code),
                code,
                body
        );
    }

    private String readBody(Response response) throws IOException {
        ResponseBody body = response.body();
        return body == null ? "" : body.string();
    }

    public HttpResult execute(Request request) {

        Call call = client.newCall(request);

        // try-with-resources closes the response only after parseResponse has read the body.
        try (Response response = call.execute()) {
            return parseResponse(response);

        } catch (IOException e) {

            // An IOException on a call that was cancelled is reported as CANCELLED rather than as
            // a network error.
            if (call.isCanceled()) {
                return HttpResult.cancelled(e);
            }

            return HttpResult.networkError(e);

        } catch (Exception e) {

            return HttpResult.unknownError(e);
        }
    }

    public HttpResult executeOrThrow(Request request) throws HttpException {

        HttpResult result = execute(request);

        if (result.isSuccess()) {
            return result;
        }

        String message = resolver.toMessage(result);

        // Transport failures carry their exception, which becomes the cause; HTTP error statuses
        // have none.
        if (result.getError() != null) {
            throw new HttpException(message, result, result.getError());
        }

        throw new HttpException(message, result);
    }
}
