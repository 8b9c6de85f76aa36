/*
 * Runs the application process for a TV set-top client: the singleton set up in onCreate starts
 * the app's helper stores, then starts background loops and reacts to screen power changes. Two
 * loops run for the whole process. One reloads provider settings, style and menu every minute. The
 * other refreshes a web portal auth cookie and shows new popup messages every minute. Screen
 * on/off broadcasts put the TV into standby through HDMI-CEC or wake it. On wake, the launcher
 * mode is chosen again from shared preferences. Static helpers pick drawables and WebView scale
 * from the display size captured in onCreate, and two nested receivers track the Wi-Fi hotspot
 * state and gate app launches behind a service password.
 */
package tv.evtaro.android;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import tv.evtaro.client.android.R;

public class Application extends android.app.Application {
	/**
	 * Captured once in onCreate. The static resolution helpers read it, so they must not be called
	 * before the application has been created.
	 */
	private static DisplayMetrics displayMetrics;
	/**
	 * Maps a drawable type to a pair of resource ids. Index 0 is used for 1280x720 screens and
	 * index 1 for 1920x1080 screens.
	 */
	private static Map<Integer, Integer[]> drawablesMap = new HashMap<Integer, Integer[]>();

	public static final int DRAWABLE_TYPE_CONFIRMATION = 1;
	public static final int DRAWABLE_TYPE_ALARM_DIALOG = 2;

	static {
		// Регистрируем массивы с двумя ресурсами: первый для 720p, второй для 1080p
		drawablesMap.put(DRAWABLE_TYPE_CONFIRMATION,
				new Integer[] { R.drawable.dialog_back_new, R.drawable.dialog_back_new_fullhd });
		drawablesMap.put(DRAWABLE_TYPE_ALARM_DIALOG,
				new Integer[] { R.drawable.numpad_back_patch, R.drawable.numpad_back_patch_fullhd });
	}

