// Stand-in for the Cocos2d-x engine's helper (the engine is an outside host). It has no GL thread, so
// runOnGLThread runs the task at once; terminateProcess finishes the activity instead of killing the process.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Cocos2dxHelper {
	private static final String TAG = "Cocos2dxHelper";
	// The values that Lua stores are kept here.
	private static final String PREFS = "engine_values";
	private static Activity sActivity = null;
	public static AlarmManager _am = null;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}

	public static void runOnGLThread(Runnable task) {
		task.run();
	}

	public static void end() {
		Log.i(TAG, "end");
	}

	public static void terminateProcess() {
		sActivity.finish();
	}

	private static SharedPreferences values() {
		return sActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static int getIntegerForKey(String key, int defaultValue) {
		return values().getInt(key, defaultValue);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return values().getString(key, defaultValue);
	}
}
