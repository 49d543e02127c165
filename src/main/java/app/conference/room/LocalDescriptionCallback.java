/*
 * Handles the server's acknowledgement of a published local description. It re-keys the session's
 * stream under the id the server assigned and sends the SDP offer as a signaling_message for that
 * id. If reading the ack or sending fails, the room listener receives a publish error.
 */
package app.conference.room;

import app.network.socket.client.callback.AckCallback;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDescriptionCallback implements AckCallback {
    public final RoomClient.StreamSession session;

    public LocalDescriptionCallback(RoomClient.StreamSession session) {
        this.session = session;
    }

    @Override
    public void onAck(JSONArray args) {
        session.client.log("SdpObserver#sendLocalDescription#sendSDPSocket#Acknowledge: " + args.toString());
        try {
            // The first ack element is taken as the server's stream id, and a missing element
            // throws and takes the error path below.
            String streamId = args.getString(0);
            // re-register the stream under the id assigned by the server
            session.client.streamsById.remove(session.stream.getId());
            session.stream.setStreamId(streamId);
            // From here on the stream can be found only under the new id.
            session.client.streamsById.put(streamId, session.stream);

            JSONObject msg = new JSONObject();
            JSONObject message = new JSONObject();
            // A JSONException here is swallowed, and the message is still sent with whatever
            // fields were added before it.
            try {
                msg.put("type", "offer");
                msg.put("sdp", session.localDescription.description);
                message.put("streamId", streamId);
                message.put("msg", msg);
            } catch (JSONException ignored) {
            }
            session.client.sendMessage("signaling_message", message, null, null);
        } catch (Exception e) {
            // Any failure above lands here, including one thrown by sendMessage.
            e.printStackTrace();
            // The error is reported only when a room and listener exist; the final flag mirrors
            // stream.isActive().
            if (session.client.room != null) {
                MilatroRoomListener listener = session.client.room.getListener();
                if (listener != null) {
                    if (!session.stream.isActive()) {
                        listener.onStreamPublishError(session.stream, new MilatroError("Publish stream failed."), false);
                    } else {
                        listener.onStreamPublishError(session.stream, new MilatroError("Publish stream failed."), true);
                    }
                }
            }
        }
    }
}
