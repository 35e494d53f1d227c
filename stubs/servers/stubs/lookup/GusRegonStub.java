/*
 * Stand-in for the GUS REGON company register (BIR SOAP 1.2 service; test use only). It is not the
 * real service: it listens on 127.0.0.1 and answers the four calls regon.RegonClient makes, from
 * what it holds (legal entities, added with addLegalEntity; sole traders, added with addSoleTrader):
 *   Zaloguj(pKluczUzytkownika)   -> a session id when the key is the one it was made with, else ""
 *   DaneSzukaj(dat:Nip)          -> <root><dane>Regon, Typ "P", SilosID 6</dane></root> for a known
 *                                   NIP; <root><dane>ErrorCode 4</dane></root> for an unknown one
 *                                   (a sole trader: its regon9, Typ "F", SilosID 1)
 *   DanePobierzPelnyRaport       -> the entity's PublDaneRaportPrawna report (praw_* fields); for a sole
 *                                   trader the person report (fiz_nip, names) or its business report (fiz_*)
 *   Wyloguj                      -> true
 * Every call but Zaloguj must carry the "sid" header it issued (else the result is empty).
 * The results are XML documents sent as escaped text, as the register sends them.
 * The app reaches it through the setting ImportKontr/GUS_Url = getUrl().
 */
package stubs.lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GusRegonStub implements AutoCloseable {

    private static final String PATH = "/wsBIR/UslugaBIRzewnPubl.svc";

    private final HttpServer server;
    private final String userKey;
    private final String sessionId = "stub-sid-" + System.nanoTime();
    /** nip -> the report's praw_* fields */
    private final Map<String, Map<String, String>> entities = new ConcurrentHashMap<>();
    private volatile int searches;

    public GusRegonStub(String userKey) throws IOException {
        this.userKey = userKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** A legal entity (Typ P) with its name, REGON and seat address. */
    public void addLegalEntity(String nip, String regon14, String name, String province, String county, String commune,
                               String city, String postOffice, String postalCode, String street, String house, String flat) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("praw_regon14", regon14);
        f.put("praw_nip", nip);
        f.put("praw_nazwa", name);
        f.put("praw_adSiedzWojewodztwo_Nazwa", province);
        f.put("praw_adSiedzPowiat_Nazwa", county);
        f.put("praw_adSiedzGmina_Nazwa", commune);
        f.put("praw_adSiedzMiejscowosc_Nazwa", city);
        f.put("praw_adSiedzMiejscowoscPoczty_Nazwa", postOffice);
        f.put("praw_adSiedzKodPocztowy", postalCode);
        f.put("praw_adSiedzUlica_Nazwa", street);
        f.put("praw_adSiedzNumerNieruchomosci", house);
        f.put("praw_adSiedzNumerLokalu", flat);
        f.put("praw_numerTelefonu", "");
        f.put("praw_adresEmail", "");
        entities.put(nip, f);
    }

    /** A sole trader (Typ F): the person (NIP, names) and the business's name, REGON and seat address. */
    public void addSoleTrader(String nip, String regon9, String firstName, String lastName, String name,
                              String city, String postalCode, String street, String house, String flat) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("fiz_regon9", regon9);
        f.put("fiz_nazwa", name);
        f.put("fiz_adSiedzMiejscowosc_Nazwa", city);
        f.put("fiz_adSiedzKodPocztowy", postalCode);
        f.put("fiz_adSiedzUlica_Nazwa", street);
        f.put("fiz_adSiedzNumerNieruchomosci", house);
        f.put("fiz_adSiedzNumerLokalu", flat);
        f.put("fiz_nip", nip);
        f.put("fiz_nazwisko", lastName);
        f.put("fiz_imie1", firstName);
        f.put("fiz_imie2", "");
        entities.put(nip, f);
    }

    private static String regonOf(Map<String, String> f) {
        return f.containsKey("fiz_regon9") ? f.get("fiz_regon9") : f.get("praw_regon14");
    }

    /** How many DaneSzukaj calls it answered. */
    public int getSearchCount() {
        return searches;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher action = Pattern.compile("IUslugaBIRzewnPubl/(\\w+)").matcher(contentType);
        String name = action.find() ? action.group(1) : "";
        boolean inSession = sessionId.equals(ex.getRequestHeaders().getFirst("sid"));
        String result;
        switch (name) {
            case "Zaloguj":
                result = userKey.equals(element(body, "pKluczUzytkownika")) ? sessionId : "";
                break;
            case "DaneSzukaj": {
                searches++;
                Map<String, String> f = inSession ? entities.get(element(body, "Nip")) : null;
                result = f == null
                        ? escape("<root><dane><ErrorCode>4</ErrorCode><ErrorMessagePl>Nie znaleziono podmiotu dla podanych kryteriów wyszukiwania.</ErrorMessagePl></dane></root>")
                        : f.containsKey("fiz_regon9")
                        ? escape("<root><dane><Regon>" + f.get("fiz_regon9") + "</Regon><Nip>" + f.get("fiz_nip")
                        + "</Nip><Nazwa>" + f.get("fiz_nazwa") + "</Nazwa><Typ>F</Typ><SilosID>1</SilosID></dane></root>")
                        : escape("<root><dane><Regon>" + f.get("praw_regon14").substring(0, 9) + "</Regon><Nip>" + f.get("praw_nip")
                        + "</Nip><Nazwa>" + f.get("praw_nazwa") + "</Nazwa><Typ>P</Typ><SilosID>6</SilosID></dane></root>");
                break;
            }
            case "DanePobierzPelnyRaport": {
                Map<String, String> f = null;
                for (Map<String, String> e : entities.values())
                    if (regonOf(e).startsWith(element(body, "pRegon"))) f = e;
                String report = element(body, "pNazwaRaportu");
                boolean person = f != null && f.containsKey("fiz_regon9");
                if (!inSession || f == null || (!person && !"PublDaneRaportPrawna".equals(report))) {
                    result = "";
                } else {
                    StringBuilder dane = new StringBuilder("<root><dane>");
                    for (Map.Entry<String, String> e : f.entrySet())
                        if (!person || report.endsWith("FizycznaOsoba") == e.getKey().matches("fiz_(nip|nazwisko|imie\\d)"))
                        dane.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
                    result = escape(dane.append("</dane></root>").toString());
                }
                break;
            }
            case "Wyloguj":
                result = "true";
                break;
            default:
                ex.sendResponseHeaders(400, -1);
                ex.close();
                return;
        }
        String answer = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                + "<" + name + "Response xmlns=\"http://CIS/BIR/PUBL/2014/07\"><" + name + "Result>" + result
                + "</" + name + "Result></" + name + "Response></s:Body></s:Envelope>";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The text of the first element whose local name is name ("" when absent). */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
