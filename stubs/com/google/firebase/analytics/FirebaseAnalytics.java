// Stand-in for Firebase Analytics, a cloud service this machine lacks: logEvent writes the event to
// logcat and remembers the last event's name and params, which tests can read; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private String lastEventName;
    private Bundle lastEventParams;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent: " + name + " " + params);
        lastEventName = name;
        lastEventParams = params;
    }

    /**
     * Firebase Analytics has no such getter; only this stub keeps the last event.
     */
    public String getLastEventName() {
        return lastEventName;
    }

    public Bundle getLastEventParams() {
        return lastEventParams;
    }
}
