/*
 * Lets the user pick an archive start moment: onCreate fills a 24-hour time picker, a date picker
 * and a date label from the "since" extra in milliseconds, and onOk reads the pickers back into a
 * timestamp. A moment at or after the current clock is rejected with a toast; otherwise it is
 * returned under SELECTED_SINCE with result code RESULT_OK. Tapping the date label swaps it for
 * the date picker, and Application.dispatchKeyEvent sees key events first.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * Dialog allows to select channel archive date and time.
 * 
 */
public class CatchupArchiveDialog extends Activity { 

	/**
	 * Hides Activity.RESULT_OK (which is -1), so callers must check for this value, 1, to detect a
	 * selection.
	 */
	public static final int RESULT_OK = 0x01;
	public static final String KEY_SINCE = "since"; 
	public static final String SELECTED_SINCE = "selected since";
	
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
	private TimePicker sinceTimePicker;
	private DatePicker sinceDatePicker;
	private Button sinceDateButton; 

	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		setContentView(R.layout.catchup_archive_dialog);
		findViewById(R.id.panel).setBackgroundResource(Application.getDrawableByResolution(1));
		
		// A missing extra gives 0, so the pickers show the epoch instant in the device time zone.
		long since = getIntent().getLongExtra(KEY_SINCE, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(since);
		 
		sinceTimePicker = (TimePicker) findViewById(R.id.since_time_picker);
		sinceTimePicker.setIs24HourView(true);
		sinceTimePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		sinceTimePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		sinceDatePicker = (DatePicker) findViewById(R.id.since_date_picker);
		sinceDateButton = (Button) findViewById(R.id.since_date_button);
		sinceDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
 
		sinceDateButton.setText(sdf.format(cal.getTime()));
		
		Button okButton = (Button)findViewById(R.id.button);
		okButton.requestFocus();
	}
 
	public void onOk(View view) {

		// Starts from the current moment, then every field shown by the pickers is overwritten.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MINUTE, sinceTimePicker.getCurrentMinute());
		cal.set(Calendar.HOUR_OF_DAY, sinceTimePicker.getCurrentHour());

		cal.set(Calendar.DAY_OF_MONTH, sinceDatePicker.getDayOfMonth());
		cal.set(Calendar.MONTH, sinceDatePicker.getMonth());
		cal.set(Calendar.YEAR, sinceDatePicker.getYear());
		// Clearing seconds and milliseconds keeps the current clock's sub-minute part out, giving
		// a whole-minute timestamp.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long since = cal.getTimeInMillis();

		String errorMsg = null;
		// A moment exactly equal to now also counts as an error.
		if(since >= System.currentTimeMillis())	
			errorMsg = getString(R.string.catchup_archive_dialog_since_larger_now_error);

		if(errorMsg != null) {
			Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
			toast.show();
			return; 
		}
		 
		Intent intent = new Intent();
		intent.putExtra(SELECTED_SINCE, since);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
 
	public void onSinceDateButtonClick(View v) {
		handleDateButtonClick();
	}

	/**
	 * Nothing in this class switches the label back or hides the picker again.
	 */
	public void handleDateButtonClick() { 
		sinceDateButton.setVisibility(View.GONE);
		sinceDatePicker.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returns true when the application handler consumes the event, skipping default handling.
		if(Application.dispatchKeyEvent(event))
			return true;
		else
			return super.dispatchKeyEvent(event);
	}
	 

}
