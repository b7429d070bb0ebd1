/*
 * Keeps app-wide state and helpers in static members. initialize reads the base URL string
 * resource from an activity into a static field, and getBaseUrl returns it, so it returns null
 * until initialize has run. The log methods write to Logcat under one tag, and logEvent hands a
 * parameter map to Firebase Analytics.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import info.zenberex.fwe.buradomi.R;

import java.util.Map;

public class AppHelper {

	private static final String TAG = "AppHelper";

	// ベースURL (initialize前はnull)
	private static String baseUrl = null;

	public static void initialize(Activity activity) {
		baseUrl = activity.getString(R.string.base_url);
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}

	public static void logError(String message) {
		Log.e(TAG, message);
	}

	public static void logEvent(Context context, String event, Map<String, Object> params) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// String.valueOf turns every value into text, so an Integer 3 is sent as "3" and a
			// null value as "null"; params itself must not be null.
			bundle.putString(param.getKey(), String.valueOf(param.getValue()));
		}
		FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
	}

	public static void onAppStart(Activity activity) {
		logInfo("app start: " + activity.getClass().getSimpleName());
	}
}
