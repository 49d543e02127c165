/*
 * Tears down a client's session. It marks the client disconnecting, closes each stream held per
 * user, disposes the peer connections of streams held by id, drops the signaling connection, and
 * marks the client disconnected. Both stream maps and the pending streams are emptied, while
 * shared static media such as localMediaStream stay in place.
 */
package app.conference.room;

import com.milatro.conference.MilatroStream;

public class DisconnectTask implements Runnable  {
    public final RoomClient client;

    public DisconnectTask(RoomClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        this.client.state = RoomClient.RoomState.kDisconnecting;
        this.client.pendingStreams.clear();

        for (String userId : this.client.streamsByUserId.keySet()) {
            MilatroStream stream = this.client.streamsByUserId.get(userId);
            // Null entries in the per-user map are skipped.
            if (stream == null) {
                continue;
            }

            this.client.closeStream(stream);
        }
        // The map is cleared after the loop rather than inside it, so its key set is not changed
        // while being iterated.
        this.client.streamsByUserId.clear();

        // For each stream by id, peerConnection drops the shared localMediaStream, is disposed and set to null.
        for (String streamId : this.client.streamsById.keySet()) {
            MilatroStream stream = this.client.streamsById.get(streamId);
            if (stream.peerConnection != null) {
                stream.peerConnection.removeStream(RoomClient.localMediaStream);
                stream.peerConnection.dispose();
                stream.peerConnection = null;
            }
        }
        this.client.streamsById.clear();

        if (this.client.connection != null) {
            this.client.connection.disconnect();
            this.client.connection = null;
        }

        // This state is reached only after the signaling connection has been dropped.
        this.client.state = RoomClient.RoomState.kDisconnected;
    }
}
