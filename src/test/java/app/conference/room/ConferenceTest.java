/*
 * Exercises RoomClient through MilatroRoom against one SignalingServer shared by the whole class,
 * with each test in its own room. Tests post work through the room API, then run the client's
 * queued tasks with idle, poll a condition with until, or block on a Recorder's await, whose
 * result holds the callback's arguments from element 1 on. The WebRTC factory and local media are
 * static in RoomClient, so every test releases its rooms afterward with release(false). Two
 * cameras are registered before each test so initLocalMedia finds devices.
 */
package app.conference.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;

import app.conference.server.SignalingServer;

import com.milatro.conference.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

/**
 * Runs the SDK's jobs as an app would, against the stand-in signaling server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    private static SignalingServer server;
    private static int roomCount;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<MilatroRoom> rooms = new ArrayList<>();
    /**
     * JUnit makes a new instance per test, so the first test gets room1, the next room2, and
     * streams left on the shared server by one test are not announced in another's room.
     */
    private final String roomName = "room" + ++roomCount;

    /**
     * Records the last value given to setMirror instead of passing it to the renderer; null means
     * setMirror was never called.
     */
    static class MirrorView extends SurfaceViewRenderer {
        Boolean mirror;

        MirrorView(Context context) {
            super(context);
        }

        @Override
        public void setMirror(boolean mirror) {
            this.mirror = mirror;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SignalingServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void addCameras() {
        // Camera indexes 0 and 1 then both name a device for initLocalMedia.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    @After
    public void release() {
        // release(false) frees the static factory and media, and idle runs that task before the
        // next test starts, so shared WebRTC state does not carry over.
        for (MilatroRoom room : rooms) {
            room.release(false);
            idle(room);
        }
    }

    private static void idle(MilatroRoom room) {
        // Runs the tasks queued so far on this room's handler, so the state they set can be
        // asserted right after.
        shadowOf(room.getRoomClient().handler.getLooper()).idle();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times 100 ms apart; a condition still false after about 10 seconds fails
        // the assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MilatroRoom room(String userId, Recorder recorder) {
        // Not connected yet; the room is remembered so release() cleans it up.
        MilatroRoom room = new MilatroRoom(new MilatroClient(context, userId), server.url, roomName, recorder);
        rooms.add(room);
        return room;
    }

    private MilatroRoom join(String userId, Recorder recorder) throws InterruptedException {
        MilatroRoom room = room(userId, recorder);
        room.connect();
        recorder.await("onRoomConnected");
        return room;
    }

    // Publishes a stream and waits until the server's answer is set.
    private MilatroStream publish(MilatroRoom room) throws InterruptedException {
        MilatroStream stream = new MilatroStream(context);
        room.publish(stream);
        until(stream::isActive);
        return stream;
    }

    // Bob joins after alice published, hears of her stream and subscribes to it.
    private MilatroStream subscribe(Recorder bob) throws InterruptedException {
        MilatroRoom room = join("bob", bob);
        // Relies on the server announcing alice's earlier stream to a room that joins later.
        MilatroStream remote = (MilatroStream) bob.await("onStreamAdded")[1];
        remote.setStreamListener(bob);
        room.subscribe(remote);
        bob.await("onStreamMediaAvailable");
        return remote;
    }

    @Test
    public void connectsOnceWhileConnectedOrConnecting() throws Exception {
        MilatroRoom room = join("alice", new Recorder("alice"));
        RoomClient client = room.getRoomClient();
        assertTrue(room.connected);
        assertEquals(RoomClient.RoomState.kConnected, client.state);

        Object connection = client.connection;
        // A second connect while connected must keep the same socket object; forcing kConnecting
        // checks the same for a connect still in progress.
        room.connect();
        idle(room);
        assertSame(connection, client.connection);
        client.state = RoomClient.RoomState.kConnecting;
        room.connect();
        idle(room);
        assertSame(connection, client.connection);
    }

    @Test
    public void publishTakesTheServersIdAndSetsTheAnswer() throws Exception {
        Recorder alice = new Recorder("alice");
        MilatroRoom room = join("alice", alice);
        MilatroStream stream = new MilatroStream(context);
        // The id the stream has before the server assigns one.
        String localId = stream.getId();
        stream.setStreamListener(alice);
        room.publish(stream);
        assertSame(stream, alice.await("onStreamMediaAvailable")[1]);
        until(stream::isActive);

        // Publishing replaces the local id with the server's, and streamsById is keyed by the new
        // id only.
        assertNotEquals(localId, stream.getId());
        assertSame(stream, room.getRoomClient().streamsById.get(stream.getId()));
        assertFalse(room.getRoomClient().streamsById.containsKey(localId));
        assertEquals("alice", stream.getUserId());
        // The local offer sends and receives, while the server's answer is receive-only.
        assertTrue(stream.peerConnection.getLocalDescription().description.contains("a=sendrecv"));
        assertTrue(stream.peerConnection.getRemoteDescription().description.contains("a=recvonly"));
    }

    @Test
    public void announcedStreamIsSubscribedWithItsMedia() throws Exception {
        MilatroStream published = publish(join("alice", new Recorder("alice")));
        MilatroStream remote = subscribe(new Recorder("bob"));

        // The subscriber's stream carries the publisher's id and user id but is marked remote.
        assertEquals(published.getId(), remote.getId());
        assertEquals("alice", remote.getUserId());
        assertFalse(remote.isLocal());
        // One audio and one video track arrive, matching the audio0 and video0 tracks
        // initLocalMedia builds.
        assertEquals(1, remote.getMediaStream().audioTracks.size());
        assertEquals(1, remote.getMediaStream().videoTracks.size());
    }

    @Test
    public void renegotiationSendsASignalingMessage() throws Exception {
        MilatroStream stream = publish(join("alice", new Recorder("alice")));
        SessionDescription answer = stream.peerConnection.getRemoteDescription();
        String id = stream.getId();

        // Adding the shared local stream again makes the connection ask for renegotiation, so
        // StreamSession sends an offer as signaling_message and setAnswer applies a new answer
        // object.
        stream.peerConnection.addStream(RoomClient.localMediaStream);
        until(() -> stream.peerConnection.getRemoteDescription() != answer);
        // A second publish would have brought a new id before its answer.
        assertEquals(id, stream.getId());
    }

    @Test
    public void rendersLocalVideoMirroredAndRemoteVideoNot() throws Exception {
        MilatroStream local = publish(join("alice", new Recorder("alice")));
        MilatroStream remote = subscribe(new Recorder("bob"));
        // peekView stays null until getView creates the view.
        assertNull(remote.peekView());
        SurfaceViewRenderer created = remote.getView();
        assertSame(created, remote.peekView());

        for (MilatroStream stream : new MilatroStream[]{local, remote}) {
            MirrorView view = new MirrorView(context);
            // Setting view directly makes renderView use the recording MirrorView.
            stream.view = view;
            stream.renderView(false);
            stream.renderView(true);
            assertSame(view, stream.getRenderer());
            // Local streams end up mirrored and remote ones not.
            assertEquals(stream.isLocal(), view.mirror);
        }
    }

    @Test
    public void mutesAudioAndDisablesVideo() throws Exception {
        MilatroRoom room = join("alice", new Recorder("alice"));
        MilatroStream stream = publish(room);
        stream.mute(true);
        // idle lets anything mute posted run before the shared track is checked.
        idle(room);
        assertTrue(stream.isMuted());
        // mute acts on the static audioTrack, so it affects every stream sharing the local media.
        assertFalse(RoomClient.audioTrack.enabled());
        stream.mute(false);
        stream.enableVideo(false);
        idle(room);
        assertTrue(RoomClient.audioTrack.enabled());
        assertFalse(RoomClient.videoTrack.enabled());
    }

    @Test
    public void switchCameraFlipsMirrorAndSwitchesTheCapturer() throws Exception {
        MilatroRoom room = join("alice", new Recorder("alice"));
        MilatroStream stream = publish(room);
        MirrorView view = new MirrorView(context);
        stream.view = view;
        List<String> switches = new ArrayList<>();
        // The static capturer is swapped for one that only records switchCamera calls, so no real
        // camera switch takes place.
        RoomClient.videoCapturer = new CameraVideoCapturer() {
            public void switchCamera(CameraSwitchHandler handler) { switches.add("switch"); }
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { }
            public void startCapture(int width, int height, int framerate) { }
            public void stopCapture() { }
            public void dispose() { }
        };

        stream.switchCamera();
        // No idle precedes these checks, so the mirror flip and the switch happen during the
        // switchCamera call itself.
        assertFalse(room.getRoomClient().mirror);
        assertFalse(view.mirror);
        assertEquals(1, switches.size());
    }

    @Test
    public void statsReportTheBytesReceived() throws Exception {
        publish(join("alice", new Recorder("alice")));
        Recorder bob = new Recorder("bob");
        MilatroStream remote = subscribe(bob);
        remote.getStats(bob);
        MilatroStream.MilatroStreamStats stats = (MilatroStream.MilatroStreamStats) bob.await("onCallStats")[1];
        // The test expects bytesReceived to equal the remote description's length in characters.
        assertEquals(remote.peerConnection.getRemoteDescription().description.length(), stats.bytesReceived);

        // A stream with no connection reports zero rather than failing.
        MilatroStream unconnected = new MilatroStream(context);
        unconnected.setRoom(remote.getRoom());
        unconnected.getStats(bob);
        assertEquals(0, ((MilatroStream.MilatroStreamStats) bob.await("onCallStats")[1]).bytesReceived);

        // A connection without a transport yet has no audio transport entry.
        unconnected.peerConnection = RoomClient.factory.createPeerConnection(null, null);
        unconnected.getStats(bob);
        assertEquals(0, ((MilatroStream.MilatroStreamStats) bob.await("onCallStats")[1]).bytesReceived);
    }

    @Test
    public void unpublishRemovesTheStreamForOthers() throws Exception {
        // Both connect at once, and bob is in the room before the stream is published.
        Recorder alice = new Recorder("alice");
        Recorder bob = new Recorder("bob");
        MilatroRoom room = room("alice", alice);
        MilatroRoom bobRoom = room("bob", bob);
        room.connect();
        bobRoom.connect();
        alice.await("onRoomConnected");
        bob.await("onRoomConnected");
        MilatroStream stream = publish(room);
        // Bob was already in the room, so this announcement comes from the live onAddStream event.
        MilatroStream remote = (MilatroStream) bob.await("onStreamAdded")[1];

        room.unpublish(stream);
        assertSame(stream, alice.await("onStreamUnPublished")[1]);
        // Bob gets back the very object onStreamAdded gave him, found again in pendingStreams by
        // id.
        assertSame(remote, bob.await("onStreamRemoved")[1]);
        // Unpublish drops the stream from streamsById and leaves it without a connection.
        assertFalse(room.getRoomClient().streamsById.containsKey(stream.getId()));
        assertNull(stream.peerConnection);

        // Unpublishing the same stream again reports an error instead of a second success.
        room.unpublish(stream);
        assertSame(stream, alice.await("onStreamUnPublishError")[1]);
    }

    @Test
    public void unsubscribeDropsTheRemoteStream() throws Exception {
        publish(join("alice", new Recorder("alice")));
        Recorder bob = new Recorder("bob");
        MilatroStream remote = subscribe(bob);
        MilatroRoom room = remote.getRoom();

        room.unsubscribe(remote);
        assertSame(remote, bob.await("onStreamUnSubscribed")[1]);
        assertNull(remote.peerConnection);
        assertNull(remote.getMediaStream());
        // Unsubscribing clears the remote media and removes the stream from pendingStreams.
        assertTrue(room.getRoomClient().pendingStreams.isEmpty());

        // A repeat unsubscribe is reported as an error.
        room.unsubscribe(remote);
        assertSame(remote, bob.await("onStreamUnSubscribeError")[1]);
    }

    @Test
    public void refusedSubscribeAndPublishAckAreReported() throws Exception {
        Recorder bob = new Recorder("bob");
        MilatroRoom room = join("bob", bob);
        MilatroStream unknown = new MilatroStream(context);
        // A stream the server never announced cannot be subscribed; the error arrives with active
        // false.
        room.subscribe(unknown);
        Object[] call = bob.await("onStreamSubscribeError");
        assertSame(unknown, call[1]);
        assertEquals(false, call[3]);

        MilatroStream stream = new MilatroStream(context);
        // An ack with no arguments is handed straight to LocalDescriptionCallback and is reported
        // as a publish error.
        new LocalDescriptionCallback(new RoomClient.StreamSession(stream, room.getRoomClient())).onAck(new JSONArray());
        assertSame(stream, bob.await("onStreamPublishError")[1]);
    }

    @Test
    public void disconnectClosesStreamsAndRemovesThemForOthers() throws Exception {
        MilatroRoom room = join("alice", new Recorder("alice"));
        MilatroStream stream = publish(room);
        Recorder bob = new Recorder("bob");
        MilatroStream remote = subscribe(bob);

        room.disconnect();
        idle(room);
        RoomClient client = room.getRoomClient();
        // Disconnect resets the state, drops the socket so emit discards later messages, closes
        // published streams and empties streamsById.
        assertEquals(RoomClient.RoomState.kDisconnected, client.state);
        assertNull(client.connection);
        assertNull(stream.peerConnection);
        assertTrue(client.streamsById.isEmpty());
        // Bob's client learns of it from the server and clears its own pendingStreams.
        assertSame(remote, bob.await("onStreamRemoved")[1]);
        assertTrue(remote.getRoom().getRoomClient().pendingStreams.isEmpty());
    }

    @Test
    public void releaseKeepsOrFreesTheSharedMedia() throws Exception {
        Recorder alice = new Recorder("alice");
        MilatroRoom room = join("alice", alice);
        MilatroStream stream = publish(room);

        // release(true) closes streams but keeps the shared factory and the initialized flag.
        room.release(true);
        idle(room);
        assertNull(stream.peerConnection);
        assertNotNull(RoomClient.factory);
        assertTrue(RoomClient.initialized);

        // release(false) then frees the shared WebRTC objects and reports the room disconnected.
        room.release(false);
        idle(room);
        assertNull(RoomClient.factory);
        assertNull(RoomClient.videoCapturer);
        assertFalse(RoomClient.initialized);
        assertSame(room, alice.await("onRoomDisconnected")[1]);
        assertFalse(room.connected);
    }
}
