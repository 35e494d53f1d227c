/*
 * Posts JSON documents to two fixed upload paths under a base address and turns the outcome into
 * exceptions. Any status other than 200 raises ProtocolException2, and any other failure raises
 * CommunicationException. Both are checked but undeclared, because post relies on SneakyThrows, so
 * callers must catch them with the technique used in BrateVexProcessor.
 */
package app.bratevex;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;


import io.printer.connection.AppLogger;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

class HttpJsonClient {
  private final AppLogger logger;
  private String baseUrl;
  private int timeoutMs = 5000;

  HttpJsonClient(AppLogger logger, String baseUrl) {
    this.logger = logger;
    this.baseUrl = baseUrl;
  }

  private String getInvoiceUrl() {
    // The path is appended to the base with no separator check, so a base ending in a slash yields
    // a double slash.
    return String.format(baseUrl + "/json/storage/invoice/upload");
  }

  private String getReceiptUrl() {
    return String.format(baseUrl + "/json/storage/receipt/upload");
  }

  @SneakyThrows
  private void post(String urlStr, JSONObject json) {
    try {
      URL url = new URL(urlStr);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // The same 5000 ms limit applies both to connecting and to reading the reply.
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json");

      logger.log(Level.FINE, "-> " + urlStr);
      // The log gets a copy indented by two spaces, while the wire gets the compact form written
      // below.
      logger.log(Level.FINE, " " + json.toString(2));

      DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
      wr.write(json.toString().getBytes(StandardCharsets.UTF_8));
      wr.flush();
      wr.close();

      int responseCode = conn.getResponseCode();
      // A 200 reply is read from the normal stream; other statuses keep their body in the error
      // stream, which is read so it can be logged.
      InputStream stream = (responseCode == 200) ? conn.getInputStream() : conn.getErrorStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(stream));
      String line;
      String responseBody = new String();
      while ((line = in.readLine()) != null) {
        responseBody += line;
      }
      in.close();

      conn.disconnect();

      logger.log(Level.FINE, "<- [" + responseCode + "] " + responseBody);
      if (responseCode != 200) {
        throw new ProtocolException2("Error " + responseCode);
      }
    } catch (ProtocolException2 ex) {
      // Passed through unchanged so the generic catch below does not rewrap it as a communication
      // error.
      throw ex;
    } catch (Exception ex) {
      String msg = ex.getLocalizedMessage();
      // A certificate trust failure is logged at WARNING instead of SEVERE; both paths throw the
      // same CommunicationException.
      if ((msg != null) && msg.contains("Trust anchor for certification path not found")) {
        logger.logWithCause(Level.WARNING, "Problem z certyfikatem", ex);
        throw new CommunicationException("B\u0142\u0105d komunikacji: \n" + ex.getMessage());
      } else {
        logger.logWithCause(Level.SEVERE, "B\u0142\u0105d komunikacji: " + ex.getLocalizedMessage(), ex);
        throw new CommunicationException("B\u0142\u0105d komunikacji: \n" + ex.getMessage());
      }
    }
  }

  public void sendInvoice(InvoiceDocument inv) throws JSONException {
    post(getInvoiceUrl(), inv.toJson());
  }

  public void sendReceipt(ReceiptDocument rec) throws JSONException {
    post(getReceiptUrl(), rec.toJson());
  }
}
