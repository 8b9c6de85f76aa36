/*
 * Shows a 24-hour time picker preset to one minute after now. onOk returns the chosen hour and
 * minute under SELECTED_HOUR and SELECTED_MINUTE with result code 1; key events go to
 * Application's handler first.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;

import tv.evtaro.client.android.R;

public class AddAlarm extends Activity {
    /**
     * Hides Activity.RESULT_OK (-1) with 1, so callers must compare against AddAlarm.RESULT_OK.
     */
    public static final int RESULT_OK = 1;
    public static final String SELECTED_HOUR = "current hour";
    public static final String SELECTED_MINUTE = "current minute";

    private TimePicker timePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(R.layout.add_alarm);
        View v = findViewById(R.id.panel);
        v.setBackgroundResource(Application.getDrawableByResolution(1));

        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timePicker.setIs24HourView(true);
        Calendar cal = Calendar.getInstance();
        // Adding a minute puts the preset in the future. Past 23:59 it rolls over to 00:00, but
        // only the hour and minute are used.
        cal.add(Calendar.MINUTE, 1);
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

        Button button = (Button) findViewById(R.id.button);
        button.requestFocus();
    }

    public void onOk(View view) {
        Intent data = new Intent();
        // The values are stored as Integer extras, so the receiver must read them as ints.
        data.putExtra(SELECTED_HOUR, timePicker.getCurrentHour());
        data.putExtra(SELECTED_MINUTE, timePicker.getCurrentMinute());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Application.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
