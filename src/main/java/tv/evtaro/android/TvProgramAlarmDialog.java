/*
 * Asks the user what to do about a program alarm and reports the choice to the caller as a result
 * code. onCreate fills the channel, time and title from intent extras and labels three option
 * rows. onClick maps the chosen row to RESULT_SWITCH, RESULT_NOTIFY or RESULT_RECORD and finishes,
 * while onCancelClick returns RESULT_CANCELED.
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

public class TvProgramAlarmDialog extends Activity
{
  static final public String PROGRAM_NAME = "program_name";
  static final public String CHANNEL_NAME = "channel_name";
  static final public String START_TIME = "start_time";
  /**
   * Equals the platform's Activity.RESULT_CANCELED value of 0, so a dialog closed with back also
   * reads as cancelled.
   */
  static final public int RESULT_CANCELED = 0;
  static final public int RESULT_SWITCH = 200;
  static final public int RESULT_NOTIFY = 201;
  static final public int RESULT_RECORD = 202;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tv_program_alarm_dialog);
    Intent intent = getIntent();
    String channel_name = intent.getStringExtra(CHANNEL_NAME);
    String program_name = intent.getStringExtra(PROGRAM_NAME);
    String start_time = intent.getStringExtra(START_TIME);
    
    ((TextView) findViewById(R.id.channel_name)).setText(channel_name);
    ((TextView) findViewById(R.id.time)).setText(start_time);
    ((TextView) findViewById(R.id.title)).setText(program_name);
    
    // Each option row reuses the same child ids, name and info, so the lookups go through the row
    // view rather than the activity.
    View v = findViewById(R.id.switch_item);
    ((TextView)v.findViewById(R.id.name)).setText(R.string.tv_program_alarm_switch);
    ((TextView)v.findViewById(R.id.info)).setText(R.string.tv_program_alarm_switch_description);
    v = findViewById(R.id.notify_item);
    ((TextView)v.findViewById(R.id.name)).setText(R.string.tv_program_alarm_notify);
    ((TextView)v.findViewById(R.id.info)).setText(R.string.tv_program_alarm_notify_description);
    v = findViewById(R.id.recording_item);
    ((TextView)v.findViewById(R.id.name)).setText(R.string.tv_program_alarm_recording);
    ((TextView)v.findViewById(R.id.info)).setText(R.string.tv_program_alarm_recording_description);

    View panel_view = findViewById(R.id.panel);
    panel_view.setBackgroundResource(Application.getDrawableByResolution(2));
  }
  
  public void onClick(View v) 
  {
    // An id outside the three rows sets no result, but the dialog still finishes, which leaves the
    // default cancelled result.
    switch (v.getId()) {
    case R.id.switch_item:
      setResult(RESULT_SWITCH);
      break;
    case R.id.notify_item:
      setResult(RESULT_NOTIFY);
      break;
    case R.id.recording_item:
      setResult(RESULT_RECORD);
      break;
    }    
    finish();
  }

  public void onCancelClick(View v) {
    setResult(RESULT_CANCELED);
    finish();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The options menu shows only when the base allows it and at least one item is visible.
    return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Application.dispatchKeyEvent gets each key first, and only keys it does not consume reach
    // the default handling.
    return Application.dispatchKeyEvent(event)? true : super.dispatchKeyEvent(event);
  }
}
