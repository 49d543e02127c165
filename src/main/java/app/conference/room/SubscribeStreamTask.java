/*
 * Wraps RoomClient.subscribeStream for one stream as a Runnable, and all subscribe logic lives in
 * that method.
 */
package app.conference.room;

import com.milatro.conference.MilatroStream;

public class SubscribeStreamTask implements Runnable  {
    public final MilatroStream stream;
    public final RoomClient client;

    public SubscribeStreamTask(RoomClient client, MilatroStream stream) {
        this.client = client;
        this.stream = stream;
    }

    @Override
    public void run() {
        this.client.subscribeStream(stream);
    }
}
