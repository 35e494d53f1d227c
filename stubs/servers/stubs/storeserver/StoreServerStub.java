/*
 * Stand-in for the store server (data exchange, "Dbx" service) (test use only). It is not the real
 * server: it listens on 127.0.0.1 and speaks the app's remote-resource protocol
 * (resource.protocol.MessageUtil packets over app.transport's plain XML channel), as
 * app.connection.RemoteResource and app.session.RemoteDbxClient use it:
 *   RegisterResource         -> accepted when the resource name is "RemoteDataSource"; the server's
 *                                  version is the one the exchange is written for (SessionFactory.defaultVersion)
 *   LockResource / ReleaseResource -> accepted
 *   UdrData {Function, Params}
 *      a function given rows with setRows(name, rows), or a list read (LISTS) -> IteratorResponse
 *                                  (batches of 100, empty when no rows; NextIteratorData gives the next one;
 *                                  with LastTowId only the rows of a higher Towid)
 *      clPosLoginRequest        -> {KluczHasla: a salt drawn for the connection}
 *      clPosStartDataExchange / clPosInitExchangeSession {NazwaKonta, NrKasy, HasloWymiany}
 *                               -> WynikUruchomienia (PozostaloKas 0) / WynikInicjacji: whether
 *                                  HasloWymiany is the salted MD5 of the account's exchange key
 *                                  (addAccount), ErrorMsg otherwise
 *      clPosVerifyConnect {NazwaKonta, HasloWymiany} -> WynikSprawdzenia: the same check
 *      clPosRegister            -> WynikRejestracji false with an ErrorMsg: the cloud registration
 *                                  sets the registered mode (a licence), which no stand-in grants
 *      the remote database init's exports (IDS: initDb..., SendOperator, SendCustomer, SendProduct)
 *                               -> the record received with an id the stand-in gives it under the
 *                                  export's own field (in each row of PaymentFormTab / Frazy;
 *                                  SendProduct: ProductTable [{NewId}]), kept as received(name)
 *      zapiszDokument           -> {docId: the id given to the document's first part, then the DocId sent}
 *      SendAndReadTime          -> {ServerTime: the server's clock}
 *      StartDbxSessionAsPrinter {ClientVerifyPassword} -> {ClientVerifyResponse: the password
 *                                  encrypted under the key the client checks it with}
 *      a record holding a list (TABLES) -> that list under its field (e.g. odczytajDokumenty ->
 *                                  {Dokumenty: ...}): the rows given with setRows, none by default
 *      any other function       -> Response {Result: true, Return: the record given with
 *                                  setRecord(name, record), else {}} ("Echo": Return = its Params);
 *                                  the Params of every call are kept: received(name).
 *   PingRequest -> PingResponse; CloseConnection closes the client's connection.
 * The app reaches it through a store-server endpoint 127.0.0.1:getPort().
 */
package stubs.storeserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.result.RecordUtils;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.exchange.ProtocolUtils;
import app.transport.Channel2;
import app.transport.Packet;
import app.transport.XmlConverter;
import app.dataexchange2.SessionFactory;
import crypto.des.DesFacade;
import resource.protocol.MessageUtil;
import resource.protocol.MessageUtil.MessageType;

public class StoreServerStub implements AutoCloseable {

    private static final int BATCH = 100;

    /** The functions that answer with a list (the client reads them as a cursor). */
    private static final java.util.Set<String> LISTS = new java.util.HashSet<>(java.util.Arrays.asList(
            "readKsefParams", "ReadPaymentForms", "ReadFormulaPatterns", "ReadCurrencies", "ReadCustomersByTime",
            "ReadDocNumberFormats", "ReadOperators", "ReadPos", "ReadBarcodeFormats", "readWebRulesDiscountLoyaltySystem",
            "ReadProductGroups", "ReadDiscountLevel", "readImagesForConfig", "ReadProductsByTime", "ReadProfiles",
            "ReadUnitNames", "ReadVatRates"));

    /** The functions that answer with a record holding a list, and the list's field. */
    private static final Map<String, String> TABLES = new HashMap<>();
    static {
        TABLES.put("ReadCustomerCardFormats", "Formaty");
        TABLES.put("readNumDok", "NumDok");
        TABLES.put("readFrazy", "Frazy");
        TABLES.put("odczytajDokumenty", "Dokumenty");
        TABLES.put("readKraje", "Kraje");
        TABLES.put("readMagazyny", "Magazyny");
    }

