// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }

    /**
     * Unlike WebRTC, there is no onCameraSwitchError.
     */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
