/*
 * Pairs each room operation with a success and an error callback; publish and subscribe errors
 * also carry a boolean, which is false when the server refuses a subscribe to a stream it never
 * announced.
 */
package com.milatro.listener;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;

/**
 * Hears the results of a room's calls. Every method runs on the room client's handler thread.
 */
public interface MilatroRoomListener {
    void onRoomConnected(MilatroRoom room);

    void onRoomDisconnected(MilatroRoom room);

    // A remote stream that the server announces; subscribe to it to receive its media.
    void onStreamAdded(MilatroStream stream);

    /**
     * Receives the same stream object that onStreamAdded delivered, as ConferenceTest checks.
     */
    void onStreamRemoved(MilatroStream stream);

    void onStreamPublishError(MilatroStream stream, MilatroError error, boolean active);

    void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean active);

    void onStreamUnPublished(MilatroStream stream);

    void onStreamUnPublishError(MilatroStream stream, MilatroError error);

    void onStreamUnSubscribed(MilatroStream stream);

    void onStreamUnSubscribeError(MilatroStream stream, MilatroError error);
}
