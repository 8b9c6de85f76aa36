/*
 * Settings screen of the launcher, with one of two layouts chosen by the "provider id" preference.
 * Free mode edits the channel-list and update URLs and toggles the radio and apps menu entries.
 * The other layout offers activation, update checks, system settings, password changes and logout.
 * Button handlers start child screens with request codes, and onActivityResult routes each reply
 * by its code. Password changes run as an asynchronous loop through Storage, guarded by
 * expected_password_type, expected_password_value and is_active. The hotspot channel lives in the
 * private file "hotspot_channel".
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;

import tv.evtaro.client.android.R;

@SuppressWarnings("deprecation")
public class LauncherSettings extends Activity {
	static private final String TAG = "LauncherSettings"; 
	EditText tv_channels_url_view;
	EditText radio_stations_url_view;
	EditText update_url_view;
	View loading_view;
	View body_view;
	View last_focused_view;
	
	/**
	 * Type and value of the password request in progress; the Storage listeners act on a reply
	 * only when its type and value match these, so replies to an earlier request are dropped.
	 */
	Storage.PasswordType expected_password_type;
	String expected_password_value = null;
	/**
	 * Channel read from the file before the channel list opens (6 if it cannot be read); the
	 * chosen channel is compared with it to decide whether to rewrite the file and restart the
	 * access point.
	 */
	private int hotspotChannel;

	/**
	 * True between onResume and onPause; the password listeners open a numpad only while this is
	 * set, so replies that arrive while another screen is in front do nothing.
	 */
	boolean is_active = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Free mode only when the stored id is exactly "no provider"; a missing id (null) takes
		// the other branch.
		if ("no provider".equals(preferences.getString("provider id", null))) {
			setContentView(R.layout.launcher_settings_free_mode);
			setSystemInfo();

			tv_channels_url_view = (EditText)findViewById(R.id.tv_channels_url);
			radio_stations_url_view = (EditText)findViewById(R.id.radio_stations_url);
			update_url_view = (EditText)findViewById(R.id.update_url);
			TextView show_radio_view = (TextView)findViewById(R.id.show_radio);
			TextView show_apps_view = (TextView)findViewById(R.id.show_apps);

			// Both entries default to shown, and each label names the opposite action, so pressing
			// it flips the preference.
			boolean show_radio = preferences.getBoolean("show radio", true);
			boolean show_apps = preferences.getBoolean("show apps", true);

			if (show_radio) {
				show_radio_view.setText(R.string.launcher_settings_menu_radio_hide);
			} else {
				show_radio_view.setText(R.string.launcher_settings_menu_radio_show);
			}
			if (show_apps) {
				show_apps_view.setText(R.string.launcher_settings_menu_apps_hide);
			} else {
				show_apps_view.setText(R.string.launcher_settings_menu_apps_show);
			}
			
			// Fields are prefilled from preferences or built-in defaults (empty for the update
			// URL); onOk writes them back.
			tv_channels_url_view.setText(preferences.getString("tv channels url", "http://cluster-core.iptv/downloadChannelList.php?type=tv"));
			radio_stations_url_view.setText(preferences.getString("radio stations url", "http://cluster-core.iptv/downloadChannelList.php?type=radio"));
			update_url_view.setText(preferences.getString("update url", ""));


		} else {
			setContentView(R.layout.launcher_settings);
			// body_view and loading_view are found only in this layout, and
			// showLoading/hideLoading rely on them; in free mode they stay null.
			body_view = findViewById(R.id.body);
			loading_view = findViewById(R.id.loading);

			if (!FirmwareUpdate.shouldShowCheckUpdates())
				findViewById(R.id.check_updates).setVisibility(View.GONE);

			/**
			 * Hotel: hide system settings button and enable "Logout" button.
			 */
			if (WebPortal.shouldCheckHotelRoomStatus()){
				findViewById(R.id.system_settings).setVisibility(View.GONE);
			}
			// The logout button is shown only when activation used a login password.
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("activate with login password", false)){
				findViewById(R.id.logout).setVisibility(View.VISIBLE);
			}
			setSystemInfo();
		}
		// Both layouts must contain R.id.language, since focus goes there in either branch.
		findViewById(R.id.language).requestFocus();
		// The hotspot channel button is made visible only when this device check is true.
		if(Utils.isGeniatech()){
			findViewById(R.id.hotspot_channel).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("alkor", "onResume");
		is_active = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("alkor", "onPause");
		is_active = false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (!Application.dispatchKeyEvent(event)) {
			if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
				finish();
			}
			else
				handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	void setSystemInfo() {
		((TextView)findViewById(R.id.firmware_version)).setText(Storage.getFirmwareVersion());
		((TextView)findViewById(R.id.application_version)).setText(Storage.getApplicationVersion());
		((TextView)findViewById(R.id.model)).setText(Utils.getSTBmodel());
		String [] interfaces = {"eth0", "wlan0"};
		StringBuilder builder = new StringBuilder();
		for (String s : interfaces) {
			String ip = get_ip(s);
			if (ip != null) {
				if (builder.length() != 0)
					builder.append("\n");
				builder.append(ip);
			}
		}
		((TextView)findViewById(R.id.ip_address)).setText(builder.toString());
	}
		
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	static public final int ACTIVATE_CONFIRMATION = 100;
	static public final int	GET_CURRENT_PASSWORD	= 300;
	static public final int	GET_NEW_PASSWORD	= 301;
	static public final int	ACTIVATE	= 200;

	static public final int		GET_SERVICE_PASSWORD					= 400;
	static public final int		GET_SERVICE_PASSWORD_FOR_HOTSPOT_CHANNEL= 401;

	static public final int		GET_HOTSPOT_CHANNEL = 500;
	/**
	 * On a RESULT_FIRST_USER confirmation, onActivityResult clears the Storage cache, deactivates
	 * and opens Activation.
	 */
	public void activate(View view) {
		Intent intent = new Intent(this, Confirmation.class);
		intent.putExtra("title", getString(R.string.launcher_settings_activate_confirmation));
		startActivityForResult(intent, ACTIVATE_CONFIRMATION);
	}

	public void check_updates(View view) {
		FirmwareUpdate.UpdateDownloader.checkUpdates(true);
	}

	/**
	 * commit() writes synchronously, so the preference is already stored when the refresh
	 * broadcast is sent and receivers read the new value.
	 */
	public void show_menu_radio(View view) {
		TextView text = (TextView)view;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean show_radio = preferences.getBoolean("show radio", true);
		show_radio = !show_radio;
		preferences.edit().putBoolean("show radio", show_radio).commit();
		if (show_radio) {
			text.setText(R.string.launcher_settings_menu_radio_hide);
		} else {
			text.setText(R.string.launcher_settings_menu_radio_show);
		}
		sendBroadcast(new Intent("tv.evtaro.client.android.action.REFRESH_LAUNCHER_MENU"));
	}

	public void show_menu_apps(View view) {
		TextView text = (TextView)view;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean show_apps = preferences.getBoolean("show apps", true);
		show_apps = !show_apps;
		preferences.edit().putBoolean("show apps", show_apps).commit();
		if (show_apps) {
			text.setText(R.string.launcher_settings_menu_apps_hide);
		} else {
			text.setText(R.string.launcher_settings_menu_apps_show);
		}
		sendBroadcast(new Intent("tv.evtaro.client.android.action.REFRESH_LAUNCHER_MENU"));
	}

	/**
	 * With no service password set, system settings open directly; otherwise a numpad with hidden
	 * input asks for it, and onActivityResult compares the entry.
	 */
	public void open_system_settings(View view) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String service_password = sp.getString("service password", "");
		// запрос пароля только если он задан
		if(!service_password.isEmpty())	{
			Intent intent = new Intent(this, Numpad.class);
			intent.putExtra("title", getString(R.string.app_folder_enter_service_password));
			intent.putExtra("hide_password", true);
			startActivityForResult(intent, GET_SERVICE_PASSWORD);
		}else{
			startActivity(new Intent(Settings.ACTION_SETTINGS));
		}
	}

	/**
	 * Same gate as open_system_settings, but a correct password leads to the channel list.
	 */
	public  void set_hotspot_channel (View view) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String service_password = sp.getString("service password", "");
		// запрос пароля только если он задан
		if(!service_password.isEmpty())	{
			Intent intent = new Intent(this, Numpad.class);
			intent.putExtra("title", getString(R.string.app_folder_enter_service_password));
			intent.putExtra("hide_password", true);
			startActivityForResult(intent, GET_SERVICE_PASSWORD_FOR_HOTSPOT_CHANNEL);
		}else{
			startHotspotChannelNumpad();
		}
	}

	/**
	 * Uses the activation confirmation request code, so confirming logout takes the same
	 * deactivation path.
	 */
	public void logout(View view) {
		Intent intent = new Intent(this, Confirmation.class);
		intent.putExtra("title", getString(R.string.launcher_settings_logout_confirmation));
		startActivityForResult(intent, ACTIVATE_CONFIRMATION);
	}
	/**
	 * Any failure (missing file, empty or non-numeric line) is logged and leaves the default 6.
	 */
	private void startHotspotChannelNumpad(){
		hotspotChannel = 6;
		try {
			BufferedReader hotspotChannelFile = new BufferedReader(new InputStreamReader(openFileInput("hotspot_channel")));
			try {
				hotspotChannel = Integer.parseInt(hotspotChannelFile.readLine());
			} finally {
				hotspotChannelFile.close();
			}
		}catch (Exception e){
			Log.e(TAG,e.getMessage());
		}
		Intent intent = new Intent(this, HotspotChannelList.class);
		// The current channel goes to the list as an int under "input_text".
		intent.putExtra("input_text", hotspotChannel);
		startActivityForResult(intent, GET_HOTSPOT_CHANNEL);
	}
	public void show_alarms(View view) {
		startActivity(new Intent(this, Alarms.class));
	}

	public void show_pvr_tasks(View view) {
		startActivity(new Intent(this, PVRTasks.class));
	}

	public void change_language(View view) {
		startActivity(new Intent(this, LanguageChooser.class));
	}

	/**
	 * Checks first with a null value; onSuccess then asks for the new password and onMismatch asks
	 * for the current one. The body is hidden until the flow ends.
	 */
	public void onAdultPassword(View view) {
		expected_password_type = Storage.PasswordType.ADULT;
		expected_password_value = null;
		Storage.checkPassword(expected_password_type, expected_password_value, check_password_listener);
		showLoading();
	}

	public void onFinancialPassword(View view) {
		expected_password_type = Storage.PasswordType.FINANCIAL;
		expected_password_value = null;
		Storage.checkPassword(expected_password_type, expected_password_value, check_password_listener);
		showLoading();
	}

	Storage.CheckPasswordListener check_password_listener = new Storage.CheckPasswordListener() {
		@Override
		public void onSuccess(Storage.PasswordType type, String value) {
			Log.d("alkor", "CheckPasswordListener onSuccess " + type);
			// Current password accepted (or the null probe succeeded): ask for the new one.
			if (is_active && expected_password_type == type && expected_password_value == value) {
				Intent intent = new Intent(LauncherSettings.this, Numpad.class);
				if(type == Storage.PasswordType.ADULT)
					intent.putExtra("title", getString(R.string.launcher_settings_enter_new_adult_password));
				else
					intent.putExtra("title", getString(R.string.launcher_settings_enter_new_financial_password));
				startActivityForResult(intent, GET_NEW_PASSWORD);
			}
		}

		@Override
		public void onMismatch(Storage.PasswordType type, String value) {
			Log.d("alkor", "CheckPasswordListener onMismatch " + type);
			if (is_active && expected_password_type == type && expected_password_value == value) {
				// A null value is the first probe, so no "wrong password" toast appears then, only
				// after a typed password is rejected.
				if (value != null) {
					if(type == Storage.PasswordType.ADULT)
						Toast.makeText(LauncherSettings.this, getString(R.string.launcher_settings_wrong_adult_password), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(LauncherSettings.this, getString(R.string.launcher_settings_wrong_financial_password), Toast.LENGTH_SHORT).show();
				}
				Intent intent = new Intent(LauncherSettings.this, Numpad.class);
				if(type == Storage.PasswordType.ADULT)
					intent.putExtra("title", getString(R.string.launcher_settings_enter_adult_password));
				else
					intent.putExtra("title", getString(R.string.launcher_settings_enter_financial_password));
				startActivityForResult(intent, GET_CURRENT_PASSWORD);
			}
		}

		@Override
		public void onError(Storage.PasswordType type, String value, String description) {
			Log.d("alkor", "CheckPasswordListener onError " + type);
			// Errors are shown and the loading view hidden without checking is_active or the
			// expected request.
			Toast.makeText(LauncherSettings.this, description, Toast.LENGTH_SHORT).show();
			hideLoading();
		}
	};

	Storage.SetPasswordListener set_password_listener = new Storage.SetPasswordListener() {
		@Override
		public void onSuccess(Storage.PasswordType type, String value) {
			Log.d("alkor", "SetPasswordListener onSuccess " + type);
			// A non-null value means the password was changed; null means it was cleared.
			if (is_active && expected_password_type == type && expected_password_value == value) {
				if (value != null) {
					Toast.makeText(LauncherSettings.this, getString(R.string.launcher_settings_password_is_changed), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LauncherSettings.this, getString(R.string.launcher_settings_password_is_cleared), Toast.LENGTH_SHORT).show();
				}
				hideLoading();
			}
		}

		@Override
		public void onError(Storage.PasswordType type, String value, String description) {
			Log.d("alkor", "SetPasswordListener onError " + type);
			Toast.makeText(LauncherSettings.this, description, Toast.LENGTH_SHORT).show();
			hideLoading();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("alkor", String.format(Locale.ROOT, "onActivityResult request %d, result %d", requestCode, resultCode));
		// Routes each child screen's reply by request code; the password screens return their
		// entry in the "return" extra with RESULT_FIRST_USER.
		switch (requestCode) {
			case ACTIVATE_CONFIRMATION:
				if (resultCode == RESULT_FIRST_USER) {
					Storage.clearMemoryCache();
					Storage.deactivate();
					startActivity(new Intent(this, Activation.class));
				}
				break;
			case GET_CURRENT_PASSWORD:
				// Cancel restores the body; results other than cancel and RESULT_FIRST_USER leave
				// the loading view shown.
				if (resultCode == RESULT_CANCELED) {
					hideLoading();
				}
				if (resultCode == RESULT_FIRST_USER) {
					expected_password_value = data.getStringExtra("return");
					// The entered password is stored as the expected value so the listener accepts
					// the reply to this check.
					Storage.checkPassword(expected_password_type, expected_password_value, check_password_listener);
				}
				break;
			case GET_NEW_PASSWORD:
				if (resultCode == RESULT_CANCELED) {
					hideLoading();
				}
				if (resultCode == RESULT_FIRST_USER) {
					expected_password_value = data.getStringExtra("return");
					// An empty entry becomes null, which set_password_listener reports as a
					// cleared password.
					if ("".equals(expected_password_value))
						expected_password_value = null;
					Storage.setPassword(expected_password_type, expected_password_value, set_password_listener);
				}
				break;
			case GET_SERVICE_PASSWORD:
				if (resultCode == RESULT_FIRST_USER) {
					String password = data.getStringExtra("return");
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					String service_password = sp.getString("service password", "");
					// The stored password is read again at result time and must be non-empty to
					// match.
					if(!service_password.isEmpty() && password.equals(service_password))	{
						startActivity(new Intent(Settings.ACTION_SETTINGS));
					}else{
						Toast.makeText(this, R.string.app_folder_service_password_incorrect, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case GET_SERVICE_PASSWORD_FOR_HOTSPOT_CHANNEL:
				if (resultCode == RESULT_FIRST_USER) {
					String password = data.getStringExtra("return");
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
					String service_password = sp.getString("service password", "");
					if(!service_password.isEmpty() && password.equals(service_password))	{
						startHotspotChannelNumpad();
					}else{
						Toast.makeText(this, R.string.app_folder_service_password_incorrect, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case GET_HOTSPOT_CHANNEL:
				if (resultCode == RESULT_OK) {
					// -1 when the list returns no channel; the Integer is unboxed for the
					// comparison with hotspotChannel.
					Integer hot_spot_channel = data.getIntExtra("return", -1);
					Log.d(TAG,"get hotspot channel="+hot_spot_channel+" old_channel="+hotspotChannel);
					if(hotspotChannel != hot_spot_channel) {
						try {
							// Written as decimal text, the form startHotspotChannelNumpad parses
							// back.
							FileOutputStream hotspotChannelFile = openFileOutput("hotspot_channel", Context.MODE_PRIVATE);
							hotspotChannelFile.write(String.valueOf(hot_spot_channel).getBytes());
							hotspotChannelFile.close();
						} catch (Exception e) {
							Log.e(TAG,e.getMessage());
						}
						WifiManager wifi = (WifiManager)	getSystemService(Context.WIFI_SERVICE);
						try {
							// isWifiApEnabled is looked up by reflection; if the access point is
							// on, it is turned off and on again after the new channel is stored.
							Method isWifiApEnabled = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
							boolean enabled = (boolean) isWifiApEnabled.invoke(wifi);
							if (enabled) {
								Application.enableAccessPoint(this, false);
								Application.enableAccessPoint(this, true);
							}
						} catch (NoSuchMethodException e) {
							//Runtime error caused by undocumented API calls
							Log.e(TAG, "API does not contain isWifiApEnabled method to configure an access point");
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			default:
		}
	}

	/**
	 * Remembers the focused view so hideLoading can return focus after the body is shown again.
	 */
	void showLoading() {
		last_focused_view = getCurrentFocus();
		body_view.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
	}

	void hideLoading() {
		body_view.setVisibility(View.VISIBLE);
		loading_view.setVisibility(View.GONE);
		if (last_focused_view != null)
			last_focused_view.requestFocus();
	}

	/**
	 * Saves the three free-mode URLs synchronously, then clears Storage's memory cache before
	 * closing.
	 */
	public void onOk(View view) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.edit().
			putString("tv channels url", tv_channels_url_view.getText().toString()).
			putString("radio stations url", radio_stations_url_view.getText().toString()).
			putString("update url", update_url_view.getText().toString()).
			commit();
		Storage.clearMemoryCache();
		finish();
	}

	public void onCancel(View view) {
		finish();
	}

	/**
	 * Returns every non-loopback, non-link-local address of the interface, each followed by the
	 * interface name in brackets and joined by newlines, or null if the interface is missing or
	 * has none.
	 */
	String get_ip(String interface_name) {
       	NetworkInterface iface = null;
		String result = null;
		try {
           	iface = NetworkInterface.getByName(interface_name);
       	} catch (SocketException e) {
           	e.printStackTrace();
       	}
       	if (iface == null) {
			result = null;
		} else {
	       	Enumeration<InetAddress> ip_list = iface.getInetAddresses();
	       	while (ip_list.hasMoreElements()) {
		   		InetAddress ip = ip_list.nextElement();
		   		// Upper-cased, so IPv6 hex digits appear in capitals.
		   		String sAddr = ip.getHostAddress().toUpperCase();       
		   		boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
		   		if (ip.isLoopbackAddress() || ip.isLinkLocalAddress())
		   			continue;
		   		if (isIPv4) {
		   			sAddr = sAddr + " (" + interface_name + ")";
		   			Log.d("alkor", "IP address " + sAddr);
		   			if (result == null)
		   				result = sAddr;
		   			else
		   				result =  result + "\n" + sAddr;
		   		} else {
		   			// IPv6 scope suffix is cut at '%', e.g. "2001:DB8::1%wlan0" becomes
		   			// "2001:DB8::1 (wlan0)".
		   			int delim = sAddr.indexOf('%');
		   			if (delim < 0) {
		   				sAddr = sAddr + " (" + interface_name + ")";
		   			} else {
		   				sAddr = sAddr.substring(0, delim) + " (" + interface_name + ")";
		   			}
		   			Log.d("alkor", "IP address " + sAddr);
		   			if (result == null)
		   				result = sAddr;
		   			else
		   				result = result + "\n" + sAddr;
		   		}                            
	       	}
		}
       	return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The options menu opens only if it has at least one visible item.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}
}
