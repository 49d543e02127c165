package app.conference.room;

public class AudioTrackEnableTask implements Runnable  {
    public final boolean enabled;

    public AudioTrackEnableTask(RoomClient client, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        // Acts only when the static audioTrack exists; client is not stored.
        if (RoomClient.audioTrack != null) {
            RoomClient.audioTrack.setEnabled(!this.enabled);
        }
    }
}
