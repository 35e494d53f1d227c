/*
 * Sends kitchen messages through an in-memory Moquette broker on loopback to MqttKitchenBroker. A
 * separate MQTT 3 client plays the kitchen and publishes to the shared topic. Each listener
 * callback turns into a string in a queue, which the test reads with timeouts. The broker starts
 * before each test and stops after it, and the client is disconnected first if the test connected
 * it. The test checks a status message, then an unknown state followed by a refresh request.
 */
package app.zenlelin;

import static org.junit.Assert.assertEquals;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.printer.connection.Loggers;
import item.CompletionInfo;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The kitchen's status of an order goes through an MQTT broker (Moquette on 127.0.0.1 as the
 * broker's stand-in) to the POS's kitchen listener, as the kitchen broker client subscribes.
 */
public class MqttKitchenBrokerTest {

    private static final String TOPIC = "kitchen/pos1";

    private Server broker;
    private int port;
    private MqttKitchenBroker client;
    /**
     * Each listener call adds one string; with capacity 10, add throws if more than ten calls
     * arrive unread.
     */
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

    @Before
    public void startBroker() throws Exception {
        port = freePort();
        broker = startBroker(port);
    }

    /**
     * Binds a socket to port 0 to get a free port from the OS, then closes it so the broker can
     * bind that number.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The kitchen server's message broker: Moquette on 127.0.0.1:port, anonymous, in memory. */
    public static Server startBroker(int port) throws Exception {
        Properties props = new Properties();
        props.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        props.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        props.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        props.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        // The WebSocket listener is switched off, so only the plain MQTT port is opened.
        props.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        Server broker = new Server();
        broker.startServer(new MemoryConfig(props));
        return broker;
    }

    @After
    public void stopBroker() {
        // client is set only once a test has built it; the broker is stopped either way.
        if (client != null) {
            client.disconnect();
        }
        broker.stopServer();
    }

    @Test
    public void orderStatusFromTheKitchenReachesTheListener() throws Exception {
        // The POS client gets host, port as text, topic and client id "pos1"; its listener maps
        // each callback to a queue entry.
        client = new MqttKitchenBroker(Loggers.createConsole(), "127.0.0.1", String.valueOf(port), TOPIC, "pos1",
                new KitchenEventListener() {
                    @Override
                    public void onRefreshReceiptList() {
                        received.add("refresh");
                    }

                    @Override
                    public void onRefreshReceiptListOnlyBonownik() {
                        received.add("refresh-bonownik");
                    }

                    @Override
                    public void onKitchenStatus(CompletionInfo.CompletionState state, String description) {
                        // "Done/Zamowienie 17" is built here from the state and description in the
                        // payload.
                        received.add(state + "/" + description);
                    }
                });
        client.connect();

        Mqtt3BlockingClient kitchen = MqttClient.builder().useMqttVersion3().identifier("kitchen")
                .serverHost("127.0.0.1").serverPort(port).buildBlocking();
        kitchen.connect();
        try {
            // The subscription follows the connection: publish until the POS has subscribed.
            String status = null;
            // At most 50 rounds of 100 ms, about 5 s, are allowed for the subscription to be in
            // place.
            for (int i = 0; i < 50 && status == null; i++) {
                // The payload "KITCHEN_ORDER_STATUS:Done:Zamowienie 17" gives state Done and
                // description "Zamowienie 17".
                kitchen.publishWith().topic(TOPIC).qos(MqttQos.EXACTLY_ONCE)
                        .payload("KITCHEN_ORDER_STATUS:Done:Zamowienie 17".getBytes(StandardCharsets.UTF_8)).send();
                status = received.poll(100, TimeUnit.MILLISECONDS);
            }
            assertEquals("Done/Zamowienie 17", status);

            // A state the kitchen does not know is dropped, the next message still arrives.
            kitchen.publishWith().topic(TOPIC).qos(MqttQos.EXACTLY_ONCE)
                    .payload("KITCHEN_ORDER_STATUS:Cooking:x".getBytes(StandardCharsets.UTF_8)).send();
            // REFRESH_RECEIPT_LIST reaches onRefreshReceiptList, which queues "refresh".
            kitchen.publishWith().topic(TOPIC).qos(MqttQos.EXACTLY_ONCE)
                    .payload("REFRESH_RECEIPT_LIST".getBytes(StandardCharsets.UTF_8)).send();
            String next = received.poll(5, TimeUnit.SECONDS);
            // Extra copies of the Done status sent by the retry loop may still be queued, so they
            // are skipped.
            while ("Done/Zamowienie 17".equals(next)) {
                next = received.poll(5, TimeUnit.SECONDS);
            }
            assertEquals("refresh", next);
        } finally {
            kitchen.disconnect();
        }
    }
}
