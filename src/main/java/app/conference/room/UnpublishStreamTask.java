/*
 * The local teardown runs before the request goes out. The stream leaves streamsById right after
 * the request is sent, without waiting for the ack, so it is gone from the map even if the server
 * refuses.
 */
package app.conference.room;

import app.network.socket.client.callback.AckCallback;

import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

/**
 * Disposes the stream's peerConnection, sends an unpublish request and reports the ack result to the room
 * listener.
 */
public class UnpublishStreamTask implements Runnable  {
    public final MilatroStream stream;
    public final RoomClient client;

    public UnpublishStreamTask(RoomClient client, MilatroStream stream) {
        this.client = client;
        this.stream = stream;
    }

    @Override
    public void run() {
        if (stream.peerConnection != null) {
            stream.peerConnection.dispose();
            stream.peerConnection = null;
        }

        stream.destroy();

        // Only the stream id is sent, and the callback runs when the server acknowledges.
        this.client.sendRequest("unpublish", stream.getId(), new AckCallback() {
            @Override
            public void onAck(JSONArray args) {
                try {
                    // A missing or non-boolean first element throws and is only printed, so the
                    // listener is not told.
                    boolean result = args.getBoolean(0);
                    MilatroRoomListener roomListener;
                    // The room and listener are looked up at ack time, so their values then are
                    // what count, not those at run.
                    if (client.room != null && (roomListener = client.room.getListener()) != null) {
                        if (result) {
                            roomListener.onStreamUnPublished(stream);
                        } else {
                            roomListener.onStreamUnPublishError(stream, new MilatroError("Unpublish stream failed"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // This removal does not depend on the ack result.
        this.client.streamsById.remove(stream.getId());
    }
}
