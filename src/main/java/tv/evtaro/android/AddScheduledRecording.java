/*
 * Lets the user choose a start and end for a recording, preset from the since and till extras
 * given in seconds. On success it returns both as milliseconds under SELECTED_SINCE and
 * SELECTED_TILL with result code 1. onOk rebuilds both instants from the pickers, validates them
 * and checks PVRTasksStore for overlap; on any failure the screen stays open and shows a toast.
 * Pressing either date button hides both buttons and shows both date pickers.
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
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import tv.evtaro.client.android.R;

public class AddScheduledRecording extends Activity {
    /**
     * Hides Activity.RESULT_OK (-1) with 1, so callers must compare against this class's constant.
     */
    public static final int RESULT_OK = 1;
    public static final String SELECTED_SINCE = "selected since";
    public static final String SELECTED_TILL = "selected till";

    public static final String KEY_SINCE = "since";
    public static final String KEY_TILL = "till";

    private TimePicker sinceTimePicker;
    private TimePicker tillTimePicker;

    private DatePicker sinceDatePicker;
    private DatePicker tillDatePicker;

    private Button sinceDateButton;
    private Button tillDateButton;

    /**
     * Pattern of day, abbreviated month name in the default locale, and four-digit year, used for
     * the date button labels.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(R.layout.add_scheduled_recording);
        View v = findViewById(R.id.panel);
        v.setBackgroundResource(Application.getDrawableByResolution(1));

        // Missing extras default to 0, which presets both pickers to the epoch start in the local
        // time zone.
        int since = getIntent().getIntExtra(KEY_SINCE,0);
        int till = getIntent().getIntExtra(KEY_TILL,0);

        Calendar sinceCal = Calendar.getInstance();
        // The multiplier 1000L promotes the product to long before multiplying, so large second
        // counts cannot overflow int. For example, 2,000,000,000 s becomes 2,000,000,000,000 ms.
        sinceCal.setTimeInMillis(since * 1000L);
        Calendar tillCal = Calendar.getInstance();
        tillCal.setTimeInMillis(till * 1000L);

        sinceTimePicker = (TimePicker) findViewById(R.id.since_time_picker);
        sinceTimePicker.setIs24HourView(true);
        sinceTimePicker.setCurrentHour(sinceCal.get(Calendar.HOUR_OF_DAY));
        sinceTimePicker.setCurrentMinute(sinceCal.get(Calendar.MINUTE));

        tillTimePicker = (TimePicker) findViewById(R.id.till_time_picker);
        tillTimePicker.setIs24HourView(true);
        tillTimePicker.setCurrentHour(tillCal.get(Calendar.HOUR_OF_DAY));
        tillTimePicker.setCurrentMinute(tillCal.get(Calendar.MINUTE));

        sinceDatePicker = (DatePicker) findViewById(R.id.since_date_picker);
        tillDatePicker = (DatePicker) findViewById(R.id.till_date_picker);
        sinceDateButton = (Button) findViewById(R.id.since_date_button);
        tillDateButton = (Button) findViewById(R.id.till_date_button);

        sinceDatePicker.updateDate(sinceCal.get(Calendar.YEAR),sinceCal.get(Calendar.MONTH),sinceCal.get(Calendar.DAY_OF_MONTH));
        tillDatePicker.updateDate(tillCal.get(Calendar.YEAR),tillCal.get(Calendar.MONTH),tillCal.get(Calendar.DAY_OF_MONTH));
        sinceDateButton.setText(sdf.format(sinceCal.getTime()));
        tillDateButton.setText(sdf.format(tillCal.getTime()));

        Button button = (Button) findViewById(R.id.button);
        button.requestFocus();
    }

    public void onOk(View view) {
        // Starts from now and overwrites every field down to milliseconds, so the result is
        // exactly the picked minute.
        Calendar sinceCalendar = Calendar.getInstance();
        sinceCalendar.set(Calendar.MINUTE, sinceTimePicker.getCurrentMinute());
        sinceCalendar.set(Calendar.HOUR_OF_DAY, sinceTimePicker.getCurrentHour());
        sinceCalendar.set(Calendar.DAY_OF_MONTH, sinceDatePicker.getDayOfMonth());
        sinceCalendar.set(Calendar.MONTH, sinceDatePicker.getMonth());
        sinceCalendar.set(Calendar.YEAR, sinceDatePicker.getYear());
        sinceCalendar.set(Calendar.SECOND, 0);
        sinceCalendar.set(Calendar.MILLISECOND, 0);

        Calendar tillCalendar = Calendar.getInstance();
        tillCalendar.set(Calendar.MINUTE, tillTimePicker.getCurrentMinute());
        tillCalendar.set(Calendar.HOUR_OF_DAY, tillTimePicker.getCurrentHour());
        tillCalendar.set(Calendar.DAY_OF_MONTH, tillDatePicker.getDayOfMonth());
        tillCalendar.set(Calendar.MONTH, tillDatePicker.getMonth());
        tillCalendar.set(Calendar.YEAR, tillDatePicker.getYear());
        tillCalendar.set(Calendar.SECOND, 0);
        tillCalendar.set(Calendar.MILLISECOND, 0);

        long since = sinceCalendar.getTimeInMillis();
        long till = tillCalendar.getTimeInMillis();
        String errorString = null;
        // The checks run in order and the first failure sets the message: end not in the future,
        // then start not before end, then a span over 24 hours. For example, 10:00 to 10:00 the
        // next day is exactly 86,400,000 ms and passes; one more minute fails.
        if (till <= System.currentTimeMillis()) {
            errorString = getString(R.string.pvr_add_scheduled_recording_till_smaller_now_error);
        } else if ((since >= till)) {
            errorString = getString(R.string.pvr_add_scheduled_recording_since_larger_till_error);
        } else if ((till - since) > 24 * 3600 * 1000) {
            errorString = getString(R.string.pvr_add_scheduled_recording_record_limit_error, 24);
        }
        // The overlap check runs even after an earlier error, and if it throws, its message
        // replaces that error.
        try {
            PVRTasksStore.checkOnIntersection(since, till);
        } catch (PVRTasksStore.IntersectionException e) {
            errorString = e.getMessage();
        }
        if (errorString != null) {
            Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
        } else {
            Intent data = new Intent();
            data.putExtra(SELECTED_SINCE, since);
            data.putExtra(SELECTED_TILL, till);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns the default result, so the menu is not suppressed when it has no visible items.
        return super.onPrepareOptionsMenu(menu);
    }

    public void onSinceDateButtonClick(View view) {
        handleDateButtonClick();
    }

    public void onTillDateButtonClick(View view) {
        handleDateButtonClick();
    }

    /**
     * Both date buttons share this handler, so clicking either one reveals both pickers at once.
     * The buttons keep their initial text, and hidden buttons are never shown again.
     */
    public void handleDateButtonClick() {
        sinceDateButton.setVisibility(View.GONE);
        tillDateButton.setVisibility(View.GONE);
        sinceDatePicker.setVisibility(View.VISIBLE);
        tillDatePicker.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Application's global handler gets each key event first; only unconsumed events reach the
        // default handling.
        if (Application.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
