// Stand-in for the carriers' billing (an outside service): no payment goes through, so each one fails
// unless a test sets answer to PAID or CANCELLED.
package com.quadetia.engine.android.pay;

import android.util.Log;

public class CarrierCharge extends ChargeBase {
	private static final String TAG = "CarrierCharge";
	public static final int UNPAID = 0, PAID = 1, CANCELLED = 2;
	public static int answer = UNPAID;

	@Override
	public void payment(String info, ChargeListener listener) {
		Log.i(TAG, "payment " + info + " " + getUserData());
		if (answer == PAID) {
			listener.onSuccess(info);
		} else if (answer == CANCELLED) {
			listener.onCancel(info);
		} else {
			listener.onFailed(info);
		}
	}

	@Override
	public void thirdPartFunction(int num) {
		Log.i(TAG, "thirdPartFunction " + num);
	}
}
