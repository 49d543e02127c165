/*
 * Disconnects a client and, when keepRoom is false, also frees the shared static media objects and
 * notifies the room listener. Streams held per user are closed, every peer connection is disposed
 * and the signaling connection is dropped in both cases. With keepRoom true, the stream maps keep
 * their entries without peer connections and the static media remain set.
 */
package app.conference.room;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class ReleaseResourcesTask implements Runnable  {
    public final boolean keepRoom;
    public final RoomClient client;

    public ReleaseResourcesTask(RoomClient client, boolean keepRoom) {
        this.client = client;
        this.keepRoom = keepRoom;
    }

    @Override
    public void run() {
        // The state stays kDisconnecting after run, because nothing in this task sets
        // kDisconnected.
        this.client.state = RoomClient.RoomState.kDisconnecting;
        this.client.pendingStreams.clear();

        // Entries are closed here, but the map itself is emptied only on the !keepRoom path.
        for (String userId : this.client.streamsByUserId.keySet()) {
            MilatroStream stream = this.client.streamsByUserId.get(userId);
            if (stream == null) {
                continue;
            }

            this.client.closeStream(stream);
        }

        for (String streamId : this.client.streamsById.keySet()) {
            MilatroStream stream = this.client.streamsById.get(streamId);
            if (stream.peerConnection != null) {
                // localMediaStream is removed from peerConnection only when the room is kept.
                if (this.keepRoom) {
                    stream.peerConnection.removeStream(RoomClient.localMediaStream);
                }
                stream.peerConnection.dispose();
                stream.peerConnection = null;
            }
        }

        if (this.client.connection != null) {
            this.client.connection.disconnect();
            this.client.connection = null;
        }

        // This runs after the loops above, so closeStream here sees streams whose peerConnection
        // is already null.
        if (!this.keepRoom) {
            for (String streamId : this.client.streamsById.keySet()) {
                MilatroStream stream = this.client.streamsById.get(streamId);
                this.client.closeStream(stream);
            }
            this.client.streamsById.clear();
            this.client.streamsByUserId.clear();

            // Release order is audio source, then the capturer (stopped, then disposed), then
            // video source, factory and EGL context.
            if (RoomClient.audioSource != null) {
                RoomClient.audioSource.dispose();
                RoomClient.audioSource = null;
            }

            if (RoomClient.videoCapturer != null) {
                try {
                    RoomClient.videoCapturer.stopCapture();
                } catch (InterruptedException e) {
                    // An interrupt while stopping capture escapes as a RuntimeException, which
                    // leaves the video source, factory and EGL context undisposed and initialized
                    // still true.
                    throw new RuntimeException(e);
                }
                RoomClient.videoCapturer.dispose();
                RoomClient.videoCapturer = null;
            }

            if (RoomClient.videoSource != null) {
                RoomClient.videoSource.dispose();
                RoomClient.videoSource = null;
            }

            if (RoomClient.factory != null) {
                RoomClient.factory.dispose();
                RoomClient.factory = null;
            }

            if (this.client.eglBase != null) {
                this.client.eglBase.release();
                this.client.eglBase = null;
            }

            // Resetting this makes the next PublishStreamTask create local media again.
            RoomClient.initialized = false;

            // The listener is told only when both milatroClient and room are set.
            if (this.client.milatroClient != null && this.client.room != null) {
                MilatroRoomListener roomListener = this.client.room.getListener();
                if (roomListener != null) {
                    roomListener.onRoomDisconnected(this.client.room);

                    // setConnected(false) runs only when a listener exists.
                    this.client.room.setConnected(false);
                }
            }
        }
    }
}
