/*
 * Drives one user's signaling socket and WebRTC connections. connect registers socket handlers
 * that post every server event onto the client's handler, where addRemoteStream records announced
 * streams, setAnswer applies answers and RemoveStreamTask drops removed streams. prepareStream and
 * StreamSession create each stream's connection and offer; the first offer applied locally goes to
 * the server as publish or subscribe. All sends pass through emit, which drops messages while no
 * socket exists and posts acks back to the handler. The static factory and local media are created
 * lazily and reused by every RoomClient in the process.
 */
package app.conference.room;

import app.network.socket.client.callback.AckCallback;

import com.milatro.conference.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Joins a room's streams to the signaling server and to WebRTC. Every task, ack and server event
 * runs on its handler thread. The local media and the factory are shared by all clients.
 */
public class RoomClient {
    private static final String TAG = "RoomClient";

    public enum RoomState {kUninitialized, kDisconnected, kConnecting, kConnected, kDisconnecting}

    /**
     * Static, so every RoomClient in the process shares one factory and one set of capture
     * objects; createFactory and initLocalMedia fill them, and replacing them affects all clients'
     * streams.
     */
    public static PeerConnectionFactory factory;
    public static MediaStream localMediaStream;
    public static AudioSource audioSource;
    public static VideoSource videoSource;
    public static VideoCapturer videoCapturer;
    public static AudioTrack audioTrack;
    public static VideoTrack videoTrack;
    public static boolean initialized;

    /**
     * kUninitialized lasts only until the constructor finishes, which sets kDisconnected; the
     * socket's connect event sets kConnected.
     */
    public RoomState state = RoomState.kUninitialized;
    /**
     * Must be set before the socket connects, because the connect and onAddStream handlers
     * dereference it without a null check.
     */
    public MilatroRoom room;
    public final MilatroClient milatroClient;
    public final Handler handler;
    public final Object lock = new Object();
    // Local video is shown mirrored until the camera is switched.
    public boolean mirror = true;
    /**
     * Streams this client publishes or subscribes to, keyed by stream id; setAnswer only accepts
     * answers for streams found here.
     */
    public final Map<String, MilatroStream> streamsById = new HashMap<>();
    /**
     * Remote streams keyed by their owner's user id; a second announced stream from the same user
     * replaces the first.
     */
    public final Map<String, MilatroStream> streamsByUserId = new HashMap<>();
    /**
     * Every announced remote stream keyed by stream id, subscribed or not; onRemoveStream looks
     * streams up here.
     */
    public final Map<String, MilatroStream> pendingStreams = new HashMap<>();
    public Socket connection;
    public EglBase eglBase;
    public EglBase.Context eglBaseContext;

