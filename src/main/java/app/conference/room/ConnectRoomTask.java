/*
 * Attaches a room to the client and starts connecting to the room's URL, unless the client is
 * uninitialized or is already connected or connecting.
 */
package app.conference.room;

import com.milatro.conference.MilatroRoom;

public class ConnectRoomTask implements Runnable {
    public final RoomClient client;
    public final MilatroRoom room;

    public ConnectRoomTask(RoomClient client, MilatroRoom room) {
        this.client = client;
        this.room = room;
    }

    @Override
    public void run() {
        // The room is stored even when the state checks below return early.
        this.client.room = room;

        if (this.client.state == RoomClient.RoomState.kUninitialized) {
            return;
        }

        if (this.client.state == RoomClient.RoomState.kConnected ||
                this.client.state == RoomClient.RoomState.kConnecting) {
            return;
        }

        // Set before connect, so any later run of this task returns at the check above instead of
        // connecting twice.
        this.client.state = RoomClient.RoomState.kConnecting;

        this.client.connect(room.getConnectUrl());
    }
}
