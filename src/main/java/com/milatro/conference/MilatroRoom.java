/*
 * Names a room on a signaling server and forwards each call as a task to its client's RoomClient
 * handler. Because Handler.post queues tasks in order on one thread, calls made one after another
 * run in that order, such as connect then publish. Several rooms built on the same MilatroClient
 * share that one RoomClient and thread.
 */
package com.milatro.conference;

import app.conference.room.ConnectRoomTask;
import app.conference.room.DisconnectTask;
import app.conference.room.PublishStreamTask;
import app.conference.room.ReleaseResourcesTask;
import app.conference.room.RoomClient;
import app.conference.room.SubscribeStreamTask;
import app.conference.room.UnpublishStreamTask;
import app.conference.room.UnsubscribeStreamTask;

import com.milatro.listener.MilatroRoomListener;

/**
 * A room on the signaling server. Each call posts its task on the client's handler; the results
 * reach the listener.
 */
public class MilatroRoom {
    public final MilatroClient client;
    public final String serverUrl;
    public final String name;
    public final MilatroRoomListener listener;
    /**
     * Set true by RoomClient's connect event handler.
     */
    public boolean connected;

    public MilatroRoom(MilatroClient client, String serverUrl, String name, MilatroRoomListener listener) {
        this.client = client;
        this.serverUrl = serverUrl;
        this.name = name;
        this.listener = listener;
    }

    public RoomClient getRoomClient() {
        return client.getRoomClient();
    }

    public MilatroRoomListener getListener() {
        return listener;
    }

    /**
     * The address that RoomClient.connect opens: the server's address with the room's name.
     */
    public String getConnectUrl() {
        // Example: serverUrl S and name demo give S?room=demo; the name is appended without
        // encoding.
        return serverUrl + "?room=" + name;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void connect() {
        post(new ConnectRoomTask(getRoomClient(), this));
    }

    public void publish(MilatroStream stream) {
        // The room is set on the stream before posting, so the task sees it even though it runs
        // later.
        stream.setRoom(this);
        post(new PublishStreamTask(getRoomClient(), stream));
    }

    public void subscribe(MilatroStream stream) {
        post(new SubscribeStreamTask(getRoomClient(), stream));
    }

    public void unpublish(MilatroStream stream) {
        post(new UnpublishStreamTask(getRoomClient(), stream));
    }

    public void unsubscribe(MilatroStream stream) {
        post(new UnsubscribeStreamTask(getRoomClient(), stream));
    }

    public void disconnect() {
        post(new DisconnectTask(getRoomClient()));
    }

    /**
     * ConferenceTest checks that true keeps the shared factory while false frees it and reports
     * onRoomDisconnected.
     */
    public void release(boolean keepRoom) {
        post(new ReleaseResourcesTask(getRoomClient(), keepRoom));
    }

    private void post(Runnable task) {
        getRoomClient().handler.post(task);
    }
}
