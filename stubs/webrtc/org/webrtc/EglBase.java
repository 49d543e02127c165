// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        // No EGL context is created, unlike WebRTC's EglBase.
        Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
