/*
 * Static wrappers around FlurryAgent for session and event logging.
 */
package web.fulltank.comm.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import web.fulltank.comm.R;

public class Analytics {

	/**
	 * Starts the session with the production key when the flurry_inProduction string equals true
	 * ignoring case, and with the development key for any other value.
	 */
	public static void startSession(Context context) {
		FlurryAgent.logEvent("StartAppTimedEvent");
		// setup application key depending on inProduction setting
		String production = context.getString(R.string.flurry_inProduction);
		if (production != null && production.equalsIgnoreCase("true")) {
			FlurryAgent.onStartSession(context, context.getString(R.string.flurry_productionAppKey));
		} else {
			FlurryAgent.onStartSession(context, context.getString(R.string.flurry_developmentAppKey));
		}
	}

	/**
	 * Ends the timed event opened by startSession before closing the session, so the two calls are
	 * meant to be paired.
	 */
	public static void endSession(Context context) {
		FlurryAgent.endTimedEvent("StartAppTimedEvent");
		FlurryAgent.onEndSession(context);
	}

	public static void logEvent(String action) {
		FlurryAgent.logEvent(action);
	}

	public static void logEventWithParams(String action, Map<String, String> params) {
		FlurryAgent.logEvent(action, params);
	}

	public static void logEventWithParam(String action, String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		FlurryAgent.logEvent(action, params);
	}
	
}
