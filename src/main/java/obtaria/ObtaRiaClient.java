package obtaria;

import com.google.gson.Gson;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.logging.Level;

import app.http.HttpException;
import app.loyalty.model.ByteDecoder;
import datetime.DateUtils;
import io.printer.connection.AppLogger;
import xml.PayloadCodec;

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

    private String tokenInstId = "";
    private String tokenInstKey = "";
    private ByteDecoder encoder = null;
    private AppLogger logger = null;

    /**
     * The client as the settings' connection test builds it, with the installation token (id and
     * key, as PC-Loyalty's) that authorises a ping. The station, payload codec and certificate
     * are not used by the calls this client makes.
     */
    public ObtaRiaClient(String address, int connectTimeout, int readTimeout, String receiptType, int station,
                         String tokenInstId, String tokenInstKey, ByteDecoder encoder, PayloadCodec codec,
                         String certificatePath, AppLogger logger) {
        this(address, connectTimeout, readTimeout, receiptType);
        this.tokenInstId = tokenInstId == null ? "" : tokenInstId;
        this.tokenInstKey = tokenInstKey == null ? "" : tokenInstKey;
        this.encoder = encoder;
        this.logger = logger;
    }

    /**
     * Asks the service who it is (GET address/ping, header Token: id + timestamp + encoded
     * SHA-256 of id, timestamp and key). A timeout is thrown as is, an HTTP error status as
     * HttpException, an answer without server parameters as NoSuchFieldException.
     */
    public PingResult ping() throws ObtaRiaException, SocketTimeoutException, NoSuchFieldException, HttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address + "/ping").openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Token", buildToken());
            int status = conn.getResponseCode();
            if (status / 100 != 2) {
                throw new HttpException("PC-Paragon: HTTP " + status, status);
            }
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(readAll(in), StandardCharsets.UTF_8);
            }
            PingResult result = new Gson().fromJson(body, PingResult.class);
            if (result == null || result.getServerParams() == null) {
                throw new NoSuchFieldException("serverParams");
            }
            return result;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            if (logger != null) {
                logger.logWithCause(Level.WARNING, "PC-Paragon ping: " + e.getMessage(), e);
            }
            throw new ObtaRiaException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String buildToken() {
        String timeStamp = DateUtils.now().format2("yyyyMMddHHmmss");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((tokenInstId + timeStamp + tokenInstKey).getBytes(StandardCharsets.UTF_8));
            return tokenInstId + timeStamp + (encoder != null ? encoder.decode(hash) : "");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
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