    /**
     * The exports of the remote database init that want the server's id of what they send: the
     * field the id comes back under, beside the fields received ("List/Field": in each row of that list).
     */
    private static final Map<String, String> IDS = new HashMap<>();
    static {
        for (String function : new String[]{"initDbVatRate", "initDbUnitName", "initDbProductGroup", "initDbCurrency",
                "initDbBarcodeFormat", "initDbRegula"})
            IDS.put(function, "ExternalId");
        IDS.put("initDbCustomerCardFormat", "CardFormatExtId");
        IDS.put("SendOperator", "OperatorExtId");
        IDS.put("SendCustomer", "CustomerExtId");
        IDS.put("initDbPaymentForm", "PaymentFormTab/ExternalId");
        IDS.put("initDbFrazy", "Frazy/FrazaId");
        IDS.put("SendProduct", "NewId");
    }

    private final ServerSocket server;
    private final Map<String, List<Struct>> rows = new HashMap<>();
    private final Map<String, List<Struct>> received = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Struct> records = new HashMap<>();
    private int lastId;
    private volatile boolean closing;

    public StoreServerStub() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "StoreServerStub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Rows the server returns (as an iterator) for the function of that name, e.g. "ReadOperators". */
    public synchronized void setRows(String function, List<Struct> data) {
        rows.put(function, new ArrayList<>(data));
    }

    /** The record the server returns for a function that answers one, e.g. "ReadShopInfo" (the shop's data). */
    public synchronized void setRecord(String function, Struct record) {
        records.put(function, record);
    }

    private synchronized Struct recordFor(String function) {
        return records.get(function);
    }

    /** An account of the store chain: its name and exchange key; registers log in under it. */
    public synchronized void addAccount(String name, String exchangeKey) {
        accounts.put(name, exchangeKey);
    }

    private synchronized boolean loggedIn(Struct params, String salt) throws Exception {
        String key = accounts.get(params.getString("NazwaKonta"));
        return key != null && salt != null && ProtocolUtils.md5Salted(key, salt).equals(params.getString("HasloWymiany"));
    }

    /** Params of every call of that function received so far. */
    public synchronized List<Struct> received(String function) {
        List<Struct> list = received.get(function);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    private synchronized int nextId() {
        return ++lastId;
    }

    /** What the export sent, with the server's id given to the record, or to each row of its list. */
    private Struct withIds(String function, Struct params) throws Exception {
        MapStruct record = RecordUtils.toMutableStruct(params);
        String[] field = IDS.get(function).split("/");
        if (field.length == 1) {
            putId(record, field[0]);
            return record;
        }
        Table list = params.getTable(field[0]);
        List<Struct> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            MapStruct row = RecordUtils.toMutableStruct((Struct) list.getRow(i));
            putId(row, field[1]);
            rows.add(row);
        }
        record.putTable(field[0], RecordUtils.tableFromCollection(rows));
        return record;
    }

    private void putId(MapStruct record, String field) {
        if (field.equals("NewId") || field.equals("FrazaId"))
            record.putInteger(field, nextId());
        else
            record.putString(field, String.valueOf(nextId()));
    }

    private synchronized List<Struct> rowsFor(String function) {
        return rows.get(function);
    }

    private synchronized void keep(String function, Struct params) {
        received.computeIfAbsent(function, k -> new ArrayList<>()).add(params);
    }

