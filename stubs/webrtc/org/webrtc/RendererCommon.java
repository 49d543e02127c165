// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED}

    /**
     * Empty; WebRTC's reports first frames and resolution changes.
     */
    public interface RendererEvents {
    }
}
