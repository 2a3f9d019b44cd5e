/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId). There is no
 * Firebase backend here: the push token is made on the device once (random), kept in the app's
 * preferences, and handed back through a completed Play services Task as Firebase would.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences store = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("token", token).commit();
        }
        final String result = token;
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return result;
            }
        });
    }
}
