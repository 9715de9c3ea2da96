/*
 * Posts a vibrating notification that clears itself when tapped, but only when the broadcast
 * arrives between 9:00 and 21:59. Tapping the notification opens AppActivity in a new task.
 */
package com.quadetia.engine.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Both bounds are strict, so hours 9 through 21 pass; at 8:59 the hour is 8 and
			// nothing is posted.
			if (hour < 22 && hour > 8) {
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Resources res = context.getResources();
				// The icon is looked up by name at runtime; getIdentifier returns 0 when no
				// drawable named "icon" exists.
				int resIcon = res.getIdentifier("icon", "drawable",
						context.getPackageName());
				Notification notification = new Notification(resIcon,
						"Service started", System.currentTimeMillis());
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				// The pattern alternates off and on times in milliseconds: wait 0, vibrate 100,
				// pause 200, vibrate 300.
				notification.vibrate = new long[] { 0, 100, 200, 300 };
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, new Intent(context, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
						0);
				notification
						.setLatestEventInfo(context, "水果爆破", "亲，您的能量满了，开始新一轮挑战吧", contentIntent);
				// The fixed id means a new notification replaces one still showing.
				nm.notify(10086, notification);
			}
		} catch (Exception ex) {
			// Any failure is only printed, so the receiver never throws.
			ex.printStackTrace();
		}
	}
}
