/*
 * Splash screen that decides where the app starts. It asks for the phone-state permission and
 * stores the device id in Constants.IMEI, then fetches an update manifest and compares version
 * numbers with the dots removed. That check either asks UpdateVersionController to force an update
 * or moves on to openNextScreen. openNextScreen picks the guide, the login screen, or a profile
 * refresh, based on two preference files and the stored token; the profile reply then decides
 * between login and home through mHander. A "CHECK_UPDATE" broadcast is the other route into
 * openNextScreen, and most transitions wait one second on a Timer before starting the next
 * activity and finishing this one.
 */
package com.galvevo.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.control.UpdateVersionController;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.OtherUtils;
import com.galvevo.util.SystemUtil;
import com.galvevo.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LoadActivity extends Activity {
	private PreferencesService pService;
	/**
	 * Holds the "status" value from the profile reply, or an empty string when the key is absent;
	 * mHander reads it to choose between login and home.
	 */
	private String autoState;
	private SharedPreferences sharedPreferences;
	private UpdateVersionController controller;
	private RunBroadcastReceiver runBroadcastReceiver;
	private App app;
	/**
	 * Stays null until the permission is granted and the id is read; onCreate uses it to decide
	 * whether to start the version check at once.
	 */
	private String IMEI = null;
	/**
	 * Request code sent with the permission request and matched again in
	 * onRequestPermissionsResult.
	 */
	private int REQUEST_PHONE_STATE = 101;
	/** 根据服务器端返回的状态值跳转页面 */
	@SuppressLint("HandlerLeak")
	private Handler mHander = new Handler() {
		// Receives what 0 after a profile reply was parsed and stored, and what 400 when parsing
		// failed.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					// Status "99" or "1" clears the six stored credential values and opens login
					// at once; any other status, including an empty one, opens home after one
					// second.
					if ("99".equals(autoState) || "1".equals(autoState)) {
						pService.save("", "", "", "", "", "");
						Intent intent = new Intent(LoadActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
					} else {
						// sharedPreferences is assigned only in openNextScreen. This branch is reached
						// only through updateUserDate, which openNextScreen calls, so the field is set by
						// the time this runs.
						sharedPreferences.edit().putBoolean("isFirstLogin", false).apply();
						sharedPreferences.edit().putBoolean("hasFinish", true).apply();
						final Intent intent = new Intent(LoadActivity.this, HomeActivity.class);
						Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								startActivity(intent);
								finish();
							}
						};
						timer.schedule(task, 1000);
					}
					break;
				// Only a toast is shown here, with no navigation, so the splash screen stays open.
				case 400:
					ToastUtil.show(LoadActivity.this, "数据出错,请联系松松客服");
					break;
			}
		}

		;
	};

	@SuppressLint("HandlerLeak")
	private Handler sHandler = new Handler() {
		// Receives the outcome of checkAppVersion: 0 hands over to the update controller, while 1
		// and 2 both continue straight to openNextScreen. After case 0, the only other path to
		// openNextScreen is the CHECK_UPDATE broadcast handled by RunBroadcastReceiver.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					controller.forceCheckUpdateInfo();
					break;
				case 1:
					openNextScreen();
					break;
				case 2:
					openNextScreen();
					break;
			}
		}

		;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure to inflate the layout is only printed, and startup goes on.
		try {
			setContentView(R.layout.activity_load);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ManageUtil.addActivity(LoadActivity.this);
		App.flag = 0;
		SystemUtil.setWindowStatusBarColor(LoadActivity.this, R.color.colorMain);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 设置常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 获取Application
		app = (App) getApplicationContext();
		pService = new PreferencesService(this);

		// On API 21 and above, the content is laid out under the status bar and the bar is made
		// transparent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View decorView = getWindow().getDecorView();
			int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			decorView.setSystemUiVisibility(option);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		// The receiver is registered here and unregistered in onDestroy, so these two calls must
		// stay paired.
		registBroadCastReceiver();
		initViews();
		requestPower();
		// IMEI is non-null here only if the permission was already granted and an id was read. If
		// the permission was granted but the id is null, only the hint is shown and no check
		// starts. If the permission was not granted, onRequestPermissionsResult continues startup.
		if (IMEI != null) {
			checkAppVersion();
		} else if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			ToastUtil.show(this, R.string.permission_read_phone_hint);
		}
	}

	@SuppressLint("HardwareIds")
	private void requestPower() {
		// Any exception while checking the permission or reading the id shows a dialog whose
		// button closes this activity.
		try {
			//判断是否已经赋予权限
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				//如果权限没被同意，则申请权限
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
			} else {
				TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
				IMEI = TelephonyMgr.getDeviceId();
				Constants.IMEI = IMEI;
			}
		} catch (Exception e) {
			new AlertDialog.Builder(this)
					.setTitle("授权提示：")
					.setMessage(R.string.permission_read_phone_hint)
					.setPositiveButton("确定", (dialog, which) -> {
						finish();
					}).create().show();
		}
	}

	// 这里是同意或者拒绝权限后会回调的方法，我们在这里判断同意和拒绝的状态
	@SuppressLint({"HardwareIds", "MissingPermission"})
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only a single granted result for this request code continues startup. A denial or any
		// other code shows the dialog that finishes the activity.
		if (requestCode == REQUEST_PHONE_STATE
				&& grantResults.length == 1
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager TelephonyMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
			IMEI = TelephonyMgr.getDeviceId();
			Constants.IMEI = IMEI;
			if (IMEI != null) {
				checkAppVersion();
			} else {
				ToastUtil.show(this, R.string.permission_read_phone_hint);
			}
		} else {
			new AlertDialog.Builder(this)
					.setTitle("授权提示：")
					.setMessage(R.string.permission_read_phone_hint)
					.setPositiveButton("确定", (dialog, which) -> {
						finish();
					}).create().show();
		}
	}

	/**
	 * Posts the stored token to the profile endpoint. On success it fills the user map, saves
	 * credentials and signals mHander; on error it shows a dialog that leads to login.
	 */
	private void updateUserDate() {
		RequestParams params = new RequestParams("https://edu.example/app/my");
		params.addBodyParameter("token", (String) pService.getPreferences()
				.get("token"));
		x.http().post(params, new Callback.CommonCallback<String>() {
			public void onSuccess(String result) {
				try {
					org.json.JSONObject obj = new org.json.JSONObject(result);
					// Each missing key becomes an empty string, except "gradea", which falls back
					// to "高三".
					autoState = obj.has("status") ? obj.getString("status") : "";
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", obj.has("id") ? obj.getString("id") : "");
					map.put("token", obj.has("token") ? obj.getString("token") : "");
					map.put("userType", obj.has("userType") ? obj.getString("userType") : "");
					map.put("sign", obj.has("sign") ? obj.getString("sign") : "");
					map.put("email", obj.has("email") ? obj.getString("email") : "");
					map.put("jifen", obj.has("jifen") ? obj.getString("jifen") : "");
					map.put("StudyTime", obj.has("StudyTime") ? obj.getString("StudyTime") : "");
					map.put("photo", obj.has("photo") ? obj.getString("photo") : "");
					map.put("nickName", obj.has("nickName") ? obj.getString("nickName") : "");
					map.put("city", obj.has("city") ? obj.getString("city") : "");
					map.put("school", obj.has("school") ? obj.getString("school") : "");
					map.put("gradea", obj.has("gradea") ? obj.getString("gradea") : "高三");
					map.put("classa", obj.has("classa") ? obj.getString("classa") : "");
					map.put("phone", obj.has("phone") ? obj.getString("phone") : "");
					map.put("username", obj.has("username") ? obj.getString("username") : "");
					map.put("truename", obj.has("truename") ? obj.getString("truename") : "");
					map.put("name", obj.has("name") ? obj.getString("name") : "");
					app.setUserData(map);
					// Arguments go in this order: token, IMEI, school, userType, phone, sign. This
					// is the same six-value order that mHander clears with empty strings.
					pService.save(obj.has("token") ? obj.getString("token") : "", IMEI, obj.has("school") ? obj.getString("school") : "", obj.has("userType") ? obj.getString("userType") : "", obj.has("phone") ? obj.getString("phone") : "", obj.has("sign") ? obj.getString("sign") : "");
					Message msg = new Message();
					msg.what = 0;
					mHander.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 400;
					mHander.sendMessage(msg);
				}
			}

			public void onCancelled(Callback.CancelledException cex) {
			}

			// The formatted exception text is matched by substring in a fixed order.
			// UnknownHostException is tested first, then "500", "504" and "404". A log containing
			// both "500" and "404" therefore reports 500.
			public void onError(Throwable ex, boolean isOnCallback) {
				String log = OtherUtils.exLog(ex);
				if (log.contains("UnknownHostException")) {
					showTipsDialog("网络连接错误，请检查网络设置");
				} else if (log.contains("500")) {
					showTipsDialog("错误代码：500");
				} else if (log.contains("504")) {
					showTipsDialog("错误代码：504");
				} else if (log.contains("404")) {
					showTipsDialog("错误代码：404");
				} else {
					showTipsDialog("网络连接错误，请检查网络设置");
				}
			}

			public void onFinished() {
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in registBroadCastReceiver.
		unregisterReceiver(runBroadcastReceiver);
	}

	// 初始化图片显示
	private void initViews() {
		ImageView iv_load = (ImageView) findViewById(R.id.iv_load);
		// The start page image is loaded through OtherUtils.readBitMap and not through a layout
		// attribute.
		Bitmap bitmap = OtherUtils.readBitMap(LoadActivity.this,
				R.drawable.start_page);
		iv_load.setImageBitmap(bitmap);
	}

	/**
	 * Shown only on the first launch, from openNextScreen, after the isFirst flag has been
	 * cleared.
	 */
	private void intoGuideActivity() {
		final Intent intent = new Intent(this, GuideActivity.class);

		Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				startActivity(intent);
				finish();
			}
		};
		timer.schedule(task, 1000);
	}

	// 延时跳转登录页面
	private void startThread() {
		final Intent intent = new Intent(this, LoginActivity.class);

		Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				startActivity(intent);
				finish();
			}
		};
		timer.schedule(task, 1000);
	}

	// 注册广播接收器
	private void registBroadCastReceiver() {
		// 注册广播接收器
		IntentFilter intentFilter = new IntentFilter("CHECK_UPDATE");
		runBroadcastReceiver = new RunBroadcastReceiver();
		registerReceiver(runBroadcastReceiver, intentFilter);
	}

	private void checkAppVersion() {
		// The controller is created lazily once and reused by sHandler case 0.
		if (controller == null) {
			controller = UpdateVersionController.getInstance(this);
		}

		// 获取当前版本名称
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Dots are stripped and the rest is parsed as one integer. For example, installed "1.2.3"
		// gives 123.
		final int versionNameOld = Integer.parseInt(packageInfo.versionName
				.replace(".", ""));
		org.xutils.http.RequestParams params = new org.xutils.http.RequestParams(
				"https://edu.example/update/tingshuosongsongupdate.json");
		// 设置连接超时时间
		params.setConnectTimeout(60000);
		// 设置是否在下载是自动断点续传
		params.setAutoResume(true);
		// 设置超时
		params.setReadTimeout(60000);
		// Connect and read timeouts are 60 seconds each, and auto resume is enabled on the
		// request.
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onSuccess(String result) {
				try {
					org.json.JSONObject obj = new org.json.JSONObject(result);
					String update = "";
					if (obj.has("update")) {
						update = obj.getString("update");
					}
					String versionN = "";
					if (obj.has("new_version")) {
						versionN = obj.getString("new_version");
					}
					// A missing or non-numeric new_version makes parseInt throw. The catch prints
					// the error and continues startup.
					int versionName = Integer.parseInt(versionN.replace(".",
							""));
					// An "update" of "Yes" with a newer version forces the update. "No" with a
					// newer version gives 1. Anything else, such as "Yes" with "1.2.3" against
					// 123, gives 2. For example, a manifest "1.2.4" parses to 124, which is
					// greater than 123, so it counts as newer.
					if (update.equals("Yes") && versionName > versionNameOld) {
						Message msg = new Message();
						msg.what = 0;
						sHandler.sendMessage(msg);
					} else if (update.equals("No") && versionName > versionNameOld) {
						Message msg = new Message();
						msg.what = 1;
						sHandler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 2;
						sHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 2;
					sHandler.sendMessage(msg);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// Network errors also continue startup without an update.
				Message msg = new Message();
				msg.what = 2;
				sHandler.sendMessage(msg);
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}

	private class RunBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, so a bare CHECK_UPDATE broadcast also continues startup.
			// Any nonzero tag is ignored.
			int tag = intent.getIntExtra("update_check", 0);
			if (tag == 0) {
				openNextScreen();
			}
		}
	}

	private void openNextScreen() {
		// Assigns the field that mHander later writes to, so it must run before any profile
		// refresh.
		sharedPreferences = getSharedPreferences("com.muco.firstTime", Context.MODE_PRIVATE);
		// 读取SharedPreferences中需要的数据  使用getBoolean()方法获取键值，如果不存在，获取值 默认为true
		Boolean isFirst = sharedPreferences.getBoolean("isFirst", true);
		boolean hasFinish = getSharedPreferences("com.muco.firstTimeLogin", Context.MODE_PRIVATE).getBoolean("hasFinish", false);
		// When hasFinish is false, the first launch shows the guide and later launches go to
		// login. When it is true, an empty token goes to login and any other token triggers a
		// profile refresh.
		if (!hasFinish) {
			if (isFirst) {
				// 将登录标志位设置为false，下次登录时不再显示首次登录界面
				sharedPreferences.edit().putBoolean("isFirst", false).apply();
				intoGuideActivity();
			} else {
				startThread();
			}
		} else {
			boolean loggedOut = pService.getPreferences().get("token").equals("");
			if (loggedOut) {
				final Intent intent = new Intent(this, LoginActivity.class);
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						startActivity(intent);
						finish();
					}
				};
				timer.schedule(task, 1000);
			} else {
				updateUserDate();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// The back key kills the whole process instead of only finishing this screen.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Each profile request error ends here. Confirming closes the dialog, opens login and finishes
	 * this activity.
	 */
	private void showTipsDialog(String msg) {
		new AlertDialog.Builder(this)
				.setTitle("Message:")
				.setMessage(msg)
				.setPositiveButton("确定", (dialog, which) -> {
					dialog.dismiss();
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					finish();
				}).create().show();
	}
}
