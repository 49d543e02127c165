/*
 * Sets the shared static video track's enabled state directly from the flag when run, and does
 * nothing while no track exists.
 */
package app.conference.room;

public class VideoTrackEnableTask implements Runnable  {
    public final boolean enabled;

    public VideoTrackEnableTask(RoomClient client, boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (RoomClient.videoTrack != null) {
            RoomClient.videoTrack.setEnabled(this.enabled);
        }
    }
}
