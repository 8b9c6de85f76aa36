/*
 * Shows a dialog activity for a seance that has not started yet and reports the user's choice back
 * to the activity that started it. onCreate fills the title from the SEANCE_NAME extra and labels
 * two option rows. A click on a row or on cancel sets a result code and finishes. NVODSeances
 * reads RESULT_SWITCH and RESULT_NOTIFY in its onActivityResult.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import tv.evtaro.client.android.R;

public class NVODSeanceAlarmDialog extends Activity{
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_SWITCH = 200;
	public static final int RESULT_NOTIFY = 201;
	public static final String MOVIE_NAME = "movie_name";
	public static final String SEANCE_NAME = "seance_name";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // вызываем родительский метод
		setContentView(R.layout.nvod_seance_alarm_dialog);
		
		Intent intent = getIntent();
		
		String movie_name = intent.getStringExtra(MOVIE_NAME);
		String seance_name = intent.getStringExtra(SEANCE_NAME);
		
		TextView title_view = (TextView)findViewById(R.id.channel_name);
		// The seance name extra is substituted into the localized title format, so the caller must
		// pass SEANCE_NAME or the title shows no time.
		title_view.setText(
				String.format(
						getString(R.string.nvod_seance_alarm_title),
						seance_name));

		TextView time_view = (TextView)findViewById(R.id.time);
		// The time field in the shared layout is blanked on purpose, because this dialog has no
		// time of its own to show.
		time_view.setText("");

		View switch_view = findViewById(R.id.switch_item);
		((TextView)switch_view.findViewById(R.id.name)).setText(R.string.nvod_seance_alarm_switch);
		((TextView)switch_view.findViewById(R.id.info)).setText(R.string.nvod_seance_alarm_switch_description);
		
		View notify_view = findViewById(R.id.notify_item);
		((TextView)notify_view.findViewById(R.id.name)).setText(R.string.nvod_seance_alarm_notify);
		((TextView)notify_view.findViewById(R.id.info)).setText(R.string.nvod_seance_alarm_notify_description);
	}
	
	/**
	 * A click on any view other than the two option rows sets no result, so the caller gets the
	 * Activity default of 0, which equals this class's RESULT_CANCELED.
	 */
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.switch_item:
			setResult(RESULT_SWITCH);
			break;
		
		case R.id.notify_item:
			setResult(RESULT_NOTIFY);
			break;
		}
		finish();
	}

	public void onCancelClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	// отменить показ меню с настройками по закрытию диалога выбора
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false stops the menu from opening, so it appears only when the base class
		// allows it and at least one item is visible.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	// перехват кнопок с пульта, стандартными методами не перехватываются,
	// поэтому глушим их на самом высоком уровне
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// disable remote buttons
		return Application.dispatchKeyEvent(event) ?
			true :
			super.dispatchKeyEvent(event);
	}
}
