/*
 * Single-method callback; RoomClient.emit calls it with the ack's arguments in order.
 */
package app.network.socket.client.callback;

import org.json.JSONArray;

/**
 * Receives the arguments of a signaling server's acknowledgement, on the room client's handler.
 */
public interface AckCallback {
    void onAck(JSONArray args);
}
