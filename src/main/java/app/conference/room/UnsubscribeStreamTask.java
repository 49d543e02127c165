/*
 * Tears the subscribed stream down locally first, then asks the server to unsubscribe by id.
 * Without waiting for the reply, it removes the stream from the pending streams and the per-user
 * map.
 */
package app.conference.room;

import app.network.socket.client.callback.AckCallback;

import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;

/**
 * Disposes the stream's peerConnection, sends an unsubscribe request and reports the ack result to the room
 * listener.
 */
public class UnsubscribeStreamTask implements Runnable  {
    public final MilatroStream stream;
    public final RoomClient client;

    public UnsubscribeStreamTask(RoomClient client, MilatroStream stream) {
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
        this.client.sendRequest("unsubscribe", stream.getId(), new AckCallback() {
            @Override
            public void onAck(JSONArray args) {
                try {
                    // A missing or non-boolean first element throws and is only printed, so the
                    // listener is not told.
                    boolean result = args.getBoolean(0);
                    MilatroRoomListener roomListener;
                    // The room and listener are read when the ack arrives, not when run executed.
                    if (client.room != null && (roomListener = client.room.getListener()) != null) {
                        if (result) {
                            roomListener.onStreamUnSubscribed(stream);
                        } else {
                            roomListener.onStreamUnSubscribeError(stream, new MilatroError("Unsubscribe stream failed."));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The stream is removed from pending by id, while streamsById is not touched by this task.
        this.client.pendingStreams.remove(stream.getId());

        // Removal is by user id without checking that the entry is this stream, so any stream held
        // for that user is dropped.
        this.client.streamsByUserId.remove(stream.getUserId());
    }
}
