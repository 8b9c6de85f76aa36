/*
 * Home screen of a TV client. On each resume it checks that an IPTV provider is set up and that
 * the room is not vacant, then builds a horizontal row of menu items from the downloaded launcher
 * menu and loads a web home page behind a placeholder image. Menu loading goes through Storage
 * with a listener that switches between a delayed spinner, the item row and an error panel with a
 * retry button. Broadcast receivers reload the menu or the home page when connectivity changes or
 * a local refresh action arrives. The background image is refreshed hourly on a process-wide
 * background thread, and account expiry warnings are checked hourly on the main handler.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import tv.evtaro.client.android.R;

public class LauncherActivity extends Activity {

	private final static String TAG = "Launcher";
	static final String HOME_PAGE_TITLE = "IPTV Home Page";
	/**
	 * One hour in milliseconds; the minimum spacing between network reloads of the launcher
	 * background, and the period at which it is rescheduled.
	 */
	static final long LAUNCHER_BACKGROUND_LOAD_INTERVAL = (long) DateUtils.HOUR_IN_MILLIS;
	public static final String ACTION_REFRESH_LAUNCHER_MENU = "tv.evtaro.client.android.action.REFRESH_LAUNCHER_MENU";

	/**
	 * Intent extra keys, passed to activities started from menu items and to the reboot
	 * confirmation screen.
	 */
	public static final String TITLE = "title";
	public static final String LOGO_URL = "logo url";
	public static final String OPTIONS = "options";
	public static final String DATA_URL = "data url";

	/**
	 * Request code for the reboot confirmation; onActivityResult reboots only for this code with
	 * result 1.
	 */
	public static final int REBOOT_CONFIRMATION = 100;
	public static final int SETTINGS = 101;
	public static final int ACTIVATION = 100;

	/**
	 * True when the next onResume should move focus back to the first item. onStart clears it and
	 * onPause sets it, so only a pause without a stop resets the position; at first launch onStart
	 * clears the initial true.
	 */
	boolean reset_menu_position = true;
	BroadcastReceiver networkStateReceiver = new NetworkStateReceiver();
	/**
	 * Registered only while the last menu load has failed, so the load is retried once
	 * connectivity returns.
	 */
	BroadcastReceiver reloadMenuReceiver = new ReloadMenuReceiver();
	BroadcastReceiver refreshMenuReceiver = new RefreshMenuReceiver();
	/**
	 * Index of the menu item last launched; read back as a gallery child position when focus is
	 * restored.
	 */
	int current_menu_index = 0;
	/**
	 * Built while the activity is constructed, so it posts to the main thread; it carries the
	 * spinner delay and the hourly expiry-warning runs.
	 */
	Handler handler = new Handler();
	View progress_layout;
	View error_layout;
	TextView error_view;
	Button retry_button;
	ImageButton menuButton;
	Animation animation_on;
	Animation animation_off;
	LayoutInflater inflater;
	LinearLayout gallery;
	RelativeLayout layout;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the launcher cannot be closed from the remote, and a menu key opens
		// the launcher settings instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		if (Utils.isKeycodeMenu(keyCode)) {

			Intent intent = new Intent(this, LauncherSettings.class);
			startActivity(intent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");

		setContentView(R.layout.launcher);
		progress_layout = findViewById(R.id.progress);
		error_layout = findViewById(R.id.error_layout);
		error_view = (TextView) findViewById(R.id.error);
		retry_button = (Button) findViewById(R.id.retry);
		menuButton = (ImageButton) findViewById(R.id.menu_btn);

		animation_on = AnimationUtils.loadAnimation(this, R.anim.info_on);
		animation_off = AnimationUtils.loadAnimation(this, R.anim.info_off);
		// Keeps the placeholder image hidden after it fades out instead of letting it snap back.
		animation_off.setFillAfter(true);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gallery = (LinearLayout) findViewById(R.id.gallery);
		layout = (RelativeLayout) findViewById(R.id.background);

		// Starts the hourly expiry-warning loop and the background-image loop; both reschedule
		// themselves, and onDestroy removes them.
		handler.post(blockedNotificationRunnable);
		staticHandler.post(launcherBackgroundRunnable);
			// Kept for the whole lifetime of the activity, unlike the other two receivers, so
			// onDestroy unregisters it without a guard.
			ContextCompat.registerReceiver(this, refreshMenuReceiver, new IntentFilter(ACTION_REFRESH_LAUNCHER_MENU), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// See reset_menu_position: clearing it here keeps the last selected item when the launcher
		// returns from another activity.
		reset_menu_position = false;

		Alarms.AlarmClockBroadcastReceiver.stopRingtone();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only pending runs are removed; a background load already running on staticHandler can
		// still post its UI update.
		handler.removeCallbacks(blockedNotificationRunnable);
		staticHandler.removeCallbacks(launcherBackgroundRunnable);

			unregisterReceiver(refreshMenuReceiver);
		try {
			// reloadMenuReceiver is registered only after a menu download error and is dropped on
			// success, so it may not be registered here.
			unregisterReceiver(reloadMenuReceiver);
		} catch (IllegalArgumentException e) {
			// The receiver was not registered
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Either check may start another activity, for activation or for the vacant-room portal;
		// in that case the rest of the resume work is skipped, including registering the network
		// receiver.
		if (!checkProvider()) {
			return;
		}

		if (!checkHotelRoomStatus()) {
			return;
		}

		StyleManager.stylize(this);

		if (reset_menu_position)
			current_menu_index = 0;

		initLauncherMenu();
		loadHomePage();
		// When enabled, the on-screen button opens the same settings screen as the menu key;
		// otherwise it is hidden with INVISIBLE, which keeps its layout space.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_soft_menu_button", false)) {
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener((view) -> {
				Intent intent = new Intent(this, LauncherSettings.class);
				startActivity(intent);
			});
		} else {
			menuButton.setVisibility(View.INVISIBLE);
		}
		// Unregistered in onPause, so home page reloads on reconnect happen only while the
		// launcher is in the foreground.
		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Builds the built-in provider used when no provider id has been saved. If a URI fails to
	 * parse, the stack trace is printed and the provider is returned with only the fields set
	 * before that point.
	 */
	Storage.IptvProvider makeDefaultLocalProvider() {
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
	 * Any exception, including one from the certificate check, opens the activation screen and
	 * returns false. A saved id of "no provider" skips both the certificate check and the default
	 * setup; a missing id installs the default provider and refreshes its config on a new thread.
	 */
	boolean checkProvider() {
		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String selected_provider = preferences.getString("provider id", null);
			if (!"no provider".equals(selected_provider)) {
				BinaryTransport.checkCertificate(this);
				if (selected_provider == null) {
					Log.d("Launcher","Use the a default IPTV Provider config");
					Storage.setActivatedIptvProvider(makeDefaultLocalProvider());
					new Thread(config_reloader).start();
				}
			}
		} catch (Exception e) {
			Intent i = new Intent(this, Activation.class);
			startActivity(i);
			return false;
		}
		return true;
	}

	/**
	 * Returns false after opening the web portal only when the portal says room status must be
	 * checked and the room is vacant.
	 */
	boolean checkHotelRoomStatus() {
		if (WebPortal.shouldCheckHotelRoomStatus()) {
			if (WebPortal.isRoomVacant()) {
				Intent intent = new Intent(this, WebPortal.class);
				startActivity(intent);
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		reset_menu_position = true;

		try {
			unregisterReceiver(networkStateReceiver);
		} catch (IllegalArgumentException e) {
			// The receiver was not registered
		}

	}

	/**
	 * Called from the error panel's retry button; it hides the panel and downloads the menu again,
	 * cache first.
	 */
	public void retry(View view) {

		error_layout.setVisibility(View.GONE);

		initLauncherMenu();
	}

	void initLauncherMenu() {
		// The spinner appears only if the menu has not arrived within 500 ms, because both
		// listener callbacks cancel this post; a quick cache hit shows no spinner.
		handler.postDelayed(show_progress_runner, 500);
		Storage.downloadLauncherMenu(menuListener, CacheManager.Type.CACHE_OR_WEB);
	}

	Runnable show_progress_runner = new Runnable() {

		@Override
		public void run() {
			progress_layout.setVisibility(View.VISIBLE);
		}

	};

	Storage.LauncherMenuListener menuListener = new Storage.LauncherMenuListener() {

		@Override
		public void onMenuReceived(List<Storage.LauncherMenuItem> launcherMenu) {
			try {
				// A successful load ends the wait for connectivity that onError set up; the empty
				// catch covers a receiver that was never registered.
				unregisterReceiver(reloadMenuReceiver);
			} catch (IllegalArgumentException e) {
			}

			handler.removeCallbacks(show_progress_runner);
			progress_layout.setVisibility(View.GONE);
			error_layout.setVisibility(View.GONE);

			createLauncherItems(launcherMenu);
		}

		@Override
		public void onError(String errorDescription) {
			// Waits for the network to come back and then retries through ReloadMenuReceiver. The
			// old items are removed, so only the error text and the focused retry button remain.
			registerReceiver(reloadMenuReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			gallery.removeAllViews();
			handler.removeCallbacks(show_progress_runner);
			progress_layout.setVisibility(View.GONE);
			error_layout.setVisibility(View.VISIBLE);
			error_view.setText(errorDescription);
			retry_button.requestFocus();
		}

	};


	public class NetworkStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a connect event reloads the home page and posts an immediate background
			// refresh; that refresh reuses the cache if the last network load is under an hour
			// old.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				Log.d(TAG, "There's no network connectivity");
			} else {
				Log.d(TAG, "Network connected");

				loadHomePage();
				staticHandler.post(launcherBackgroundRunnable);
			}
		}

	};

	public class ReloadMenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				initLauncherMenu();
			}
		}

	};

	public class RefreshMenuReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			initLauncherMenu();
		}
	}



	/**
	 * Shared by every instance and started once per process by the static initializer, so
	 * background loading runs off the main thread.
	 */
	static Handler staticHandler;
	/**
	 * Uptime in milliseconds of the last network load of the background, kept across instances; -1
	 * until the first load in this process.
	 */
	static long lastTimeLauncherBackgroundLoad = -1;

	static {
		HandlerThread thread = new HandlerThread("LauncherStaticHandler");
		thread.start();
		staticHandler = new Handler(thread.getLooper());
	}


	void loadHomePage() {
		View home_image_view = findViewById(R.id.home_image);
		WebView home_page_view = (WebView) findViewById(R.id.home_page);

		home_page_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		home_page_view.setInitialScale(Application.getWebViewInitialScale());
		// Each call starts over with the placeholder image shown and the web view hidden until the
		// loaded page proves to be the home page.
		home_image_view.setVisibility(View.VISIBLE);
		home_page_view.setVisibility(View.GONE);

		String url = null;

		url = PreferenceManager.getDefaultSharedPreferences(this).getString("home page url", null);

		Log.d(TAG, "load home page: " + url);

		// With no saved URL the placeholder image stays and nothing is loaded.
		if (url != null && !url.isEmpty()) {
			try {
				// Adds the current language and a random long, giving a URL like
				// ...?lang=<language>&rand=<random>, so each request URL differs. If building
				// fails, the saved URL is used unchanged.
				url = Uri.parse(url).buildUpon()
						.appendQueryParameter("lang", Application.getCurrentLanguage())
						.appendQueryParameter("rand", "" + new Random().nextLong())
						.toString();

			} catch (Exception ex) {
			}

			CookieSyncManager.createInstance(getApplicationContext());
			// The language is also set as a cookie for that URL.
			CookieManager.getInstance().setCookie(url, "lang=" + Application.getCurrentLanguage());

			home_page_view.getSettings().setJavaScriptEnabled(true);
			home_page_view.setBackgroundColor(0);
			home_page_view.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(final WebView view, String url) {
					view.setFocusable(false);

					String page_title = view.getTitle();
					Log.d(TAG, "home page title: " + page_title);

					// A page with any other title, such as an error page or a blank page, leaves
					// the placeholder shown and schedules no reload.
					if (!HOME_PAGE_TITLE.equals(page_title))
						return;

					// Removing first keeps a single pending reload, so the home page is fetched
					// again one hour after its last successful load.
					home_page_view.removeCallbacks(home_page_reloader);
					home_page_view.postDelayed(home_page_reloader, DateUtils.HOUR_IN_MILLIS);

					// Cross-fade: the image fades out, and when that ends the web view fades in
					// and becomes visible as its animation starts.
					home_image_view.startAnimation(animation_off);

					animation_off.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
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
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
								}
							});
						}
					});

				}

				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					super.onReceivedError(view, request, error);
					Log.d(TAG, "onReceivedError errorCode=" + error.getErrorCode() + " description=" + error.getDescription());
					// A host lookup failure switches to a blank page; its title does not match, so
					// the placeholder stays.
					if (error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
						view.loadUrl("about:blank");
					}
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					Log.d(TAG, "homepage onReceivedSslError " + error);
					handler.proceed();
				}
			});

			home_page_view.loadUrl(url);
		}
	}

	Runnable home_page_reloader = new Runnable() {

		@Override
		public void run() {
			loadHomePage();
		}
	};

	Runnable blockedNotificationRunnable = new Runnable() {

		private void showMessage(final long remainingSeconds, final long timestamp, int messageTitleId) {
			// Both kinds of warning share this saved time, so showing either one restarts the
			// repeat interval that check() uses for the other.
			PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).edit().putLong("blocked save time", timestamp).commit();

			// Rounds up to whole days: 90000 s gives ceil(1.04) = 2, and 1 s gives 1.
			final int remainingDays = (int) Math.ceil(remainingSeconds / 86400.0);

			// A one-element array, so the listener below can replace the text.
			final String message[] = {getResources().getQuantityString(messageTitleId, remainingDays, Integer.valueOf(remainingDays))};

			// Only the two known message types can use a custom text from preferences. When that
			// text is empty, or the type is any other, the plural resource text is shown at once.
			if(messageTitleId == R.plurals.blocked_forecast_message) {
				String customMessage = PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).getString("custom blocked forecast message", "");

				if(customMessage.isEmpty()) {
					PopupMessage.addMessage(LauncherActivity.this, message[0]);
					return;
				}
				message[0] = customMessage;
			} else if(messageTitleId == R.plurals.tariff_plan_expires_message) {
				String customMessage = PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this).getString("custom tariff plan expires message", "");

				if(customMessage.isEmpty()) {
					PopupMessage.addMessage(LauncherActivity.this, message[0]);
					return;
				}
				message[0] = customMessage;
			} else {
				PopupMessage.addMessage(LauncherActivity.this, message[0]);
				return;
			}

			// In a custom text, the account id, access card number and day count are substituted
			// once the account info arrives, and the popup appears only then.
			Storage.downloadPersonalAccountInfo(new Storage.PersonalAccountInfoListener() {
				@Override
				public void onReceived(Storage.PersonalAccountInfo personal_account_info, List<Storage.Charge> charges, List<Storage.Payment> payments) {
					message[0] = message[0].replace("{personal_account}", String.valueOf(personal_account_info.id));
					message[0] = message[0].replace("{access_card}", String.valueOf(personal_account_info.access_card_number));
					message[0] = message[0].replace("{days_left}", String.valueOf(remainingDays));
					PopupMessage.addMessage(LauncherActivity.this, message[0]);
				}
			});
		}

		// Returns true only when a warning was shown; notificationEnd, the current time and the
		// saved time are all epoch seconds.
		private boolean check(long notificationEnd, int messageTitleId) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this);
			long savedTime = preferences.getLong("blocked save time", 0);
			long timestamp = System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;

			// A negative value means the date has passed, and the window check below then shows
			// nothing; the window is 0 to 2419200 s.
			long remainingSeconds = notificationEnd - timestamp;
			/*
			Показывать не ранее чем за четыре недели до окончания срока;
			Повторять каждые 24 часа в случае 7 дней и менее;
			Повторять каждые 2 недели в случае 14 дней и менее;
			Повторять каждые 4 недели в случае 28 дней и менее;
			*/
			if (remainingSeconds <= 4 * DateUtils.WEEK_IN_MILLIS/1000 && remainingSeconds >= 0) {
				// A saved time of zero means no warning has been shown yet, so within the window
				// it is shown right away.
				if (savedTime == 0) {
					showMessage(remainingSeconds, timestamp, messageTitleId);
					return true;
				}
				// Entries must be tried from the smallest threshold up, and LinkedHashMap keeps
				// that insertion order.
				Map<Integer, Integer> sourceInterval = new LinkedHashMap<>();
				sourceInterval.put(604800, 86400);
				sourceInterval.put(1209600, 2 * 604800);
				sourceInterval.put(2419200, 4 * 604800);

				long interval = timestamp - savedTime;

				for (Map.Entry<Integer, Integer> entry : sourceInterval.entrySet()) {
					Integer daysCount = entry.getKey();
					Integer daysIntervalValue = entry.getValue();

					// For 10 days left (864000 s), the 604800 entry is skipped and the 1209600
					// entry matches, so the warning reappears only once at least 1209600 s have
					// passed since the last one; otherwise the loop stops without trying larger
					// thresholds.
					if (remainingSeconds <= daysCount) {
						if (interval >= daysIntervalValue) {
							showMessage(remainingSeconds, timestamp, messageTitleId);
							return true;
						}
						break;
					}
				}
			}

			return false;
		}

		private void checkTariffPlanExpires() {

			Storage.downloadPersonalAccountInfo(new Storage.PersonalAccountInfoListener() {

				@Override
				public void onReceived(Storage.PersonalAccountInfo personal_account_info, List<Storage.Charge> charges, List<Storage.Payment> payments) {
					// Warns about the end of the plan only when no next plan is set (id 0).
					if (personal_account_info.next_tariff_plan_id == 0)
						check(personal_account_info.current_tariff_plan_till, R.plurals.tariff_plan_expires_message);

				}
			});
		}

		@Override
		public void run() {

			Storage.getBlockedForecast(new Storage.BlockedForecastListener() {
				@Override
				public void onReceived(Storage.BlockedForecast blockedForecast) {
					// A -1 field means there is no forecast. The tariff warning is checked when
					// there is no forecast or no blocking warning was shown, so each run shows at
					// most one of the two.
					if (blockedForecast.active == -1 || blockedForecast.blocked == -1
							|| !check(blockedForecast.active, R.plurals.blocked_forecast_message))
						checkTariffPlanExpires();

				}

				@Override
				public void onError(String error) {
					checkTariffPlanExpires();
				}
			});

			// Rescheduled for one hour later right away, without waiting for the asynchronous
			// callbacks above.
			handler.removeCallbacks(blockedNotificationRunnable);
			handler.postDelayed(blockedNotificationRunnable, 60 * 60 * 1000);
		}
	};

	Runnable launcherBackgroundRunnable = new Runnable() {

		public void run() {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LauncherActivity.this);

			// Runs on the staticHandler thread. Dropping pending copies first keeps a single
			// scheduled run when it is also posted from onCreate or the network receiver.
			staticHandler.removeCallbacks(launcherBackgroundRunnable);

			try {
				String url = preferences.getString("launcher background url", "");
				if (!url.isEmpty()) {
					URI uri = new URI("http://" + Storage.middlewareUrl.getHost()).resolve(new URI(url));
					InputStream is;

					boolean doReload;
					// Within an hour of the last network load, a cached copy may be used and the
					// next run keeps the original deadline; otherwise the image is fetched from
					// the network and the hour restarts.
					if (lastTimeLauncherBackgroundLoad != -1 && SystemClock.uptimeMillis() - lastTimeLauncherBackgroundLoad < LAUNCHER_BACKGROUND_LOAD_INTERVAL) {
						doReload = false;
						is = CacheManager.getInputStream(uri.toString(), CacheManager.Type.CACHE_OR_WEB);
					} else {
						doReload = true;
						Log.d(TAG, "load launcher background url=" + uri.toString());
						is = CacheManager.getInputStream(uri.toString(), CacheManager.Type.WEB);
					}
					final Drawable background;
					try {
						// The stream is closed even if decoding throws.
						background = Drawable.createFromStream(is, null);
					} finally {
						if (is != null)
							is.close();
					}

					final boolean fDoReload = doReload;

					// The view and the load time are updated on the UI thread, and the next run is
					// posted back to staticHandler from there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(!Utils.isVestel()) {
								layout.setBackground(background);
							}
							if (fDoReload) {
								lastTimeLauncherBackgroundLoad = SystemClock.uptimeMillis();
								staticHandler.postDelayed(launcherBackgroundRunnable, LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							} else {
								// postAtTime uses the uptime clock, the same one as
								// SystemClock.uptimeMillis, so the deadline is kept: a load at
								// 1,000,000 ms and a rerun at 1,600,000 ms schedule the next run
								// at 4,600,000 ms.
								staticHandler.postAtTime(launcherBackgroundRunnable, lastTimeLauncherBackgroundLoad + LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							}
						}
					});
				} else {
					// With no URL the built-in background is set, and the same hourly schedule is
					// kept.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							layout.setBackgroundResource(R.drawable.background);
							if(lastTimeLauncherBackgroundLoad != -1 && SystemClock.uptimeMillis() - lastTimeLauncherBackgroundLoad < LAUNCHER_BACKGROUND_LOAD_INTERVAL) {
								staticHandler.postAtTime(launcherBackgroundRunnable, lastTimeLauncherBackgroundLoad + LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							} else {
								lastTimeLauncherBackgroundLoad = SystemClock.uptimeMillis();
								staticHandler.postDelayed(launcherBackgroundRunnable, LAUNCHER_BACKGROUND_LOAD_INTERVAL);
							}
						}
					});
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
				// Any failure, such as a URL that does not parse or a failed download, is retried
				// after one hour.
				staticHandler.postDelayed(launcherBackgroundRunnable, LAUNCHER_BACKGROUND_LOAD_INTERVAL);
			}
		}
	};

	Runnable config_reloader = new Runnable() {
		// Runs on its own thread, started by checkProvider after the default provider is
		// installed. A provider lookup error is ignored, and the style and menu are fetched again
		// from the network with no listener.
		public void run() {
			Storage.getIptvProvider("local provider", new Storage.IptvProviderListener() {

				@Override
				public void onProviderReceived(String id, Storage.IptvProvider provider) {
					Storage.setActivatedIptvProvider(provider);
				}

				@Override
				public void onError(String id, Storage.IptvProviderListener.ErrorCode errorCode) {

				}
			});

			StyleManager.reloadStyle(LauncherActivity.this);
			Storage.downloadLauncherMenu(null, CacheManager.Type.WEB);
		}
	};

	/**
	 * Rebuilds the whole row each time. Each item view carries its menu item as a tag and gets the
	 * id index + 1000 (index 3 gives 1003), which the focus wrap below uses.
	 */
	void createLauncherItems(List<Storage.LauncherMenuItem> launcherMenu) {
		gallery.removeAllViews();

		PackageManager packageManager = getPackageManager();

		for (Storage.LauncherMenuItem menu_item : launcherMenu) {

			LinearLayout container = (LinearLayout) inflater.inflate(R.layout.launcher_menu_item, gallery, false);
			StyleManager.stylize(this, "Menu.Selector", container);
			TextView name = (TextView) container.findViewById(R.id.name);
			StyleManager.stylize(this, "Menu.Font", name);
			ImageView page_logo = (ImageView) container.findViewById(R.id.page_logo);
			name.setText(menu_item.name);
			StyleManager.setImage(menu_item.iconURL, page_logo);

			container.setTag(R.id.launcher_item,menu_item);

			container.setId(menu_item.index + 1000);

			// An item naming an activity class gets an explicit intent with the logo, title and
			// options extras. An item naming a package gets that package's launch intent, with an
			// optional data URI. system_settings gets no intent and is handled on click.
			if (menu_item.activity != null && menu_item.activity instanceof Class) {
				menu_item.intent = new Intent(this, (Class) menu_item.activity).putExtra(LOGO_URL, menu_item.logoURL).putExtra(TITLE, menu_item.title).putExtra(OPTIONS, menu_item.options)
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				if (menu_item.activity == TvGuide.class) {
					// Stored in a static field, so the latest TV guide intent can be reached
					// without an instance.
					tvGuideIntent = menu_item.intent;
				}
			} else if (menu_item.application != null) {
				if (menu_item.application.equals("system_settings")) {
					// Launched from the click listener
				} else {
					menu_item.intent = packageManager.getLaunchIntentForPackage(menu_item.application);
					// The package may be missing, so there may be no launch intent
					if (menu_item.data != null && menu_item.intent != null) {
						menu_item.intent.setData(Uri.parse(menu_item.data));
					}
				}
			}

			container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Storage.LauncherMenuItem menu_item = (Storage.LauncherMenuItem) view.getTag(R.id.launcher_item);

					// Checked in order: any intent, then system_settings, then reboot, which asks
					// for confirmation and finishes in onActivityResult. Anything else, such as an
					// uninstalled package, shows a toast.
					if (menu_item != null && menu_item.intent != null) {

						current_menu_index = menu_item.index;
						startActivity(menu_item.intent);
					} else if (menu_item != null && "system_settings".equals(menu_item.application)) {
						current_menu_index = menu_item.index;
						Utils.launchSystemSettings();
					} else if (menu_item != null && menu_item.application != null && menu_item.application.equals("reboot")) {
						Intent i = new Intent(LauncherActivity.this, Confirmation.class);
						i.putExtra(TITLE, getString(R.string.launcher_reboot_confirmation));
						startActivityForResult(i, REBOOT_CONFIRMATION);
					} else {
						Log.e(TAG, "No intent to start the activity");
						Toast.makeText(LauncherActivity.this, "No intent to start the activity", Toast.LENGTH_LONG).show();
					}
				}
			});

			gallery.addView(container);
		}

		// Wraps focus, so left from the first item goes to the last and right from the last goes
		// to the first; with a single item both point to itself.
		View first_child = gallery.getChildAt(0);
		View last_child = gallery.getChildAt(gallery.getChildCount() - 1);

		if (first_child != null && last_child != null) {
			first_child.setNextFocusLeftId(last_child.getId());
			last_child.setNextFocusRightId(first_child.getId());
		}

		// current_menu_index is read as a child position. An out-of-range value falls back to the
		// first child, and an empty row requests no focus.
		View current_view = gallery.getChildAt(current_menu_index);
		if(current_view == null)
			current_view = gallery.getChildAt(0);

		if(current_view != null) {
			final View view = current_view;
			// Focus is requested in a later message on this thread's looper, after the row has
			// been rebuilt.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					view.requestFocusFromTouch();
				}
			});
		}
	}

	static Intent tvGuideIntent;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, String.format(Locale.ROOT,"onActivityResult request %d, result %d", requestCode, resultCode));
		// The device reboots through the power manager only when the confirmation returns result
		// 1.
		if (requestCode == REBOOT_CONFIRMATION && resultCode == 1) {
			PowerManager manager = (PowerManager) Storage.context.getSystemService(Context.POWER_SERVICE);
			manager.reboot(null);
		}
	}

	/**
	 * Epoch seconds, compared with the current time in seconds by checkForTrial.
	 */
	private long TRIAL_EXPIRED = 1451595600;

	/**
	 * Once the trial time is reached, returns false and shows a toast, but only for the TV player,
	 * movies, shop and TV guide screens; any other class returns true.
	 */
	private boolean checkForTrial(Class cls) {
		if(cls.equals(TvPlayer.class) || cls.equals(Movies.class)
				|| cls.equals(Shop.class) || cls.equals(TvGuide.class)) {
			if (System.currentTimeMillis() / 1000 >= TRIAL_EXPIRED) {
				Toast.makeText(this, R.string.error_trial_expired, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}


	public void onLeftArrowClick(View view) {
		Log.d(TAG, "onLeftArrowClick");
		// Scrolls the row by one item width; the gallery's parent must be a HorizontalScrollView
		// or the cast throws.
		int width_pix = (int) getResources().getDimension(R.dimen.LauncherMenuItem_width);
		((HorizontalScrollView) gallery.getParent()).scrollBy(-width_pix, 0);
	}

	public void onRightArrowClick(View view) {
		Log.d(TAG, "onRightArrowClick");
		int width_pix = (int) getResources().getDimension(R.dimen.LauncherMenuItem_width);
		((HorizontalScrollView) gallery.getParent()).scrollBy(width_pix, 0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The application-wide key handler sees each key first, and keys it consumes never reach
		// onKeyDown.
		if (Application.dispatchKeyEvent(event, this)) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

}
