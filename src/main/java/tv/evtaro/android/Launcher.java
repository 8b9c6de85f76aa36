/*
 * Runs the home screen of a TV client. It shows a horizontal menu of launch targets, an embedded
 * home web page, a background image and periodic account-expiry pop-ups. On resume it checks the
 * provider setup and room status, then asks Storage for the menu and a WebView for the page;
 * listeners and broadcast receivers take the results and either rebuild the gallery or show an
 * error panel with a retry button. Two timers run side by side: a main-thread runnable polls
 * account state hourly, and a runnable on a static background thread refreshes the background
 * image. The static load timestamp is shared by every Launcher instance, and connectivity
 * broadcasts trigger the page, background and, after a failed fetch, menu loading again.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import tv.evtaro.client.android.R;

public class Launcher extends Activity {

	private static final String TAG = "Launcher";

	/**
	 * Broadcast action that makes RefreshMenuReceiver reload the menu; onCreate registers for the
	 * same value written as a literal, so both must change together.
	 */
	public static final String ACTION_REFRESH_LAUNCHER_MENU = "tv.evtaro.client.android.action.REFRESH_LAUNCHER_MENU";

	// intent extras for menu activities
	public static final String DATA_URL = "data url";
	/**
	 * LOGO_URL, TITLE and OPTIONS are put on activity intents in createLauncherItems, and TITLE
	 * also carries the reboot prompt text to the confirmation screen.
	 */
	public static final String LOGO_URL = "logo url";
	public static final String OPTIONS = "options";
	public static final String TITLE = "title";

	// all animations
	Animation animation_on, animation_off;

	// Intent id for reboot activity.
	public static final int REBOOT_CONFIRMATION = 100;
	/**
	 * Request codes for started activities; only REBOOT_CONFIRMATION is matched in
	 * onActivityResult.
	 */
	public static final int ACTIVATION = 100;
	public static final int SETTINGS = 101;

	// indicates whether to reset the position of menu or not
	boolean reset_menu_position = true;

	// broadcast receiver for network state changed
	BroadcastReceiver networkStateReceiver = new NetworkStateReceiver();

	// broadcast receiver for network connectivity
	BroadcastReceiver reloadMenuReceiver = new ReloadMenuReceiver();

	// broadcast receiver for refresh launcher menu
	BroadcastReceiver refreshMenuReceiver = new RefreshMenuReceiver();

	// layout for progress
	View progress_layout;

	// layout for error
	View error_layout;

	// text view for error
	TextView error_view;

	// retry button for error
	Button retry_button;

	// menu gallery
	LinearLayout gallery;

	// layout inflater
	LayoutInflater inflater;

	// main layout
	RelativeLayout layout;

	// an index of current menu
	int current_menu_index = 0;

	// handler running on a background thread
	static Handler staticHandler;
	// last time when the launcher background was loaded
	static long lastTimeLauncherBackgroundLoad;
	static {
		// One looper thread is created per process when the class loads, so work queued on
		// staticHandler by one Launcher instance stays queued for later instances until it is
		// removed.
		HandlerThread thread = new HandlerThread("LauncherStaticHandler");
		thread.start();
		staticHandler = new Handler(thread.getLooper());
		// -1 means the background has never been loaded in this process, which makes
		// launcherBackgroundRunnable skip the cache and go to the web on its first run.
		lastTimeLauncherBackgroundLoad = -1;
	}

	/**
	 * Handler for show message
	 */
	Handler handler = new Handler();

	/**
	 * Show progress
	 */
	Runnable show_progress_runner = new Runnable() {
		@Override
		public void run() {
			// Posted with a 500 ms delay by initLauncherMenu and removed by both menu callbacks,
			// so the spinner only appears when the menu takes longer than that.
			progress_layout.setVisibility(View.VISIBLE);
		}
	};
	/**
	 * Load home page
	 */
	Runnable home_page_reloader = new Runnable() {
		@Override
		public void run() {
			// Posted on the WebView one hour after each successful page load, which gives an
			// hourly refresh.
			loadHomePage();
		}
	};
	/**
	 * Notification on the blocked forecast
	 * Run manager every 60 minutes
	 */
	static final long LAUNCHER_BACKGROUND_LOAD_INTERVAL = 60 * 60 * 1000;
	/**
	 * Runs on the main-thread handler: first from onCreate, then every
	 * LAUNCHER_BACKGROUND_LOAD_INTERVAL (one hour) by reposting itself, until onDestroy removes
	 * it. The blocked forecast is tried first and the tariff plan expiry is the fallback.
	 */
	Runnable blockedNotificationRunnable = new Runnable() {
		@Override
		public void run() {
			Storage.getBlockedForecast(new Storage.BlockedForecastListener() {
				@Override
				public void onReceived(Storage.BlockedForecast blockedForecast) {
					// -1 in either field means the forecast is unknown; in that case, or when
					// check decides not to show the forecast warning, the tariff plan expiry is
					// checked instead.
					if(blockedForecast.active == -1 || blockedForecast.blocked == -1 ||
							!check(blockedForecast.active, R.plurals.blocked_forecast_message)){
						checkTariffPlanExpires();
					}
				}

				@Override
				public void onError(String errorDescription) {
					checkTariffPlanExpires();
				}
			});
			// Removing first keeps a single pending copy of this runnable in the queue.
			handler.removeCallbacks(this);
			handler.postDelayed(this, LAUNCHER_BACKGROUND_LOAD_INTERVAL);
		}

		private void checkTariffPlanExpires(){
			Storage.downloadPersonalAccountInfo(new Storage.PersonalAccountInfoListener() {
				@Override
				public void onReceived(Storage.PersonalAccountInfo info, List<Storage.Charge> charges, List<Storage.Payment> payments) {
					// A next tariff plan id of 0 is taken as no follow-up plan, and only then is
					// the current plan's end time checked.
					if (info.next_tariff_plan_id == 0) {
						check(info.current_tariff_plan_till, R.plurals.tariff_plan_expires_message);
					}
				}
			});
		}

		/**
		 * Show message to the user
		 * @param timeInterval time to send notifications
		 * @param now current time for message
		 * @param resId resource ID
		 */
		private void showMessage(long timeInterval, long now, int resId){
			// set last time, when we show a message
			PreferenceManager.getDefaultSharedPreferences(Launcher.this)
					.edit().putLong("blocked save time", now).commit();
			// calculate number of days
			final int days = (int) Math.ceil(timeInterval / 86400.0);
			// The day count picks the plural form and fills its placeholder: 90000 seconds gives
			// ceil(1.04) = 2 days, 86400 gives 1, and 0 gives 0. The save time above is written
			// before the message is queued, even when the custom path still has to wait for
			// account data.
			final String[] message = { getResources().getQuantityString(resId, days, days) };
			// Set when a non-empty custom text from preferences replaces the plural text; only
			// then are the placeholders filled in.
			boolean hasCustomMessageFlag = false;
			// now check there is own settings for this message
			if(resId == R.plurals.blocked_forecast_message){
				String customBlockedForecastMessage = PreferenceManager
						.getDefaultSharedPreferences(Launcher.this)
						.getString("custom blocked forecast message", "");
				if( !customBlockedForecastMessage.isEmpty() ) {
					message[0] = customBlockedForecastMessage;
					hasCustomMessageFlag = true;
				}
			} else if(resId == R.plurals.tariff_plan_expires_message){
				String customTariffPlanExpiresMessage = PreferenceManager
						.getDefaultSharedPreferences(Launcher.this)
						.getString("custom tariff plan expires message", "");
				if( !customTariffPlanExpiresMessage.isEmpty() ){
					message[0] = customTariffPlanExpiresMessage;
					hasCustomMessageFlag = true;
				}
			}
			// if we have a custom message then prepare this message with all queries
			if(hasCustomMessageFlag){
				// Custom text is finished only once account info arrives. The one-element array
				// lets this callback overwrite the message captured from the enclosing method; if
				// onReceived is never called, nothing is shown.
				Storage.downloadPersonalAccountInfo(new Storage.PersonalAccountInfoListener() {
					@Override
					public void onReceived(Storage.PersonalAccountInfo info, List<Storage.Charge> charges, List<Storage.Payment> payments) {
						message[0] = message[0].replace("{personal_account}", String.valueOf(info.id));
						message[0] = message[0].replace("{access_card}", String.valueOf(info.access_card_number));
						message[0] = message[0].replace("{days_left}", String.valueOf(days));
						PopupMessage.addMessage(Launcher.this, message[0]);
					}
				});
			} else {
				// otherwise simple add the message
				PopupMessage.addMessage(Launcher.this, message[0]);
			}
		}

		/**
		 * Check status and display message if needed
		 * @param endTime time to send notifications
		 * @param resId resource ID
		 * @return true if the message was shown
		 */
		private boolean check(long endTime, int resId){
			boolean rc = false;
			long saveTime = PreferenceManager
					.getDefaultSharedPreferences(Launcher.this)
					.getLong("blocked save time", 0);
			// Seconds since the epoch, the same unit as endTime and the stored save time.
			long now = System.currentTimeMillis() / 1000;
			// Only deadlines from 0 to 2419200 seconds away (86400 * 28, the largest map key)
			// qualify; past deadlines and ones further off are ignored and return false.
			long endTimeInterval = (endTime-now);
			// check if we have a normal difference
			if(endTimeInterval <= 2419200 && endTimeInterval >= 0) {
				// check if saveTime != 0 it means that we need to verify the most appropriate interval
				if (saveTime != 0) {
					// Ordered map from a deadline bound to the minimum gap since the last shown
					// warning, both in seconds, checked in insertion order. Example: 3 days left
					// (259200) falls under the 7-day bound, so the warning repeats daily; 10 days
					// left needs 14 days since the last one; 20 days left needs 28.
					Map<Integer, Integer> map = new LinkedHashMap<>();
					map.put( 86400 * 7, 86400 * 1);
					map.put(86400 * 14, 86400 * 14);
					map.put(86400 * 28, 86400 * 28);
					rc = false;
					// The stored time is shared by both message kinds, so a forecast warning also
					// holds back the next tariff warning.
					long saveTimeInterval = (now - saveTime);
					for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
						Integer key = entry.getKey();
						Integer value = entry.getValue();
						if (endTimeInterval <= key) {
							if (saveTimeInterval >= value) {
								showMessage(endTimeInterval, now, resId);
								rc = true;
							}
							// Stops at the first bound the deadline fits under, even when the gap
							// is too short, so a looser later bound never applies.
							break;
						}
					}
				} else {
					// No warning has been recorded yet, so the first qualifying deadline is shown
					// at once.
					showMessage(endTimeInterval, now, resId);
					rc = true;
				}
			}
			return rc;
		}

	};
	/**
	 * Runs on the static background thread so that downloading and decoding stay off the main
	 * thread; the view update and rescheduling are handed to runOnUiThread. It reschedules itself
	 * hourly, counted from the last web load, so extra triggers within the hour reuse the cache.
	 */
	Runnable launcherBackgroundRunnable = new Runnable() {
		@Override
		public void run() {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Launcher.this);
			// Drops any pending run so that triggers from onCreate and the network receiver do not
			// build parallel schedules.
			staticHandler.removeCallbacks(this);
			try {
				String url = preferences.getString("launcher background url", "");
				if (!url.isEmpty()) {
					// A relative background URL is resolved against the middleware host with an
					// http scheme; an absolute URL replaces it entirely.
					URI middlewareUri = new URI("http://" + Storage.middlewareUrl.getHost());
					URI uri = new URI(url);
					url = middlewareUri.resolve(uri).toString();
					final InputStream inputStream;
					boolean flag;
					// Within an hour of the last web load the image is read from cache; on the
					// first run (-1) or after the hour it is fetched from the web.
					if (lastTimeLauncherBackgroundLoad != -1 &&
							(SystemClock.uptimeMillis() - lastTimeLauncherBackgroundLoad) < LAUNCHER_BACKGROUND_LOAD_INTERVAL) {
						// if we have a valid cached background url, then we will add
						// it from cache
						inputStream = CacheManager.getInputStream(url, CacheManager.Type.CACHE);
						flag = false;
					} else {
						// otherwise we will download all data from a web
						Log.d(TAG, "load launcher background url=" + url);
						inputStream = CacheManager.getInputStream(url, CacheManager.Type.WEB);
						flag = true;
					}
					final Drawable background;
					try {
						// The finally block closes the stream even if decoding throws; the outer
						// catch then schedules a retry.
						background = Drawable.createFromStream(inputStream, null);
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
					final boolean f = flag;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// the background image is not assigned on the Vestel platform
							if(!Utils.isVestel()) {
								layout.setBackground(background);
							}
							// Only a web load restarts the hourly clock; after a cache load the
							// next run keeps the existing deadline.
							if (f) {
								// remember when the background image was loaded from the server
								lastTimeLauncherBackgroundLoad = SystemClock.uptimeMillis();
								// refresh data via interval
								staticHandler.postDelayed(launcherBackgroundRunnable, LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							} else {
								// postAtTime takes an uptime value, the same clock that recorded
								// lastTimeLauncherBackgroundLoad.
								staticHandler.postAtTime(launcherBackgroundRunnable,
										lastTimeLauncherBackgroundLoad + LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// With no URL configured the bundled drawable is used, and the same
							// hourly schedule keeps running so a URL set later is picked up.
							layout.setBackgroundResource(R.drawable.background);
							if(lastTimeLauncherBackgroundLoad != -1 &&
									(SystemClock.uptimeMillis() - lastTimeLauncherBackgroundLoad) < LAUNCHER_BACKGROUND_LOAD_INTERVAL) {
								// the interval has not passed yet, so schedule the next check
								// at the end of LAUNCHER_BACKGROUND_LOAD_INTERVAL
								staticHandler.postAtTime(launcherBackgroundRunnable,
										lastTimeLauncherBackgroundLoad + LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							} else {
								// otherwise remember the current time
								lastTimeLauncherBackgroundLoad = SystemClock.uptimeMillis();
								// refresh data via interval
								staticHandler.postDelayed(launcherBackgroundRunnable, LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							}
						}
					});
				}
			} catch (Exception e) {
				// Any failure, such as a bad URI or a failed download, is logged and retried after
				// the full interval without touching the load time.
				Log.e(TAG, e.getMessage(), e);
				staticHandler.postDelayed(launcherBackgroundRunnable, LAUNCHER_BACKGROUND_LOAD_INTERVAL);
			}
		}
	};

	/**
	 * Home page title page if it was loaded successfully.
	 */
	static final String HOME_PAGE_TITLE = "IPTV Home Page";

	// menu listener
	Storage.LauncherMenuListener menuListener = new Storage.LauncherMenuListener() {
		// Once a menu arrives the connectivity retry receiver is no longer needed; the
		// IllegalArgumentException thrown when it was never registered is ignored.
		@Override
		public void onMenuReceived(List<Storage.LauncherMenuItem> launcher_menu) {
			try {
				unregisterReceiver(reloadMenuReceiver);
			} catch (IllegalArgumentException e) {
			}
			handler.removeCallbacks(show_progress_runner);
			progress_layout.setVisibility(View.GONE);
			error_layout.setVisibility(View.GONE);
			createLauncherItems(launcher_menu);
		}

		@Override
		public void onError(String errorDescription) {
			// On failure the menu is cleared and the error panel is shown; registering for
			// connectivity changes lets ReloadMenuReceiver fetch the menu again when the network
			// returns. Focus moves to retry so a remote can press it right away.
			registerReceiver(reloadMenuReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			gallery.removeAllViews();
			handler.removeCallbacks(show_progress_runner);
			progress_layout.setVisibility(View.GONE);
			error_layout.setVisibility(View.VISIBLE);
			error_view.setText(errorDescription);
			retry_button.requestFocus();
		}
	};

	/**
	 * Handle the config reloader
	 */
	Runnable config_reloader = new Runnable() {
		@Override
		public void run() {
			// Runs on a plain thread started by checkProvider after the default provider is
			// installed. It replaces that default with the "local provider" config when one is
			// received and keeps it on error, then reloads the style and refreshes the menu from
			// the web with no listener.
			Storage.getIptvProvider("local provider", new Storage.IptvProviderListener() {
				@Override
				public void onProviderReceived(String requestId,Storage.IptvProvider iptv_provider) {
					Storage.setActivatedIptvProvider(iptv_provider);
				}

				@Override
				public void onError(String requestId, ErrorCode errorCode) {
				}
			});
			StyleManager.reloadStyle(Launcher.this);
			Storage.downloadLauncherMenu(null, CacheManager.Type.WEB);
		}
	};

	/**
	 * Indicate Launcher setting must be opened
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// MENU opens launcher settings, BACK is consumed so it never leaves the launcher, and
		// other keys go to the default handling.
		boolean rc = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				Intent intent = new Intent(this, LauncherSettings.class);
				startActivity(intent);
				rc = true;
				break;

			case KeyEvent.KEYCODE_BACK:
				// consume back button press
				rc = true;
				break;

			default:
				rc = super.onKeyDown(keyCode, event);
		}
		return rc;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up only after setContentView; the listeners and runnables depend on
		// these fields.
		setContentView(R.layout.launcher);

		progress_layout = findViewById(R.id.progress);
		error_layout = findViewById(R.id.error_layout);
		error_view = (TextView) findViewById(R.id.error);
		retry_button = (Button) findViewById(R.id.retry);

		// set animations
		animation_on = AnimationUtils.loadAnimation(this, R.anim.info_on);
		animation_off = AnimationUtils.loadAnimation(this, R.anim.info_off);
		// Keeps the placeholder image hidden after it fades out instead of snapping back.
		animation_off.setFillAfter(true);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		gallery = (LinearLayout) findViewById(R.id.gallery);

		// Root layout whose background launcherBackgroundRunnable replaces.
		layout = (RelativeLayout) findViewById(R.id.background);

		// start notification for blocked forecast
		handler.post(blockedNotificationRunnable);

		// start update the launcher background
		staticHandler.post(launcherBackgroundRunnable);

		// register receiver for refresh menu requests
		registerReceiver(refreshMenuReceiver, new IntentFilter("tv.evtaro.client.android.action.REFRESH_LAUNCHER_MENU"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Works with onPause: after a stop and restart, onStart clears the flag so the selected
		// item is kept; a pause followed straight by resume leaves it set, and onResume resets
		// focus to the first item.
		reset_menu_position = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both timers; the shared background thread keeps running for the class.
		handler.removeCallbacks(blockedNotificationRunnable);
		staticHandler.removeCallbacks(launcherBackgroundRunnable);

		// Always registered in onCreate; the reload receiver is registered only after a menu
		// error, which is why that call is guarded.
		unregisterReceiver(refreshMenuReceiver);
		try {
			unregisterReceiver(reloadMenuReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Either check may start another activity; && means room status is checked only after the
		// provider check passes, and loading is skipped if either fails.
		if (checkProvider() && checkHotelRoomStatus()) {

			StyleManager.stylize(this);
			// Index 0 makes createLauncherItems focus the first menu item.
			if (reset_menu_position) {
				current_menu_index = 0;
			}

			initLauncherMenu();
			loadHomePage();
			// Unregistered in onPause, so a reconnect refreshes the page and background only while
			// the launcher is in the foreground.
			registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Build the default local IPTV provider config.
	 *
	 * @return the default local provider.
	 */
	Storage.IptvProvider makeDefaultLocalProvider(){
		// If a URI fails to parse, the exception is printed and the provider is returned with only
		// the fields set before it.
		Storage.IptvProvider provider = new Storage.IptvProvider();
			try {
				provider.id = "local provider";
				provider.activationUrl = new URI("http://mw.iptv:50171/");
				provider.middlewareUrl = new URI("nxt://mw.iptv:50112/");
				provider.mediaCatalogUrl = new URI("http://mw.iptv/media-content/");
				provider.shopCatalogUrl = new URI("https://mw.iptv/android/shop/");
				provider.homePageUrl = new URI("http://mw.iptv/android/home-page/");
				provider.menuUrl = new URI("http://mw.iptv/android/launcher/launcher-menu.xml");
				provider.applications_url = "ALL";
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		return provider;
	}

	/**
	 * Check IPTV Active provider settings.
	 * Use the default local provider if none is set.
	 *
	 * @return true if we can go ahead with the provider set.
	 */
	boolean checkProvider() {
		boolean rc = false;
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String provider_id = sharedPreferences.getString("provider id", null);
			// The stored id picks one of three paths: "no provider" skips setup, null installs the
			// default local provider and reloads the config on a new thread, and any other id
			// keeps the current provider. Any exception in this block, including from the
			// certificate check, opens Activation and returns false.
			if (!"no provider".equals(provider_id)) {
				BinaryTransport.checkCertificate(this);
				if (provider_id == null) {
					Log.d(TAG, "Use the a default IPTV Provider config");
					Storage.IptvProvider provider = makeDefaultLocalProvider();
					Storage.setActivatedIptvProvider(provider);
					new Thread(config_reloader).start();
				}
			}
			rc = true;
		} catch (Exception e) {
			// open the activation activity
			Intent intent = new Intent(this, Activation.class);
			startActivity(intent);
		}
		return rc;
	}

	boolean checkHotelRoomStatus() {
		// When room checks are on and the room is vacant, WebPortal is opened and the resume work
		// is skipped.
		if (WebPortal.shouldCheckHotelRoomStatus() && WebPortal.isRoomVacant()) {
			Intent intent = new Intent(this, WebPortal.class);
			startActivity(intent);
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set here so that a resume straight after a pause resets the menu position.
		reset_menu_position = true;
		try {
			// Guarded because onResume registers it only when both checks pass.
			unregisterReceiver(networkStateReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	public void retry(View view) {
		// Hides the error and requests the menu again, with the same delayed spinner.
		error_layout.setVisibility(View.GONE);
		initLauncherMenu();
	}

	void initLauncherMenu() {
		// Cache first, then web; the result reaches menuListener, whose callbacks both cancel the
		// spinner posted next.
		Storage.downloadLauncherMenu(menuListener, CacheManager.Type.CACHE_OR_WEB);
		handler.postDelayed(show_progress_runner, 500);
	}

	void loadHomePage() {
		final View home_image_view = findViewById(R.id.home_image);
		final WebView home_page_view = (WebView) findViewById(R.id.home_page);
		home_page_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // disable hw acceleration
		home_page_view.setInitialScale(Application.getWebViewInitialScale());
		// Every load starts from the placeholder image with the page hidden; the page is revealed
		// only after a successful load.
		home_image_view.setVisibility(View.VISIBLE);
		home_page_view.setVisibility(View.GONE);

		String home_page_url = PreferenceManager.getDefaultSharedPreferences(this).getString("home page url", null);
		Log.d(TAG, "load home page: " + home_page_url);
		// A null or empty URL keeps the placeholder and loads nothing.
		if (home_page_url != null && !home_page_url.isEmpty()) {

			// Adds the current language and a random value as query parameters; if this fails, the
			// URL is used unchanged.
			try {
				// add the lang parameter.
				home_page_url = Uri.parse(home_page_url).buildUpon()
						.appendQueryParameter("lang", Application.getCurrentLanguage())
						// add rand param to avoid caching.
						.appendQueryParameter("rand", new Random().nextLong() + "")
						.toString();
			} catch (Exception ignored) {
			}

			// The language is also sent as a lang cookie for the page URL.
			CookieSyncManager.createInstance(getApplicationContext());
			CookieManager
					.getInstance()
					.setCookie(home_page_url, "lang=" + Application.getCurrentLanguage());

			// enable JS
			home_page_view.getSettings().setJavaScriptEnabled(true);
			home_page_view.setBackgroundColor(Color.TRANSPARENT); // avoid to draw black background
			home_page_view.setWebViewClient(new WebViewClient() {
				public void onPageFinished(final WebView view, String url) {

					// Keeps the page from taking focus from the menu.
					view.setFocusable(false);

					String title = view.getTitle();

					Log.d(TAG, "home page title: " + title);

					// The title marks success: only a page titled HOME_PAGE_TITLE schedules the
					// hourly reload and replaces the placeholder. A page with any other title
					// leaves the placeholder showing and schedules no reload.
					if (HOME_PAGE_TITLE.equals(title)) {
						// Removing first keeps one pending reload, since loadHomePage also runs
						// from onResume and the network receiver.
						home_page_view.removeCallbacks(home_page_reloader);
						home_page_view.postDelayed(home_page_reloader, 1000 * 60 * 60); // refresh every hour

						// Fades out the placeholder; when that ends the WebView fades in and
						// becomes visible as the fade-in starts.
						home_image_view.startAnimation(animation_off);
						animation_off.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								view.startAnimation(animation_on);
								animation_on.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {
										view.setVisibility(View.VISIBLE);
										view.setFocusable(false);
									}

									@Override
									public void onAnimationEnd(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}
								});
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}
						});
					}
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					Log.d("WebDebug", "homepage onReceivedSslError " + error);
					handler.proceed();
				}
			});
			home_page_view.loadUrl(home_page_url);
		}
	}

	void createLauncherItems(List<Storage.LauncherMenuItem> menu) {
		// The gallery is rebuilt from scratch each time a menu is delivered.
		gallery.removeAllViews();
		PackageManager packageManager = getPackageManager();
		for (final Storage.LauncherMenuItem item : menu) {
			// Passing the parent with attachToRoot false gives the item the gallery's layout
			// params; it is added explicitly at the end of the loop.
			LinearLayout ln = (LinearLayout) inflater.inflate(R.layout.launcher_menu_item, gallery, false);

			StyleManager.stylize(this, "Menu.Selector", ln);
			TextView name = (TextView) ln.findViewById(R.id.name);
			StyleManager.stylize(this, "Menu.Font", name);
			ImageView image_view = (ImageView) ln.findViewById(R.id.page_logo);

			name.setText(item.name);
			StyleManager.setImage(item.iconURL, image_view);
			// The item is stored as a view tag so the shared click logic can read it back.
			ln.setTag(R.id.launcher_item, item);
			// Offset ids are used by the wrap-around focus links below, and they stay distinct
			// only while item indexes are unique.
			ln.setId(item.index + 1000);

			// An activity class wins. Otherwise an application name is used: "system_settings"
			// opens system settings, and any other name asks the package manager for a launch
			// intent, which is null when no such package is installed. Items with neither keep
			// whatever intent they already had.
			if (item.activity != null && (item.activity instanceof Class<?>)) {
				item.intent = new Intent(this, ((Class<?>) item.activity)).putExtra(LOGO_URL, item.logoURL)
						.putExtra(TITLE, item.title)
						.putExtra(OPTIONS, item.options)
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			} else if (item.application != null) {
				if (item.application.equals("system_settings")) {
					item.intent = new Intent(Settings.ACTION_SETTINGS);
				} else {
					item.intent = packageManager.getLaunchIntentForPackage(item.application);
					// the package may not be installed
					if (item.data != null && item.intent != null) {
						// The optional data URI is attached only when a launch intent exists.
						item.intent.setData(Uri.parse(item.data));
					}
				}
			}
			ln.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A resolved intent is started and its index is remembered for focus on
					// return; an item named "reboot" with no intent asks for confirmation;
					// anything else shows a toast.
					Storage.LauncherMenuItem menu_item = (Storage.LauncherMenuItem) view.getTag(R.id.launcher_item);
					if (menu_item != null && menu_item.intent != null) {
						current_menu_index = menu_item.index;
						startActivity(menu_item.intent);
					} else if (menu_item != null && menu_item.application != null && menu_item.application.equals("reboot")) {
						Intent intent = new Intent(Launcher.this, Confirmation.class);
						intent.putExtra(TITLE, getString(R.string.launcher_reboot_confirmation));
						startActivityForResult(intent, REBOOT_CONFIRMATION);
					} else {
						String error = "No intent to start the activity";
						Log.e(TAG, error);
						Toast.makeText(Launcher.this, error, Toast.LENGTH_LONG).show();
					}
				}
			});
			gallery.addView(ln);
		}

		// With one item, first and last are the same view and link to themselves; with none, both
		// are null and no links are made.
		View first_item = gallery.getChildAt(0);
		View last_item = gallery.getChildAt(gallery.getChildCount() - 1);
		if (first_item != null && last_item != null) {
			//Set next focus
			first_item.setNextFocusLeftId(last_item.getId());
			last_item.setNextFocusRightId(first_item.getId());
		}

		// Restores focus to the last launched item, or to the first when the index is past the end
		// of a shorter menu.
		View menu_view = gallery.getChildAt(current_menu_index);
		if (menu_view == null) {
			menu_view = gallery.getChildAt(0);
		}

		if (menu_view != null) {
			final View mv = menu_view;
			// Posted so that focus is requested after this pass has finished adding the views.
			new Handler().post(new Runnable() {
				public void run() {
					mv.requestFocusFromTouch();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, String.format(Locale.ROOT, "onActivityResult request %d, result %d", requestCode, resultCode));

		switch (requestCode) {
			case REBOOT_CONFIRMATION:
				// Confirmation returns RESULT_FIRST_USER to confirm; any other result, back
				// included, does nothing.
				if (resultCode == Activity.RESULT_FIRST_USER) {
					PowerManager pm = (PowerManager) Storage.context.getSystemService(Application.POWER_SERVICE);
					pm.reboot(null);
				}
				break;
			default:
			// do nothing
		}
	}

	/**
	 * Returns false with a toast when the current epoch seconds are at or past the fixed cutoff
	 * and the class is one of the four listed screens; otherwise returns true.
	 */
	private boolean checkForTrial(Class<?> intent) {
		long now = System.currentTimeMillis() / 1000;
		long trial_till = 1451595600;
		if ((now >= trial_till) &&
				(intent.equals(TvPlayer.class) ||
						intent.equals(Movies.class) ||
						intent.equals(Shop.class) ||
						intent.equals(TvGuide.class))) {
			Toast.makeText(this, R.string.error_trial_expired, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void onLeftArrowClick(View view) {
		Log.d(TAG, "onLeftArrowClick");
		// scroll the gallery to the left
		int width = (int) getResources().getDimension(R.dimen.LauncherMenuItem_width);
		HorizontalScrollView gallery_view = (HorizontalScrollView) gallery.getParent();
		gallery_view.scrollBy(-width, 0);
	}

	public void onRightArrowClick(View view) {
		Log.d(TAG, "onRightArrowClick");
		// scroll the gallery to the right
		int width = (int) getResources().getDimension(R.dimen.LauncherMenuItem_width);
		HorizontalScrollView gallery_view = (HorizontalScrollView) gallery.getParent();
		gallery_view.scrollBy(width, 0);
	}

	/**
	 * Used to dispatch the app-behaviour-specific keys to the Application.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Application-wide keys are handled first; only events the Application leaves unhandled
		// reach normal dispatch and onKeyDown.
		if (Application.dispatchKeyEvent(event))
			return true; // event was handled by the Application
		else
			return super.dispatchKeyEvent(event);

	}

	public class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to false, so a broadcast without it counts as connected.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				Log.d(TAG, "There's no network connectivity");
			} else {
				Log.d(TAG, "Network connected");
				// On reconnect the page and background are refreshed; the background runnable
				// decides for itself between cache and web.
				loadHomePage();
				staticHandler.post(launcherBackgroundRunnable);
			}
		}
	}

	public class ReloadMenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only after a failed menu fetch and removed when a menu arrives, so a
			// reconnect retries the menu only while it is missing.
			if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				initLauncherMenu();
			}
		}
	}

	/**
	 * Reload menu on a refresh request
	 */
	public class RefreshMenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onCreate and removed in onDestroy, so refresh requests are handled
			// even while the launcher is in the background.
			initLauncherMenu();
		}
	}
}