	/**
	 * Sleeps before the first pass, so the first reload happens one minute after start and then
	 * every minute. An interrupt ends the loop for good.
	 */
	Runnable config_reloader = new Runnable() {
		@Override
		public void run() {
			try {
				while (true) {
					Thread.sleep(60000);
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.this);
					String provider_id = prefs.getString("provider id", null);
					// The provider is fetched asynchronously and only replaces the activated one
					// on success. Errors are ignored and retried on the next pass.
					if (provider_id != null)
						Storage.getIptvProvider(provider_id, new Storage.IptvProviderListener() {
							@Override
							public void onProviderReceived(String id, Storage.IptvProvider provider) {
								Storage.setActivatedIptvProvider(provider);
							}

							@Override
							public void onError(String id, ErrorCode errorCode) {
							}
						});
					StyleManager.reloadStyle(Application.this);
					// Перезагрузить меню в кеше на всякий случай
					Storage.downloadLauncherMenu(null, CacheManager.Type.WEB);
				}
			} catch (InterruptedException e) {
			}
		}
	};
	private static final String TAG = "Application";
	static Application instance;

	/**
	 * Brings the home screen to the front before sending the TV to standby, so the device is on
	 * the launcher when the screen comes back on.
	 */
	BroadcastReceiver screen_off_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Evtaro.tv app", "Screen off");
			Intent mainIntent = new Intent(Intent.ACTION_MAIN);
			mainIntent.addCategory(Intent.CATEGORY_HOME);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mainIntent);
			standbyTV();
		}
	};
	/**
	 * Wakes the TV and then re-runs the start-up choice, either resuming the last channel or
	 * opening the configured channel URL.
	 */
	BroadcastReceiver screen_on_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Evtaro.tv app", "Screen on");
			wakeupTV();
			startLauncherMode();
		}
	};

	/**
	 * Example: provider id "no provider" with a stored "last tv channel code" gives
	 * "resume_last_channel". Otherwise the "start launcher mode" preference is read, with "" as
	 * its default. Any value other than "resume_last_channel" falls through to runInfoChannelURL.
	 */
	private void startLauncherMode() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(instance);
		String provider_id = p.getString("provider id", null);
		Log.d(TAG, "provider_id=[" + provider_id + "]");
		String startLauncherMode;
		if ("no provider".equals(provider_id) && PreferenceManager.getDefaultSharedPreferences(this).getString(
				"last tv channel code", null) != null) {
			startLauncherMode = "resume_last_channel";
		} else {
			startLauncherMode = PreferenceManager.getDefaultSharedPreferences(this).getString("start launcher mode",
					"");
		}
		Log.d(TAG, "startLauncherMode=[" + startLauncherMode + "]");
		if (startLauncherMode.equals("resume_last_channel")) {
			Intent intent = new Intent(this, TvPlayer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else
			runInfoChannelURL();
	}

	/**
	 * A non-empty "default channel url" always wins. The "info channel url" is used only when
	 * WebPortal says hotel room status should be checked. If neither gives a non-empty URL,
	 * nothing is started.
	 */
	private void runInfoChannelURL() {
		String url = null;
		String default_channel_url = PreferenceManager.getDefaultSharedPreferences(this).getString(
				"default channel url", null);
		if (default_channel_url != null && !default_channel_url.isEmpty())
			url = default_channel_url;
		else {
			if (WebPortal.shouldCheckHotelRoomStatus()) {
				String info_channel_url = PreferenceManager.getDefaultSharedPreferences(this).getString(
						"info channel url", null);
				if (info_channel_url != null)
					url = info_channel_url;
			}
		}

		Log.d(TAG, "runInfoChannelURL() url=[" + url + "]");
		if (url != null && !url.isEmpty()) {
			Intent intent2 = new Intent(this, TvPlayer.class);
			intent2.putExtra("stream_url", url);
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
		}
	}

	/**
	 * Runs the sysfs write on a new thread so a slow or missing CEC node never blocks the caller.
	 * Failures are only logged.
	 */
	public static void standbyTV() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Log.d(TAG, "standby TV through CEC");
					FileOutputStream fos = new FileOutputStream("/sys/class/amhdmitx/amhdmitx0/cec");
					try {
						// Writes a single raw byte, unlike wakeupTV, which writes text strings.
						fos.write(0x64);
					} finally {
						fos.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "err", e);
				}
			}
		});
		t.start();
	}

	/**
	 * Waits one second before sending, then writes two text commands to the CEC node. Each write
	 * opens the file again. Finally, a power key press is injected.
	 */
	public static void wakeupTV() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					Log.d(TAG, "wakeup TV through CEC");
					FileOutputStream fos = new FileOutputStream("/sys/class/amhdmitx/amhdmitx0/cec");
					try {
						fos.write("0x0e".getBytes());
					} finally {
						fos.close();
					}

					FileOutputStream fos1 = new FileOutputStream("/sys/class/amhdmitx/amhdmitx0/cec");
					try {
						fos1.write("0x14".getBytes());
					} finally {
						fos1.close();
					}
					
					// sendKeyDownUpSync must not run on the main thread. Running it inside this
					// worker thread meets that rule.
					new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_POWER);
					
				} catch (Exception e) {
					Log.e(TAG, "err", e);
				}
			}
		});
		t.start();
	}

	@Override
	public void onCreate() {
		// Set before anything else so that static helpers and receivers using instance work during
		// the init calls below.
		instance = this;
		super.onCreate();
		// Must run before getDrawableByResolution or getWebViewInitialScale is used, since both
		// read displayMetrics.
		displayMetrics = getResources().getDisplayMetrics();
		Log.d(TAG, "displayMetrics " + Application.displayMetrics);
		Utils.init(this);
		Storage.init(this);
		UserSettings.init(this);
		CacheManager.init(this);
		StyleManager.init(this);
		WebPortal.init(this);
		FirmwareUpdate.init(this);
		AlarmsStore.init(this);
		Alarms.init(this);
		TimeshiftPlayer.init(this);
		PVRTasksStore.init(this);
		PVRTasks.init(this);
		// The helper stores are initialised above before this loop starts, because the loop calls
		// Storage and StyleManager.
		new Thread(config_reloader).start();

		CASWrapper.getInstance().init(this);
		// watching the turn on/off screen
		IntentFilter receiver_filter_on = new IntentFilter();
		receiver_filter_on.addAction(Intent.ACTION_SCREEN_ON);
		IntentFilter receiver_filter_off = new IntentFilter();
		receiver_filter_off.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on/off broadcasts are only delivered to receivers registered at runtime, which is
		// why they are registered here rather than in a manifest.
		registerReceiver(screen_on_receiver, receiver_filter_on);
		registerReceiver(screen_off_receiver, receiver_filter_off);
		startLauncherMode();

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This flag is written by WifiAPStateChangedReceiver, so the hotspot is restored at
		// start-up if it was last seen enabled.
		if (prefs.getBoolean("enable_wifi_ap_on_startup", false)) {
			Log.d(TAG, "onCreate enableAccessPoint");
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isNetworkAvailable()) {
						enableAccessPoint(Application.this, true);
					} else {
						try {
							Log.d(TAG, "wait for network available...");
							// Polls once a second until a connected active network exists. If
							// interrupted, it still tries to enable the hotspot.
							while (!isNetworkAvailable()) {
								Thread.sleep(1000);
							}
							Log.d(TAG, "network available OK");
						} catch (InterruptedException e) {
						}
						enableAccessPoint(Application.this, true);
					}
				}
			}).start();
		} else
			Log.d(TAG, "onCreate don't enableAccessPoint");

		// Runs on its own single-thread executor because doInBackground never returns. On the
		// shared serial AsyncTask executor, it would block every other AsyncTask.
		AsyncTask<Void, Storage.Message, Void> messages_loop = new AsyncTask<Void, Storage.Message, Void>() {
			// Remembers the last cookie sent and received, so the WebView cookie store is updated
			// only when the server returns a different value.
			private String authCookie = "";
			@Override
			protected Void doInBackground(Void... params) {
				while (true) {
					// The cookie refresh and message download are skipped whenever hotel room
					// status checking is on, but the loop keeps sleeping and checking again.
					if (!WebPortal.shouldCheckHotelRoomStatus()) {
						try {
							String url = String.format(Locale.ROOT, "https://%s/android/portal/authorize", Storage.middlewareUrl.getHost());
							HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
							try {
								BinaryTransport.setClientCertificate(https);

								https.setRequestProperty("cookie",authCookie);
								https.connect();
								String cookie = https.getHeaderField("set-cookie");
								// The cookie is stored for the portal URL, so later WebView
								// requests to the portal carry the same session.
								if (cookie != null && !authCookie.equals(cookie)) {
									authCookie = cookie;
									Log.d(TAG, "got auth cookie");
									CookieSyncManager.createInstance(Application.this);
									url = String.format(Locale.ROOT, "https://%s/android/portal", Storage.middlewareUrl.getHost());
									CookieManager.getInstance().setCookie(url, authCookie);
								}
							} finally {
								https.disconnect();
							}
						} catch (Exception ex) {
							Log.w(TAG, "Exception", ex);
						}
						// Messages are handed to publishProgress so that onProgressUpdate shows
						// the popups on the main thread.
						List<Storage.Message> messages = Storage.downloadNewMessages();
						for (Storage.Message message : messages)
							publishProgress(message);
					}
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException", e);
					}
				}
			}

			@Override
			protected void onProgressUpdate(Storage.Message... values) {
				for (Storage.Message message : values) {
					PopupMessage.addMessage(Application.this, message.message);
				}
			}
		};
		messages_loop.executeOnExecutor(Executors.newSingleThreadExecutor());
	}

	private void scheduleRebootWifiAP() {
		Calendar cal = Calendar.getInstance();

		long upTime = SystemClock.uptimeMillis();
		long bootTime = System.currentTimeMillis() - upTime;

		cal.set(Calendar.HOUR_OF_DAY, 9);

		cal.set(Calendar.MINUTE, 30);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long firstTime = cal.getTimeInMillis() - bootTime;

		cal.set(Calendar.HOUR_OF_DAY, 21);
		cal.set(Calendar.MINUTE, 30);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long endTime = cal.getTimeInMillis() - bootTime;

		long invokeTime;

		if (upTime < firstTime) {
			Log.d(TAG, "schedule reboot Wifi AP at 09:30 today");
			invokeTime = firstTime;
		} else if (upTime < endTime) {
			Log.d(TAG, "schedule reboot Wifi AP at 21:30 today");
			invokeTime = endTime;
		} else {
			Log.d(TAG, "schedule reboot Wifi AP at 09:30 tomorrow");
			cal.set(Calendar.HOUR_OF_DAY, 9);
			cal.set(Calendar.MINUTE, 30);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			invokeTime = cal.getTimeInMillis() - bootTime;
		}

		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				boolean status;
				Method method;
				try {
					method = WifiManager.class.getDeclaredMethod("stopWifi");
					status = (Boolean) method.invoke(wifiManager);
					if (status) {
						Log.d(TAG, "Stop Wifi AP SUCCESS");
					} else {
						Log.e(TAG, "Stop Wifi AP FAILED");
					}

					method = WifiManager.class.getDeclaredMethod("startWifi");
					status = (Boolean) method.invoke(wifiManager);
					if (status) {
						Log.d(TAG, "Start Wifi AP SUCCESS");
					} else {
						Log.e(TAG, "Start Wifi AP FAILED");
					}
				} catch (NoSuchMethodException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				enableAccessPoint(Application.this, true);
				handler.removeCallbacks(this);
				scheduleRebootWifiAP();
			}
		}, invokeTime);
	}

	Handler handler = new Handler();

	/**
	 * True only when an active network exists and reports connected. A network that is still
	 * connecting counts as unavailable.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Width or height alone is enough to match. Example: 1280x720 gives index 0, 1920x1080 gives
	 * index 1, and 3840x2160 matches neither and returns -1.
	 */
	public static int getDrawableByResolution(int drawableType) {
		Integer[] drawables = drawablesMap.get(drawableType);
		int result = -1;
		if (displayMetrics.widthPixels == 1280 || displayMetrics.heightPixels == 720)
			result = drawables[0];
		else if (displayMetrics.widthPixels == 1920 || displayMetrics.heightPixels == 1080)
			result = drawables[1];
		return result;
	}

	/**
	 * Example: a 1920x1080 display gives 150, while 1280x720 or any other size keeps the default
	 * of 100.
	 */
	public static int getWebViewInitialScale() {
		int result = 100;
		if ((displayMetrics.widthPixels == 1920 || displayMetrics.heightPixels == 1080))
			result = 150;
		return result;
	}

	/**
	 * Passes only the language code, for example "ru" from a ru_RU locale, as the
	 * persist.sys.language property.
	 */
	public void setLocale(Locale locale) throws Exception {
		setLocaleImpl(locale);
		String s = "persist.sys.language";
		SetSystemProperties(s, locale.getLanguage());
	}

	/**
	 * Reads the current system configuration through ActivityManagerNative by reflection and logs
	 * its locale fields. Any reflection failure propagates to setLocale.
	 */
	private void setLocaleImpl(Locale locale) throws Exception {
		Class amnClass = Class.forName("android.app.ActivityManagerNative");
		Method methodGetDefault = amnClass.getMethod("getDefault");
		methodGetDefault.setAccessible(true);
		Object amn = methodGetDefault.invoke(amnClass);

		Method methodGetConfiguration = amnClass.getMethod("getConfiguration");
		methodGetConfiguration.setAccessible(true);
		Configuration config = (Configuration) methodGetConfiguration.invoke(amn);
		Log.d("XXX", "locale10 " + config);
		Log.d("XXX", "locale11 " + config.locale.getLanguage());
		Log.d("XXX", "locale12 " + config.locale.getCountry());
		Log.d("XXX", "locale13 " + config.locale.getVariant());
	}

	/**
	 * Delegates the property write to a separate service component named in the intent. The return
	 * value is always 0, whatever the service does.
	 */
	public int SetSystemProperties(String sPropName, String sPropValue) {
		Intent packageIntent = new Intent();
		packageIntent.setClassName("com.smart.systempropsetter", "com.smart.systempropsetter.SetProp");
		packageIntent.putExtra("propName", sPropName);
		packageIntent.putExtra("propValue", sPropValue);
		startService(packageIntent);

		return 0;
	}

	private void getProcessesAndKillEverybody() throws Exception {

		Set<String> preservedPackages = new TreeSet<String>(Arrays.asList("android.process.media", "com.android.deskclock",
				"com.android.providers.calendar", "com.android.email", "com.android.exchange", "com.android.provision",
				"com.smart.setsmartsystemtime", "com.smart.settings.LocSettings", "cmupdaterapp.service.UpdateCheckService",
				"cmupdaterapp.ui", "com.slarge.lifetime", "com.smart.systempropsetter", "com.example.android.softkeyboard",
				"android.process.acore", "system", "tv.evtaro.client.android"));

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

		if (list != null) {
			for (ActivityManager.RunningAppProcessInfo pkg : list) {
				if (!preservedPackages.contains(pkg.processName))
					forceStopPackage(pkg.processName);
			}
		}
	}

	private void forceStopPackage(String pkgName) throws Exception {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		Method forceStopPackage = am.getClass().getMethod("forceStopPackage", String.class);
		forceStopPackage.setAccessible(true);
		forceStopPackage.invoke(am, pkgName);
	}

	/**
	 * Client Wi-Fi is switched off first, then the hidden setWifiApEnabled is called through
	 * reflection with a null configuration. Reflection errors are logged and not thrown, so
	 * callers get no failure signal.
	 */
	public static void enableAccessPoint(Context context, boolean enabled) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// disable the Wifi if it's on
		if (wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(false);
		}

		// start our Access Point Configurations
		Method method;
		try {
			method = WifiManager.class.getDeclaredMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			boolean status = (Boolean) method.invoke(wifiManager, null, enabled);
			String text = (enabled) ? "Enable" : "Disable";
			if (status) {
				Log.d(TAG, text + " Wifi AP SUCCESS");
			} else {
				Log.e(TAG, text + " Wifi AP FAILED");
			}
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "API does not contain setWifiApEnabled method to configure an access point");
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true as soon as the menu request is started, before the menu arrives. The key is
	 * consumed even if no Shop item is found later.
	 */
	public static boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Scan code 241 on Geniatech remotes opens the shop from the launcher menu
		if (Utils.isGeniatech() && event.getAction() == KeyEvent.ACTION_DOWN && event.getScanCode() == 241) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
			String provider_id = prefs.getString("provider id", null);
			if (!"no provider".equals(provider_id)) {
				Storage.downloadLauncherMenu(new Storage.LauncherMenuListener() {
					@Override
					public void onMenuReceived(List<Storage.LauncherMenuItem> launcherMenu) {
						for (Storage.LauncherMenuItem item : launcherMenu) {
							// Only the first Shop item is used. Launcher is started with
							// CLEAR_TASK under the Shop activity, so leaving the shop returns to a
							// fresh launcher.
							if (item.activity == Shop.class) {
								Intent launcherIntent = new Intent(instance, Launcher.class).addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								Intent shopIntent = new Intent(instance, Shop.class).putExtra("logo url", item.logoURL)
										.putExtra("title", item.title).putExtra("options", item.options)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
								instance.startActivities(new Intent[] { launcherIntent, shopIntent });
								break;
							}
						}
					}

					@Override
					public void onError(String errorDescription) {
					}
				}, CacheManager.Type.CACHE_OR_WEB);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Persists the last seen hotspot state so onCreate can restore it. The hidden WifiManager
	 * constant names and values are resolved by reflection in the constructor.
	 */
	public static class WifiAPStateChangedReceiver extends BroadcastReceiver {
		private String wifiAPState;
		private int wifiAPStateEnabled;
		private int wifiAPStateDisabled;

		public WifiAPStateChangedReceiver() {
			try {
				wifiAPState = (String) WifiManager.class.getDeclaredField(
						"EXTRA_WIFI_AP_STATE").get(null);
				wifiAPStateEnabled = WifiManager.class.getDeclaredField(
						"WIFI_AP_STATE_ENABLED").getInt(null);
				wifiAPStateDisabled = WifiManager.class.getDeclaredField(
						"WIFI_AP_STATE_DISABLED").getInt(null);
			} catch (NoSuchFieldException e) {
				Log.e(
						TAG,
						"API does not contain EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_ENABLED or WIFI_AP_STATE_DISABLED field to configure an access point");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int wifiState = intent.getIntExtra(wifiAPState, 0);
			if (wifiState == wifiAPStateEnabled) {
				Log.d(TAG, "onReceive WI-FI AP enabled");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// -- запоминаем, что точку доступа нужно включать при старте
				preferences.edit().putBoolean("enable_wifi_ap_on_startup", true).commit();
			} else if (wifiState == wifiAPStateDisabled) {
				Log.d(TAG, "onReceive WI-FI AP disabled");
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				// -- запоминаем, что точку доступа не нужно включать при старте
				preferences.edit().putBoolean("enable_wifi_ap_on_startup", false).commit();
			}
		}
	}

	/**
	 * Broadcast receiver that launches the requested package, asking for the service password when needed
	 */
	public static class KeyEventReceiver extends BroadcastReceiver {
		private Context context;
		private Intent intent;
		private String servicePassword;
		private String packageName;

		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String servicePassword = prefs.getString("service password", "");

			// -- Если сервисный пароль не задан, сразу запускаем приложение.
			if (servicePassword.isEmpty()) {
				startActivityByPackage(context, intent);
				return;
			}

			// Stored in a field because app_folder_listener compares folder entries against it
			// after the asynchronous fetch.
			packageName = intent.getStringExtra("package");

			if (packageName.equals("com.android.settings")) {
				runNumpad(context, intent, servicePassword);
				return;
			}

			String applications_url = PreferenceManager.getDefaultSharedPreferences(context)
					.getString("applications url", null);

			if (applications_url == null) {
				Log.e(TAG, "Applications are not available");
				return;
			}

			if (applications_url.equalsIgnoreCase("all"))
				startActivityByPackage(context, intent);
			else {
				// These fields carry the broadcast's context, intent and password into
				// app_folder_listener, since the folder arrives later.
				this.context = context;
				this.intent = intent;
				this.servicePassword = servicePassword;
				Storage.getApplications(applications_url, app_folder_listener);
			}
		}

		/**
		 * The original extras, including "package" and "class", are copied into the numpad intent,
		 * so the numpad can check the password and still know what to launch.
		 */
		private void runNumpad(Context context, Intent intent, String servicePassword) {
			Intent numpad = new Intent(context, Numpad.class);
			numpad.putExtras(intent);
			numpad.putExtra("title", context.getString(R.string.app_folder_enter_service_password));
			numpad.putExtra("hide_password", true);
			numpad.putExtra("service_password", servicePassword);
			numpad.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(numpad);
		}

		/**
		 * An explicit "class" extra builds a direct component intent. Otherwise the package's
		 * launch intent is used. If no launch intent exists, the package is logged and nothing
		 * starts.
		 */
		private void startActivityByPackage(Context context, Intent intent) {
			final PackageManager pm = context.getPackageManager();

			final String packageName = intent.getStringExtra("package");
			final String className = intent.getStringExtra("class");

			Intent appIntent = null;

			if (className != null) {
				appIntent = new Intent();
				appIntent.setClassName(packageName, className);
			} else {
				appIntent = pm.getLaunchIntentForPackage(intent.getStringExtra("package"));
			}

			if (appIntent == null) {
				Log.e(TAG, "No launch intent for package " + packageName);
				return;
			}

			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(appIntent);
		}

		/**
		 * Получаем полный список приложений в папке, чтобы определить: защищено паролем
		 * данное приложение, или не защищено. Ссылка на папку берется из настроек.
		 */
		Storage.AppFolderListener app_folder_listener = new Storage.AppFolderListener() {
			@Override
			public void onFolderReceived(List<App> appPackages) {
				for (App application : appPackages) {
					String applicationPackageName = application.package_name;
					boolean applicationIsSecured = application.secured;
					// Every folder entry with a matching package triggers a launch or the numpad.
					// A package missing from the folder is never started.
					if (applicationPackageName.equals(packageName)) {
						if (applicationIsSecured)
							runNumpad(context, intent, servicePassword);
						else
							startActivityByPackage(context, intent);
					}
				}
			}
		};
	}
}
