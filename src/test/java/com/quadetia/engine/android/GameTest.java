package com.quadetia.engine.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quadetia.engine.android.pay.CarrierCharge;
import com.umeng.fb.ConversationActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The jobs of shared/JOBS.md, run as Android and the Lua side run them, then the rules they rest on.
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<AppActivity> game;
	private AppActivity activity;

	@Before
	public void startGame() {
		AndroidNativeAdapter.isBaseDialogShow = false;
		AndroidNativeAdapter.isCustomDialogShow = false;
		CarrierCharge.answer = CarrierCharge.UNPAID;
		game = Robolectric.buildActivity(AppActivity.class).setup();
		activity = game.get();
	}

	// What reached Lua through the engine's bridge.
	private static List<String> lua() {
		return ShadowLog.getLogsForTag("Lua").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private void storeAlarmData(String data, int closeAlarm) {
		activity.getSharedPreferences("engine_values", 0).edit().putString("alarmData", data)
				.putInt("closeAlarm", closeAlarm).commit();
	}

	private static String minutesAgo(int minutes) {
		return String.valueOf(System.currentTimeMillis() / 1000 - minutes * 60);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf(Cocos2dxHelper._am);
	}

	// Sets the default zone so that the clock reads the given hour now.
	private static void atHour(int hour) {
		int now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(hour - now + 12, 24) - 12)));
	}

	private Notification deliverAlarmAt(int hour, Intent intent) {
		atHour(hour);
		new AlarmReceiver().onReceive(activity, intent);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(10086);
	}

	private TelephonyManager phone() {
		return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// 1
	@Test
	public void startTheGame() {
		assertTrue(activity instanceof Cocos2dxActivity);
		assertEquals(activity, Cocos2dxHelper.getActivity());
		assertEquals(activity.getSystemService(Context.ALARM_SERVICE), Cocos2dxHelper._am);
		assertTrue(Cocos2dxActivity._charge instanceof CarrierCharge);
	}

	// 2
	@Test
	public void keysAndPauseReachLua() {
		AndroidNativeAdapter.setBackKeyFun(3);
		AndroidNativeAdapter.setMenuKeyFun(4);
		AndroidNativeAdapter.setGamePause(5);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		game.pause();
		assertEquals(List.of("call 3 with ", "call 4 with ", "call 5 with "), lua());
		AndroidNativeAdapter.setBackKeyFun(0);
		AndroidNativeAdapter.setGamePause(0);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, lua().size());
	}

	// 3
	@Test
	public void energyReminder() {
		storeAlarmData("5|2|" + minutesAgo(10), 0);
		AndroidNativeAdapter.setAlarm();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(System.currentTimeMillis() + 80 * 60 * 1000, alarm.triggerAtTime, 3000);
		Notification notice = deliverAlarmAt(12, shadowOf(alarm.operation).getSavedIntent());
		assertEquals(activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName()), notice.icon);
		assertEquals(AppActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	// 4
	@Test
	public void exitWithConfirmation() {
		storeAlarmData("5|2|" + minutesAgo(10), 0);
		AndroidNativeAdapter.showExitDialog(1);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		AndroidNativeAdapter.showExitConfirmDialog();
		assertEquals("确认退出游戏吗?", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	// 6
	@Test
	public void pay() {
		AndroidNativeAdapter.buy("gold", 1, 2, 3);
		CarrierCharge.answer = CarrierCharge.PAID;
		AndroidNativeAdapter.buy("gems", 1, 2, 3);
		CarrierCharge.answer = CarrierCharge.CANCELLED;
		AndroidNativeAdapter.buy("coins", 1, 2, 3);
		assertEquals(List.of("retain 1", "call 2 with gold", "retain 1", "call 1 with gems", "release 1", "retain 1",
				"call 3 with coins"), lua());
	}

	// 7
	@Test
	public void paymentUserData() {
		AndroidNativeAdapter.addUserDataForInteger("level", 7);
		AndroidNativeAdapter.addUserDataForString("item", "gold");
		AndroidNativeAdapter.buy("gold", 1, 2, 3);
		assertEquals(7, Cocos2dxActivity._charge.getUserData().getInt("level"));
		assertEquals("gold", Cocos2dxActivity._charge.getUserData().getString("item"));
	}

	// 8
	@Test
	public void thirdPartyFunction() {
		AndroidNativeAdapter.thirdFunction(9);
		assertEquals("thirdPartFunction 9", ShadowLog.getLogsForTag("CarrierCharge").get(0).msg);
	}

	// 10
	@Test
	public void infoDialog() {
		AndroidNativeAdapter.showBaseDialog("hello", null);
		AlertDialog shown = dialog();
		assertEquals("hello", message(shown));
		assertEquals("信息", shadowOf(shown).getTitle());
		assertEquals("确定", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	// 11
	@Test
	public void confirmDialog() {
		AndroidNativeAdapter.showCustomDialog("sure?", "title", 8);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		AndroidNativeAdapter.showCustomDialog("sure?", "title", 8);
		assertEquals("取消", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("call 8 with 0", "call 8 with 1"), lua());
	}

	// 12
	@Test
	public void toast() throws InterruptedException {
		Thread glThread = new Thread(() -> AndroidNativeAdapter.__showToast("hi"));
		glThread.start();
		glThread.join();
		idle();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
	}

	// 18
	@Test
	public void feedback() {
		AndroidNativeAdapter.startFeedback();
		assertEquals(ConversationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	// 19
	@Test
	public void version() {
		AndroidNativeAdapter.setVersion(0);
		AndroidNativeAdapter.setVersion(6);
		assertEquals(List.of("call 6 with 1.0"), lua());
	}

	// 20
	@Test
	public void deviceFacts() {
		shadowOf(phone()).setSubscriberId("460030123456789");
		shadowOf(phone()).setLine1Number("13800000000");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("CTCC", AndroidNativeAdapter.getProviderName());
		assertEquals("13800000000", AndroidNativeAdapter.getSIMLineNumber());
		assertEquals(android.os.Build.PRODUCT + "/" + android.os.Build.VERSION.RELEASE, AndroidNativeAdapter.getModel());
		assertEquals(Locale.getDefault().toString(), AndroidNativeAdapter.getLocale());
		assertTrue(AndroidNativeAdapter.hasSdcard());
	}

	// 23
	@Test
	public void log() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		AndroidNativeAdapter.luaLog("from lua");
		System.setOut(out);
		assertEquals("from lua", printed.toString().trim());
	}

	// The alarm's time: a refill due more than 30 minutes ago counts as due now.
	@Test
	public void alarmTimeWhenARefillIsOverdue() {
		storeAlarmData("5|2|" + minutesAgo(40), 0);
		AndroidNativeAdapter.setAlarm();
		assertEquals(System.currentTimeMillis() + 60 * 60 * 1000, alarms().getNextScheduledAlarm().triggerAtTime, 3000);
	}

	@Test
	public void alarmCancelledWhenLivesAreFullAndNoneWhenTurnedOff() {
		storeAlarmData("5|2|" + minutesAgo(10), 0);
		AndroidNativeAdapter.setAlarm();
		storeAlarmData("5|5|" + minutesAgo(10), 0);
		AndroidNativeAdapter.setAlarm();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		storeAlarmData("5|2|" + minutesAgo(10), 1);
		AndroidNativeAdapter.setAlarm();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void providerFromImsiPrefix() {
		String[][] cases = { { "460001234567890", "MM" }, { "460021234567890", "MM" }, { "460011234567890", "CUCC" },
				{ "460031234567890", "CTCC" }, { "310260000000000", "MM" }, { null, "MM" } };
		for (String[] c : cases) {
			shadowOf(phone()).setSubscriberId(c[0]);
			assertEquals(c[0], c[1], AndroidNativeAdapter.getProviderName());
		}
	}

	@Test
	public void noticeOnlyFromNineToTwentyTwo() {
		Intent alarm = new Intent(activity, AlarmReceiver.class);
		assertNull(deliverAlarmAt(8, alarm));
		assertNull(deliverAlarmAt(22, alarm));
		assertNotNull(deliverAlarmAt(9, alarm));
		assertNotNull(deliverAlarmAt(21, alarm));
	}

	@Test
	public void dialogsAreDroppedWhileOneIsUpAndOnlyTheirButtonsCloseThem() {
		AndroidNativeAdapter.showBaseDialog("first", "title");
		dialog().onBackPressed();
		idle();
		AndroidNativeAdapter.showBaseDialog("second", "title");
		assertEquals("first", message(dialog()));
		assertTrue(dialog().isShowing());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		AndroidNativeAdapter.showBaseDialog("second", "title");
		assertEquals("second", message(dialog()));
		AndroidNativeAdapter.showCustomDialog("third", " ", 2);
		AndroidNativeAdapter.showCustomDialog("fourth", " ", 2);
		assertEquals("third", message(dialog()));
		assertEquals("", shadowOf(dialog()).getTitle());
	}

	@Test
	public void confirmDialogWithoutListenerHasNoCancelAndClosesWithItsOK() {
		AndroidNativeAdapter.showCustomDialog("note", "title", 0);
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		AndroidNativeAdapter.showCustomDialog("again", "title", 0);
		assertEquals("again", message(dialog()));
	}
}