    public RoomClient(MilatroClient milatroClient) {
        this.milatroClient = milatroClient;
        // Each client gets its own looper thread, so work for different users never shares a queue
        // while all work for one user runs serially.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        this.handler = new Handler(thread.getLooper());
        // Per-client EGL context; initLocalMedia passes it to the capture thread's
        // SurfaceTextureHelper.
        this.eglBase = EglBase.create();
        this.eglBaseContext = eglBase.getEglBaseContext();
        this.state = RoomState.kDisconnected;
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Opens the signaling connection to the url; the room is connected once the socket is up.
     */
    public void connect(String url) {
        // Each client is its own user, so it never shares another client's connection.
        IO.Options options = new IO.Options();
        options.forceNew = true;
        try {
            connection = IO.socket(url, options);
        } catch (URISyntaxException e) {
            // On a malformed url no handlers are registered and connection keeps its previous
            // value, so if no socket existed emit keeps dropping messages.
            log("connect: " + e.getMessage());
            state = RoomState.kDisconnected;
            return;
        }
        // Socket callbacks arrive on socket.io's own thread, so each handler only posts, and state
        // and the stream tables are then changed on the handler thread like every task.
        connection.on(Socket.EVENT_CONNECT, args -> handler.post(() -> {
            state = RoomState.kConnected;
            room.setConnected(true);
            MilatroRoomListener listener = room.getListener();
            if (listener != null) {
                listener.onRoomConnected(room);
            }
        }));
        connection.on("onAddStream", args -> handler.post(() -> addRemoteStream(payload(args))));
        connection.on("onRemoveStream", args -> handler.post(() -> {
            // An id this client never heard announced is ignored; run() is called directly because
            // this code already runs on the handler thread.
            MilatroStream stream = pendingStreams.get(payload(args).optString("id"));
            if (stream != null) {
                new RemoveStreamTask(this, stream).run();
            }
        }));
        // Every signaling message goes to setAnswer, which discards all but answers.
        connection.on("signaling_message", args -> handler.post(() -> setAnswer(payload(args))));
        connection.connect();
    }

    // socket.io-client 2.1.1 puts the event's name before the payload of an event that arrives
    // before the connection is reported, so the payload is taken from the end.
    private static JSONObject payload(Object[] args) {
        // Example: args {payload} gives args[0]; args {name, payload} gives args[1].
        return (JSONObject) args[args.length - 1];
    }

    private void addRemoteStream(JSONObject json) {
        // The stream is listed by user and in pendingStreams but not in streamsById, so answers
        // for it are ignored until subscribeStream registers it.
        MilatroStream stream = new MilatroStream(milatroClient.context);
        stream.updateFromJson(json);
        stream.setLocal(false);
        stream.setRoom(room);
        streamsByUserId.put(stream.getUserId(), stream);
        pendingStreams.put(stream.getId(), stream);
        MilatroRoomListener listener = room.getListener();
        if (listener != null) {
            listener.onStreamAdded(stream);
        }
    }

    private void setAnswer(JSONObject message) {
        MilatroStream stream = streamsById.get(message.optString("streamId"));
        JSONObject msg = message.optJSONObject("msg");
        // A stream closed by closeStream has a null connection, so a late answer cannot revive it.
        if (stream == null || stream.peerConnection == null || msg == null || !"answer".equals(msg.optString("type"))) {
            return;
        }
        // The session made here has no local description, so its onSetSuccess sends nothing; the
        // stream is marked active right after the request, without waiting for that callback.
        stream.peerConnection.setRemoteDescription(new StreamSession(stream, this),
                new SessionDescription(SessionDescription.Type.ANSWER, msg.optString("sdp")));
        stream.setActive(true);
    }

    /**
     * Disposes the stream's connection and releases its view; the client's tables stay as they are.
     */
    public void closeStream(MilatroStream stream) {
        // Nulling the field makes a second call skip the dispose and makes setAnswer ignore later
        // answers.
        if (stream.peerConnection != null) {
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }
        // peekView returns a view only if one was already created, so a stream never rendered is
        // not given a view just to release it.
        if (stream.peekView() != null) {
            stream.peekView().release();
        }
        stream.setActive(false);
    }

    private void createFactory() {
        // Both steps run only while factory is null; if it is set back to null, initialization
        // runs again before the next use.
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(milatroClient.context).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
    }

    /**
     * Creates the shared camera capture, audio and video tracks and localMediaStream; camera is the
     * index of the device's camera to capture.
     */
    public void initLocalMedia(MilatroStream stream, int camera) {
        createFactory();
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        // Example: camera 1 picks the second name getDeviceNames returns; an index past the list
        // throws ArrayIndexOutOfBoundsException before any source is created.
        videoCapturer = enumerator.createCapturer(enumerator.getDeviceNames()[camera], null);
        videoSource = factory.createVideoSource(false);
        videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglBaseContext), stream.context,
                videoSource.getCapturerObserver());
        // Capture starts at 640 by 480 pixels and 30 frames per second as soon as this runs,
        // before any stream is published.
        videoCapturer.startCapture(640, 480, 30);
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("audio0", audioSource);
        videoTrack = factory.createVideoTrack("video0", videoSource);
        // Both tracks go into one stream labelled local, the same object the tests add to a
        // connection to force renegotiation.
        localMediaStream = factory.createLocalMediaStream("local");
        localMediaStream.addTrack(audioTrack);
        localMediaStream.addTrack(videoTrack);
    }

    /**
     * Gives the stream a connection observed by its session and adds a local stream's media.
     */
    public void prepareStream(MilatroStream stream) {
        createFactory();
        // The configuration has an empty ICE server list, and the session passed here receives
        // onAddStream and onRenegotiationNeeded for the connection's whole life.
        stream.peerConnection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), new StreamSession(stream, this));
        // A local stream with media gets it added now and its listener hears
        // onStreamMediaAvailable at once; a remote stream's media arrives later through
        // StreamSession.onAddStream.
        if (stream.isLocal() && stream.getMediaStream() != null) {
            stream.peerConnection.addStream(stream.getMediaStream());
            if (stream.getStreamListener() != null) {
                stream.getStreamListener().onStreamMediaAvailable(stream);
            }
        }
    }

    /**
     * Takes the client explicitly and expects prepareStream to have set stream.peerConnection, on
     * which the offer is created.
     */
    public static void publishStream(RoomClient client, MilatroStream stream) {
        stream.createLocalOffer(stream.peerConnection, new StreamSession(stream, client));
    }

    public void subscribeStream(MilatroStream stream) {
        prepareStream(stream);
        // Registered before the offer so that setAnswer, which only looks in streamsById, can find
        // the stream.
        streamsById.put(stream.getId(), stream);
        stream.createRemoteOffer(stream.peerConnection, new StreamSession(stream, this));
    }

    /**
     * Emits message, then extra when it is not null, with callback as the server's ack.
     */
    public void sendMessage(String type, JSONObject message, JSONObject extra, AckCallback callback) {
        // Example: a null extra sends args {message}; otherwise {message, extra}, which the server
        // receives as two arguments.
        emit(type, extra == null ? new Object[]{message} : new Object[]{message, extra}, callback);
    }

    public void sendRequest(String type, String data, AckCallback callback) {
        emit(type, new Object[]{data}, callback);
    }

    private void emit(String type, Object[] args, AckCallback callback) {
        // While connection is null the message is logged and lost, and its callback never runs.
        if (connection == null) {
            log("not connected, " + type + " dropped");
            return;
        }
        // The ack's arguments are copied into a JSONArray in order and handed to the callback on
        // the handler thread; with a null callback the server gets no ack function.
        connection.emit(type, args, callback == null ? null
                : ack -> handler.post(() -> callback.onAck(new JSONArray(Arrays.asList(ack)))));
    }

    /**
     * Makes a stream's offers and observes its connection. The first offer goes out as publish or
     * subscribe; a later one, asked for by the connection, as a signaling message.
     */
    public static class StreamSession implements SdpObserver, PeerConnection.Observer {
        public final MilatroStream stream;
        public final RoomClient client;
        /**
         * The offer this session produced; null on sessions made only to observe
         * setRemoteDescription or the connection.
         */
        public SessionDescription localDescription;
        /**
         * True when the connection already had a local description as this offer was made, so it
         * is not the first offer.
         */
        private boolean renegotiation;

        public StreamSession(MilatroStream stream, RoomClient client) {
            this.stream = stream;
            this.client = client;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Read before setLocalDescription replaces it. Example: the first offer sees null and
            // goes out as publish or subscribe; an offer made after onRenegotiationNeeded sees the
            // earlier description and goes out as a signaling message.
            renegotiation = stream.peerConnection.getLocalDescription() != null;
            localDescription = sdp;
            stream.peerConnection.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
            // A session that made no offer observes the answer being set.
            if (localDescription == null) {
                return;
            }
            // Reached after this session's own setLocalDescription succeeds, so the offer is
            // applied locally before the server sees it.
            JSONObject message = new JSONObject();
            try {
                message.put("streamId", stream.getId());
                if (renegotiation) {
                    message.put("msg", new JSONObject().put("type", "offer").put("sdp", localDescription.description));
                    client.sendMessage("signaling_message", message, null, null);
                } else if (stream.isLocal()) {
                    // A first local offer is sent as the stream's JSON rather than message, and
                    // LocalDescriptionCallback handles the ack.
                    client.sendMessage("publish", stream.toJson(null), null, new LocalDescriptionCallback(this));
                } else {
                    // The subscribe request carries only the stream id; the same message object is
                    // handed to the callback.
                    client.sendMessage("subscribe", message, null, new SubscribeResponseCallback(this, message));
                }
            } catch (JSONException e) {
                // A JSON failure is printed and nothing is sent, so the stream gets no reply.
                e.printStackTrace();
            }
        }

        @Override
        public void onCreateFailure(String error) {
            client.log("createOffer failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            client.log("setDescription failed: " + error);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            // The media is stored on the stream before the listener is told, so
            // onStreamMediaAvailable can read it.
            stream.setMediaStream(mediaStream);
            if (stream.getStreamListener() != null) {
                stream.getStreamListener().onStreamMediaAvailable(stream);
            }
        }

        @Override
        public void onRenegotiationNeeded() {
            // WebRTC calls this off the handler thread; posting CreateOfferTask keeps offer
            // creation in the handler's order.
            client.handler.post(new CreateOfferTask(this));
        }
    }
}
