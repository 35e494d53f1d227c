package gateway;

import android.os.StrictMode;

import io.printer.connection.AppLogger;

import json.JsonNode;
import json.JsonObject;
import xml.LicenseXmlHandler;
import xml.PayloadCodec;

import fiscal.text.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Klient Web Services
 */
public class GatewayClient {

  private final int connectTimeout;

  private final int readTimeout;

  private final String url;

  private final String keyStorePath;

  private final String keyStorePassword;

  private final AppLogger logger;

  private final PayloadCodec codec;

  @SuppressWarnings("SameParameterValue")
  public GatewayClient(String gatewayURL,
                int connectTimeout,
                int readTimeout,
                String keyStorePath,
                String keyStorePassword,
                String keyName,
                AppLogger logger, PayloadCodec codec)
          throws GatewayException {

    this(gatewayURL, connectTimeout, readTimeout, keyStorePath,
            keyStorePassword, new String[]{keyName}, logger, codec);
  }

  /**
   * Konstruktor
   *
   * @param gatewayURL Adres URL bramy
   * @param connectTimeout Timeout
   * @param keyStorePath Parametry certyfikatu
   * @param keyName      Parametry certyfikatu
   * @param logger       Logger
   * @param codec        Tworzy obsługę dokumentów XML
   * @throws GatewayException Błąd weryfikacji
   */
  @SuppressWarnings("SameParameterValue")
  public GatewayClient(String gatewayURL,
                int connectTimeout,
                int readTimeout,
                String keyStorePath,
                String keyStorePassword,
                String[] keyName,
                AppLogger logger, PayloadCodec codec)
          throws GatewayException {

    url = gatewayURL;
    this.connectTimeout = connectTimeout;
    this.readTimeout = readTimeout;
    this.keyStorePath = keyStorePath;
    this.keyStorePassword = keyStorePassword;
    this.logger = logger;
    this.codec = codec;

    //Sprawdzenie poprawności kluczy SSL
    if (gatewayURL.toLowerCase().startsWith("https") && keyStorePath.length() != 0) {
      try {
        StringUtils.verifyKeyStore(keyStorePath, keyStorePassword, keyName);
      } catch (Exception e) {
        throw new GatewayException("Błąd weryfikacji kluczy/certyfikatów SSL", e);
      }
    }
  }

  /**
   * Tworzy obiekt SSLSocketFactory dla zadanego certyfikatu i odpowiadającego mu
   * klucza prywatnego
   *
   * @param aCertificate Keystore
   * @param aPassword    Hasło
   * @return Fabryka gniazd
   * @throws IOException                Komunikacja
   * @throws KeyManagementException     Błędy
   * @throws KeyStoreException          Błędy
   * @throws NoSuchAlgorithmException   Błędy
   * @throws UnrecoverableKeyException  Błędy
   * @throws CertificateException       Błędy
   */
  private SSLSocketFactory createSocketFactory(File aCertificate, String aPassword)
          throws IOException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, UnrecoverableKeyException,
          CertificateException {
    KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
    keystore.load(new FileInputStream(aCertificate), aPassword.toCharArray());

    // init a KeyManagerFactory with the KeyStore
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keystore, aPassword.toCharArray());

