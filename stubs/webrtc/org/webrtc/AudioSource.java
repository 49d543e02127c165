// Stand-in for the native WebRTC library's org.webrtc API (see README): plain Java, no media.
package org.webrtc;

public class AudioSource extends MediaSource {
}
