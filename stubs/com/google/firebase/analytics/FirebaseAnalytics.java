// Stand-in for Firebase Analytics' FirebaseAnalytics: an analytics service whose only record is a
// debug log line (tag "FirebaseAnalytics") for each call.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Logs "logEvent: <name> {key=value, ...}" (keys sorted). */
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder("logEvent: ").append(name).append(' ');
        if (params == null) {
            text.append("null");
        } else {
            text.append('{');
            String separator = "";
            for (String key : new TreeSet<>(params.keySet())) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
            text.append('}');
        }
        Log.d(TAG, text.toString());
    }

    /** Logs "setUserId: <id>". */
    public void setUserId(String id) {
        Log.d(TAG, "setUserId: " + id);
    }
}
