/*
 * Sends JSON order payloads to a kitchen server by HTTP POST. The static factories build an OkHttp
 * client with fixed timeouts and wrap it in a RequestExecutor. postToKitchen builds the target URL
 * from host and port and hands the request to that executor.
 */
package app.zenlelin;

import http.DefaultApiConfig;
import http.HttpException;
import http.HttpResult;
import http.MessageResolver;
import http.RequestExecutor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.concurrent.TimeUnit;

public class KitchenApiClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private final RequestExecutor client;

    public KitchenApiClient(RequestExecutor client) {
        this.client = client;
    }

    public static KitchenApiClient createDefault() {
        return create(new DefaultApiConfig());
    }

    /**
     * Connect timeout is 5 seconds and read and write timeouts are 20 seconds each; messages is
     * passed to the executor unchanged.
     */
    public static KitchenApiClient create(MessageResolver messages) {
        OkHttpClient kitchenHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build();
        RequestExecutor executor = new RequestExecutor(kitchenHttpClient, messages);
        return new KitchenApiClient(executor);
    }


    private HttpUrl buildUrl(String host, int port, String kitchen, String post) {
        return new HttpUrl.Builder()
                .scheme("http")
                .host(host)
                .port(port)
                .addPathSegment(kitchen)
                .addPathSegment(post)
                .build();
    }

    public HttpResult postToKitchen(String host, int port, String payload) throws HttpException {
        HttpUrl url = buildUrl(host, port, "kitchen", "post");
        // The media type declares UTF-8, so the payload string is sent as UTF-8 encoded JSON.
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, payload);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        return client.executeOrThrow(request);
    }
}
