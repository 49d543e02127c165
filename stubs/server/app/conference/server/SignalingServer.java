// Stand-in for the conference's signaling server (see README): netty-socketio on a free loopback
// port, run in the tests' and the example's own JVM.
package app.conference.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the streams published in each room, announces them to the room's other clients and answers
 * the offers of their publishers and subscribers.
 */
public class SignalingServer {
    private static class Publication {
        final String room;
        final UUID owner;
        final Map<String, Object> json;

        Publication(String room, UUID owner, Map<String, Object> json) {
            this.room = room;
            this.owner = owner;
            this.json = json;
        }
    }

    private final Map<String, Publication> streams = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final SocketIOServer server;
    public final String url;

    @SuppressWarnings("unchecked")
    public SignalingServer() throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        // A ping every second ends the poll that is open while a client upgrades to a websocket, so
        // the upgrade completes within the server's upgrade timeout and no early event is lost.
        config.setPingInterval(1000);
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            config.setPort(socket.getLocalPort());
        }
        url = "http://127.0.0.1:" + config.getPort();
        server = new SocketIOServer(config);

        server.addConnectListener(client -> {
            client.joinRoom(room(client));
            for (Publication publication : streams.values()) {
                if (publication.room.equals(room(client))) {
                    client.sendEvent("onAddStream", publication.json);
                }
            }
        });
        server.addDisconnectListener(client -> {
            subscriptions.remove(client.getSessionId());
            for (String id : streams.keySet()) {
                if (streams.get(id).owner.equals(client.getSessionId())) {
                    remove(client, id);
                }
            }
        });
        server.addEventListener("publish", Map.class, (client, json, ack) -> {
            String id = String.valueOf(ids.incrementAndGet());
            json.put("id", id);
            streams.put(id, new Publication(room(client), client.getSessionId(), json));
            server.getRoomOperations(room(client)).sendEvent("onAddStream", client, json);
            ack.sendAckData(id);
        });
        server.addEventListener("subscribe", Map.class, (client, message, ack) -> {
            String id = String.valueOf(message.get("streamId"));
            Publication publication = streams.get(id);
            boolean accepted = publication != null && publication.room.equals(room(client));
            if (accepted) {
                subscriptions.computeIfAbsent(client.getSessionId(), key -> ConcurrentHashMap.newKeySet()).add(id);
            }
            ack.sendAckData(accepted);
        });
        server.addEventListener("signaling_message", Map.class, (client, message, ack) -> {
            String id = String.valueOf(message.get("streamId"));
            Map<String, Object> msg = (Map<String, Object>) message.get("msg");
            Publication publication = streams.get(id);
            if (publication == null || msg == null || !"offer".equals(msg.get("type"))) {
                return;
            }
            boolean publisher = publication.owner.equals(client.getSessionId());
            if (publisher || subscribed(client).contains(id)) {
                // The server receives what a publisher sends and sends what a subscriber receives.
                String answer = ((String) msg.get("sdp"))
                        .replaceAll("a=msid:[^\r\n]*\r\n", "")
                        .replaceAll("a=(sendrecv|sendonly|recvonly)", publisher ? "a=recvonly" : "a=sendonly");
                client.sendEvent("signaling_message", Map.of("streamId", id, "msg", Map.of("type", "answer", "sdp", answer)));
            }
        });
        server.addEventListener("unpublish", String.class, (client, id, ack) -> {
            Publication publication = streams.get(id);
            boolean owned = publication != null && publication.owner.equals(client.getSessionId());
            if (owned) {
                remove(client, id);
            }
            ack.sendAckData(owned);
        });
        server.addEventListener("unsubscribe", String.class,
                (client, id, ack) -> ack.sendAckData(subscribed(client).remove(id)));
    }

    private static String room(SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam("room");
    }

    private Set<String> subscribed(SocketIOClient client) {
        return subscriptions.getOrDefault(client.getSessionId(), Collections.emptySet());
    }

    private void remove(SocketIOClient client, String id) {
        Publication publication = streams.remove(id);
        server.getRoomOperations(publication.room).sendEvent("onRemoveStream", client, Map.of("id", id));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }
}
