/*
 * Talks to the GUS SOAP service: each operation builds a payload, wraps it in a SOAP 1.2 envelope
 * with WS-Addressing headers, sends it with the session id header and pulls out the action's
 * Result node. login stores the session id returned by Zaloguj, searchByNip and getFullReport send
 * it, and logout sends Wyloguj and clears it, so calls are expected in that order. Result nodes
 * carry XML text that SearchResult and FullReport parse again; an empty answer becomes null.
 */
package regon;

import gateway.GatewayClient;
import gateway.GatewayException;
import gateway.Header;
import io.printer.connection.AppLogger;
import app.client.lookup.ClientData;
import app.client.lookup.ClientLookupException;
import json.JsonNode;
import json.JsonObject;
import xml.PayloadCodec;

import java.util.NoSuchElementException;

public class RegonClient {

    /**
     * Constant names are sent verbatim as pNazwaRaportu, so renaming one changes the request;
     * FullReport handles only six of them.
     */
    enum ReportType {
        PublDaneRaportFizycznaOsoba,
        PublDaneRaportDzialalnoscFizycznejSolvoria,
        PublDaneRaportDzialalnoscFizycznejRolnicza,
        PublDaneRaportDzialalnoscFizycznejPozostala,
        PublDaneRaportDzialalnoscFizycznejWKrupgn,
        PublDaneRaportLokalneFizycznej,
        PublDaneRaportLokalnaFizycznej,
        PublDaneRaportDzialalnosciFizycznej,
        PublDaneRaportDzialalnosciLokalnejFizycznej,
        PublDaneRaportPrawna,
        PublDaneRaportDzialalnosciPrawnej,
        PublDaneRaportLokalnePrawnej,
        PublDaneRaportLokalnaPrawnej,
        PublDaneRaportDzialalnosciLokalnejPrawnej,
        PublDaneRaportWspolnicyPrawnej,
        PublDaneRaportTypJednostki,
    }

    /**
     * Empty means no session; callService still sends it as the sid header, e.g. during login
     * itself.
     */
    private String sessionId = "";
    private final GatewayClient client;
    private final PayloadCodec factory;
    private final AppLogger settings;
    private final String userKey;

    RegonClient(final String serviceUrl, final int connectionTimeout, final int readTimeout, final String pfxFilePath, final String pfxFilePassword, final String pfxAlias, final AppLogger pSettings, final String pUserKey, final PayloadCodec fxFactory) throws ClientLookupException {
        userKey = pUserKey;
        factory = fxFactory;
        settings = pSettings;
        try {
            // The same endpoint URL is repeated in wsa:To in buildEnvelope; both must change
            // together. The setting GUS_Url (serviceUrl) replaces it, e.g. for a local stand-in.
            client = new GatewayClient(serviceUrl.isEmpty() ? "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc" : serviceUrl, connectionTimeout, readTimeout, pfxFilePath, pfxFilePassword, pfxAlias, settings, fxFactory);
        } catch (final GatewayException e) {
            throw new ClientLookupException("Serwis BI_GUS: błąd uruchomienia klienta komunikacyjnego", e);
        }
    }

    private JsonObject buildEnvelope(final String actionName, final JsonObject payloadNode) {
        final JsonObject envelopeNode = new JsonObject("soap:Envelope", "");
        envelopeNode.addAttribute("xmlns:soap", "http://www.w3.org/2003/05/soap-envelope");
        envelopeNode.addAttribute("xmlns:ns", "http://CIS/BIR/PUBL/2014/07");
        envelopeNode.addAttribute("xmlns:dat", "http://CIS/BIR/PUBL/2014/07/DataContract");
        final JsonObject headerNode = envelopeNode.addChild("soap:Header", "");
        headerNode.addAttribute("xmlns:wsa", "http://www.w3.org/2005/08/addressing");
        // The action URI is the service namespace plus the operation name, e.g. ending in
        // /IUslugaBIRzewnPubl/DaneSzukaj, and matches the Content-Type action built below.
        headerNode.addChild("wsa:Action", "http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/" + actionName);
        headerNode.addChild("wsa:To", "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc");
        // The payload becomes the single child of soap:Body.
        envelopeNode.addChild("soap:Body", "").appendChild(payloadNode);
        return envelopeNode;
    }