    // also init a TrustManagerFactory with the KeyStore itself
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keystore);

    // init the secure socket helper with both the key- and the trust managers
    SSLContext sslContext = SSLContext.getInstance("SSL");
    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

    return sslContext.getSocketFactory();
  }

  /**
   * Wysyłanie obiektów dokumentu elektronicznego
   *
   * @param aDEDocument Obiekt do wysłania
   * @param aLink       Adres na serwerze pod który ma być wysłany dokument
   * @return Dokument przysłany z serwera
   * @throws GatewayException Błąd
   */
  public JsonNode send(JsonNode aDEDocument, String aLink, Header... aHeaders) {
    try {

      // Zakaz renegocjacji SSL bez zabezpieczenia
      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
      try {
        LicenseXmlHandler codec = this.codec.createHandler();
        Object responseObject = null;
        final ByteArrayOutputStream contentWriterStream = new ByteArrayOutputStream();
        codec.write(aDEDocument, contentWriterStream, "UTF-8");

        logger.log(Level.FINEST, "->");
        logger.log(Level.FINEST, contentWriterStream.toString("UTF-8"));

        URL gatewayURL;
        if (aLink != null) {
          gatewayURL = new URL(url + aLink);
        } else
          gatewayURL = new URL(url);

        URLConnection urlConnection;
        urlConnection = gatewayURL.openConnection();

        // jeżeli połączenie przy pomocy protokołu HTTPS to ustaw zadaną konfigurację SSL
        if (urlConnection instanceof HttpsURLConnection) {
          HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;

          /* Jeżeli ustawiony jest certyfikat w wersji binarnej,
          to ustaw go jako wiarygodny */
          if (keyStorePath.length() != 0) {
            SSLSocketFactory sslSocketFactory = createSocketFactory(new File(keyStorePath), keyStorePassword);
            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
          }
        }

        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
        httpURLConnection.setConnectTimeout(connectTimeout);
        httpURLConnection.setReadTimeout(readTimeout);

        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setAllowUserInteraction(false);
        httpURLConnection.setUseCaches(false);

        //Połączenie
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        httpURLConnection.setRequestProperty("Pragma", "no-cache");
        httpURLConnection.setRequestProperty("Accept", "text/xml");
        httpURLConnection.setRequestProperty("From", "sender@mail.example");
        httpURLConnection.setRequestProperty("User-Agent", "PCPOS7");
        httpURLConnection.setRequestProperty("Content-Type", "text/xml");
        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(contentWriterStream.size()));

        for (Header header : aHeaders) {
          httpURLConnection.setRequestProperty(header.name, header.value);
        }

        httpURLConnection.connect();

        // Wysłanie
        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());

        codec.write(aDEDocument, dataOutputStream, "UTF-8");

        // odebranie wyniku
        int code = httpURLConnection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          String msg = httpURLConnection.getResponseMessage();
          throw new GatewayException(String.format("Serwer zwrócił błąd: \"%d %s\"", code,
                  (msg != null ? msg : "")));
        }

        // Pobierz typ zawartości odpowiedzi
        final String contentType = httpURLConnection.getHeaderField("Content-Type");

        // Response może być w postaci multipart/related lub bez żadnego typu (sam content)
        if (contentType != null && contentType.contains("multipart/related")) {
          responseObject = parseMultipart(httpURLConnection.getInputStream());
        } else {
          LicenseXmlHandler deHandler = this.codec.createHandler();
          XMLReader xr = XMLReaderFactory.createXMLReader();
          disableExternalEntities(xr);
          xr.setContentHandler(deHandler);
          xr.setErrorHandler(deHandler);
          xr.parse(new InputSource(httpURLConnection.getInputStream()));
          responseObject = deHandler.getResult();
        }

        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        LicenseXmlHandler responseWriter = this.codec.createHandler();
        responseWriter.write((JsonNode) responseObject, data, "UTF-8");

        logger.log(Level.FINEST, "<-");
        logger.log(Level.FINEST, data.toString("UTF-8"));

        dataOutputStream.close();
        httpURLConnection.disconnect();
        return (JsonNode) responseObject;
      } catch (SocketTimeoutException sEx) {
        throw sEx;
      } catch (GatewayException dEx) {
        throw dEx;
      } catch (Exception ex) {
        logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
        throw new GatewayException("Błąd podczas odczytu danych z serwera.", ex);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public JsonNode sendToBase(JsonNode aDEDocument, Header... headers) {
    return send(aDEDocument, null, headers);
  }

  /**
   * Wysyłanie obiektów dokumentu elektronicznego bez weryfikacji
   *
   * @param aDEDocument Obiekt do wysłania
   * @param aLink       Adres na serwerze pod który ma być wysłany dokument
   * @return Dokument przysłany z serwera
   * @throws GatewayException Błąd
   */
  public JsonNode sendUnverified(JsonNode aDEDocument, String aLink, Header... headers) {
    try {
      // Zakaz renegocjacji SSL bez zabezpieczenia
      System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
      try {
        Object responseObject = null;

        // Zezwala na komunikację sieciową w bieżącym wątku; blokuje kod do czasu komunikacji z serwerem
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        LicenseXmlHandler codec = this.codec.createHandler();
        final ByteArrayOutputStream contentWriterStream = new ByteArrayOutputStream();
        codec.write(aDEDocument, contentWriterStream, "UTF-8");

        logger.log(Level.FINEST, "->");
        logger.log(Level.FINEST, contentWriterStream.toString("UTF-8"));

        URL gatewayURL;
        if (aLink != null) {
          gatewayURL = new URL(url + aLink);
        } else
          gatewayURL = new URL(url);

        System.out.println("gatewayURL.getPath()");
        System.out.println(gatewayURL.getPath());

        URLConnection urlConnection;

        urlConnection = gatewayURL.openConnection();


        // jeżeli połączenie przy pomocy protokołu HTTPS to ustaw zadaną konfigurację SSL
        if (urlConnection instanceof HttpsURLConnection) {
          HttpsURLConnection httpsURLConnection = (HttpsURLConnection) urlConnection;

          /* Jeżeli ustawiony jest certyfikat w wersji binarnej,
          to ustaw go jako wiarygodny */
          if (keyStorePath.length() != 0) {
            SSLSocketFactory sslSocketFactory = createSocketFactory(new File(keyStorePath), keyStorePassword);
            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
          } else {
            if (url.toLowerCase().startsWith("https")) {
              // Install the platform default trust managers
              SSLContext sc = null;
              sc = SSLContext.getInstance("SSL");
              sc.init(null, null, new SecureRandom());
              HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }
          }
        }

        HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
        httpURLConnection.setConnectTimeout(connectTimeout);
        httpURLConnection.setReadTimeout(readTimeout);

        httpURLConnection.setDoOutput(true);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setAllowUserInteraction(false);
        httpURLConnection.setUseCaches(false);

        //Połączenie
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        httpURLConnection.setRequestProperty("Pragma", "no-cache");
        httpURLConnection.setRequestProperty("Accept", "text/xml");
        httpURLConnection.setRequestProperty("From", "sender@mail.example");
        httpURLConnection.setRequestProperty("User-Agent", "PCPOS7");
        httpURLConnection.setRequestProperty("Content-Type", "text/xml");
        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(contentWriterStream.size()));

        for (Header header : headers) {
          httpURLConnection.setRequestProperty(header.name, header.value);
        }

        httpURLConnection.connect();

        // Wysłanie
        DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());

        codec.write(aDEDocument, dataOutputStream, "UTF-8");

        // odebranie wyniku
        int code = httpURLConnection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
          String msg = httpURLConnection.getResponseMessage();
          throw new GatewayException(String.format("Serwer zwrócił błąd: \"%d %s\"", code,
                  (msg != null ? msg : "")));
        }

        // Pobierz typ zawartości odpowiedzi
        final String contentType = httpURLConnection.getHeaderField("Content-Type");

        // Response może być w postaci multipart/related lub bez żadnego typu (sam content)
        if (contentType != null && contentType.contains("multipart/related")) {
          responseObject = parseMultipart(httpURLConnection.getInputStream());
        } else {
          LicenseXmlHandler deHandler = this.codec.createHandler();
          XMLReader xr = XMLReaderFactory.createXMLReader();
          disableExternalEntities(xr);
          xr.setContentHandler(deHandler);
          xr.setErrorHandler(deHandler);
          xr.parse(new InputSource(httpURLConnection.getInputStream()));
          responseObject = deHandler.getResult();
        }

        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        LicenseXmlHandler responseWriter = this.codec.createHandler();
        responseWriter.write((JsonNode) responseObject, data, "UTF-8");

        logger.log(Level.FINEST, "<-");
        logger.log(Level.FINEST, data.toString("UTF-8"));

        dataOutputStream.close();
        httpURLConnection.disconnect();
        return (JsonNode) responseObject;

      } catch (SocketTimeoutException sEx) {
        throw sEx;
      } catch (GatewayException dEx) {
        throw dEx;
      } catch (Exception ex) {
        logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
        throw new GatewayException("Błąd podczas odczytu danych z serwera.", ex);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Parsowanie komunikatów w formacie multipart/related
   *
   * @param servletStream Strumień
   * @return Dokument
   * @throws java.io.IOException Błędy strumienia
   * @throws org.xml.sax.SAXException Błędy parsowania
   */
  private JsonNode parseMultipart(InputStream servletStream)
          throws IOException, SAXException {
    Object result;
    JsonObject jsonNode = new JsonObject("Multipart", "");
    String line;
    String separator = "";
    boolean messageFound = false;

    BufferedReader reader = new BufferedReader(new InputStreamReader(servletStream, "UTF-8"));
    StringBuilder buffor = new StringBuilder();

    while ((line = reader.readLine()) != null) {
      if (line.trim().isEmpty())
        continue;

      // separator
      if (separator.isEmpty() && line.trim().startsWith("--")) {
        separator = line;
        continue;
      }

      // Szukaj początku komunikatu w buforze
      if (!messageFound && !line.trim().startsWith("<")) {
        continue;
      } else
        messageFound = true;

      if (line.trim().startsWith(separator)) {
        LicenseXmlHandler deHandler = codec.createHandler();
        XMLReader xr = XMLReaderFactory.createXMLReader();
        disableExternalEntities(xr);
        xr.setContentHandler(deHandler);
        xr.setErrorHandler(deHandler);
        // utwórz strumień ze stringa
        xr.parse(new InputSource(new StringReader(buffor.toString())));
        result = deHandler.getResult();
        jsonNode.addChild((JsonObject) result);
        buffor.setLength(0);
        // kolejne części oddziela ten sam separator
        messageFound = false;
      } else {
        buffor.append(line);
        buffor.append("\r\n");
      }
    }
    return jsonNode;
  }

  // Wyłącza ładowanie zewnętrznych encji w dokumentach z serwera
  private static void disableExternalEntities(XMLReader reader) {
    try {
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException ignored) {
      // parser nie obsługuje tych ustawień
    }
  }

  // Rzuca wyjątek dalej bez deklarowania go w sygnaturze metody
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