    private void acceptLoop() {
        while (!closing) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket), "StoreServerStub-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        ArrayList<MessageUtil.IteratorEntry> iterators = new ArrayList<>();
        String salt = null;
        try (Socket s = socket) {
            Channel2 channel = XmlConverter.createReader(s.getInputStream(), s.getOutputStream());
            channel.setResolver(XmlConverter.createStructFactory());
            while (!closing) {
                Packet packet = channel.receive();
                MessageType type = MessageUtil.parseMessageType(packet.getDescription());
                Struct data = packet.getData();
                String id = packet.getId();
                switch (type) {
                    case RegisterResource: {
                        boolean known = "RemoteDataSource".equals(MessageUtil.getResourceName(data));
                        MapStruct reply = new MapStruct();
                        reply.putBoolean("IsSuccess", known);
                        reply.putString("Message", known ? "" : "Brak zasobu");
                        reply.putStruct("ServerAppVersion", SessionFactory.defaultVersion.toConfig());
                        send(channel, MessageType.RegisterResource, reply, id);
                        break;
                    }
                    case LockResource:
                    case ReleaseResource:
                        send(channel, type, MessageUtil.createResult(true, ""), id);
                        break;
                    case PingRequest:
                        send(channel, MessageType.PingResponse, MessageUtil.createPingResponse(data.getString("Id")), "");
                        break;
                    case UdrData: {
                        String function = data.getString("Function");
                        Struct params = data.hasValue("Params") ? data.getStruct("Params") : new MapStruct();
                        if (IDS.containsKey(function))
                            params = withIds(function, params);
                        keep(function, params);
                        List<Struct> list = rowsFor(function);
                        Struct record = recordFor(function);
                        MapStruct answer = record != null ? RecordUtils.toMutableStruct(record)
                                : IDS.containsKey(function) ? (MapStruct) params : new MapStruct();
                        if (list == null && LISTS.contains(function)) {
                            list = Collections.emptyList();
                        }
                        if (list != null && params.hasField("LastTowId")) {
                            // the products after the last one the client has read
                            List<Struct> after = new ArrayList<>();
                            for (Struct row : list)
                                if (row.getInteger("Towid") > params.getInteger("LastTowId")) after.add(row);
                            list = after;
                        }
                        if ("clPosLoginRequest".equals(function)) {
                            salt = Long.toHexString(new java.security.SecureRandom().nextLong());
                            answer.putString("KluczHasla", salt);
                        } else if ("clPosStartDataExchange".equals(function) || "clPosInitExchangeSession".equals(function)) {
                            boolean ok = loggedIn(params, salt);
                            answer.putBoolean("clPosStartDataExchange".equals(function) ? "WynikUruchomienia" : "WynikInicjacji", ok);
                            answer.putInteger("PozostaloKas", 0);
                            answer.putString("ErrorMsg", ok ? "" : "Błędne konto lub hasło wymiany");
                            answer.putInteger("ErrorCode", ok ? 0 : -1);
                        } else if (TABLES.containsKey(function)) {
                            answer.putTable(TABLES.get(function), RecordUtils.createTable(list == null ? new Object[0] : list.toArray()));
                            list = null;
                        } else if ("clPosVerifyConnect".equals(function)) {
                            answer.putBoolean("WynikSprawdzenia", loggedIn(params, salt));
                        } else if ("clPosRegister".equals(function)) {
                            // the cloud registration grants the registered mode: a stand-in refuses it
                            answer.putBoolean("WynikRejestracji", false);
                            answer.putInteger("ErrorCode", -1);
                            answer.putString("ErrorMsg", "Rejestracja kasy niedostępna");
                        } else if ("SendProduct".equals(function)) {
                            MapStruct product = new MapStruct();
                            product.putInteger("NewId", params.getInteger("NewId"));
                            answer = new MapStruct();
                            answer.putTable("ProductTable", RecordUtils.createTable(product));
                        } else if ("zapiszDokument".equals(function)) {
                            // the document's id on the server: the one given with its first part
                            answer.putString("docId", params.hasField("DocId") && !"0".equals(params.getString("DocId"))
                                    ? params.getString("DocId") : String.valueOf(nextId()));
                        } else if ("SendAndReadTime".equals(function)) {
                            answer.putDate("ServerTime", new java.util.Date());
                        } else if ("StartDbxSessionAsPrinter".equals(function)) {
                            answer.putString("ClientVerifyResponse",
                                    DesFacade.encryptString(params.getString("ClientVerifyPassword"), "REPLACE_WITH_SHARED_KEY"));
                        }
                        if (list != null) {
                            Long iteratorId = MessageUtil.addIterator(iterators, RecordUtils.wrapArray(list.toArray(new Struct[0])));
                            sendBatch(channel, iterators, iteratorId, id);
                        } else {
                            MapStruct reply = new MapStruct();
                            reply.putBoolean("Result", true);
                            reply.putStruct("Return", "Echo".equals(function) ? params : answer);
                            send(channel, MessageType.Response, reply, id);
                        }
                        break;
                    }
                    case NextIteratorData:
                        sendBatch(channel, iterators, MessageUtil.getIteratorId(data), id);
                        break;
                    case CloseConnection:
                        return;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private void sendBatch(Channel2 channel, ArrayList<MessageUtil.IteratorEntry> iterators, Long iteratorId, String id) throws Exception {
        Table batch = MessageUtil.buildStructs(iterators, iteratorId, BATCH, null);
        send(channel, MessageType.IteratorResponse, MessageUtil.createIteratorResponse(iteratorId, BATCH, batch), id);
    }

    private static void send(Channel2 channel, MessageType type, Struct data, String id) throws Exception {
        channel.send(data, MessageUtil.messageTypeName(type), id, 10000);
    }

    @Override
    public void close() throws IOException {
        closing = true;
        server.close();
    }
}