    private Header buildActionHeader(final String action) {
        // For action DaneSzukaj the value ends in action="…/IUslugaBIRzewnPubl/DaneSzukaj", the
        // same URI as wsa:Action.
        final String valueFormat = "application/soap+xml;charset=UTF-8;action=\"http://CIS/BIR/PUBL/2014/07/IUslugaBIRzewnPubl/%s\"";
        final String value = String.format(valueFormat, action);
        return new Header("Content-Type", value);
    }

    private JsonNode extractResult(final String action, final JsonNode respNode) throws ClientLookupException {
        try {
            // Walks Envelope, Body, then the action name plus Response and plus Result, e.g.
            // ZalogujResponse then ZalogujResult for login.
            return respNode.findPath("Envelope", "Body", action + "Response", action + "Result");
        } catch (final NoSuchFieldException e) {
            throw new ClientLookupException("Nieprawidłowa struktura odpowiedzi serwera", e);
        }
    }

    private JsonNode callService(final String action, final JsonObject bodyNode) throws ClientLookupException {
        try {
            final JsonObject envelopeNode = buildEnvelope(action, bodyNode);
            final Header actionHeader = buildActionHeader(action);
            final Header sessionIdHeader = new Header("sid", sessionId);
            final JsonNode resp = client.sendToBase(envelopeNode, actionHeader, sessionIdHeader);
            return extractResult(action, resp);
        } catch (final Exception e) {
            // Every failure, including the ClientLookupException from extractResult, is wrapped
            // once more with the same message.
            throw new ClientLookupException(e.getMessage(), e);
        }
    }

    /**
     * @param regon           (text) Numer REGON, na podstawie którego zwracany jest raport.
     * @param reportName      Rodzaj raportu; jego nazwa trafia do zapytania jako pNazwaRaportu.
     * @param guidingCriteria Wcześniej pobrane dane osoby fizycznej albo null.
     */
    ClientData getFullReport(final String regon, final ReportType reportName, final ClientData guidingCriteria) throws ClientLookupException {

        final JsonObject payload = new JsonObject("ns:DanePobierzPelnyRaport", "");
        payload.addChild("ns:pRegon", regon);
        // The enum's toString gives the constant name.
        payload.addChild("ns:pNazwaRaportu", reportName.toString());
        final JsonNode respNode = callService("DanePobierzPelnyRaport", payload);

        try {
            // The result value is the report as XML text, parsed again by FullReport;
            // NoSuchElementException means an empty answer or an unhandled type and is reported as
            // null.
            return new FullReport(respNode.getValue(), reportName, guidingCriteria, factory, settings).getResult();
        } catch (final NoSuchElementException e) {
            return null;
        }
    }

    /**
     * @param nip (text) Nip dla którego poszukiwane są dane.
     */
    SearchResult searchByNip(final String nip) throws ClientLookupException {

        final JsonObject bodyNode = new JsonObject("ns:DaneSzukaj", "");
        bodyNode.addChild("ns:pParametryWyszukiwania", "").addChild("dat:Nip", nip);
        final JsonNode respNode = callService("DaneSzukaj", bodyNode);

        try {
            // An empty result or one without a dane element becomes null for GusLookup.
            return new SearchResult(respNode.getValue(), factory, settings);
        } catch (final NoSuchElementException e) {
            return null;
        }
    }

    void logout() throws ClientLookupException {

        // Skips the call when no session exists, so calling logout twice sends only one Wyloguj;
        // the id is cleared after a successful call.
        if (!sessionId.isEmpty()) {
            final JsonObject payload = new JsonObject("ns:Wyloguj", "");
            payload.addChild("ns:pIdentyfikatorSesji", sessionId);
            callService("Wyloguj", payload);
            sessionId = "";
        }
    }

    void login() throws ClientLookupException {
        final JsonObject payload = new JsonObject("ns:Zaloguj", "");

        payload.addChild("ns:pKluczUzytkownika", userKey);
        // The Zaloguj result value is taken as the session id; it is not checked for emptiness
        // here.
        sessionId = callService("Zaloguj", payload).getValue();
    }
}
