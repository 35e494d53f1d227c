package obtaria;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the PC-Paragon receipt service: sends the receipts of non-fiscal documents to the
 * service's address (HTTP POST, JSON). The project's own client, written from its callers.
 */
public class ObtaRiaClient {

    public static final String SERVICE_NAME = "PC-Paragon";

    private static ObtaRiaClient instance = null;

    private final String address;
    private final int connectTimeout;
    private final int readTimeout;
    private final String receiptType;

    public ObtaRiaClient(String address, int connectTimeout, int readTimeout, String receiptType) {
        this.address = address;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.receiptType = receiptType;
    }

    /**
     * The client of the active PC-Paragon service, or null while none is set up.
     */
    public static ObtaRiaClient getInstance() {
        return instance;
    }

    public static void setInstance(ObtaRiaClient client) {
        instance = client;
    }

    public String getReceiptType() {
        return receiptType;
    }

    /** The service's answer to a sent receipt. */
    public static class Response {
        public final int statusCode;

        Response(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    /**
     * Sends one receipt, identified by its number and station; the answer carries the HTTP status code.
     */
    public Response sendReceipt(Receipt receipt, int number, int station) throws ObtaRiaException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(address + "/receipts/" + station + "/" + number);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(receipt.toJson().getBytes(StandardCharsets.UTF_8));
            }
            return new Response(conn.getResponseCode());
        } catch (IOException e) {
            throw new ObtaRiaException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
