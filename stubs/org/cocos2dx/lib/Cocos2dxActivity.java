// Stand-in for the Cocos2d-x engine's activity (the engine is an outside host): it holds the payment and
// hands itself to Cocos2dxHelper; it draws nothing.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

import com.quadetia.engine.android.pay.ChargeBase;

public class Cocos2dxActivity extends Activity {
	public static ChargeBase _charge = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
	}
}
