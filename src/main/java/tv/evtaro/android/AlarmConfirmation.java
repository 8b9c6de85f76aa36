/*
 * Confirmation dialog for one alarm. It fills the title, the optional type icon and description,
 * the name and the date from intent extras. The two handlers return RESULT_OK or RESULT_CANCEL to
 * the caller and close the dialog. Key events go to Application before normal handling.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import tv.evtaro.client.android.R;

public class AlarmConfirmation extends Activity {

    /**
     * RESULT_OK here is 1, not Activity.RESULT_OK (-1), so callers must compare against this
     * class's constant.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 0;

    static final String TAG = "AlarmConfirmation";

    static final String KEY_TITLE = "title";
    static final String KEY_ALARM_DATE = "alarm_date";
    static final String KEY_ALARM_NAME = "alarm_type_name";
    static final String KEY_ALARM_TYPE = "alarm_type";
    static final String KEY_ALARM_TYPE_ICON_ID = "alarm_type_icon_id";

    TextView title_view;

    /**
     * Description string per alarm type; both notification types share one string.
     */
    static Map<AlarmsStore.AlarmType, Integer> alarmTypeDescriptionsMap = new HashMap<AlarmsStore.AlarmType, Integer>();

    static {
        alarmTypeDescriptionsMap.put(AlarmsStore.AlarmType.ALARM_CLOCK, R.string.alarms_type_alarm);
        alarmTypeDescriptionsMap.put(AlarmsStore.AlarmType.TV_PROGRAM, R.string.alarms_type_tv);
        alarmTypeDescriptionsMap.put(AlarmsStore.AlarmType.TV_PROGRAM_NOTIFICATION, R.string.alarms_type_notification);;
        alarmTypeDescriptionsMap.put(AlarmsStore.AlarmType.NVOD_SEANCE, R.string.alarms_type_nvod);
        alarmTypeDescriptionsMap.put(AlarmsStore.AlarmType.NVOD_SEANCE_NOTIFICATION, R.string.alarms_type_notification);;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_confirmation);

        View view = findViewById(R.id.panel);
        view.setBackgroundResource(Application.getDrawableByResolution(1));

        title_view = (TextView)findViewById(R.id.title);
        title_view.setText(getIntent().getStringExtra(KEY_TITLE));

        // Null when the caller sent no type extra.
        AlarmsStore.AlarmType alarmType = (AlarmsStore.AlarmType)getIntent().getSerializableExtra(KEY_ALARM_TYPE);

        // -1 marks a missing icon. Icon and description are filled only when an icon id was sent,
        // which Alarms does only together with the type.
        int alarmTypeIconId = getIntent().getIntExtra(KEY_ALARM_TYPE_ICON_ID, -1);
        if (alarmTypeIconId != -1) {
            ImageView iconTypeAlarmView = (ImageView) findViewById(R.id.icon_type_alarm);
            iconTypeAlarmView.setImageResource(alarmTypeIconId);

            TextView iconTypeDescriptionView = (TextView)findViewById(R.id.icon_type_description);
            iconTypeDescriptionView.setText(alarmTypeDescriptionsMap.get(alarmType));
        }

        TextView nameView = (TextView)findViewById(R.id.name);
        nameView.setText(getIntent().getStringExtra(KEY_ALARM_NAME));
        // Alarm clocks show only title and date, without the name row.
        if (alarmType == AlarmsStore.AlarmType.ALARM_CLOCK)
            nameView.setVisibility(View.GONE);

        TextView dateView = (TextView) findViewById(R.id.date);
        dateView.setText(getIntent().getStringExtra(KEY_ALARM_DATE));
    }

    /**
     * Sets the result the caller reads in onActivityResult, then closes.
     */
    public void onOk(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void onCancel(View view) {
        setResult(RESULT_CANCEL);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false when no item is visible keeps an empty options menu from opening.
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Application.dispatchKeyEvent sees every key first; only keys it does not consume reach
        // normal activity handling.
        return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

}
