/*
 * Stand-in for the store server (data exchange, "Dbx" service) (test use only). It is not the real
 * server: it listens on 127.0.0.1 and speaks the app's remote-resource protocol
 * (resource.protocol.MessageUtil packets over app.transport's plain XML channel), as
 * app.connection.RemoteResource and app.session.RemoteDbxClient use it:
 *   RegisterResource         -> accepted when the resource name is "RemoteDataSource"
 *   LockResource / ReleaseResource -> accepted
 *   UdrData {Function, Params}
 *      a function given rows with setRows(name, rows) -> IteratorResponse (batches of 100;
 *                                  NextIteratorData gives the next one)
 *      any other function       -> Response {Result: true, Return: {}} ("Echo": Return = its
 *                                  Params); the Params of every call are kept: received(name)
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
import app.transport.Channel2;
import app.transport.Packet;
import app.transport.XmlConverter;
import app.version.Versions;
import resource.protocol.MessageUtil;
import resource.protocol.MessageUtil.MessageType;

public class StoreServerStub implements AutoCloseable {

    private static final int BATCH = 100;

    private final ServerSocket server;
    private final Map<String, List<Struct>> rows = new HashMap<>();
    private final Map<String, List<Struct>> received = new HashMap<>();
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

    /** Params of every call of that function received so far. */
    public synchronized List<Struct> received(String function) {
        List<Struct> list = received.get(function);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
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
                        reply.putStruct("ServerAppVersion", Versions.defaultVersion().toConfig());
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
                        keep(function, params);
                        List<Struct> list = rowsFor(function);
                        if (list != null) {
                            Long iteratorId = MessageUtil.addIterator(iterators, RecordUtils.wrapArray(list.toArray(new Struct[0])));
                            sendBatch(channel, iterators, iteratorId, id);
                        } else {
                            MapStruct reply = new MapStruct();
                            reply.putBoolean("Result", true);
                            reply.putStruct("Return", "Echo".equals(function) ? params : new MapStruct());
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
