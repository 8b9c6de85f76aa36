/*
 * Shows a web portal in a WebView and, through static state set up once by init, tracks the
 * current hotel reservation by polling a room-status endpoint. init starts a polling thread that
 * either calls checkRoomInformation or copies the customer's name into a cookie, and it waits up
 * to a minute between rounds unless refreshHotelStatus wakes it. A second thread and a one-second
 * timer put the TV into standby or wake it, based on vacancy and on the time since the last key
 * press; they coordinate through CONDITION_OBJECT and the standbyInvoked/wakeupInvoked flags.
 * checkRoomInformation applies the JSON reply to preferences, passwords, locale and cookies, then
 * calls onReservationIdUpdated when the reservation changes, and that call restarts the Launcher.
 * The activity picks its start URL from the intent options or from vacancy, exposes a JavaScript
 * bridge named "Android", and handles the menu and back keys.
 */
package tv.evtaro.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.evtaro.client.android.R;

public class WebPortal extends Activity {
	public static final String MESSAGE_ACTION = "tv.evtaro.android.MESSAGE";
	public static final String NEW_MESSAGE_AVAILABLE = "NEW_MESSAGE_AVAILABLE";
	public static final String WELCOME = "welcome";
	public static final String PASSWORD_RESET = "reset";
	public static final String PASSWORD_BLOCKED = "blocked";
	private static final String TAG_STATIC = "evtaro.WebPortal";
	private static final String TAG_LOADING = "loading";
	/**
	 * Per-instance log tag that includes the identity hash, so log lines from different activity
	 * instances can be told apart.
	 */
	private final String TAG = TAG_STATIC+"."+Long.toHexString(System.identityHashCode(this));
	private WebView webView;
	/**
	 * Shared by all the static helpers that read preferences; init sets it only while it is null,
	 * and onCreate overwrites it with the application context.
	 */
	private static Context context;
	private static Thread threadCheckReservation;
	/**
	 * -1 until a value is restored or polled; isRoomVacant treats both -1 and 0 as vacant.
	 */
	private static long currentReservationId = -1;
	public static String currentReservationName = "";
	/**
	 * Last set-cookie value from the room endpoint, sent back with every room request; empty until
	 * the server sets one.
	 */
	private static String authCookie = "";
	/**
	 * Replaced only when a room reply carries a non-null "options" field.
	 */
	public static int hotel_options = 0;
	/**
	 * Monitor the polling thread waits on; refreshHotelStatus notifies it to cut the 60 s wait
	 * short.
	 */
	static Object refreshHotelStatusImmediately = new Object();
	/**
	 * With wakeupInvoked, makes standby and wakeup fire once per vacancy change instead of on
	 * every 10 s check; both are shared by the vacancy thread and the idle timer.
	 */
	private static boolean standbyInvoked = false;
	private static boolean wakeupInvoked = false;
	/**
	 * The vacancy thread waits up to five minutes on this before standby, and the idle timer
	 * notifies it after forcing standby itself.
	 */
	private static final Object CONDITION_OBJECT = new Object();
	/**
	 * Set by onKeyDown and read by the idle timer; Long.MAX_VALUE makes the elapsed time negative,
	 * so idle standby cannot fire again until the next key press.
	 */
	private static long lastTimeKeyDown = System.currentTimeMillis();
	BroadcastReceiver networkStateReceiver = new NetworkStateReceiver();
	private Handler handler;
	/**
	 * Request codes that onActivityResult uses to tell the password prompts from the activation
	 * confirmation.
	 */
	public final static int GET_SERVICE_PASSWORD = 100;
	public final static int GET_SERVICE_PASSWORD_FOR_RESET = 200;
	public final static int ACTIVATE_CONFIRMATION = 300;

