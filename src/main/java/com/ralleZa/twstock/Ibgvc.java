package com.ralleZa.twstock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The big-order screen that the feed client (app.bgvc) hands its messages to.
 */
public interface Ibgvc {
    ApplicationBanner getApp();

    void runOnUiThread(Runnable r);

    void bgclient_olderchat(JSONObject json);

    void bgclient_latestchat(JSONObject json);

    void bgclient_chat();

    void bgclient_reload(JSONArray arr);
}
