package http;

import java.io.IOException;

import m8.a0_2;
import m8.d_2;
import m8.u_2;
import m8.x_2;
import m8.z_2;

/**
 * Runs a prepared request on the given client and turns every outcome, including thrown
 * exceptions, into an HttpResult.
 */
public class RequestExecutor {

    private final u_2 client;
    private final MessageResolver resolver;

    public RequestExecutor(u_2 client, MessageResolver resolver) {
        this.client = client;
        this.resolver = resolver;
    }

    private HttpResult parseResponse(z_2 response) {

        int code = response.d();
        String body = readBody(response);

        // A successful response keeps its real code and body; every other code is classified by
        // StatusMapper.
        if (response.w()) {
            return HttpResult.success(code, body);
        }

        return HttpResult.of(
                StatusMapper.fromHttpCode(code),
                code,
                body
        );
    }

    private String readBody(z_2 response) {
        a0_2 body = response.a();
        // A missing body is read as an empty string, so results never carry a null body from here.
        return body == null ? "" : body.w();
    }

    public HttpResult execute(x_2 request) {

        d_2 call = client.r(request);

        // Try-with-resources closes the response even when parsing throws.
        try (z_2 response = call.R()) {
            return parseResponse(response);

        } catch (IOException e) {

            // An IOException after the call was cancelled is reported as CANCELLED rather than as
            // a network error.
            if (call.e()) {
                return HttpResult.cancelled(e);
            }

            return HttpResult.networkError(e);

        } catch (Exception e) {

            return HttpResult.unknownError(e);
        }
    }

    public HttpResult executeOrThrow(x_2 request) throws HttpException {

        HttpResult result = execute(request);

        if (result.isSuccess()) {
            return result;
        }

        // The resolver builds the message only for non-successful results.
        String message = resolver.toMessage(result);

        // The original exception becomes the cause only when the result holds one; HTTP status
        // failures have none.
        if (result.getError() != null) {
            throw new HttpException(message, result, result.getError());
        }

        throw new HttpException(message, result);
    }
}
