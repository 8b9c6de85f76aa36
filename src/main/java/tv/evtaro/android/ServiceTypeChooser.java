/*
 * Lets the user pick a service type from four rows, each showing a name and an info text and
 * carrying a string tag. A click on the network-settings row opens the system settings screen and
 * leaves the chooser open. A click on any other row returns its tag in the "provider type" extra
 * with RESULT_OK and finishes. Key events are offered to Application first and reach the activity
 * only if it does not consume them.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.evtaro.client.android.R;

public class ServiceTypeChooser extends Activity {
    public static final String TAG_NETWORK_SETTINGS = "network settings";

    /**
     * RESULT_OK here equals RESULT_FIRST_USER, not Activity.RESULT_OK, so callers must compare
     * against this class's constant.
     */
    public static final int RESULT_CANCEL = RESULT_CANCELED, RESULT_OK = RESULT_FIRST_USER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_type_chooser);

        LinearLayout item;

        item = (LinearLayout) findViewById(R.id.internet);
        ((TextView)item.findViewById(R.id.name)).setText(getString(R.string.service_type_internet_name));
        ((TextView)item.findViewById(R.id.info)).setText(getString(R.string.service_type_internet_info));
        // These tag strings are exactly what the caller receives as the provider type.
        item.setTag("internet provider");

        item = (LinearLayout) findViewById(R.id.local);
        ((TextView)item.findViewById(R.id.name)).setText(getString(R.string.service_type_local_name));
        ((TextView)item.findViewById(R.id.info)).setText(getString(R.string.service_type_local_info));
        item.setTag("local provider");

        item = (LinearLayout) findViewById(R.id.lite);
        ((TextView)item.findViewById(R.id.name)).setText(getString(R.string.service_type_lite_name));
        ((TextView)item.findViewById(R.id.info)).setText(getString(R.string.service_type_lite_info));
        item.setTag("no provider");

        item = (LinearLayout) findViewById(R.id.network_settings);
        ((TextView)item.findViewById(R.id.name)).setText(getString(R.string.network_settings_name));
        ((TextView)item.findViewById(R.id.info)).setText(getString(R.string.network_settings_info));
        item.setTag(TAG_NETWORK_SETTINGS);

        View panel = findViewById(R.id.panel);
        panel.setBackgroundResource(Application.getDrawableByResolution(2));
    }

    @SuppressWarnings("unused")
    public void onClick(View view) {
        // Only the settings tag is handled in place; every other tag is treated as a provider
        // choice.
        String tag = (String) view.getTag();
        if(tag.equals(TAG_NETWORK_SETTINGS))
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        else {
            setResult(RESULT_OK, new Intent().putExtra("provider type", tag));
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is shown only if the superclass allows it and at least one item is visible.
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Application gets the event first; returning true there stops normal dispatch.
        return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }
}
