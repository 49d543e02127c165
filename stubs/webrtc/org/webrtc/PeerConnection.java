// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds offers from the constraints and the streams added, and hands the observer a remote stream
 * with a track for each kind that a remote description sends. Callbacks come at once.
 */
public class PeerConnection {
    /**
     * WebRTC's Observer has many more callbacks, for ICE candidates and state changes among
     * others; this one has only two.
     */
    public interface Observer {
        void onAddStream(MediaStream stream);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private long bytesReceived;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> receive = new ArrayList<>();
        for (MediaConstraints.KeyValuePair pair : constraints == null
                ? Collections.<MediaConstraints.KeyValuePair>emptyList() : constraints.mandatory) {
            if (pair.getKey().startsWith("OfferToReceive") && pair.getValue().equals("true")) {
                receive.add(pair.getKey().substring("OfferToReceive".length()).toLowerCase());
            }
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + hashCode() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : new String[]{"audio", "video"}) {
            StringBuilder msids = new StringBuilder();
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
                    msids.append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
                }
            }
            boolean send = msids.length() > 0;
            boolean recv = receive.contains(kind);
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=")
                    .append(send ? (recv ? "sendrecv" : "sendonly") : (recv ? "recvonly" : "inactive"))
                    .append("\r\n").append(msids);
        }
        // The observer is called before createOffer returns, whereas WebRTC calls back from its
        // signaling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        // Counts description bytes, since no media flows; WebRTC counts bytes received on the
        // transport.
        bytesReceived += sdp.description.getBytes(StandardCharsets.UTF_8).length;
        sdpObserver.onSetSuccess();
        // The stream is always named remote rather than taken from the description's msid.
        MediaStream remote = new MediaStream("remote");
        String kind = "";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.equals("a=sendonly") || line.equals("a=sendrecv")) {
                if (kind.equals("audio")) {
                    remote.addTrack(new AudioTrack("remote_audio"));
                } else if (kind.equals("video")) {
                    remote.addTrack(new VideoTrack("remote_video"));
                }
            }
        }
        if (!remote.audioTracks.isEmpty() || !remote.videoTracks.isEmpty()) {
            observer.onAddStream(remote);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        renegotiate();
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            renegotiate();
        }
    }

    // A connection asks for a new offer when its media changes after it was negotiated.
    private void renegotiate() {
        if (localDescription != null) {
            observer.onRenegotiationNeeded();
        }
    }

    // The transport, and so its entry in the report, exists once a local description is set.
    public void getStats(RTCStatsCollectorCallback callback) {
        RTCStats transport = new RTCStats(
                Collections.singletonMap("bytesReceived", BigInteger.valueOf(bytesReceived)));
        callback.onStatsDelivered(new RTCStatsReport(localDescription == null
                ? Collections.<String, RTCStats>emptyMap() : Collections.singletonMap("RTCTransport_audio_1", transport)));
    }

    /**
     * Frees nothing, unlike WebRTC's native dispose.
     */
    public void dispose() {
    }
}
