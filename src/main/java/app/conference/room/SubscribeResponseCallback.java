/*
 * Handles the server's reply to a subscribe request. On success it attaches the session's local
 * SDP offer to the prepared message and sends it as a signaling_message. On refusal it reports a
 * subscribe error to the room listener.
 */
package app.conference.room;

import app.network.socket.client.callback.AckCallback;

import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeResponseCallback implements AckCallback {
    public final RoomClient.StreamSession session;
    /**
     * Built by the caller; onAck adds the offer under "msg", so this object is changed in place.
     */
    public final JSONObject message;

    public SubscribeResponseCallback(RoomClient.StreamSession session, JSONObject message) {
        this.session = session;
        this.message = message;
    }

    @Override
    public void onAck(JSONArray args) {
        try {
            // If the first ack element cannot be read as a boolean, the outer catch only prints
            // the trace and no listener is told.
            if (args.getBoolean(0)) {
                JSONObject msg = new JSONObject();
                try {
                    msg.put("type", "offer");
                    msg.put("sdp", session.localDescription.description);
                    // A JSONException is swallowed, and the message is then sent without the "msg"
                    // field.
                    message.put("msg", msg);
                } catch (JSONException ignored) {
                }
                try {
                    // Send failures are only printed and are not reported to the listener, unlike
                    // a refusal.
                    session.client.sendMessage("signaling_message", message, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On refusal the error goes to the room listener, if any, with the final flag
                // mirroring stream.isActive().
                if (session.client.room != null) {
                    MilatroRoomListener roomListener = session.client.room.getListener();
                    if (roomListener != null) {
                        if (!session.stream.isActive()) {
                            roomListener.onStreamSubscribeError(session.stream, new MilatroError("Subscribe stream failed."), false);
                        } else {
                            roomListener.onStreamSubscribeError(session.stream, new MilatroError("Subscribe stream failed."), true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
