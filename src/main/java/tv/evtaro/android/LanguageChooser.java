/*
 * Lists a fixed set of languages, each named in its own language, and applies the tapped one as
 * the system configuration locale before finishing. setLocaleImpl does the work through reflective
 * calls on ActivityManagerNative and is static, so code outside this screen can call it directly.
 * It then calls Storage.clearMemoryCache and returns RESULT_OK even when the update failed. When
 * launched with KEY_ACTIVATION_MODE true, the screen uses a separate layout and swallows the Back
 * key, so leaving requires picking a language. Every key event is first offered to
 * Application.dispatchKeyEvent.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import tv.evtaro.client.android.R;

public class LanguageChooser extends Activity {
    class CheckableItem {
        public String name;
        public boolean checked = false;
        public CheckableItem(String name, boolean checked) {
            this.name = name;
            this.checked = checked;
        }
        public CheckableItem(String name) {
            this(name, false);
        }
    }

    private static final String TAG = "LanguageChooser";
    public static final String KEY_ACTIVATION_MODE = "activation mode";
    /**
     * These shadow Activity's constants: RESULT_OK here equals RESULT_FIRST_USER rather than
     * Activity.RESULT_OK, so callers must compare against LanguageChooser.RESULT_OK.
     */
    public static final int RESULT_CANCEL = RESULT_CANCELED;
    public static final int RESULT_OK = RESULT_FIRST_USER;

    boolean activation_mode = false;
    TextView title_view;
    ListView list_view;
    LayoutInflater inflater;
    ArrayAdapter<Locale> menu_adapter;
    AdapterView.OnItemClickListener menu_listener;

    /**
     * Array order is list order; the list position indexes this array directly in getView and in
     * the click handler.
     */
    Locale[] locales = {
        Locale.ENGLISH,
        new Locale("ru"),
        new Locale("de"),
        new Locale("tr"),
        new Locale("fr"),
        new Locale("kk"),
        new Locale("ar"),
        new Locale("hr"),
        new Locale("in"),
        new Locale("et"),
        new Locale("th")
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back only in activation mode; every other key, and Back outside
        // that mode, goes to the default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK && activation_mode) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activation_mode = getIntent().getBooleanExtra(KEY_ACTIVATION_MODE, false);
        if (activation_mode)
            setContentView(R.layout.chooser_activation_mode);
        else
            setContentView(R.layout.chooser);

        title_view = (TextView) findViewById(R.id.title);
        list_view = (ListView) findViewById(R.id.list);

        inflater = getLayoutInflater();

        // The title uses the same string in both modes.
        title_view.setText(getString(R.string.activation_select_language));

        menu_adapter = new ArrayAdapter<Locale>(this, R.layout.side_menu_item, R.id.name, locales) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Reads the array directly rather than through getItem. The text is set on every
                // call, so a reused row never keeps another language's name.
                // getDisplayLanguage(item) names each language in itself, so "de" shows as
                // Deutsch.
                Locale item = locales[position];

                if (view == null)
                    view = inflater.inflate(R.layout.side_menu_item, parent, false);

                ((TextView) view.findViewById(R.id.name)).setText(item.getDisplayLanguage(item));

                return view;
            }
        };
        list_view.setAdapter(menu_adapter);

        list_view.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The locale is applied before finish, and the value setLocaleImpl returns
                        // becomes this activity's result code.
                        LanguageChooser.this.setResult(setLocaleImpl(LanguageChooser.this, locales[position]));
                        LanguageChooser.this.finish();
                    }
                });

        // Posting defers this until after onCreate returns on the main thread;
        // requestFocusFromTouch gives the list focus even in touch mode, so the first row shows as
        // selected for key navigation.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                list_view.requestFocusFromTouch();
                list_view.setSelection(0);
            }
        });
    }

    /**
     * Convenience overload that builds a Locale from a language code such as "de".
     */
    public static int setLocaleImpl(final Context context, final String language_code) {
        return setLocaleImpl(context, new Locale(language_code));
    }

    public static int setLocaleImpl(final Context context, final Locale locale) {
        try
        {
            // getDefault is static, so the receiver passed to invoke is ignored; the object it
            // returns is the one whose configuration is read and then written back.
            Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
            Method methodGetDefault = amnClass.getMethod("getDefault");
            methodGetDefault.setAccessible(true);
            Object amn = methodGetDefault.invoke(amnClass);
            Method methodGetConfiguration = amnClass.getMethod("getConfiguration");
            methodGetConfiguration.setAccessible(true);
            Configuration config = (Configuration) methodGetConfiguration.invoke(amn);
            // Only userSetLocale and locale are changed; every other field keeps the current
            // configuration's value when it is sent through updateConfiguration.
            Field userSetLocaleField = config.getClass().getField("userSetLocale");
            userSetLocaleField.setBoolean(config, true);
            config.locale = locale;

            Method methodUpdateConfiguration = amnClass.getMethod("updateConfiguration", Configuration.class);
            methodUpdateConfiguration.setAccessible(true);
            methodUpdateConfiguration.invoke(amn, config);
        }
        catch (Exception error)
        {
            // A failure anywhere in the reflective chain, such as a missing class, method or field
            // or a refused update, is logged here and reported with a toast.
            Log.e(TAG, "failed to set locale\n" + error);
            // WebPortal calls this from its own thread: the toast goes to the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.launcher_settings_change_language_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Runs after both success and failure of the update.
        Storage.clearMemoryCache();

        return RESULT_OK;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The options menu opens only when it has at least one visible item.
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Application.dispatchKeyEvent sees each key event first; normal dispatch runs only when
        // it returns false.
        return Application.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
}
