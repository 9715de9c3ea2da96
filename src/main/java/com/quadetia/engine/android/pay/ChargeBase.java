/*
 * Keeps a bundle of user data next to an abstract payment contract. Subclasses implement payment
 * and thirdPartFunction, and report each payment through ChargeListener's success, failure or
 * cancel callback.
 */
package com.quadetia.engine.android.pay;

import android.os.Bundle;

// The game's payment: each carrier's billing extends it, and the user data goes with each payment.
public abstract class ChargeBase {

	public interface ChargeListener {
		void onSuccess(String value);

		void onFailed(String value);

		void onCancel(String value);
	}

	private Bundle userData = null;

	public Bundle getUserData() {
		return userData;
	}

	public void setUserData(Bundle bdl) {
		userData = bdl;
	}

	/**
	 * Both add methods create the bundle on first use, so their keys build up in one bundle until
	 * setUserData replaces it.
	 */
	public void addUserDataForInteger(String key, int value) {
		if (userData == null)
			userData = new Bundle();
		userData.putInt(key, value);
	}

	public void addUserDataForString(String key, String value) {
		if (userData == null)
			userData = new Bundle();
		userData.putString(key, value);
	}

	public abstract void payment(String info, ChargeListener listener);

	public abstract void thirdPartFunction(int num);
}
