// Stand-in for the Flurry analytics SDK (the registry serves only 12.x, which lacks these calls; an
// outside service): it logs what it is given and keeps the events of this run.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<String> events = new ArrayList<String>();
    private static boolean logEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session start " + apiKey);
    }

    public static void onEndSession(Context context) {
        log("session end");
    }

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    /**
     * Only logs and keeps the name; the real agent sends the event to Flurry.
     */
    public static synchronized void logEvent(String event, Map<String, String> params) {
        events.add(event);
        log("event " + event + (params == null ? "" : " " + params));
    }

    public static void endTimedEvent(String event) {
        log("end timed event " + event);
    }

    public static void setLocation(float latitude, float longitude) {
        log("location " + latitude + "," + longitude);
    }

    /**
     * No such call in the real agent; gives a copy.
     */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(events);
    }

    private static void log(String text) {
        if (logEnabled)
            Log.i(TAG, text);
    }
}
