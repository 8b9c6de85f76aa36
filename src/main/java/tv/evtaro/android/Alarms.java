/*
 * Lists pending alarms, deletes one after confirmation in AlarmConfirmation, and adds an alarm
 * clock picked in AddAlarm. AlarmsStore holds the tasks. A static ScheduledTaskRunnable, started
 * by init, polls the store every 500 ms: it starts each due task as an activity or sends it as a
 * broadcast, removes it and saves the store. While the activity is resumed, update_ui_runnable
 * refreshes the list once a second. Alarm clock tasks target AlarmClockBroadcastReceiver, which
 * rings the default alarm sound and shows a popup; dismissing the popup stops the sound.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.evtaro.client.android.R;

public class Alarms extends Activity {

    private static final String TAG = "Alarms";
    /**
     * Trigger time in epoch ms. Written when a task fires, read by AlarmClockBroadcastReceiver.
     */
    private static final String EXTRA_ALARM_TIME = "alarm_time";

    /**
     * Icon per alarm type, for list rows and the confirmation; both notification types share one
     * icon.
     */
    static Map<AlarmsStore.AlarmType, Integer> alarmTypesMap = new HashMap<AlarmsStore.AlarmType, Integer>();
    static {
        alarmTypesMap.put(AlarmsStore.AlarmType.ALARM_CLOCK, R.drawable.alarm);
        alarmTypesMap.put(AlarmsStore.AlarmType.TV_PROGRAM, R.drawable.alarm_tv);
        alarmTypesMap.put(AlarmsStore.AlarmType.TV_PROGRAM_NOTIFICATION, R.drawable.alarm_notify);
        alarmTypesMap.put(AlarmsStore.AlarmType.NVOD_SEANCE, R.drawable.alarm_vod);
        alarmTypesMap.put(AlarmsStore.AlarmType.NVOD_SEANCE_NOTIFICATION, R.drawable.alarm_notify);
    }

    /**
     * Request codes that let onActivityResult tell the two child activities apart.
     */
    private static final int DELETE_CONFIRMATION = 100;
    private static final int ADD_ALARM_CONFIRMATION = 101;

    /**
     * Static, so polling does not depend on any Alarms instance. The handler binds to the looper
     * of the thread that first loads this class.
     */
    static Runnable scheduled_task_runnable;
    static Handler scheduledTaskHandler = new Handler();

    /**
     * Delete-confirmation title per type; program and session events share one string, as do the
     * two notification types.
     */
    static Map<AlarmsStore.AlarmType, Integer> alarmDeleteConfirmationsMap = new HashMap<AlarmsStore.AlarmType, Integer>();
    static {
        alarmDeleteConfirmationsMap.put(AlarmsStore.AlarmType.ALARM_CLOCK, R.string.alarms_delete_confirmation);
        alarmDeleteConfirmationsMap.put(AlarmsStore.AlarmType.TV_PROGRAM, R.string.alarms_delete_confirmation_event);
        alarmDeleteConfirmationsMap.put(AlarmsStore.AlarmType.TV_PROGRAM_NOTIFICATION, R.string.alarms_delete_confirmation_notification);;
        alarmDeleteConfirmationsMap.put(AlarmsStore.AlarmType.NVOD_SEANCE, R.string.alarms_delete_confirmation_event);
        alarmDeleteConfirmationsMap.put(AlarmsStore.AlarmType.NVOD_SEANCE_NOTIFICATION, R.string.alarms_delete_confirmation_notification);;
    }

    TextView no_alarms_view;

    /**
     * Row date such as "Mar 05 07:15", with the month name in the default locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");

    /**
     * Nothing fires before this is called; it posts the first poll at once. A second call replaces
     * the runnable kept in the field.
     */
    public static void init(Context context) {
        scheduled_task_runnable = new ScheduledTaskRunnable(context);
        scheduledTaskHandler.post(scheduled_task_runnable);
    }

    static class ScheduledTaskRunnable implements Runnable {

        private Context context;

        ScheduledTaskRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Every key's task list is scanned on each poll.
            Map<AlarmsStore.Key, List<AlarmsStore.ScheduledTask>> scheduledTasksMap = AlarmsStore.getScheduledTasksMap();
            for (Map.Entry<AlarmsStore.Key, List<AlarmsStore.ScheduledTask>> entry : scheduledTasksMap.entrySet()) {
                List<AlarmsStore.ScheduledTask> scheduledTasks = entry.getValue();
                Iterator<AlarmsStore.ScheduledTask> iter = scheduledTasks.iterator();
                while (iter.hasNext()) {
                    AlarmsStore.ScheduledTask scheduledTask = iter.next();
                    Date date = scheduledTask.getDate();
                    // A task is due once its date is at or before now, so it fires up to about one
                    // poll interval late.
                    if (date.getTime() <= currentTime) {
                        Log.d(TAG, "alarm invoke wakeup TV");
                        Application.wakeupTV();
                        AlarmsStore.Task task = scheduledTask.getTask();
                        Intent intent = task.getIntent();
                        // Lets the target know the scheduled time, not the moment of delivery.
                        intent.putExtra(EXTRA_ALARM_TIME, date.getTime());
                        Class cls = task.getCls();
                        // The task's class decides delivery. An activity needs
                        // FLAG_ACTIVITY_NEW_TASK because startActivity may run from a non-activity
                        // context; a receiver gets a plain broadcast; any other class is only
                        // removed.
                        if (Activity.class.isAssignableFrom(cls)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
                            context.sendBroadcast(intent);
                        }
                        // Removing through the iterator keeps the loop valid and makes each task
                        // fire once.
                        iter.remove();
                        // When the last alarm is gone, the sticky AUTO_PLAY broadcast with ENABLED
                        // false also reaches receivers that register later.
                        if (AlarmsStore.getAlarmsCount() == 0)
                            context.sendStickyBroadcast(new Intent("tv.evtaro.android.AUTO_PLAY").putExtra("ENABLED", false));

                        // Saved after each fired task, so several due tasks give several writes.
                        AlarmsStore.serializeToFile();
                    }
                }
            }
            // Removing before reposting keeps at most one pending post of the stored runnable.
            scheduledTaskHandler.removeCallbacks(scheduled_task_runnable);
            scheduledTaskHandler.postDelayed(scheduled_task_runnable, 500);
        }
    }

    ListView alarmsListView;

    Handler handler = new Handler();
    /**
     * Backing list of the adapter; updateUI refills it in place so the adapter keeps the same
     * list.
     */
    List<AlarmsStore.ScheduledTask> scheduledTasks = new ArrayList<AlarmsStore.ScheduledTask>();
    /**
     * First task at the last rebuild, compared by reference in updateUI.
     */
    AlarmsStore.ScheduledTask firstScheduleTask;
    /**
     * Task whose delete confirmation is open; onActivityResult reads it and updateUI clears it.
     */
    AlarmsStore.ScheduledTask currentScheduledTask;

    private ArrayAdapter<AlarmsStore.ScheduledTask> list_view_adapter;

    Runnable update_ui_runnable = new Runnable() {
        @Override
        public void run() {
            // Runs every second while resumed; a timer refresh rebuilds the list only when needed.
            updateUI(true);
            handler.removeCallbacks(update_ui_runnable);
            handler.postDelayed(update_ui_runnable, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarms);
        TextView page_title = (TextView) findViewById(R.id.page_title);
        page_title.setText(R.string.launcher_settings_alarms);

        // передвигаем title page в центр и скрываем логотип
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) page_title.getLayoutParams();
        // With the title centred and the logo hidden, the header holds only the title.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        page_title.setLayoutParams(lp);
        findViewById(R.id.page_logo).setVisibility(View.GONE);

        no_alarms_view = (TextView) findViewById(R.id.no_alarms_label);
        alarmsListView = (ListView) findViewById(R.id.list);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // create adapter for list view
        list_view_adapter = new ArrayAdapter<AlarmsStore.ScheduledTask>(this, R.layout.alarm_item, scheduledTasks) {
            // convertView is reused when given, so name, date and icon are set on every call.
            public View getView(int position, View convertView, ViewGroup container) {
                View view = convertView;
                AlarmsStore.ScheduledTask item = scheduledTasks.get(position);
                if (view == null) {
                    view = inflater.inflate(R.layout.alarm_item, container, false);
                }
                ((TextView)view.findViewById(R.id.name)).setText(item.getName());
                Date date = item.getDate();
                AlarmsStore.AlarmType alarmType = item.getType();
                // Notification tasks are stored earlier than the event. The shown time is the
                // stored date plus Message.TIME_OUT, and the click handler shows the same time.
                if (alarmType == AlarmsStore.AlarmType.TV_PROGRAM_NOTIFICATION || alarmType == AlarmsStore.AlarmType.NVOD_SEANCE_NOTIFICATION)
                    // если это выбраное оповещение в расписании, добавим нужное значение
                    date = new Date(date.getTime() + Message.TIME_OUT);

                ((TextView) view.findViewById(R.id.date)).setText(sdf.format(date));
                Integer alarmTypeIconId = alarmTypesMap.get(alarmType);
                if (alarmTypeIconId != null) {
                    ((ImageView) view.findViewById(R.id.icon_type_alarm)).setImageResource(alarmTypeIconId);
                }
                return view;
            }
        };

        alarmsListView.setAdapter(list_view_adapter);

        alarmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                AlarmsStore.ScheduledTask scheduledTask = scheduledTasks.get(position);
                // Kept for onActivityResult, which deletes this task if the user confirms.
                currentScheduledTask = scheduledTask;
                AlarmsStore.AlarmType alarmType = scheduledTask.getType();
                String name = scheduledTask.getName();
                Integer alarmTypeIconId = alarmTypesMap.get(alarmType);
                Date date = scheduledTask.getDate();
                if (alarmType == AlarmsStore.AlarmType.TV_PROGRAM_NOTIFICATION || alarmType == AlarmsStore.AlarmType.NVOD_SEANCE_NOTIFICATION)
                    // если это выбраное оповещение в расписании, добавим нужное значение
                    date = new Date(date.getTime() + Message.TIME_OUT);
                String date_str = sdf.format(date);
                Intent intent = new Intent(Alarms.this, AlarmConfirmation.class);
                // The title comes from alarmDeleteConfirmationsMap for the task's type.
                intent.putExtra(AlarmConfirmation.KEY_TITLE, getString(alarmDeleteConfirmationsMap.get(alarmType)));
                // Icon id and type are sent together; without an icon the confirmation shows
                // neither icon nor description.
                if (alarmTypeIconId != null) {
                    intent.putExtra(AlarmConfirmation.KEY_ALARM_TYPE_ICON_ID, alarmTypeIconId.intValue());
                    intent.putExtra(AlarmConfirmation.KEY_ALARM_TYPE, alarmType);
                }
                intent.putExtra(AlarmConfirmation.KEY_ALARM_NAME, name);
                intent.putExtra(AlarmConfirmation.KEY_ALARM_DATE, date_str);
                startActivityForResult(intent, DELETE_CONFIRMATION);
            }
        });
    }

    protected void onPause() {
        super.onPause();
        // Polling stops while another activity, such as the confirmation, covers this one.
        handler.removeCallbacks(update_ui_runnable);
    }

    protected void onResume() {
        super.onResume();
        // Forced refresh. Android calls onActivityResult before onResume, so a delete result is
        // handled while currentScheduledTask is still set; this refresh then clears it.
        updateUI(false);
        handler.postDelayed(update_ui_runnable, 500);
    }

    private void updateUI(boolean fromHandler) {
        List<AlarmsStore.ScheduledTask> scheduleTasks = AlarmsStore.getAllScheduledTasks();
        AlarmsStore.ScheduledTask firstItem = !scheduleTasks.isEmpty() ? scheduleTasks.get(0) : null;
        // From the timer, the list is rebuilt only when the first task object changes by
        // reference, e.g. after the earliest alarm fired; changes further down wait for a forced
        // refresh.
        if (!fromHandler || firstItem != firstScheduleTask) {
            scheduledTasks.clear();
            scheduledTasks.addAll(scheduleTasks);
            list_view_adapter.notifyDataSetChanged();
            no_alarms_view.setVisibility(View.GONE);
            currentScheduledTask = null;
            firstScheduleTask = !scheduledTasks.isEmpty() ? scheduledTasks.get(0) : null;
            if (scheduledTasks.isEmpty())
                no_alarms_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("dev_trace", String.format(Locale.ROOT, "onActivityResult request %d, result %d", requestCode, resultCode));
        if (requestCode == DELETE_CONFIRMATION) {
            if (resultCode == AlarmConfirmation.RESULT_OK && currentScheduledTask != null) {
                // Removal only; the rebuild comes from the forced refresh in onResume.
                AlarmsStore.removeByScheduledTask(currentScheduledTask);
            }
            currentScheduledTask = null;
        } else if (requestCode == ADD_ALARM_CONFIRMATION) {
            // Result 1 carries "current hour" and "current minute"; a missing extra counts as 0,
            // so both missing mean midnight.
            if (resultCode == 1) {
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.set(Calendar.MINUTE, data.getIntExtra("current minute", 0));
                selectedCalendar.set(Calendar.HOUR_OF_DAY, data.getIntExtra("current hour", 0));
                selectedCalendar.set(Calendar.SECOND, 0);
                // A picked time already past today moves to tomorrow. At 22:30, picking 07:15
                // gives today 07:15, which is before now, so tomorrow 07:15. Picking the current
                // minute usually rolls over too, since seconds are set to 0.
                Calendar currentCalendar = Calendar.getInstance();
                // если событие на следующий день, добавим день в установке
                if (selectedCalendar.before(currentCalendar))
                    selectedCalendar.add(Calendar.DATE, 1);
                long triggerAtMillis = selectedCalendar.getTimeInMillis();
                Intent intent = new Intent(Alarms.this, AlarmClockBroadcastReceiver.class);
                // Every alarm clock gets a new key object and goes to AlarmClockBroadcastReceiver
                // when it fires.
                AlarmsStore.addScheduledTask(new AlarmClockKey(), intent, getString(R.string.alarms_clock_name), new Date(triggerAtMillis), AlarmsStore.AlarmType.ALARM_CLOCK);
            }
        }
    }

    public void onAddAlarm(View view) {
        Intent intent = new Intent(Alarms.this, AddAlarm.class);
        startActivityForResult(intent, ADD_ALARM_CONFIRMATION);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

    /**
     * No equals or hashCode, so an instance equals only itself and alarm clocks never share a key.
     */
    static public class AlarmClockKey implements AlarmsStore.Key {
        /**
         * A fixed serialVersionUID keeps keys saved by serializeToFile readable after this class
         * is recompiled.
         */
        private static final long serialVersionUID = -1783795389644655281L;
    }

    public static class AlarmClockBroadcastReceiver extends BroadcastReceiver
    {
        /**
         * Trigger time as hours and minutes for the popup text.
         */
        SimpleDateFormat alarm_sdf = new SimpleDateFormat("HH:mm");

        @Override
        public void onReceive(final Context context, final Intent intent)  {
            // The 5000 ms delay runs on a Handler bound to the thread that calls onReceive. The
            // runnable then plays the alarm ringtone on the alarm stream and queues the popup.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "play alarm sound");
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    final Ringtone r = RingtoneManager.getRingtone(context, notification);
                    r.setStreamType(AudioManager.STREAM_ALARM);
                    r.play();
                    // Without the extra this is 0, so the popup shows the epoch start in local
                    // time.
                    Long time = intent.getLongExtra(EXTRA_ALARM_TIME, 0);
                    // Cancelling the popup stops the ringtone, so dismissing it silences the
                    // alarm.
                    PopupMessage.addMessage(context, new ReceptionMessage(String.format(context.getString(R.string.alarms_notification), alarm_sdf.format(new Date(time)))) {
                        @Override
                        public void performAdditionalCancel() {
                            r.stop();
                        }
                    });
                }
            }, 5000);
        }
    }

}
