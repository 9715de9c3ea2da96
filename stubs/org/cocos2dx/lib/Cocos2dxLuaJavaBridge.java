// Stand-in for the Cocos2d-x engine's Lua bridge (the engine is an outside host): there is no Lua state,
// so each call is logged under the tag "Lua" to show what reached Lua.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	private static final String TAG = "Lua";

	public static void retainLuaFunction(int luaFunctionId) {
		Log.i(TAG, "retain " + luaFunctionId);
	}

	public static void releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "release " + luaFunctionId);
	}

	public static void callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "call " + luaFunctionId + " with " + value);
	}
}
