package app.conference.room;

import com.milatro.conference.MilatroStream;

public class CreateOfferTask implements Runnable  {
    public final RoomClient.StreamSession session;

    public CreateOfferTask(RoomClient.StreamSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        MilatroStream stream = this.session.stream;
        // Does nothing when the session has no stream or the stream's peerConnection is null.
        if (stream != null && stream.peerConnection != null) {
            stream.peerConnection.createOffer(this.session, stream.getMediaConstraints());
        }
    }
}
