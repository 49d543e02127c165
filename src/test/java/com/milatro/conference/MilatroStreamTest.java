/*
 * Robolectric tests of how MilatroStream numbers local streams, carries a stream through its JSON
 * form and treats partial or mistyped JSON in updateFromJson.
 */
package com.milatro.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MilatroStreamTest {

    @Test
    public void localStreamsGetDistinctSequentialIds() throws Exception {
        // The id is read as the fixed prefix plus a counter, so the test starts from the counter's
        // current value instead of assuming zero; the next stream, made with the other
        // constructor, must get the next number.
        int first = Integer.parseInt(new MilatroStream(null).getId().substring("LOCAL_STREAM_ID".length()));
        assertEquals("LOCAL_STREAM_ID" + (first + 1), new MilatroStream(null, new MilatroStreamConfig()).getId());

        // Four threads make 500 streams each; 2000 distinct ids in the concurrent set show that no
        // two streams got the same number.
        Set<String> ids = ConcurrentHashMap.newKeySet();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 500; j++) {
                    ids.add(new MilatroStream(null).getId());
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(2000, ids.size());
    }

    @Test
    public void jsonCarriesTheStreamToTheFarSide() throws Exception {
        MilatroStream local = new MilatroStream(null);
        local.setUserId("alice");
        local.setUserInfo(new JSONObject().put("userId", "alice"));
        JSONObject json = local.toJson(null);
        // toJson leaves out the state, and the user id travels as attributes.name.
        assertFalse(json.has("state"));
        assertEquals("alice", json.getJSONObject("attributes").getString("name"));

        MilatroStream remote = new MilatroStream(null);
        // put returns the same JSONObject, so the remote side gets the local JSON with a
        // server-style id added.
        remote.updateFromJson(json.put("id", "7"));
        assertEquals("7", remote.getId());
        assertEquals("alice", remote.getUserId());
        assertEquals(json.getJSONObject("attributes").getLong("timestamp"), remote.getTimestamp());
    }

    @Test
    public void updateFromJsonKeepsWhatAMissingOrMistypedKeyLacks() throws Exception {
        MilatroStream stream = new MilatroStream(null);
        String id = stream.getId();
        JSONObject attributes = stream.getAttributes();
        // attributes given as a string rather than an object must leave both id and the attributes
        // object untouched.
        stream.updateFromJson(new JSONObject().put("attributes", "none"));
        assertEquals(id, stream.getId());
        assertSame(attributes, stream.getAttributes());

        stream.setUserId("alice");
        JSONObject withoutUser = new JSONObject().put("timestamp", 5);
        // An attributes object without a name replaces the old attributes and the id but leaves
        // the earlier user id in place.
        stream.updateFromJson(new JSONObject().put("id", "8").put("attributes", withoutUser));
        assertEquals("8", stream.getId());
        assertSame(withoutUser, stream.getAttributes());
        assertEquals("alice", stream.getUserId());
        assertEquals(0, stream.getTimestamp());
    }
}