	/**
	 * Because the body runs only while context is null, and onCreate also sets context, init has
	 * to be called before the activity is created for the threads and timer to start; later calls
	 * do nothing.
	 */
	public static synchronized void init(final Context context) {
		if (WebPortal.context == null) {
			WebPortal.context = context;
			// A sticky broadcast starts with no new message, so receivers that register later
			// still get a defined state.
			context.sendStickyBroadcast(new Intent(MESSAGE_ACTION)
					.putExtra(NEW_MESSAGE_AVAILABLE, false));

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Restores the reservation from the last run, or -1 when none was saved.
			currentReservationId = prefs.getLong("reservation_id", -1);

			threadCheckReservation = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						// In hotel mode it polls the room status; otherwise it writes the
						// customer's name as a cookie for the saved "home page url", if one
						// exists.
						if (shouldCheckHotelRoomStatus()) {
							checkRoomInformation();
						} else {
							Storage.downloadCustomerInfo(new Storage.CustomerInfoListener(){
								@Override
								public void onReceived(Storage.CustomerInfo info) {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WebPortal.context);
									final String url = prefs.getString("home page url", null);
									if (url != null) {
										final CookieManager manager = CookieManager.getInstance();
										manager.setCookie(url, "name=" + Uri.encode(info.fio));
									}
								}
							});
						}
						synchronized (refreshHotelStatusImmediately) {
							try {
								// Waits at most 60 s; an interrupt is only logged and the loop
								// goes on.
								refreshHotelStatusImmediately.wait(60000);
							} catch (InterruptedException e) {
								Log.wtf(TAG_STATIC, "InterruptedException", e);
							}
						}
					}
				}
			});
			threadCheckReservation.start();

			// Every 10 s in hotel mode: an occupied room wakes the TV once; a vacant room waits up
			// to five minutes first and then puts the TV on standby.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						if (shouldCheckHotelRoomStatus()) {
							if (isRoomVacant()) {
								if (!standbyInvoked) {
									try {
										synchronized (CONDITION_OBJECT) {
											CONDITION_OBJECT.wait(5 * 60 * 1000);
										}
									} catch (InterruptedException e) {
										Log.wtf(TAG_STATIC, "InterruptedException", e);
									}
									// Checked again after the wait, so a room that was checked
									// into again during those five minutes keeps the TV on.
									if (isRoomVacant() && !standbyInvoked) {
										Log.d(TAG_STATIC, "hotel check-out invoke standby TV");
										Application.standbyTV();
										standbyInvoked = true;
										wakeupInvoked = false;
									}
								}
							} else {
								if (!wakeupInvoked) {
									Log.d(TAG_STATIC, "hotel check-in invoke wakeup TV");
									Application.wakeupTV();
									standbyInvoked = false;
									wakeupInvoked = true;
								}
							}
						}
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							Log.wtf(TAG_STATIC, "InterruptedException", e);
						}
					}
				}
			});
			t.start();
			// Idle standby runs every second after a one-second delay; for example, if the last
			// key came at t=0, the check passes once t reaches 300000 ms while the room is still
			// vacant.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (shouldCheckHotelRoomStatus()) {
						if (isRoomVacant()) {
							if (System.currentTimeMillis() - lastTimeKeyDown >= 5 * 60 * 1000) {
								lastTimeKeyDown = Long.MAX_VALUE; // prevent re-triggering
								Log.d(TAG_STATIC, "hotel auto invoke standby TV");
								Application.standbyTV();
								standbyInvoked = true;
								wakeupInvoked = false;
								synchronized (CONDITION_OBJECT) {
									// Ends any pending five-minute wait in the vacancy thread;
									// because standbyInvoked is now true, that thread does not
									// call standby a second time.
									CONDITION_OBJECT.notify();
								}
							}
						}
					}
				}
			}, 1000, 1000);
		}
	}

	/**
	 * Saves and applies the language only when it differs from the stored one, and uses its first
	 * two characters as the locale, so "en_US" becomes "en"; lang needs at least two characters.
	 */
	public static void setLocale(String lang) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String appLangPref = prefs.getString("applicationLocale", "");

		if (!appLangPref.equals(lang)) {
			Log.d(TAG_STATIC, "updating language to " + lang);
			prefs.edit().putString("applicationLocale", lang).commit();
			String locale = lang.substring(0,2);
			LanguageChooser.setLocaleImpl(Storage.context, locale);
		}
	}

	public static String getLocale() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("applicationLocale", "");
	}

	/**
	 * Hotel mode uses the configured portal URL (empty by default); otherwise the URL is built
	 * from the middleware host. Callers append paths such as "get-room-information" directly to
	 * the result.
	 */
	public static String getWebPortalUrl() {
		String url;
		if (shouldCheckHotelRoomStatus()) {
			url = PreferenceManager.getDefaultSharedPreferences(context).getString("hotel portal url", "");
		} else {
			url = "https://"+Storage.middlewareUrl.getHost()+"/android/portal/";
		}
		return url;
	}

	public static boolean shouldCheckHotelRoomStatus() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("check hotel room status", false);
	}

	public static boolean isRoomVacant() {
		return(currentReservationId <= 0);
	}

	/**
	 * One polling round: fetch the room status with the client certificate and cookie, parse it,
	 * fetch unread messages if flagged, update preferences and cookies, and report a reservation
	 * change last.
	 */
	private static void checkRoomInformation() {
		HttpsURLConnection https = null;
		InputStream in = null;
		try {
			https = (HttpsURLConnection) (new URL(getWebPortalUrl() + "get-room-information")).openConnection();
			BinaryTransport.setClientCertificate(https);
			https.setRequestProperty("cookie", authCookie);
			https.connect();
			// Only one set-cookie header is read; when it changes, it is also put into the WebView
			// cookie store so the portal page shares the session.
			String cookie = https.getHeaderField("set-cookie");
			if (cookie != null && !authCookie.equals(cookie)) {
				authCookie = cookie;
				Log.d(TAG_STATIC, "got auth cookie " + authCookie);

				CookieSyncManager.createInstance(context);
				CookieManager cookieManager = CookieManager.getInstance();

				cookieManager.setCookie(getWebPortalUrl(), authCookie);
			}
			in = https.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
			StringBuilder jsonText = new StringBuilder();
			String part;
			// readLine drops line breaks, which does no harm to the JSON that is built.
			while ((part = reader.readLine()) != null) {
				jsonText.append(part);
			}
			Log.d(TAG_STATIC, "get-room-info: " + jsonText);

			JSONObject json = new JSONObject(jsonText.toString());
			// These defaults stay whenever the reply is missing a field, since all fields are read
			// in one try block; a reply without "reservation_id" leaves 0, which means vacant.
			long reservation_id = 0;
			String guest_name = "";
			String guest_locale = "";
			String adult_password = "";
			String financial_password = "";
			String info_channel_url = "";
			boolean has_new_message = false;
			try {
				reservation_id = json.getLong("reservation_id");
				guest_name = json.getString("name");
				guest_locale = json.getString("language");
				adult_password = json.getString("adult_password");
				financial_password = json.getString("financial_password");

				// A null or empty channel URL ends up as null.
				info_channel_url = json.isNull("info_channel_url")? "" : json.getString("info_channel_url");
				if ("".equals(info_channel_url)) {
					info_channel_url = null;
				}

				// Any non-zero integer counts as a new message.
				has_new_message = !json.isNull("has_new_message") && json.getInt("has_new_message") != 0;

				if (!json.isNull("options")) {
					hotel_options = json.getInt("options");
				}
			} catch (Exception ex) {
				Log.d(TAG_STATIC, "Can't parse room status", ex);
			}
			in.close();
			https.disconnect();

			/* load new messages */
			if (has_new_message) {
				InputStream is = null;
				try {
					is = CacheManager.getInputStream(getWebPortalUrl() + "/get-messages", CacheManager.Type.WEB);
					BufferedReader reader2 = new BufferedReader(new InputStreamReader(is, "UTF8"));
					StringBuilder jsonText2 = new StringBuilder();
					while ((part = reader2.readLine()) != null) {
						jsonText2.append(part);
					}
					JSONArray jsonMessages = new JSONArray(jsonText2.toString());
					if (jsonMessages.length() > 0) {
						for (int i=jsonMessages.length()-1; i>=0; --i) {
							JSONObject msg = jsonMessages.getJSONObject(i);
							// Messages that carry a "read" key are skipped; the others are marked
							// read on the server before they are shown as popups.
							if (!msg.has("read")) {
								// mark message as read
								CacheManager.getInputStream(getWebPortalUrl() + "/read-message?id=" + msg.getString("id"), CacheManager.Type.WEB).close();
								PopupMessage.addMessage(context, msg.getString("message"));
							}
						}
					}
				} catch (Exception ex) {
					Log.w(TAG_STATIC, "Can't load hotel messages", ex);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException ignored) {
						}
					}
				}
			}

			/* update preferences */
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor pref_editor = prefs.edit();

			// "blocked" is stored as is. "reset", or an empty value while the stored password is
			// "blocked", clears the adult password. Any other value leaves it as it is.
			if (PASSWORD_BLOCKED.equals(adult_password)) {
				pref_editor.putString("adult password", PASSWORD_BLOCKED);
			} else if (PASSWORD_RESET.equals(adult_password) || "".equals(adult_password) && PASSWORD_BLOCKED.equals(prefs.getString("adult password", ""))) {
				Storage.setPassword(Storage.PasswordType.ADULT, "", null);
				pref_editor.putString("adult password", "");
			}

			// The financial password is cleared only on an explicit "reset".
			if (PASSWORD_RESET.equals(financial_password)) {
				Storage.setPassword(Storage.PasswordType.FINANCIAL, "", null);
				pref_editor.putString("financial password", "");
			}

			// A null value makes SharedPreferences remove the key.
			pref_editor.putString("info channel url", info_channel_url);

			// The locale changes only when the guest's language changes; an empty language falls
			// back to English.
			if (!guest_locale.equals(prefs.getString("guestLocale", ""))) {
				pref_editor.putString("guestLocale", guest_locale);
				if (!guest_locale.isEmpty()) {
					setLocale(guest_locale);
				} else {
					setLocale("en"); // default
				}
			}
			// setLocale commits its own edit first; this commit saves the guest locale, the
			// passwords and the channel URL.
			pref_editor.commit();

			currentReservationName = guest_name;
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			// The guest name is written both as the "title" cookie and as the "name" cookie.
			cookieManager.setCookie(getWebPortalUrl(), "title=" + Uri.encode(currentReservationName));
			cookieManager.setCookie(getWebPortalUrl(), "name=" + Uri.encode(currentReservationName));

			// Done last so preferences and cookies are already updated before the Launcher
			// restarts; on the first poll after an install, -1 becoming 0 also counts as a change.
			if (reservation_id != currentReservationId) {
				long previousReservationId = currentReservationId;
				currentReservationId = reservation_id;
				onReservationIdUpdated(previousReservationId, currentReservationId);
			}
		} catch (IOException e) {
			Log.d(TAG_STATIC, "exception " + e, e);
		} catch (Exception e) {
			Log.d(TAG_STATIC, "exception " + e, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (https != null) {
				https.disconnect();
			}
		}
	}

	/**
	 * A check-in counts as previous >= 0 and new != 0, so 0 -> 42 and 41 -> 42 clear the guest
	 * data while -1 -> 42 does not. A check-out (42 -> 0) only saves the id and restarts the
	 * Launcher.
	 */
	private static void onReservationIdUpdated(long previousReservationId, long currentReservationId) {
		Log.d(TAG_STATIC, "onReservationIdUpdated: #" + previousReservationId + " -> #" + currentReservationId + " " + currentReservationName);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (previousReservationId >= 0 && currentReservationId != 0) {
			String locale = prefs.getString("guestLocale", "");
			SharedPreferences.Editor pref_editor = prefs.edit();
			// The new guest's locale becomes the application locale.
			pref_editor.putString("applicationLocale", locale);
			pref_editor.putString("adult password", "");
			pref_editor.putString("financial password", "");
			pref_editor.commit();

			Log.d(TAG_STATIC, "Check in: clearing data and restarting");
			Storage.clearMemoryCache();
			PopupMessage.clearMessages();
			Storage.setPassword(Storage.PasswordType.ADULT, "", null);
			Storage.setPassword(Storage.PasswordType.FINANCIAL, "", null);
		}
		if (currentReservationId == 0 || currentReservationId != previousReservationId) {
			prefs.edit().putLong("reservation_id", currentReservationId).commit();

			// restart the launcher
			Intent intent = new Intent(context, Launcher.class);
			// NEW_TASK is needed because context is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void prepareWebView() {
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		WebSettings webSettings = webView.getSettings();
		webSettings.setNeedInitialFocus(true);
		webSettings.setJavaScriptEnabled(true);
		// Page scripts reach the WebAction methods as Android.close(), Android.back() and so on.
		webView.addJavascriptInterface(new WebAction(this), "Android");
		// The device types that Utils detects get a near-transparent background and software
		// rendering.
		if (Utils.isGeniatech() || Utils.isVestel()) {
			webView.setBackgroundColor(0x00000001);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else {
			webView.setBackgroundColor(0x00000000);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished(); progress = " + view.getProgress());
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.w(TAG, "onReceivedSslError " + error);
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted()");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading " + url);
				// Every link opens in this same WebView; returning true keeps the system from
				// handling the URL.
				webView.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Once the page has loaded fully, it scrolls to the top and, 500 ms later, takes
				// focus so key navigation starts in the page.
				if(newProgress == 100) {
					Log.d(TAG, "progress=" + newProgress);
					webView.pageUp(true);
					handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							webView.requestFocus(View.FOCUS_DOWN, new Rect(0, 0, 0, 0));
						}
					}, 500);
				}
			}
		});
	}

	void loadUrl(String url) {
		Log.d(TAG, "loadUrl("+url+")");
		webView.loadUrl(url);
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before anything else so the static helpers can read preferences.
		context = getApplicationContext();
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.web_portal);

		handler = new Handler();
		webView = (WebView) findViewById(R.id.web);
		prepareWebView();

		// Sets a "lang" cookie for the portal URL of the current mode.
		if (shouldCheckHotelRoomStatus()) {
			CookieSyncManager.createInstance(this);
			android.webkit.CookieManager.getInstance().setCookie(getWebPortalUrl(), "lang=" + Application.getCurrentLanguage());
		} else {
			CookieSyncManager.createInstance(this);
			android.webkit.CookieManager.getInstance().setCookie(String.format(Locale.ROOT, "https://%s/android/portal", Storage.middlewareUrl.getHost()), "lang=" + Application.getCurrentLanguage());
		}

		long t0 = System.nanoTime();

		String data_url = null;
		try {
			String options = getIntent().getStringExtra("options");
			if (options != null) {
				Uri data = Uri.parse("?" + options);
				data_url = data.getQueryParameter("url");
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't parse hotel activity options", e);
		}

		String url;
		if (data_url != null) {
			URI uri = URI.create(getWebPortalUrl());
			url = uri.resolve(data_url).toString();
		} else if (currentReservationId <= 0) {
			url = getWebPortalUrl() + "/vacant";
		} else {
			url = getWebPortalUrl() + "/";
		}
		loadUrl(url);

		long t1 = System.nanoTime();
		long elapsed = t1 - t0;
		// Converts nanoseconds to seconds; this measures only how long it takes to start the load.
		Log.d(TAG, String.format(Locale.ROOT, "loadUrl elapsed %.3f", elapsed/1E9));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register receiver
		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(networkStateReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GET_SERVICE_PASSWORD || requestCode == GET_SERVICE_PASSWORD_FOR_RESET) {
			// Result code 1 means the prompt returned a value; an empty stored service password
			// never matches.
			if (resultCode == 1) {
				String returnValue = data.getStringExtra("return");
				String pwd = PreferenceManager.getDefaultSharedPreferences(this).getString("service password", "");
				if (!"".equals(pwd) && returnValue.equals(pwd) ) {
					if (requestCode == GET_SERVICE_PASSWORD) {
						loadUrl(getWebPortalUrl()+"status.php");
					} else {
						// After a password check, the reset prompt deactivates and returns to the
						// Launcher.
						Storage.deactivate();
						startActivity(new Intent(this, Launcher.class));
					}
				} else {
					Toast.makeText(this, R.string.app_folder_service_password_incorrect, Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == ACTIVATE_CONFIRMATION) {
			// The confirmation path is used only when no service password is set, so it
			// deactivates without a password.
			if (resultCode == 1) {
				Storage.deactivate();
				startActivity(new Intent(this, Launcher.class));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key reaching here restarts the idle countdown, which also clears the Long.MAX_VALUE
		// marker.
		lastTimeKeyDown = System.currentTimeMillis();

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			long t = System.currentTimeMillis();
			menuPressTimestamps.add(t);
			while (!menuPressTimestamps.isEmpty() && menuPressTimestamps.get(0) <= t - 5000) menuPressTimestamps.remove(0);
			if (menuPressTimestamps.size() >= 3) {
				menuPressTimestamps.clear();
				Log.d(TAG_STATIC, "hotel menuPress invoke wakeup TV");
				Application.wakeupTV();

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String pwd = prefs.getString("service password", "");
				// When a service password is set, it is asked for before the status page opens.
				if (!"".equals(pwd)) {
					Intent intent = new Intent(this, Numpad.class);
					intent.putExtra("title", getString(R.string.app_folder_enter_service_password));
					intent.putExtra("hide_password", true);
					startActivityForResult(intent, GET_SERVICE_PASSWORD);
				} else {
					loadUrl(getWebPortalUrl() + "status.php");
				}
			}
		} else {
			menuPressTimestamps.clear();
		}

		// Back moves through the WebView history first, and the key is always consumed so the
		// default back action never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				goToMain();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goToMain() {
		// In hotel mode, a room with id exactly 0 keeps the portal open; a restored -1 or a
		// positive id returns to the Launcher.
		if(currentReservationId != 0 || !shouldCheckHotelRoomStatus()){
			Intent i = new Intent(this, Launcher.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * Methods called from page JavaScript; they switch to the UI thread because the WebView and
	 * activity calls have to run there.
	 */
	class WebAction {
		Activity activity;

		WebAction(Activity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public void close() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Android.close()");
					goToMain();
				}
			});
		}

		@JavascriptInterface
		public void back() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Android.back()");
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						goToMain();
					}
				}
			});
		}

		@JavascriptInterface
		public void resetActivation() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "Android.resetActivation()");
					Intent intent;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					String pwd = prefs.getString("service password", "");
					if (!"".equals(pwd)) {
						intent = new Intent(activity, Numpad.class);
						intent.putExtra("title", getString(R.string.app_folder_enter_service_password));
						intent.putExtra("hide_password", true);
						startActivityForResult(intent, GET_SERVICE_PASSWORD_FOR_RESET);
					} else {
						intent = new Intent(activity, Confirmation.class);
						intent.putExtra("title", "Are you sure you want to reset the activation?");
						startActivityForResult(intent, ACTIVATE_CONFIRMATION);
					}
				}
			});
		}

		@JavascriptInterface
		public void showLanguageChooser() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.startActivity(new Intent(activity, LanguageChooser.class));
				}
			});
		}

		@JavascriptInterface
		public void refreshHotelStatus() {
			// Needs no UI thread, since it only notifies the polling monitor.
			WebPortal.refreshHotelStatus();
		}
	}

	public static void refreshHotelStatus() {
		synchronized (refreshHotelStatusImmediately) {
			// This only helps when the polling thread is waiting; a notify sent during a check has
			// no effect, and the next wait runs the full 60 s.
			refreshHotelStatusImmediately.notify();
		}
	}

	/**
	 * Times of recent MENU presses, oldest first, for this instance only.
	 */
	private ArrayList<Long> menuPressTimestamps = new ArrayList<>(16);

	public class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the sticky broadcast delivered at registration, so a resume alone does not
			// reload; the vacant page reloads when connectivity comes back.
			if (!isInitialStickyBroadcast()) {
				if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					if (shouldCheckHotelRoomStatus() && isRoomVacant()) {
						Log.d(TAG, "webview reload current URL");
						webView.reload();
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The options menu is shown only when it has visible items.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys that Application consumes never reach onKeyDown, so they do not update
		// lastTimeKeyDown.
		if (Application.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
