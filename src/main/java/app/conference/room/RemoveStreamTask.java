/*
 * Closes a stream and removes it from the client's pending and per-user collections. The room
 * listener hears of the removal only when the stream was the one held for its user.
 */
package app.conference.room;

import com.milatro.conference.MilatroStream;
import com.milatro.listener.MilatroRoomListener;

public class RemoveStreamTask implements Runnable  {
    public final RoomClient client;
    public final MilatroStream stream;

    public RemoveStreamTask(RoomClient client, MilatroStream stream) {
        this.client = client;
        this.stream = stream;
    }

    @Override
    public void run() {
        client.closeStream(stream);
        client.pendingStreams.remove(stream.getId());

        MilatroStream userStream = client.streamsByUserId.get(stream.getUserId());
        // The comparison is by id, so a different stream registered for the same user is left in
        // place and no event fires.
        boolean isUsersStream = userStream != null && userStream.getId().equals(stream.getId());

        if (isUsersStream) {
            client.streamsByUserId.remove(stream.getUserId());
            if (client.room != null) {
                MilatroRoomListener roomListener = client.room.getListener();
                if (roomListener != null) {
                    // Passes the map's entry, which has the same id as the removed stream.
                    roomListener.onStreamRemoved(userStream);
                }
            }
        }
    }
}
