/*
 * Turns one user's room, stream and stats callbacks into a queue a test can wait on. Every
 * callback goes through record, which prints a line, appends the call to a list and wakes waiters,
 * all under this object's monitor. await scans that list under the same monitor and removes the
 * first match. A callback that fires before the test starts waiting is therefore kept, and each
 * call is handed out once.
 */
package app.conference.room;

import com.milatro.conference.MilatroRoom;
import com.milatro.conference.MilatroStream;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints and records each listener call of one user as its name followed by its arguments.
 */
public class Recorder implements MilatroRoomListener, MilatroStream.MilatroStreamListener,
        MilatroStream.MilatroStreamStatsListener {
    private final String user;
    /**
     * Each entry is the callback name followed by its arguments, in arrival order; await removes
     * entries as it hands them out.
     */
    private final List<Object[]> calls = new ArrayList<>();

    public Recorder(String user) {
        this.user = user;
    }

    /**
     * Runs on whatever thread delivers the callback; notifyAll rather than notify, since several
     * threads may wait in await for different names.
     */
    private synchronized void record(Object... call) {
        StringBuilder line = new StringBuilder(user + ": " + call[0]);
        for (int i = 1; i < call.length; i++) {
            // A space precedes the first argument and commas the rest, e.g. "u1:
            // onStreamUnPublishError stream 3 of u2, failed".
            line.append(i == 1 ? " " : ", ").append(describe(call[i]));
        }
        System.out.println(line);
        calls.add(call);
        notifyAll();
    }

    private static String describe(Object arg) {
        if (arg instanceof MilatroStream) {
            return "stream " + ((MilatroStream) arg).getId() + " of " + ((MilatroStream) arg).getUserId();
        }
        if (arg instanceof MilatroRoom) {
            return "room " + ((MilatroRoom) arg).name;
        }
        if (arg instanceof MilatroStream.MilatroStreamStats) {
            return ((MilatroStream.MilatroStreamStats) arg).bytesReceived + " bytes received";
        }
        // Any other argument, null included, goes through String.valueOf.
        return String.valueOf(arg);
    }

    // Takes the first call of that name, waiting up to ten seconds for it.
    public synchronized Object[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    // Removing inside the for-each raises no ConcurrentModificationException,
                    // because the method returns before the iterator advances.
                    calls.remove(call);
                    return call;
                }
            }
            // Recomputed each round because wait also returns when an unrelated call arrives:
            // woken 3 s in by another callback, the next wait lasts about 7 s.
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError(user + " heard no " + name);
            }
            wait(left);
        }
    }

    public void onRoomConnected(MilatroRoom room) { record("onRoomConnected", room); }
    public void onRoomDisconnected(MilatroRoom room) { record("onRoomDisconnected", room); }
    public void onStreamAdded(MilatroStream stream) { record("onStreamAdded", stream); }
    public void onStreamRemoved(MilatroStream stream) { record("onStreamRemoved", stream); }
    public void onStreamPublishError(MilatroStream stream, MilatroError error, boolean active) { record("onStreamPublishError", stream, error.getMessage(), active); }
    public void onStreamSubscribeError(MilatroStream stream, MilatroError error, boolean active) { record("onStreamSubscribeError", stream, error.getMessage(), active); }
    public void onStreamUnPublished(MilatroStream stream) { record("onStreamUnPublished", stream); }
    public void onStreamUnPublishError(MilatroStream stream, MilatroError error) { record("onStreamUnPublishError", stream, error.getMessage()); }
    public void onStreamUnSubscribed(MilatroStream stream) { record("onStreamUnSubscribed", stream); }
    public void onStreamUnSubscribeError(MilatroStream stream, MilatroError error) { record("onStreamUnSubscribeError", stream, error.getMessage()); }
    public void onStreamMediaAvailable(MilatroStream stream) { record("onStreamMediaAvailable", stream); }
    public void onCallStats(MilatroStream.MilatroStreamStats stats) { record("onCallStats", stats); }
}
