/*
 * Checks that a ChatProfile holding a list of ChatQueue objects survives Java serialization:
 * written to an in-memory stream and read back, its id, agent count and queue count must match.
 */
package com.milatro.messaging;

import static org.junit.Assert.assertEquals;

import app.conference.chat.ChatQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChatProfileTest {

    @Test
    public void profileWithQueuesSurvivesSerialization() throws Exception {
        ChatProfile profile = new ChatProfile();
        profile.setId("p1");
        profile.setNumberOfAgents(3);
        List<ChatQueue> queues = new ArrayList<>();
        // The queue inside the list must itself be serializable, or writeObject throws
        // NotSerializableException.
        queues.add(new ChatQueue());
        profile.setQueues(queues);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes and so flushes the stream before its bytes are read back.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(profile);
        }
        ChatProfile copy = (ChatProfile) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("p1", copy.getId());
        assertEquals(3, copy.getNumberOfAgents());
        assertEquals(1, copy.getQueues().size());
    }
}
