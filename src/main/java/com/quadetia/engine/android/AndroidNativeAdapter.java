/*
 * Static bridge between the game's Lua scripts and Android. Lua passes callbacks as integer
 * function handles. Methods that create views hop to the UI thread with runOnUiThread, and results
 * go back to Lua through runOnGLThread so callbacks run on the game thread. Static fields hold
 * state shared across calls: key handlers, dialog-shown flags, the progress dialog and the current
 * video view. Payment and user-data calls forward to the ChargeBase held in
 * Cocos2dxActivity._charge and do nothing when it is null. exit schedules the refill alarm through
 * setAlarm before it ends the engine and the process.
 */
package com.quadetia.engine.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.VideoView;

import com.umeng.fb.FeedbackAgent;
import com.quadetia.engine.android.pay.ChargeBase;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AndroidNativeAdapter {
	

    public static final String TAG = AndroidNativeAdapter.class.getName();
    
	
	public static String sinaAccessToken = null;
	public static String tencentAccessToken = null;
	public static String tencentOpenID = null;
	/**
	 * The single progress dialog owned by setActivityIndicator; null when none is showing.
	 */
	public static ProgressDialog mPd = null;
	/**
	 * Lua function handles stored by the setters below; they stay 0 until set.
	 */
	public static int mbackKeyFun = 0;	
	public static int mMenuKeyFun = 0;
	public static int mGamePause = 0;
	
	//这里的变量表示弹框是否展示,如果还没散则不会重新出现
	public static boolean isBaseDialogShow = false;
	/**
	 * Cleared by the OK button, the cancel button or a cancel event of showCustomDialog.
	 */
	public static boolean isCustomDialogShow = false;

	public static void showAlert(final String title, final String message, final String[] buttons, final int callback)
	{
		final Activity sActivity = Cocos2dxHelper.getActivity();
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						// A callback of 0 or less means Lua asked for no result, so the click only
						// closes the dialog.
						if (callback > 0) {
							Cocos2dxHelper.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									// The positive, negative and neutral buttons are -1, -2 and -3, sent
									// as "0", "1" and "2".
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, String.valueOf(-1 - which));
								}
							});
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				// Only the first three labels are used; an empty array gives a dialog with no
				// buttons.
				if (buttons.length > 0)
					builder.setPositiveButton(buttons[0], onClick);
				if (buttons.length > 1)
					builder.setNegativeButton(buttons[1], onClick);
				if (buttons.length > 2)
					builder.setNeutralButton(buttons[2], onClick);
				builder.create().show();
			}
		});
	}

	public static String getProviderName() {
		TelephonyManager phonemgr = (TelephonyManager) Cocos2dxHelper.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// "MM" is the fallback. It is returned when no prefix matches, and also when the
		// subscriber id is null, because startsWith then throws and the catch keeps the default.
		String providersName = "MM";
		try {
			String IMSI = phonemgr.getSubscriberId();
			System.out.println(IMSI);
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				providersName = "MM";
			} else if (IMSI.startsWith("46001")) {
				providersName = "CUCC";
			} else if (IMSI.startsWith("46003")) {
				providersName = "CTCC";
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return providersName;
	}
	
	
	public static String getSIMLineNumber() {
		// The placeholder survives only if an exception is thrown; otherwise whatever
		// getLine1Number returns, null included, replaces it.
		String lineNumber = "10000000000";
		try {
			TelephonyManager phonemgr = (TelephonyManager) Cocos2dxHelper.getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			lineNumber = phonemgr.getLine1Number();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lineNumber;
	}

	public static void startFeedback() {
		FeedbackAgent agent = new FeedbackAgent(Cocos2dxHelper.getActivity());
		agent.startFeedbackActivity();
	}

	public static void openURL(final String url) {
		try {
			Cocos2dxHelper.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setActivityIndicator(final boolean show) {
		final Activity sActivity = Cocos2dxHelper.getActivity();
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissing the old dialog first keeps at most one on screen; show=false
				// therefore only hides it.
				if (mPd != null) {
					mPd.dismiss();
					mPd = null;
				}
				if (show) {
					mPd = ProgressDialog.show(sActivity, "", "");
				}
			}
		});
	}

	public static void showWebPopup(final String url, final String title) {
		final Activity sActivity = Cocos2dxHelper.getActivity();
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = new WebView(sActivity);
				// myWebClient keeps links that are followed inside this popup rather than handing
				// them to another app.
				webView.setWebViewClient(new myWebClient());
				webView.loadUrl(url);
				new AlertDialog.Builder(sActivity).setTitle(title).setView(webView)
						.setPositiveButton("确定", null).create().show();
			}
		});
	}

	public static void sendSMS(final String phoneno, final String message) {
		try {
			SmsManager.getDefault().sendTextMessage(phoneno, null, message, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean hasSdcard() {
		String status = Environment.getExternalStorageState();    
		if (status.equals(Environment.MEDIA_MOUNTED))    
		{    
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static String pathForFile(final String filename) {
		// Uses the external storage root when it is mounted, otherwise the app's private files
		// directory, and adds BASE_DIR under it. For example, pathForFile("save.dat") gives
		// <root>/.LuckyCandy/save.dat. The result of mkdirs is not checked.
		File dir = new File(hasSdcard() ? Environment.getExternalStorageDirectory()
				: Cocos2dxHelper.getActivity().getFilesDir(), BASE_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, filename).getAbsolutePath();
	}
	
	/***
	 * 
	 *  获取语言本地化
	 */
	public static String getLocale() {
		return Locale.getDefault().toString();
	}
	
	public static String getUUID() {		
		String androidId = Settings.Secure.getString(Cocos2dxHelper.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// String.valueOf turns a null id into "null", so nameUUIDFromBytes always gets bytes. A
		// given id always maps to the same name-based UUID.
		return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
	}
	
	public static void showExitConfirmDialog(){
		final Activity sActivity = Cocos2dxHelper.getActivity();
		sActivity.runOnUiThread(new Runnable() { 
			@Override 
			public void run() { 
				new AlertDialog.Builder(sActivity) 
				.setTitle("确认") 
				.setMessage("确认退出游戏吗?") 
				.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() { 
						@Override 
						public void onClick(DialogInterface dialog, int which) { 
							AndroidNativeAdapter.exit();
						} 
					}) 
					.setNegativeButton("取消", null) .create() .show(); 
			} 
		}); 
	}
	
	public static String getModel() { 
		String model = Build.PRODUCT;
		String ver = Build.VERSION.RELEASE;
		if (model == null)
			model = "Unknow Android";
		// For a product "X" on release 4.4 this gives "X/4.4"; a null product becomes "Unknow
		// Android/4.4".
		model = model + "/" + ver;
		
		Log.i(TAG, "model name: " + model);
		
		return model; 
	}
	
	public static void exit()
	{
		// The alarm has to be scheduled first, because nothing in this process runs after
		// terminateProcess.
		AndroidNativeAdapter.setAlarm();
		Cocos2dxHelper.end(); 
		Cocos2dxHelper.terminateProcess(); 
	}
	
	public static void playVideo(final String videoName, final boolean skipVideo, final int callback){
		final Activity sActivity = Cocos2dxHelper.getActivity();
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// However the video ends, it is removed and Lua is told.
				class VideoEnd implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnTouchListener {
					/**
					 * Teardown goes through the static videoView, so only one video is tracked at
					 * a time; a second playVideo overwrites the reference.
					 */
					public void onCompletion(MediaPlayer mp) {
						videoView.stopPlayback();
						((ViewGroup) videoView.getParent()).removeView(videoView);
						videoView = null;
						Cocos2dxHelper.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "");
							}
						});
					}

					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning true marks the error as handled, so playback failures end the
						// same way as a finished video.
						onCompletion(mp);
						return true;
					}

					/**
					 * Touches are always consumed so they don't reach the game underneath; when
					 * the video is skippable, lifting the finger ends it.
					 */
					public boolean onTouch(View v, MotionEvent event) {
						if (skipVideo && event.getAction() == MotionEvent.ACTION_UP) {
							onCompletion(null);
						}
						return true;
					}
				}
				VideoEnd end = new VideoEnd();
				videoView = new VideoView(sActivity);
				videoView.setOnCompletionListener(end);
				videoView.setOnErrorListener(end);
				videoView.setOnTouchListener(end);
				// The view is layered over the activity's content and fills the whole screen.
				sActivity.addContentView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				videoView.setVideoPath(videoName);
				videoView.start();
			}
		});
	}


	private static VideoView videoView = null;
	
	public static void luaLog(String info)
	{
		System.out.println(info);
	}
	
	public static void buy(String info, final int _sucFunc, final int _failFunc, final int _cancelFunc)
	{
		final ChargeBase _charge = Cocos2dxActivity._charge;
		// The success handle is retained so it stays valid until a result arrives. The three
		// listener paths each call their own handle and then release this one.
		Cocos2dxLuaJavaBridge.retainLuaFunction(_sucFunc);	
		if (_charge == null) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(_sucFunc);
			return;
		}
		Bundle bdl = _charge.getUserData();
		// Any user data already on the charge object is kept; a fresh Bundle is attached only when
		// there is none.
		if (bdl == null) {
			bdl = new Bundle();
		}
		_charge.setUserData(bdl);
		// The payment result may arrive on any thread, so each listener path posts its Lua call to
		// the GL thread.
		_charge.payment(info, new ChargeBase.ChargeListener() {
			
			@Override
			public void onSuccess(final String value) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					
					@Override
					public void run() {
						System.out.println("success!!!!");
						System.out.println(_sucFunc);
						System.out.println(value);
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_sucFunc, value);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(_sucFunc);
						System.out.println("success!!!!");
					}
				});
			}
			
			@Override
			public void onFailed(final String value) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					
					@Override
					public void run() {
						System.out.println("failed!!!!");
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_failFunc, value);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(_sucFunc);
						System.out.println("failed!!!!");
					}
				});
			}
			
			@Override
			public void onCancel(final String value) {
				Cocos2dxHelper.runOnGLThread(new Runnable() {
					
					@Override
					public void run() {
						System.out.println("cancel!!!!");
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(_cancelFunc, value);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(_sucFunc);
						System.out.println("cancel!!!!");
					}
				});
			}
		});
		
	}

	 public static void setBackKeyFun(int func)
	 {
		 mbackKeyFun = func;
	 }
	 
	 public static void setMenuKeyFun(int func)
	 {
		 mMenuKeyFun = func;
	 }
	 
	 public static void setGamePause(int func)
	 {
		 mGamePause = func;
	 }
	 
	 public static void setVersion(final int fun)
	 {
		// A handle of 0 or less skips the lookup. If the package lookup fails, the error is
		// printed and Lua gets no callback.
		if (fun > 0) {
			try {
				PackageManager packageManager = Cocos2dxHelper.getActivity().getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(Cocos2dxHelper.getActivity().getPackageName(), 0);
				// The versionName from the manifest is captured in a final local so the GL-thread
				// runnable can pass it to Lua.
				final String version = packInfo.versionName;
				Cocos2dxHelper.runOnGLThread(new Runnable() { 
					@Override 
					public void run() { 
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(fun, version);
					} 
				});
			} catch (Exception e) { 
				e.printStackTrace(); 
			} 
		} 
	 }
	 
	 public static void showExitDialog(int i)
	 { 
		// The argument is not used.
		showExitConfirmDialog();
	 }

	public static void showBaseDialog(String msg, String title) {
		// While a dialog is up, further calls are dropped. Only the OK button closes it and clears the flag.
		if (isBaseDialogShow) {
			return;
		}
		// A null message becomes empty and a null title becomes a default title.
		final String dlgMsg = msg == null ? "" : msg;
		final String dlgTitle = title == null ? "信息" : title;
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity());
				builder.setMessage(dlgMsg);
				builder.setTitle(dlgTitle);
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								isBaseDialogShow = false;
							}
					    });
				// Without setCancelable(false), the back key could close the dialog without
				// running the OK handler, and isBaseDialogShow would stay true.
				builder.setCancelable(false);
				isBaseDialogShow = true;
				builder.create().show();
			}
		});
	}

	public static void showCustomDialog(String msg, String title,
			final int listener) {
		// Same guard as showBaseDialog: a second call is ignored while this dialog is up.
		if (isCustomDialogShow) {
			return;
		}
		final String dlgMsg = msg == null ? "" : msg;
		final String dlgTitle = title == null ? "信息" : title;
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity());
				builder.setMessage(dlgMsg);
				// A blank or whitespace-only title is left off the dialog.
				if (!dlgTitle.trim().equalsIgnoreCase("")) {
					builder.setTitle(dlgTitle);
				}
				builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// OK clears the flag at once on the UI thread and sends "0" to
								// Lua. The cancel paths send "1" and clear the flag later, on the
								// GL thread.
								isCustomDialogShow = false;
								if (listener > 0) {
									Cocos2dxHelper.runOnGLThread(new Runnable() {
										@Override
										public void run() {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, "0");
										}
									});
								}
							}
						});
				// Without a listener there is nobody to tell, so only the OK button is offered.
				if (listener > 0) {
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Cocos2dxHelper.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, "1");
													isCustomDialogShow = false;
												}
									});
								}
							});
				}				
				builder.setCancelable(false);
				// Reports a cancel event as "1", the same result as the cancel button.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Cocos2dxHelper.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, "1");
								isCustomDialogShow = false;
							}
						});
					}
				});
				isCustomDialogShow = true;
				builder.create().show();
			}
		});
	}

	public static void __showToast(final String comment) {
		Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Cocos2dxHelper.getActivity(), comment, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void addUserDataForInteger(String key, int value){
		// Dropped silently while no charge object exists.
		if (Cocos2dxActivity._charge != null)
			Cocos2dxActivity._charge.addUserDataForInteger(key, value);
	}
	
	public static void addUserDataForString(String key, String value) {
		if (Cocos2dxActivity._charge != null)
			Cocos2dxActivity._charge.addUserDataForString(key, value);
	}
	
	public static void thirdFunction(int num)
	{
		if (Cocos2dxActivity._charge != null)
			Cocos2dxActivity._charge.thirdPartFunction(num);
	}
	
	
	static public class myWebClient extends WebViewClient
	{
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view,url,favicon);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL in the same view and returning true keeps navigation inside the
			// popup.
			view.loadUrl(url);
			return true;
		}
	}
	
	
	/**
	 * The leading dot names the folder that pathForFile creates under the chosen storage root.
	 */
	public static final String BASE_DIR = ".LuckyCandy";
	
	//设置后台体力满了自动跳起任务
	public static void setAlarm()
	{
		// A stored closeAlarm of 1 turns the refill alarm off entirely.
		boolean alarmClosed = Cocos2dxHelper.getIntegerForKey("closeAlarm", 0) == 1;
		System.out.println("closeAlarm " + alarmClosed);
		if (!alarmClosed)
		{
			String alarmData = Cocos2dxHelper.getStringForKey("alarmData", null);
			//格式 maxLive|lives|time
			if (alarmData != null)
			{
				System.out.println("Start alarm string = " + alarmData);
				Intent startIntent = new Intent(Cocos2dxHelper.getActivity(),AlarmReceiver.class);
				// The same target, request code 0 and FLAG_UPDATE_CURRENT always produce one
				// matching pending intent. Each set therefore replaces the previous alarm, and
				// cancel removes it.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(Cocos2dxHelper.getActivity(), 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				if (alarmData != null && !alarmData.equalsIgnoreCase("")) 
				{
					try {
						// Fields are maxLive|lives|time, where time is a seconds-since-epoch stamp
						// (it is multiplied by 1000 before comparing with the current time).
						// Missing or non-numeric fields throw, and the catch below leaves no alarm
						// set.
						String[] data = alarmData.split("\\|");
						int maxLive = Integer.parseInt(data[0]);
						int lives = Integer.parseInt(data[1]);
						int time = Integer.parseInt(data[2]);
						
						// Lives already full, or no timestamp, means there is nothing to wait for,
						// so any pending alarm is cancelled.
						if (maxLive <= lives || time <= 0) {
							Cocos2dxHelper._am.cancel(pendingIntent);
							return;
						}
						
						// Each life takes 30 minutes. Example: maxLive 5, lives 2, and the last
						// refill 10 minutes ago. The remaining wait is 20 minutes; lives becomes
						// 3; the remaining 2 lives add 60 minutes, giving 80 minutes.
						long alarmDelay = 30*60*1000 - (System.currentTimeMillis() - time * 1000L);
						lives++;
						// Clamping to zero covers a timer that already ran past 30 minutes, so the
						// overdue time doesn't shorten the wait for later lives.
						if (alarmDelay < 0) alarmDelay = 0;
						alarmDelay = alarmDelay +  ( maxLive - lives )*30*60*1000;
						// An RTC alarm fires at that wall-clock time, but it does not wake a
						// sleeping device.
						Cocos2dxHelper._am.set(AlarmManager.RTC, System.currentTimeMillis() + alarmDelay, pendingIntent);  
						Calendar c = Calendar.getInstance();
						// The firing time is turned into hours, minutes and seconds for the log
						// line and the dialog text.
						c.setTimeInMillis(System.currentTimeMillis() + alarmDelay);
					    System.out.println("Alarm at :" + c.get(Calendar.HOUR_OF_DAY) + " hours " + c.get(Calendar.MINUTE) + " minutes " + c.get(Calendar.SECOND) + " seconds");
					    
					    AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxHelper.getActivity());
					    builder.setMessage("时间大约在 " + c.get(Calendar.HOUR_OF_DAY) + " 点 " + c.get(Calendar.MINUTE) + " 分 " + c.get(Calendar.SECOND) + " 秒"); 
					    builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
					    });
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
			}
		}
	}
}
