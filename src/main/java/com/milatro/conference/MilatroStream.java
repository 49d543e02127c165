/*
 * Wraps one WebRTC media stream in a conference room. A stream is either local, made by the
 * constructors with a sequential id, or remote, with its id and attributes filled by
 * updateFromJson from a JSON message. Media operations such as mute, enableVideo, switchCamera and
 * getStats do nothing until a room with a RoomClient is set, and then they post tasks to the
 * client's Handler instead of changing tracks directly. Rendering is lazy: getView creates the
 * SurfaceViewRenderer on first use, and renderView attaches the first video track to it with the
 * client's EGL context. toJson builds the outgoing message and writes into the same attributes
 * object the stream holds.
 */
package com.milatro.conference;

import app.conference.room.AudioTrackEnableTask;
import app.conference.room.RoomClient;
import app.conference.room.StreamStatsTask;
import app.conference.room.VideoTrackEnableTask;
import app.conference.util.LocalStreamCounter;

import android.content.Context;
import android.os.Handler;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MilatroStream {

    public Context context;
    public String streamId;
    public boolean local;
    public MilatroRoom room;
    public MilatroStreamListener streamListener;
    public MediaStream mediaStream;
    public long timestamp;
    /**
     * Starts as an empty object so toJson can add fields before any server data arrives;
     * updateFromJson replaces the whole object when the message carries an attributes object.
     */
    public JSONObject attributes = new JSONObject();
    public String userId;
    public MediaConstraints mediaConstraints;
    public PeerConnection peerConnection;
    public JSONObject userInfo;
    /**
     * The view currently added as a sink on the first video track; renderView removes it from the
     * track before attaching again, so repeated calls don't leave an old sink attached.
     */
    public SurfaceViewRenderer renderer;
    public boolean muted;
    public boolean active;
    public boolean mirror;
    public String customId;
    /**
     * Created lazily by getView; peekView reads it without creating one.
     */
    public SurfaceViewRenderer view;

    public enum StreamState {UNKNOWN, OPENING, ACTIVE, CLOSING, DESTROYED, LOCAL, BLOCKED}

    public interface MilatroStreamListener {
        void onStreamMediaAvailable(MilatroStream stream);
    }

    public interface MilatroStreamStatsListener {
        void onCallStats(MilatroStreamStats stats);
    }

    public static class MilatroStreamStats {
        public double timeStamp;
        public int bytesReceived;
        public int packetsReceived;
        public int packetsLost;
    }

    public MilatroStream(Context context) {
        this.peerConnection = null;
        // Local streams get a process-wide sequential id
        synchronized (LocalStreamCounter.lock) {
            // If the counter held 4, this stream gets the id LOCAL_STREAM_ID5; the lock keeps two
            // threads from taking the same number.
            this.streamId = "LOCAL_STREAM_ID" + (++LocalStreamCounter.count);
        }

        this.context = context;
        this.local = true;
    }

    public MilatroStream(Context context, MilatroStreamConfig config) {
        this.peerConnection = null;
        synchronized (LocalStreamCounter.lock) {
            this.streamId = "LOCAL_STREAM_ID" + (++LocalStreamCounter.count);
        }

        this.context = context;
        this.local = true;
        boolean audio = config.audio;
        boolean video = config.video;
    }

    public MilatroStreamListener getStreamListener() {
        return streamListener;
    }

    public void setStreamListener(MilatroStreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public String getId() {
        return this.streamId;
    }

    public void setStreamId(String id) {
        this.streamId = id;
    }

    public JSONObject getAttributes() {
        return this.attributes;
    }

    public boolean isLocal() {
        return this.local;
    }

    public MilatroRoom getRoom() {
        return this.room;
    }

    public void setRoom(MilatroRoom room) {
        this.room = room;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MediaStream getMediaStream() {
        return this.mediaStream;
    }

    public void setMediaStream(MediaStream stream) {
        this.mediaStream = stream;
    }

    public void onSessionDescription(SessionDescription sdp) {
    }

    public MediaConstraints getMediaConstraints() {
        return mediaConstraints;
    }

    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    public SurfaceViewRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    /**
     * Each key is read in its own try, so a missing or mistyped key skips only that step; the
     * stream keeps its previous id when "id" is absent.
     */
    public void updateFromJson(JSONObject json) {
        try {
            this.streamId = json.getString("id");
        } catch (JSONException e) {
        }
        try {
            json.getBoolean("data");
        } catch (JSONException e) {
        }
        try {
            json.getBoolean("video");
        } catch (JSONException e) {
        }
        try {
            json.getBoolean("audio");
        } catch (JSONException e) {
        }
        try {
            json.getBoolean("screen");
        } catch (JSONException e) {
        }
        // If "attributes" is missing, the old attributes stay. If it exists but lacks
        // userInfo.userId, attributes is already replaced while userId and timestamp keep their
        // previous values. optLong yields 0 when timestamp is absent.
        try {
            this.attributes = json.getJSONObject("attributes");
            if (this.attributes != null) {
                this.userId = this.attributes.getJSONObject("userInfo").getString("userId");
                this.timestamp = this.attributes.optLong("timestamp");
            }
        } catch (JSONException e) {
        }
    }

    /**
     * event is stored as "state" only when it is non-null; the data, audio and video flags are set
     * to true whatever tracks the stream has.
     */
    public JSONObject toJson(String event) {
        JSONObject json = new JSONObject();

        try {
            if (event != null) {
                json.put("state", event);
            }
            json.put("data", true);
            json.put("audio", true);
            json.put("video", true);

            if (attributes == null) {
                attributes = new JSONObject();
            }
            // These puts change this stream's own attributes object, so afterwards getAttributes
            // shows the new name, type and timestamp as well, and each call stamps the current
            // wall-clock time. A null userId or userInfo removes that key under org.json rules.
            attributes.put("name", userId);
            attributes.put("actualName", userId);
            attributes.put("type", "public");
            attributes.put("timestamp", System.currentTimeMillis());
            attributes.put("userInfo", userInfo);

            json.put("attributes", attributes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * SCALE_ASPECT_FIT keeps the whole frame visible, letterboxing when the view's shape differs
     * from the video's.
     */
    public SurfaceViewRenderer getView() {
        if (view == null) {
            view = new SurfaceViewRenderer(context);
            view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }

        return view;
    }

    /**
     * Unlike getView, this never creates a view, so switchCamera can walk all streams without
     * creating views for streams that were never shown.
     */
    public SurfaceViewRenderer peekView() {
        return view;
    }

    /**
     * Returns silently when there is no room, client, media stream or video track; only the first
     * video track is rendered.
     */
    public void renderView(boolean isOnTop) {
        if (room == null) {
            return;
        }

        RoomClient client = room.getRoomClient();
        if (client == null) {
            return;
        }

        SurfaceViewRenderer view = getView();
        if (view == null) {
            return;
        }

        MediaStream mediaStream = getMediaStream();
        if (mediaStream == null) {
            return;
        }

        if (mediaStream.videoTracks.size() <= 0) {
            return;
        }

        VideoTrack track = mediaStream.videoTracks.get(0);
        SurfaceViewRenderer renderer = getRenderer();
        if (renderer != null) {
            track.removeSink(renderer);
        }

        // Releasing before init lets the same view be set up again with the client's EGL context
        // on repeated calls.
        view.release();
        view.init(client.eglBaseContext, null);

        // Local video is mirrored and remote video is not; switchCamera later overrides mirroring
        // from client.mirror.
        if (!isLocal()) {
            view.setMirror(false);
        } else {
            view.setMirror(true);
        }
        // isOnTop places this surface above other media surfaces in the window.
        view.setZOrderMediaOverlay(isOnTop);
        mediaStream.videoTracks.get(0).addSink(view);
        setRenderer(view);
    }

    //call this method to mute or unmute audio
    public void mute(boolean mute) {
        // The flag is stored before the room checks, so isMuted reports the requested state even
        // when no track change is posted.
        muted = mute;
        if (room == null) {
            return;
        }

        RoomClient client = room.getRoomClient();
        if (null == client) {
            return;
        }

        Handler handler = client.handler;
        if (null != handler) {
            // The task receives the client, not this stream, and runs on the client's handler
            // thread.
            handler.post(new AudioTrackEnableTask(client, mute));
        }
    }

    public void enableVideo(boolean enable) {
        if (null == room) {
            return;
        }

        RoomClient client = room.getRoomClient();
        if (null == client) {
            return;
        }

        Handler handler = client.handler;
        if (null != handler) {
            // Unlike mute, no flag is kept for video, so the requested state cannot be read back
            // later.
            handler.post(new VideoTrackEnableTask(client, enable));
        }
    }

    public void switchCamera() {
        if (null == room) {
            return;
        }

        RoomClient client = room.getRoomClient();
        if (null == client) {
            return;
        }

        // Only a camera capturer can switch; for any other capturer the call has no effect, not
        // even the mirror toggle.
        if (RoomClient.videoCapturer instanceof CameraVideoCapturer) {
            // Mirroring flips for every view already created in the client, because the capturer
            // is a single static field shared by all streams.
            client.mirror = !client.mirror;
            Set<String> keys = client.streamsById.keySet();
            for (String key : keys) {
                SurfaceViewRenderer view = client.streamsById.get(key).peekView();
                if (view != null) {
                    view.setMirror(client.mirror);
                }
            }

            ((CameraVideoCapturer) RoomClient.videoCapturer).switchCamera(null);
        }
    }

    /**
     * Both offer methods build the same constraints, asking to receive audio and video, and differ
     * only in the local flag they set. The offer arrives later through sdpObserver, not as a
     * return value.
     */
    public void createLocalOffer(PeerConnection peerConnection, SdpObserver sdpObserver) {
        this.local = true;
        this.peerConnection = peerConnection;
        this.mediaConstraints = new MediaConstraints();

        this.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        this.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(sdpObserver, this.mediaConstraints);
    }

    public void createRemoteOffer(PeerConnection peerConnection, SdpObserver sdpObserver) {
        this.local = false;
        this.peerConnection = peerConnection;
        this.mediaConstraints = new MediaConstraints();

        this.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        this.mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        peerConnection.createOffer(sdpObserver, this.mediaConstraints);
    }

    public void markClosing() {
    }

    /**
     * Only drops the reference; tracks, view and peer connection are left as they are.
     */
    public void destroy() {
        this.mediaStream = null;
    }

    public void getStats(final MilatroStreamStatsListener listener) {
        if (this.room == null) {
            return;
        }

        final RoomClient client = this.room.getRoomClient();
        if (client == null) {
            return;
        }

        // Stats are gathered on the client's handler and delivered to listener by the task, so
        // nothing is returned here.
        client.handler.post(new StreamStatsTask(client, this, listener));
    }
}
