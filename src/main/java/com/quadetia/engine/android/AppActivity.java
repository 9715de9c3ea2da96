package com.quadetia.engine.android;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.quadetia.engine.android.pay.CarrierCharge;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

// The game's start: the engine's activity, with the alarm service, the payment and the keys that Lua asked for.
public class AppActivity extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper._am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		_charge = new CarrierCharge();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int func = keyCode == KeyEvent.KEYCODE_BACK ? AndroidNativeAdapter.mbackKeyFun
				: keyCode == KeyEvent.KEYCODE_MENU ? AndroidNativeAdapter.mMenuKeyFun : 0;
		// Without a Lua function the key does what Android does with it.
		return callLua(func) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		callLua(AndroidNativeAdapter.mGamePause);
	}

	private static boolean callLua(final int func) {
		if (func <= 0) {
			return false;
		}
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, "");
			}
		});
		return true;
	}
}
