/*
 * Wraps one asynchronous MQTT 3 client for a single topic. connect opens the session, and its
 * completion subscribes to the topic. Each payload is decoded as UTF-8, and onMessage turns it
 * into a refresh callback or a parsed order status for the KitchenEventListener. stop unsubscribes
 * and disconnect closes the client; the manager calls them in that order.
 */
package app.zenlelin;

import item.CompletionInfo;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.suback.Mqtt3SubAck;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;

/**
 * Klient MQTT subskrybujący temat kuchenny i przekazujący statusy zleceń do
 * {@link KitchenEventListener}.
 */
public class MqttKitchenBroker {
    private final Mqtt3AsyncClient client;
    private final String topic;
    private final AppLogger logger;
    private final KitchenEventListener listener;

    public MqttKitchenBroker(AppLogger logger, String brokerHost, String brokerPort, String topic,  String clientID, KitchenEventListener listener) {
        this.topic = topic;
        this.listener = listener;
        // Automatic reconnect first retries after 500 ms and backs off to at most 3 seconds. A
        // non-numeric port string throws NumberFormatException here.
        this.client = MqttClient.builder().useMqttVersion3().identifier(clientID).serverHost(brokerHost).serverPort(Integer.parseInt(brokerPort)).automaticReconnect().initialDelay(500L, TimeUnit.MILLISECONDS).maxDelay(3L, TimeUnit.SECONDS).applyAutomaticReconnect().buildAsync();
        this.logger = Loggers.createPrefixed("MBB", logger);
    }

    private void handleStatusMessage(String message) {
        // Expects at least three colon-separated fields: the second names a CompletionState
        // constant and the third is the description. KITCHEN_ORDER_STATUS:Done:ready gives state
        // Done and description ready. Fields after the third are dropped, so a description that
        // contains a colon is cut at it.
        String[] parts = message.split(":");
        if (parts.length < 3) {
            logger.log(Level.WARNING, "Niepoprawny komunikat MB: " + message);
            return;
        }
        try {
            CompletionInfo.CompletionState state = CompletionInfo.CompletionState.valueOf(parts[1]);
            String description = parts[2];
            listener.onKitchenStatus(state, description);
        } catch (Exception ex) {
            // An unknown state name makes valueOf throw, and the message is then only logged and
            // dropped.
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    private void onMessage(String receivedTopic, String message) {
        logger.log(Level.INFO, "Odebrano wiadomosc od MB: " + message);
        // Refresh commands must match exactly, while status messages only need to contain the
        // marker somewhere. Other payloads are logged and ignored.
        if ("REFRESH_RECEIPT_LIST".equals(message)) {
            listener.onRefreshReceiptList();
        } else if ("REFRESH_RECEIPT_LIST_ONLY_BONOWNIK".equals(message)) {
            listener.onRefreshReceiptListOnlyBonownik();
        } else if (message != null && message.contains("KITCHEN_ORDER_STATUS")) {
            handleStatusMessage(message);
        }
    }

    private void onConnected(Mqtt3ConnAck connAck, Throwable ex) {
        if (ex != null) {
            logger.log(Level.INFO, "Błąd połączenia z MQTT message brokerem: " + ex.getMessage());
        } else {
            logger.log(Level.INFO, "Połączono z MQTT message brokerem");
            // The subscription is made only when this connect attempt completes without error.
            subscribe(topic, (receivedTopic, message) -> onMessage(receivedTopic, message));
        }
    }

    private static void deliverMessage(MessageHandler handler, String topic, Mqtt3Publish message) {
        handler.handle(topic, new String(message.getPayloadAsBytes(), StandardCharsets.UTF_8));
    }

    private void onSubscribed(String topic, Mqtt3SubAck subAck, Throwable ex) {
        if (ex != null) {
            logger.log(Level.WARNING, "Błąd subskrypcji na temat: " + topic);
        } else {
            logger.log(Level.INFO, "Subskrybowano temat: " + topic);
        }
    }

    private void onUnsubscribed(String topic, Void unused, Throwable ex) {
        if (ex != null) {
            logger.log(Level.INFO, "Błąd anulowania subskrypcji tematu: " + topic);
        } else {
            logger.log(Level.INFO, "Anulowano subskrypcję tematu: " + topic);
        }
    }

    private void subscribe(String topic, MessageHandler handler) {
        // Subscribes with QoS 2 (exactly once), and the success or failure of the subscription is
        // only logged.
        this.client.subscribeWith().topicFilter(topic).qos(MqttQos.EXACTLY_ONCE).callback(message -> deliverMessage(handler, topic, message)).send().whenComplete((BiConsumer<Mqtt3SubAck, Throwable>)((subAck, ex) -> this.onSubscribed(topic, subAck, ex)));
    }

    private void unsubscribe(String topic) {
        this.client.unsubscribeWith().topicFilter(topic).send().whenComplete((BiConsumer<Void, Throwable>)((unused, ex) -> this.onUnsubscribed(topic, unused, ex)));
    }

    public void connect() {
        // cleanSession false asks the broker to keep the session, including its subscriptions,
        // across reconnects, as MQTT 3 defines.
        this.client.connectWith().cleanSession(false).send().whenComplete((BiConsumer<Mqtt3ConnAck, Throwable>)((connAck, ex) -> this.onConnected(connAck, ex)));
    }

    public void disconnect() {
        this.client.disconnect();
    }

    public void stop() {
        this.unsubscribe(this.topic);
    }

    public interface MessageHandler {

        void handle(String topic, String message);
    }
}
