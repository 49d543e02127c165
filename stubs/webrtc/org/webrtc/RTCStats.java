// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final Map<String, Object> members;

    /**
     * No id, type or timestamp, unlike WebRTC's RTCStats.
     */
    RTCStats(Map<String, Object> members) {
        this.members = members;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
