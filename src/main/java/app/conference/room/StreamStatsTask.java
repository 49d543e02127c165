/*
 * Reports bytes received for a stream to a stats listener, each report stamped with the current
 * wall-clock time. The count is read from the peer connection's stats report when one exists, and
 * zero is reported at once when none does. A null stream or null listener makes the task do
 * nothing.
 */
package app.conference.room;

import com.milatro.conference.MilatroStream;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public class StreamStatsTask implements Runnable  {
    public final MilatroStream stream;
    public final MilatroStream.MilatroStreamStatsListener listener;

    public StreamStatsTask(RoomClient client, MilatroStream stream, MilatroStream.MilatroStreamStatsListener listener) {
        this.stream = stream;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (stream == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (this.stream.peerConnection != null) {
            // The listener is called from inside this stats callback, not from run itself.
            this.stream.peerConnection.getStats(new RTCStatsCollectorCallback() {
                @Override
                public void onStatsDelivered(RTCStatsReport report) {
                    // Only the audio transport entry is read; its bytesReceived is expected to be
                    // a BigInteger. A report without that entry reads as zero bytes.
                    RTCStats audioStat = report.getStatsMap().get("RTCTransport_audio_1");
                    // A missing audio transport entry is replaced by a one-entry map, so the cast
                    // below still finds a BigInteger zero.
                    Map<String, Object> audioReport = audioStat != null ? audioStat.getMembers()
                            : Collections.<String, Object>singletonMap("bytesReceived", BigInteger.ZERO);

                    MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
                    // intValue keeps only the low 32 bits, so counts above Integer.MAX_VALUE wrap:
                    // 2^31 bytes reads as -2147483648. A member that is missing or not a
                    // BigInteger throws inside the callback.
                    int bytesReceived = ((BigInteger) audioReport.get("bytesReceived")).intValue();
                    stats.bytesReceived = bytesReceived;
                    stats.timeStamp = System.currentTimeMillis();
                    listener.onCallStats(stats);
                }
            });
        } else {
            // Without peerConnection, a zero reading is reported at once so the listener still gets one
            // callback.
            MilatroStream.MilatroStreamStats stats = new MilatroStream.MilatroStreamStats();
            stats.bytesReceived = 0;
            stats.timeStamp = System.currentTimeMillis();
            listener.onCallStats(stats);
        }
    }
}
