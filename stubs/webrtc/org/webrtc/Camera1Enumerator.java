// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

/**
 * Names the device's cameras as android.hardware.Camera reports them.
 */
public class Camera1Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // Unlike WebRTC's Camera1Enumerator, the name carries no orientation.
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        String[] names = getDeviceNames();
        return new CameraVideoCapturer() {
            private int camera = java.util.Arrays.asList(names).indexOf(deviceName);

            @Override
            public void switchCamera(CameraSwitchHandler switchEventsHandler) {
                // The callback comes at once, not on a camera thread, and a single camera still
                // reports success.
                camera = (camera + 1) % names.length;
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchDone(names[camera].endsWith("front"));
                }
            }

            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void dispose() {
            }
        };
    }
}
