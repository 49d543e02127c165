/*
 * Sets the shared static audio track's enabled state from a mute flag when run, and does nothing
 * while no track exists.
 */
package app.conference.room;

public class AudioTrackEnableTask implements Runnable  {
    public final boolean mute;

    public AudioTrackEnableTask(RoomClient client, boolean mute) {
        this.mute = mute;
    }

    @Override
    public void run() {
        if (RoomClient.audioTrack != null) {
            // mute=true gives setEnabled(false), and mute=false enables the track.
            RoomClient.audioTrack.setEnabled(!this.mute);
        }
    }
}
