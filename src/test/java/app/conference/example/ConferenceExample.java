/*
 * Each step is requested on a room and then confirmed by blocking on the recorder's await for the
 * named callback, so the next step starts only after the previous one was heard. Element 1 of the
 * array await returns is the callback's first argument. Each user has a separate MilatroClient and
 * so a separate handler thread, while the server runs inside the test.
 */
package app.conference.example;

import android.content.Context;
import android.hardware.Camera;

import app.conference.room.Recorder;
import app.conference.server.SignalingServer;

import com.milatro.conference.MilatroClient;
import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * An app's call through the SDK, against the stand-in signaling server: alice and bob join one
 * room; alice publishes her camera; bob hears of it, subscribes, renders it and reads its stats;
 * alice mutes and unpublishes; both leave. Each listener call is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceExample {

    @Test
    public void call() throws Exception {
        // The emulated device has a back and a front camera.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Started before any room connects, since the connect task opens a socket to server.url as
        // soon as it runs.
        SignalingServer server = new SignalingServer();
        server.start();
        Context context = RuntimeEnvironment.getApplication();

        Recorder alice = new Recorder("alice");
        Recorder bob = new Recorder("bob");
        // Both rooms use the name demo, so the server puts the two users together.
        MilatroRoom aliceRoom = new MilatroRoom(new MilatroClient(context, "alice"), server.url, "demo", alice);
        MilatroRoom bobRoom = new MilatroRoom(new MilatroClient(context, "bob"), server.url, "demo", bob);
        aliceRoom.connect();
        bobRoom.connect();
        alice.await("onRoomConnected");
        bob.await("onRoomConnected");

        MilatroStream camera = new MilatroStream(context);
        camera.setStreamListener(alice);
        aliceRoom.publish(camera);
        alice.await("onStreamMediaAvailable");
        camera.renderView(false);

        // Bob's copy of alice's stream is the one RoomClient.addRemoteStream built from the
        // server's announcement.
        MilatroStream remote = (MilatroStream) bob.await("onStreamAdded")[1];
        remote.setStreamListener(bob);
        bobRoom.subscribe(remote);
        bob.await("onStreamMediaAvailable");
        remote.renderView(true);
        remote.getStats(bob);
        bob.await("onCallStats");

        camera.mute(true);
        aliceRoom.unpublish(camera);
        alice.await("onStreamUnPublished");
        // Bob learns of the unpublish through the server's onRemoveStream event.
        bob.await("onStreamRemoved");

        for (MilatroRoom room : new MilatroRoom[]{aliceRoom, bobRoom}) {
            room.disconnect();
            // Disconnect is posted before release on the same handler, so it runs first.
            room.release(false);
        }
        alice.await("onRoomDisconnected");
        bob.await("onRoomDisconnected");
        server.stop();
    }
}
