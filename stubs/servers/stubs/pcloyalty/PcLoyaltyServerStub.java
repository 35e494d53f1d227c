/*
 * Stand-in for the PC-Loyalty online server (test use only). It is not the real server: it
 * listens on 127.0.0.1 and answers the XML packets that app.loyalty.model.OnlineTransactionClient
 * POSTs to <address>/services/onltrans/<action>, from a small in-memory table of cards and
 * vouchers. The app reaches it through its PC-Loyalty server address setting: getAddress().
 *   ping         - server version, no parameters
 *   cardinfo     - the card's type, state and points (code 11 for an unknown card)
 *   vouchercheck - a voucher's nominal and rule (code 11 when unknown)
 *   transinfo    - adds pointsPerZloty points for each whole zloty of the receipt's items to the
 *                  card and returns the balance before and after
 *   downlrule    - no rule changed after the time asked (the times asked are kept: getRuleRequests())
 * Every answer echoes the request's requestId and packetType, as the client checks them.
 */
package stubs.pcloyalty;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each POST under /services/onltrans/ goes through handle, which reads the whole body, parses it
 * as XML and passes the path segment after that prefix and the root element to answer; any failure
 * there gives a 400 with no body. answer builds the reply by string concatenation and checks
 * shopNo and posNo before it looks at the action. Fields are read through text, which takes the
 * first element of that name anywhere in the packet. Cards and vouchers are set up beforehand with
 * the chaining add methods. transinfo is the only action that changes a balance, and downlrule the
 * only one that records a request.
 */
public class PcLoyaltyServerStub implements AutoCloseable {

    private static final String PATH = "/services/onltrans/";

    private final HttpServer http;
    private final Map<String, BigDecimal> cardPoints = new ConcurrentHashMap<>();
    private final Map<String, String> cardTypes = new ConcurrentHashMap<>();
    private final Map<String, BigDecimal> vouchers = new ConcurrentHashMap<>();
    private final List<String> ruleRequests = new CopyOnWriteArrayList<>();
    private volatile int pointsPerZloty = 1;

    public PcLoyaltyServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    /** The address the app's setting takes (the client appends /services/onltrans/). */
    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public PcLoyaltyServerStub addCard(String code, String type, String points) {
        cardPoints.put(code, new BigDecimal(points));
        cardTypes.put(code, type);
        return this;
    }

    public PcLoyaltyServerStub addVoucher(String code, String nominal) {
        vouchers.put(code, new BigDecimal(nominal));
        return this;
    }

    public PcLoyaltyServerStub setPointsPerZloty(int points) {
        pointsPerZloty = points;
        return this;
    }

    public BigDecimal getPoints(String card) {
        return cardPoints.get(card);
    }

    /** The "after" times of the rule downloads asked so far. */
    public List<String> getRuleRequests() {
        return ruleRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(PATH.length());
        String answer;
        try (InputStream in = exchange.getRequestBody()) {
            Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(in.readAllBytes()));
            answer = answer(action, request.getDocumentElement());
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String action, Element packet) {
        String head = "<pcbPacket protocolVer=\"1.0.0\" packetType=\"" + packet.getAttribute("packetType")
                + "\" direction=\"RESPONSE\" requestId=\"" + packet.getAttribute("requestId") + "\">";
        if (packet.getAttribute("shopNo").isEmpty()) {
            return head + result(4, "Identyfikator sklepu nie może być pusty") + "<body/></pcbPacket>";
        }
        if (packet.getAttribute("posNo").isEmpty()) {
            return head + result(5, "Identyfikator kasy nie może być pusty") + "<body/></pcbPacket>";
        }
        switch (action) {
            case "ping":
                return head + result(0, "") + "<body><serverVersion>stub-1.0</serverVersion><licenseInfo></licenseInfo>"
                        + "</body></pcbPacket>";
            case "cardinfo": {
                String card = text(packet, "cardCode");
                if (!cardPoints.containsKey(card)) {
                    return head + result(11, "Brak karty o takim numerze") + "<body/></pcbPacket>";
                }
                return head + result(0, "") + "<body>" + card(card) + "<points>" + cardPoints.get(card).toPlainString()
                        + "</points></body></pcbPacket>";
            }
            case "vouchercheck": {
                String code = text(packet, "code");
                if (!vouchers.containsKey(code)) {
                    return head + result(11, "Brak bonu o takim numerze") + "<body/></pcbPacket>";
                }
                return head + result(0, "") + "<body><voucher><code>" + code + "</code><nom>"
                        + vouchers.get(code).setScale(2, RoundingMode.HALF_UP).toPlainString()
                        + "</nom><ruleAppl id=\"1\" name=\"Bon\" type=\"13\"/></voucher></body></pcbPacket>";
            }
            case "transinfo": {
                String card = text(packet, "cardCode");
                if (!cardPoints.containsKey(card)) {
                    return head + result(11, "Brak karty o takim numerze") + "<body/></pcbPacket>";
                }
                BigDecimal total = BigDecimal.ZERO;
                NodeList amounts = packet.getElementsByTagName("amount");
                for (int i = 0; i < amounts.getLength(); i++) {
                    if ("item".equals(amounts.item(i).getParentNode().getNodeName())) {
                        total = total.add(new BigDecimal(amounts.item(i).getTextContent().trim()));
                    }
                }
                BigDecimal before = cardPoints.get(card);
                BigDecimal after = before.add(total.setScale(0, RoundingMode.DOWN).multiply(BigDecimal.valueOf(pointsPerZloty)));
                cardPoints.put(card, after);
                return head + result(0, "") + "<body>" + card(card) + "<pointsBefore>" + before.toPlainString()
                        + "</pointsBefore><pointsAfter>" + after.toPlainString() + "</pointsAfter><ruleApplItems>"
                        + "<ruleAppl id=\"2\" name=\"Punkty za zakupy\" type=\"1\" pointsBefore=\"" + before.toPlainString()
                        + "\" pointsAfter=\"" + after.toPlainString() + "\"/></ruleApplItems></body></pcbPacket>";
            }
            case "downlrule":
                ruleRequests.add(text(packet, "after"));
                return head + result(0, "") + "<body><items/></body></pcbPacket>";
            default:
                return head + result(6, "Ta usługa w bieżącej konfiguracji systemu nie jest obsługiwana")
                        + "<body/></pcbPacket>";
        }
    }

    private String card(String card) {
        return "<cardCode>" + card + "</cardCode><cardType>" + cardTypes.get(card)
                + "</cardType><accountActive>1</accountActive><dflDiscount>0</dflDiscount>";
    }

    private static String result(int code, String message) {
        return "<result><code>" + code + "</code><message>" + message + "</message></result>";
    }

    private static String text(Element packet, String tag) {
        NodeList nodes = packet.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
