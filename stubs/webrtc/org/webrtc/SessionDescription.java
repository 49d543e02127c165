// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

public class SessionDescription {
    /**
     * No PRANSWER, unlike WebRTC.
     */
    public enum Type {OFFER, ANSWER}

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
