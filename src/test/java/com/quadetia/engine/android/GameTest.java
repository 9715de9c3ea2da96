/*
 * Drives AppActivity and AndroidNativeAdapter under Robolectric and checks the effects seen from
 * Android and from Lua. Every bridge call to Lua is logged under the tag "Lua", so lua() shows the
 * order of retains, calls and releases. Dialog clicks and posted work only take effect once idle()
 * runs the main looper's queue. The adapter keeps static state such as dialog guards and the
 * payment answer, and Robolectric keeps it between tests, so startGame resets it before each test
 * builds a fresh activity.
 */
package com.quadetia.engine.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.quadetia.engine.android.pay.CarrierCharge;
import com.umeng.fb.FeedbackActivity;

import java.io.*;
import java.util.*;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

// Each feature, run as Android and the Lua side run it, then the rules the features rest on.
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<AppActivity> game;
	private AppActivity activity;

	/**
	 * setup() runs create, start and resume, so onCreate has already set Cocos2dxHelper._am and
	 * the payment object before any test runs.
	 */
	@Before
	public void startGame() {
		// A guard left set by an earlier test would make every dialog in this test be dropped.
		AndroidNativeAdapter.isBaseDialogShow = false;
		AndroidNativeAdapter.isCustomDialogShow = false;
		// With UNPAID, CarrierCharge.payment calls onFailed, so a test gets a failed payment
		// unless it sets answer itself.
		CarrierCharge.answer = CarrierCharge.UNPAID;
		game = Robolectric.buildActivity(AppActivity.class).setup();
		activity = game.get();
	}

	// What reached Lua through the engine's bridge.
	private static List<String> lua() {
		// Each entry reads "retain n", "release n" or "call n with value", as the bridge logs it.
		return ShadowLog.getLogsForTag("Lua").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		// The click handler's work, such as dismissing or calling Lua, is checked only after
		// idle() has run it.
		dialog.getButton(button).performClick();
		idle();
	}

	private boolean press(int key) {
		// Returns true only when a Lua function was set for the key; otherwise the result comes
		// from the default key handling.
		return activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private void storeAlarmData(String data, int closeAlarm) {
		// Writes into the same "engine_values" file that Cocos2dxHelper reads. commit writes at
		// once, so the next setAlarm sees the new values.
		activity.getSharedPreferences("engine_values", Context.MODE_PRIVATE).edit().putString("alarmData", data)
				.putInt("closeAlarm", closeAlarm).commit();
	}

	private static String minutesAgo(int minutes) {
		// Gives epoch seconds, not milliseconds. For example, 10 minutes gives now/1000 − 600.
		return String.valueOf(System.currentTimeMillis() / 1000 - minutes * 60);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf(Cocos2dxHelper._am);
	}

	// Sets the default zone so that the clock reads the given hour now.
	private static void atHour(int hour) {
		// Worked example: if UTC reads 3 and the wanted hour is 12, then 12 − 3 + 12 = 21,
		// floorMod gives 21, and 21 − 12 = 9, so the zone is GMT+9. If UTC reads 20 and the wanted
		// hour is 9, then 9 − 20 + 12 = 1, so the zone is GMT−11. The offset always falls in −12
		// to +11.
		int now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(hour - now + 12, 24) - 12)));
	}

	private Notification deliverAlarmAt(int hour, Intent intent) {
		atHour(hour);
		new AlarmReceiver().onReceive(activity, intent);
		return notice();
	}

	private Notification notice() {
		// Reads the notification posted under id 10086. It stays readable after a later delivery
		// posts nothing.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10086);
	}

	private TelephonyManager phone() {
		return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Test
	public void startTheGame() {
		assertTrue(activity instanceof Cocos2dxActivity);
		assertEquals(activity, Cocos2dxHelper.getActivity());
		assertEquals(activity.getSystemService(Context.ALARM_SERVICE), Cocos2dxHelper._am);
		assertTrue(Cocos2dxActivity._charge instanceof CarrierCharge);
	}

	@Test
	public void keysAndPauseReachLua() {
		AndroidNativeAdapter.setBackKeyFun(3);
		AndroidNativeAdapter.setMenuKeyFun(4);
		AndroidNativeAdapter.setGamePause(5);
		// Each key sends an empty string to Lua, hence "call 3 with " with a trailing space.
		assertTrue(press(KeyEvent.KEYCODE_BACK));
		assertTrue(press(KeyEvent.KEYCODE_MENU));
		// pause() drives onPause, which sends the pause function (5) to Lua.
		game.pause();
		assertEquals(List.of("call 3 with ", "call 4 with ", "call 5 with "), lua());
		AndroidNativeAdapter.setBackKeyFun(0);
		AndroidNativeAdapter.setGamePause(0);
		// With the back function set to 0, callLua returns false and no call is logged, so the
		// count stays at 3.
		press(KeyEvent.KEYCODE_BACK);
		assertEquals(3, lua().size());
	}

	@Test
	public void energyReminder() {
		// With the stored time 10 minutes back, the test expects the alarm about 80 minutes from
		// now, within 3000 ms.
		storeAlarmData("5|2|" + minutesAgo(10), 0);
		AndroidNativeAdapter.setAlarm();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(System.currentTimeMillis() + 80 * 60 * 1000, alarm.triggerAtTime, 3000);
		// Hour 12 lies inside the window in which a notification is posted.
		atHour(12);
		alarms().fireAlarm(alarm);
		idle();
		assertEquals(R.drawable.icon, notice().icon);
		assertEquals(AppActivity.class.getName(), shadowOf(notice().contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void exitWithConfirmation() {
		storeAlarmData("5|2|" + minutesAgo(10), 0);
		AndroidNativeAdapter.showExitDialog(1);
		// Cancel keeps the activity alive and schedules no alarm. Only the confirmed exit leaves
		// one alarm set.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		AndroidNativeAdapter.showExitConfirmDialog();
		assertEquals("确认退出游戏吗?", message(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void exitAtOnce() {
		storeAlarmData("5|2|" + minutesAgo(10), 0);
		AndroidNativeAdapter.exit();
		assertTrue(activity.isFinishing());
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void pay() {
		// Expected mapping: a failed payment calls the third argument's neighbour id 2, a success
		// calls id 1, and a cancel calls id 3. Each buy is wrapped in "retain 1" and "release 1".
		AndroidNativeAdapter.buy("gold", 1, 2, 3);
		CarrierCharge.answer = CarrierCharge.PAID;
		AndroidNativeAdapter.buy("gems", 1, 2, 3);
		CarrierCharge.answer = CarrierCharge.CANCELLED;
		AndroidNativeAdapter.buy("coins", 1, 2, 3);
		assertEquals(List.of("retain 1", "call 2 with gold", "release 1", "retain 1", "call 1 with gems", "release 1",
				"retain 1", "call 3 with coins", "release 1"), lua());
	}

	@Test
	public void paymentUserData() {
		AndroidNativeAdapter.addUserDataForInteger("level", 7);
		AndroidNativeAdapter.addUserDataForString("item", "gold");
		AndroidNativeAdapter.buy("gold", 1, 2, 3);
		// The user data given through the adapter is still on the shared payment object after buy
		// runs.
		assertEquals(7, Cocos2dxActivity._charge.getUserData().getInt("level"));
		assertEquals("gold", Cocos2dxActivity._charge.getUserData().getString("item"));
	}

	@Test
	public void thirdPartyFunction() {
		AndroidNativeAdapter.thirdFunction(9);
		assertEquals("thirdPartFunction 9", ShadowLog.getLogsForTag("CarrierCharge").get(0).msg);
	}

	@Test
	public void alertWithButtons() {
		AndroidNativeAdapter.showAlert("title", "text", new String[] { "a", "b", "c" }, 4);
		assertEquals("title", shadowOf(dialog()).getTitle());
		assertEquals("text", message(dialog()));
		assertEquals("c", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		// The neutral button carries the third label and reports index 2. The positive button
		// reports 0.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		AndroidNativeAdapter.showAlert("title", "text", new String[] { "a", "b", "c" }, 4);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("call 4 with 2", "call 4 with 0"), lua());
	}

	@Test
	public void infoDialog() {
		AndroidNativeAdapter.showBaseDialog("hello", null);
		AlertDialog shown = dialog();
		assertEquals("hello", message(shown));
		assertEquals("信息", shadowOf(shown).getTitle());
		assertEquals("确定", shown.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void confirmDialog() {
		AndroidNativeAdapter.showCustomDialog("sure?", "title", 8);
		// The positive button reports 0 and the negative button reports 1, both to the same
		// function 8.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		AndroidNativeAdapter.showCustomDialog("sure?", "title", 8);
		assertEquals("取消", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("call 8 with 0", "call 8 with 1"), lua());
	}

	@Test
	public void toast() throws InterruptedException {
		// The call comes from a thread other than the main one. The toast only shows after idle()
		// runs what it posted to the main looper.
		Thread glThread = new Thread(() -> AndroidNativeAdapter.__showToast("hi"));
		glThread.start();
		glThread.join();
		idle();
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void busySpinner() {
		AndroidNativeAdapter.setActivityIndicator(true);
		ProgressDialog spinner = AndroidNativeAdapter.mPd;
		assertTrue(spinner.isShowing());
		// The same ProgressDialog held in mPd is hidden, not replaced.
		AndroidNativeAdapter.setActivityIndicator(false);
		assertFalse(spinner.isShowing());
	}

	@Test
	public void openALink() {
		AndroidNativeAdapter.openURL("http://localhost/news");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://localhost/news", opened.getDataString());
	}

	@Test
	public void webPopup() {
		AndroidNativeAdapter.showWebPopup("http://localhost/help", "帮助");
		assertEquals("帮助", shadowOf(dialog()).getTitle());
		WebView page = (WebView) shadowOf(dialog()).getView();
		assertEquals("http://localhost/help", shadowOf(page).getLastLoadedUrl());
		// The page is loaded in a WebView set as the dialog's view, using the adapter's own
		// client.
		assertTrue(page.getWebViewClient() instanceof AndroidNativeAdapter.myWebClient);
	}

	@Test
	public void sendAText() {
		AndroidNativeAdapter.sendSMS("10086", "hello");
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sent.getDestinationAddress());
		assertEquals("hello", sent.getText());
	}

	@Test
	public void playAVideo() {
		AndroidNativeAdapter.playVideo("/sdcard/intro.mp4", true, 5);
		ViewGroup content = activity.findViewById(android.R.id.content);
		VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
		assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
		// On completion the view is removed from its parent and Lua function 5 is called with an
		// empty string.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertNull(video.getParent());
		assertEquals(List.of("call 5 with "), lua());
	}

	@Test
	public void feedback() {
		AndroidNativeAdapter.startFeedback();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void version() {
		// Id 0 makes no Lua call. Only id 6 receives the version string.
		AndroidNativeAdapter.setVersion(0);
		AndroidNativeAdapter.setVersion(6);
		assertEquals(List.of("call 6 with 1.0"), lua());
	}

	@Test
	public void deviceFacts() {
		// The IMSI starts with 46003, which getProviderName maps to CTCC.
		shadowOf(phone()).setSubscriberId("460030123456789");
		shadowOf(phone()).setLine1Number("13800000000");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals("CTCC", AndroidNativeAdapter.getProviderName());
		assertEquals("13800000000", AndroidNativeAdapter.getSIMLineNumber());
		// The model is expected as PRODUCT and RELEASE joined by "/".
		assertEquals(android.os.Build.PRODUCT + "/" + android.os.Build.VERSION.RELEASE, AndroidNativeAdapter.getModel());
		assertEquals(Locale.getDefault().toString(), AndroidNativeAdapter.getLocale());
		assertTrue(AndroidNativeAdapter.hasSdcard());
	}

	@Test
	public void filePath() {
		// Without mounted storage the path goes under the app's files directory, and the parent
		// directory is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File file = new File(AndroidNativeAdapter.pathForFile("save.dat"));
		assertEquals(new File(activity.getFilesDir(), ".LuckyCandy/save.dat"), file);
		assertTrue(file.getParentFile().isDirectory());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".LuckyCandy/save.dat").getPath(),
				AndroidNativeAdapter.pathForFile("save.dat"));
	}

	@Test
	public void deviceId() {
		String id = AndroidNativeAdapter.getUUID();
		// A string that round-trips through UUID.fromString is in canonical form. The second call
		// must return the same id.
		assertEquals(UUID.fromString(id).toString(), id);
		assertEquals(id, AndroidNativeAdapter.getUUID());
	}

	@Test
	public void log() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		AndroidNativeAdapter.luaLog("from lua");
		// System.out is restored before the assert, so a failure does not leave stdout redirected
		// for later tests.
		System.setOut(out);
		assertEquals("from lua", printed.toString().trim());
	}

	// The alarm's time: a refill due more than 30 minutes ago counts as due now.
	@Test
	public void alarmTimeWhenARefillIsOverdue() {
		// A refill due 40 minutes ago counts as due now, so the expected trigger is 60 minutes
		// ahead instead of 80 − 30 = 50.
		storeAlarmData("5|2|" + minutesAgo(40), 0);
		AndroidNativeAdapter.setAlarm();
		assertEquals(System.currentTimeMillis() + 60 * 60 * 1000, alarms().getNextScheduledAlarm().triggerAtTime, 3000);
	}

	@Test
	public void alarmCancelledWhenLivesAreFullAndNoneWhenTurnedOff() {
		storeAlarmData("5|2|" + minutesAgo(10), 0);
		AndroidNativeAdapter.setAlarm();
		// When the middle field equals the first, the earlier alarm is cancelled. A closeAlarm of
		// 1 keeps any alarm from being set.
		storeAlarmData("5|5|" + minutesAgo(10), 0);
		AndroidNativeAdapter.setAlarm();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		storeAlarmData("5|2|" + minutesAgo(10), 1);
		AndroidNativeAdapter.setAlarm();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void providerFromImsiPrefix() {
		// Prefixes 46000 and 46002 give MM, 46001 gives CUCC, and 46003 gives CTCC. Any other
		// IMSI, or a null one, falls back to MM.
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
		// The null checks must come first: once hour 9 posts a notification, notice() keeps
		// returning it, so later null checks could not fail.
		assertNull(deliverAlarmAt(8, alarm));
		assertNull(deliverAlarmAt(22, alarm));
		assertNotNull(deliverAlarmAt(9, alarm));
		assertNotNull(deliverAlarmAt(21, alarm));
	}

	@Test
	public void dialogsAreDroppedWhileOneIsUpAndOnlyTheirButtonsCloseThem() {
		AndroidNativeAdapter.showBaseDialog("first", "title");
		// The back key does not close the dialog, so "second" is dropped while "first" is still
		// up.
		dialog().onBackPressed();
		idle();
		AndroidNativeAdapter.showBaseDialog("second", "title");
		assertEquals("first", message(dialog()));
		assertTrue(dialog().isShowing());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		AndroidNativeAdapter.showBaseDialog("second", "title");
		assertEquals("second", message(dialog()));
		// A blank title shows as an empty one. "fourth" is dropped because "third" is still up.
		AndroidNativeAdapter.showCustomDialog("third", " ", 2);
		AndroidNativeAdapter.showCustomDialog("fourth", " ", 2);
		assertEquals("third", message(dialog()));
		assertEquals("", shadowOf(dialog()).getTitle());
	}

	@Test
	public void confirmDialogWithoutListenerHasNoCancelAndClosesWithItsOK() {
		AndroidNativeAdapter.showCustomDialog("note", "title", 0);
		// With listener 0 the cancel button is hidden, and OK alone closes the dialog and clears
		// the guard, so "again" can show.
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		AndroidNativeAdapter.showCustomDialog("again", "title", 0);
		assertEquals("again", message(dialog()));
	}
}
