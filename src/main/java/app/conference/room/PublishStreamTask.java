package app.conference.room;

import com.milatro.conference.MilatroStream;

/**
 * Registers a local stream, stamps it, attaches the shared local media if needed, then publishes
 * it.
 */
public class PublishStreamTask implements Runnable {
    public final MilatroStream stream;
    public final RoomClient client;

    public PublishStreamTask(RoomClient client, MilatroStream stream) {
        this.client = client;
        this.stream = stream;
    }

    @Override
    public void run() {
        this.client.streamsById.put(this.stream.getId(), stream);

        // mark the stream as local and stamp its owner and creation time
        this.stream.setLocal(true);
        this.stream.setUserInfo(this.client.milatroClient.getUserInfo());
        this.stream.setUserId(this.client.milatroClient.getUserId());
        this.stream.setTimestamp(System.currentTimeMillis());
        // Only a stream without a media stream gets the shared local media.
        if (this.stream.getMediaStream() == null) {
            // local media is created only once and shared by all published streams
            synchronized (this.client.lock) {
                // Checked inside lock so two concurrent publishes cannot both initialize local
                // media.
                if (!RoomClient.initialized) {
                    RoomClient.initialized = true;
                    this.client.initLocalMedia(stream, 0);
                }
            }

            stream.setMediaStream(RoomClient.localMediaStream);
        }
        this.client.prepareStream(stream);

        RoomClient.publishStream(this.client, stream);
    }
}
