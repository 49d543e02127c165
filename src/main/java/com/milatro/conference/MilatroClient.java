/*
 * Builds a RoomClient in its constructor, so every MilatroClient starts its own handler thread and
 * EGL context; rooms reach that client through getRoomClient.
 */
package com.milatro.conference;

import app.conference.room.RoomClient;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's user. It owns the RoomClient that serves whichever room the user connects to.
 */
public class MilatroClient {
    public final Context context;
    public final String userId;
    public final RoomClient roomClient;

    public MilatroClient(Context context, String userId) {
        this.context = context;
        this.userId = userId;
        this.roomClient = new RoomClient(this);
    }

    public String getUserId() {
        return userId;
    }

    public RoomClient getRoomClient() {
        return roomClient;
    }

    /**
     * The user's info as a published stream carries it in attributes.userInfo.
     */
    public JSONObject getUserInfo() {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }
}
