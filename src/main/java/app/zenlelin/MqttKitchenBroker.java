package app.zenlelin;

import item.CompletionInfo;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import j2.CompletableFutures;
import s4.MqttQos;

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
    private final v4.c_2 client;
    private final String topic;
    private final AppLogger logger;
    private final KitchenEventListener listener;

    public MqttKitchenBroker(AppLogger logger, String brokerHost, String brokerPort, String topic,  String clientID, KitchenEventListener listener) {
        this.topic = topic;
        this.listener = listener;
        // Broker port must be numeric or the constructor throws NumberFormatException.
        this.client = ((v4.d_2) ((u4.b_2) ((u4.b_2) ((v4.d_2) r4.a_2.a().f().b(clientID).d(brokerHost).e(Integer.parseInt(brokerPort))).c().b(500L, TimeUnit.MILLISECONDS)).c(3L, TimeUnit.SECONDS)).a()).a();
        this.logger = Loggers.createPrefixed("MBB", logger);
    }

    private void handleStatusMessage(String message) {
        // Status messages are colon-separated; part 1 is the state name and part 2 the
        // description, with anything after a third colon dropped.
        String[] parts = message.split(":");
        if (parts.length < 3) {
            logger.log(Level.WARNING, "Niepoprawny komunikat MB: " + message);
            return;
        }
        try {
            // An unknown state name throws IllegalArgumentException, which is logged and the
            // message ignored.
            CompletionInfo.CompletionState state = CompletionInfo.CompletionState.valueOf(parts[1]);
            String description = parts[2];
            listener.onKitchenStatus(state, description);
        } catch (Exception ex) {
            logger.log(Level.WARNING, ex.getMessage());
        }
    }

    private void onMessage(String receivedTopic, String message) {
        logger.log(Level.INFO, "Odebrano wiadomosc od MB: " + message);
        if ("REFRESH_RECEIPT_LIST".equals(message)) {
            listener.onRefreshReceiptList();
        } else if ("REFRESH_RECEIPT_LIST_ONLY_BONOWNIK".equals(message)) {
            listener.onRefreshReceiptListOnlyBonownik();
        } else if (message != null && message.contains("KITCHEN_ORDER_STATUS")) {
            handleStatusMessage(message);
        }
    }

    private void onConnected(a5.a_2 connAck, Throwable ex) {
        if (ex != null) {
            logger.log(Level.INFO, "Błąd połączenia z MQTT message brokerem: " + ex.getMessage());
        } else {
            logger.log(Level.INFO, "Połączono z MQTT message brokerem");
            // Subscribing on every successful connect keeps the topic active after a new
            // connection.
            subscribe(topic, (receivedTopic, message) -> onMessage(receivedTopic, message));
        }
    }

    private static void deliverMessage(MessageHandler handler, String topic, b5.a_2 message) {
        handler.handle(topic, new String(message.a(), StandardCharsets.UTF_8));
    }

    private void onSubscribed(String topic, d5.a_2 subAck, Throwable ex) {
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
        // Exactly-once QoS, so a status is not delivered to the listener twice by the broker.
        CompletableFutures.a(((v4.b_2.a_2)((v4.b_2.a_2)this.client.b().b(topic)).c(MqttQos.EXACTLY_ONCE)).d(message -> deliverMessage(handler, topic, message)).a(), (BiConsumer<d5.a_2, Throwable>)((subAck, ex) -> this.onSubscribed(topic, subAck, ex)));
    }

    private void unsubscribe(String topic) {
        CompletableFutures.a((CompletableFuture)((e5.b_2)this.client.a().b(topic)).a(), (BiConsumer<Void, Throwable>)((unused, ex) -> this.onUnsubscribed(topic, unused, ex)));
    }

    public void connect() {
        CompletableFutures.a((CompletableFuture)((z4.b_2)this.client.c().b(false)).a(), (BiConsumer<a5.a_2, Throwable>)((connAck, ex) -> this.onConnected(connAck, ex)));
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
