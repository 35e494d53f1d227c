package app.zenlelin;

import http.DefaultApiConfig;
import http.HttpException;
import http.HttpResult;
import http.MessageResolver;
import http.RequestExecutor;
import m8.OkHttpClient;
import m8.Request;
import m8.HttpUrl;
import m8.MediaType;
import m8.RequestBody;

import java.util.concurrent.TimeUnit;

public class KitchenApiClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.d("application/json; charset=utf-8");
    private final RequestExecutor client;

    public KitchenApiClient(RequestExecutor client) {
        this.client = client;
    }

    public static KitchenApiClient createDefault() {
        return create(new DefaultApiConfig());
    }

    public static KitchenApiClient create(MessageResolver messages) {
        // Connect timeout 5 s, read and write 20 s; a new client is built for each order sent.
        OkHttpClient kitchenHttpClient = new OkHttpClient.Builder()
                .b(5, TimeUnit.SECONDS)
                .e(20, TimeUnit.SECONDS)
                .g(20, TimeUnit.SECONDS)
                .a();
        RequestExecutor executor = new RequestExecutor(kitchenHttpClient, messages);
        return new KitchenApiClient(executor);
    }


    private HttpUrl buildUrl(String host, int port, String kitchen, String post) {
        return new HttpUrl.Builder()
                .r("http")
                .f(host)
                .m(port)
                .a(kitchen)
                .a(post)
                .b();
    }

    public HttpResult postToKitchen(String host, int port, String payload) throws HttpException {
        HttpUrl url = buildUrl(host, port, "kitchen", "post");
        RequestBody body = RequestBody.c(JSON_MEDIA_TYPE, payload);
        Request request = new Request.Builder()
                .k(url)
                .h(body)
                .b();
        // Failures surface as HttpException or as a non-success result, depending on the executor.
        return client.executeOrThrow(request);
    }
}
