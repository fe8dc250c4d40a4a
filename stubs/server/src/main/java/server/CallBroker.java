// Stand-in for the app's call signalling broker, for this machine: an embedded moquette MQTT broker on
// 127.0.0.1 (in-memory, no persistence, no telemetry) that accepts only the login the app sends
// (the data file's mqttUser / mqttPassword, "MQTT_USERNAME" / "MQTT_PASSWORD"). The streamer's phone
// is played here: once the caller's app is subscribed to call/1/<account id> and a call rings (code 54),
// the streamer answers after answerDelay seconds on that topic with {"kind":"offlineCallAns","accept":..},
// accepting or refusing by her acceptCall field ("" never answers). The caller's last will on its call
// topic ({"terminal_uid":..}) ends a call that still rings.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

class CallBroker {
    static final String TOPIC_PREFIX = "call/1/";

    private final StubServer server;
    private final Store st;
    private final Server broker = new Server();
    private final int port;
    private final Map<String, Set<String>> subscriptions = new HashMap<>();   // client id -> topics (under the Store lock)

    CallBroker(StubServer server, int port) throws Exception {
        this.server = server;
        this.st = server.store;
        // moquette notes the port it bound to a moment after startServer returns, so a free one is picked here
        if (port == 0) try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        this.port = port;
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("allow_anonymous", "false");
        p.setProperty("netty.epoll", "false");
        IAuthenticator login = (clientId, user, password) -> {
            synchronized (st) {
                return st.mqttUser.equals(user) && password != null && st.mqttPassword.equals(new String(password, StandardCharsets.UTF_8));
            }
        };
        IAuthorizatorPolicy anyTopic = new IAuthorizatorPolicy() {
            @Override public boolean canWrite(Topic topic, String user, String client) { return true; }
            @Override public boolean canRead(Topic topic, String user, String client) { return true; }
        };
        broker.startServer(new MemoryConfig(p), List.of(new Interceptor()), null, login, anyTopic);
    }

    int port() { return port; }

    void stop() { broker.stopServer(); }

    private boolean subscribed(String topic) {
        for (Set<String> topics : subscriptions.values()) if (topics.contains(topic)) return true;
        return false;
    }

    /** code 54 made a ringing call: the streamer answers once the caller listens on its call topic. */
    void ring(Store.Call c) {
        if (subscribed(TOPIC_PREFIX + c.user)) scheduleAnswer(c);
    }

    private void scheduleAnswer(Store.Call c) {
        if (c.answerScheduled || !c.state.equals("ringing")) return;
        c.answerScheduled = true;
        server.later(st.answerDelay * 1000L, () -> answer(c));
    }

    private void answer(Store.Call c) {
        Store.Streamer s = st.streamer(c.streamer);
        if (!c.state.equals("ringing") || s == null || s.acceptCall.isEmpty()) return;
        boolean accept = s.acceptCall.equals("1");
        c.state = accept ? "accepted" : "refused";
        publish(TOPIC_PREFIX + c.user, ProcessApi.obj("kind", "offlineCallAns", "accept", accept ? "1" : "0").toString());
    }

    void publish(String topic, String payload) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "stub-server");
    }

    /** The broker's events, handed to the server's loop (under the Store lock). */
    private final class Interceptor extends AbstractInterceptHandler {
        @Override
        public String getID() { return "stub-call-broker"; }

        @Override
        public void onSessionLoopError(Throwable error) { error.printStackTrace(); }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            String client = msg.getClientID(), topic = msg.getTopicFilter();
            server.later(0, () -> {
                subscriptions.computeIfAbsent(client, k -> new HashSet<>()).add(topic);
                if (!topic.startsWith(TOPIC_PREFIX)) return;
                for (Store.Call c : st.calls)
                    if (topic.equals(TOPIC_PREFIX + c.user)) scheduleAnswer(c);
            });
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            String client = msg.getClientID(), topic = msg.getTopicFilter();
            server.later(0, () -> {
                Set<String> topics = subscriptions.get(client);
                if (topics != null) topics.remove(topic);
            });
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            String client = msg.getClientID();
            server.later(0, () -> subscriptions.remove(client));
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            String client = msg.getClientID();
            server.later(0, () -> subscriptions.remove(client));
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String topic = msg.getTopicName();
            String payload = msg.getPayload().toString(StandardCharsets.UTF_8);
            super.onPublish(msg);   // releases the payload, as the broker expects of its interceptors
            if (!topic.startsWith(TOPIC_PREFIX)) return;
            server.later(0, () -> {
                JsonObject j;
                try { j = JsonParser.parseString(payload).getAsJsonObject(); } catch (Exception e) { return; }
                if (!j.has("terminal_uid")) return;
                String user = topic.substring(TOPIC_PREFIX.length());
                for (Store.Call c : st.calls)
                    if (c.user.equals(user) && c.state.equals("ringing")) server.rooms.endCall(c);
            });
        }
    }
}
