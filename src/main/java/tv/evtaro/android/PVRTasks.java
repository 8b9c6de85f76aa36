/*
 * Activity listing PVR tasks in three sections by time: future (start after now), now recording,
 * and finished recordings (end at or before now). While resumed, updateUI runs about once a second
 * and rebuilds the rows only when the partition or the head of the store list changes. Tapping a
 * row either asks to delete a future task or opens TimeshiftPlayer with a Recording. The delete
 * button opens a Confirmation activity whose result onActivityResult applies to currentPVRTask,
 * which is set before the launch. Separately, static init starts PVRTaskRunnable, which every 500
 * ms starts recordings whose start time has come.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import tv.evtaro.client.android.R;

public class PVRTasks extends Activity {
    /**
     * Request codes for the Confirmation activity; onActivityResult treats result code 1 as the
     * user confirming.
     */
    public static final int DELETE_TASK_CONFIRMATION = 100;
    public static final int DELETE_RECORDING_CONFIRMATION = 200;
    public static final int STOP_RECORDING_CONFIRMATION = 300;
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm");
    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
    Handler handler = new Handler();
    List<PVRTasksStore.PVRTask> futureTasks = new ArrayList<>();
    List<PVRTasksStore.PVRTask> nowRecordingTasks = new ArrayList<>();
    List<PVRTasksStore.PVRTask> recordingsTasks = new ArrayList<>();
    /**
     * firstPVRTask is the store's first task at the last rebuild, used for change detection;
     * currentPVRTask is the task the pending confirmation applies to.
     */
    PVRTasksStore.PVRTask firstPVRTask, currentPVRTask;
    LinearLayout nowRecordingPanel, futureTasksPanel, recordingsPanel;
    LinearLayout nowRecordingWrapper, futureTasksWrapper, recordingsWrapper;
    TextView no_pvr_tasks_view;
    LayoutInflater inflater;
    /**
     * Static so PVRTaskRunnable can reschedule itself through the same handler and runnable
     * without holding an Activity instance.
     */
    static Runnable pvr_task_runnable;
    static Handler pvrTaskHandler = new Handler();
    static Context context;
    /**
     * Posts the polling runnable at once; it then keeps reposting itself every 500 ms whether or
     * not this activity is shown.
     */
    public static void init(Context context)
    {
        pvr_task_runnable = new PVRTaskRunnable(context);
        pvrTaskHandler.post(pvr_task_runnable);
        PVRTasks.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.pvr_tasks);
        TextView pageTitleView = (TextView) findViewById(R.id.page_title);
        pageTitleView.setText(R.string.launcher_settings_pvr_tasks);
        RelativeLayout.LayoutParams pageTitleLayoutParams = (RelativeLayout.LayoutParams) pageTitleView.getLayoutParams();
        // Centres the page title and hides the logo for this screen.
        pageTitleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pageTitleView.setLayoutParams(pageTitleLayoutParams);
        findViewById(R.id.page_logo).setVisibility(View.GONE);
        no_pvr_tasks_view = (TextView) findViewById(R.id.no_pvr_tasks_label);
        nowRecordingPanel = (LinearLayout) findViewById(R.id.now_recording_panel);
        futureTasksPanel = (LinearLayout) findViewById(R.id.future_tasks_panel);
        recordingsPanel = (LinearLayout) findViewById(R.id.recordings_panel);
        nowRecordingWrapper = (LinearLayout) findViewById(R.id.now_recording_wrapper);
        futureTasksWrapper = (LinearLayout) findViewById(R.id.future_tasks_wrapper);
        recordingsWrapper = (LinearLayout) findViewById(R.id.recordings_wrapper);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == DELETE_TASK_CONFIRMATION)
        {
            if(resultCode == 1)
            { //delete task
                PVRTasksStore.removePvrTask(currentPVRTask);
                currentPVRTask = null;
            }
        }
        else if(requestCode == DELETE_RECORDING_CONFIRMATION)
        {
            if(resultCode == 1)
            {
                // A task may have no records directory, in which case only the store entry is
                // removed.
                if(currentPVRTask.recordsDirPath != null) {
                    final File dir = currentPVRTask.recordsDirPath;
                    // Disk deletion runs on a background thread so the UI thread does not wait on
                    // I/O; files go first because File.delete fails on a non-empty directory.
                    Thread t = new Thread() {
                        public void run() {
                            File[] files = dir.listFiles();
                            if(files != null) {
                                for(File f : files) {
                                    f.delete();
                                }
                            }
                            dir.delete();
                        }
                    };
                    t.setName("[PVR]DeleteRecording");
                    t.start();
                }
                // The task leaves the store right away, without waiting for the file deletion to
                // finish.
                PVRTasksStore.removePvrTask(currentPVRTask);
            }
        }
        else if(requestCode == STOP_RECORDING_CONFIRMATION)
        {
            if(resultCode == 1)
            {
                // Stops an active recording if there is one; the task itself stays in the store
                // and is only persisted.
                Recording r = PVRTasksStore.getRecording(currentPVRTask);
                if(r != null)
                    r.stopWriteToFile();
                PVRTasksStore.serializeToFile();
                currentPVRTask = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop; onResume restarts it.
        handler.removeCallbacks(update_ui_runnable);
        if(lastToast != null)
            lastToast.cancel();
    }


    Runnable update_ui_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateUI();
            // Removing before reposting keeps at most one pending instance, so the loop never
            // multiplies.
            handler.removeCallbacks(update_ui_runnable);
            handler.postDelayed(update_ui_runnable, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
        // Draws once immediately, then the self-rescheduling loop starts after 500 ms.
        handler.postDelayed(update_ui_runnable, 500);
    }


    private void updateUI()
    {
        List<PVRTasksStore.PVRTask> tasks = PVRTasksStore.getAllPVRTasks();

        List<PVRTasksStore.PVRTask> futureTasksTmp = new ArrayList<>();
        List<PVRTasksStore.PVRTask> nowRecordingTasksTmp = new ArrayList<>();
        List<PVRTasksStore.PVRTask> recordingsTasksTmp = new ArrayList<>();

        long time = System.currentTimeMillis();

        // Example with now = 1000: since 1500 is future; since 200 with till 900 is a recording;
        // since 200 with till 1500 is now recording. A task with since equal to now counts as
        // started.
        for(PVRTasksStore.PVRTask pt : tasks) {
            if(pt.since > time) {
                futureTasksTmp.add(pt);
            } else if(pt.getTill() <= time) {
                recordingsTasksTmp.add(pt);
            } else {
                nowRecordingTasksTmp.add(pt);
            }
        }

        PVRTasksStore.PVRTask st = null;

        if(!tasks.isEmpty())
            st = tasks.get(0);
        // rebuild the views only when the task lists have changed
        if(st == firstPVRTask && futureTasksTmp.equals(futureTasks) && nowRecordingTasksTmp.equals(nowRecordingTasks) && recordingsTasksTmp.equals(recordingsTasks))
        {
            futureTasks = futureTasksTmp;
            nowRecordingTasks = nowRecordingTasksTmp;
            recordingsTasks = recordingsTasksTmp;
            return;
        }

        // Rows are rebuilt from scratch, so focus on a row is lost on each rebuild.
        futureTasksWrapper.removeAllViews();
        nowRecordingWrapper.removeAllViews();
        recordingsWrapper.removeAllViews();

        List<View> taskViews = new ArrayList<>();
        if(futureTasksTmp.isEmpty()) {
            futureTasksPanel.setVisibility(View.GONE);
        } else {
            futureTasksPanel.setVisibility(View.VISIBLE);
            for(PVRTasksStore.PVRTask pt : futureTasksTmp) {
                View view = addTaskView(futureTasksWrapper, pt);
                taskViews.add(view);
            }
        }

        if(nowRecordingTasksTmp.isEmpty()) {
            nowRecordingPanel.setVisibility(View.GONE);
        } else {
            nowRecordingPanel.setVisibility(View.VISIBLE);
            for(PVRTasksStore.PVRTask pt : nowRecordingTasksTmp) {
                View view = addTaskView(nowRecordingWrapper, pt);
                taskViews.add(view);
            }
        }

        if(recordingsTasksTmp.isEmpty()) {
            recordingsPanel.setVisibility(View.GONE);
        } else {
            recordingsPanel.setVisibility(View.VISIBLE);
            for(PVRTasksStore.PVRTask pt : recordingsTasksTmp)
            {
                View view = addTaskView(recordingsWrapper, pt);
                taskViews.add(view);
            }
        }
        // Hidden first, then shown again only when no row was added in any section.
        no_pvr_tasks_view.setVisibility(View.GONE);
        firstPVRTask = st;
        futureTasks = futureTasksTmp;
        nowRecordingTasks = nowRecordingTasksTmp;
        recordingsTasks = recordingsTasksTmp;
        if(taskViews.isEmpty())
            no_pvr_tasks_view.setVisibility(View.VISIBLE);
    }

    Toast lastToast;

    View.OnFocusChangeListener name_focus_listener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The delete button is a sibling in the same row layout. It appears while the name has
            // focus and hides on focus loss unless focus moved onto it.
            View delete_btn = ((View) v.getParent()).findViewById(R.id.delete_btn);
            if(hasFocus)
            {
                delete_btn.setVisibility(View.VISIBLE);

                PVRTasksStore.PVRTask task = (PVRTasksStore.PVRTask) v.getTag();
                if(lastToast != null)
                    lastToast.cancel();
                // A task's error text is shown as a long toast placed just under the focused row,
                // at its screen x and its y plus its height.
                if(task.error != null)
                {
                    lastToast = Toast.makeText(context, task.error, Toast.LENGTH_LONG);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    lastToast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1] + v.getHeight());
                    lastToast.show();
                }
            } else {
                if(!delete_btn.hasFocus())
                    delete_btn.setVisibility(View.INVISIBLE);
            }
        }
    };

    View.OnFocusChangeListener delete_button_focus_listener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus)
            {
                if(lastToast != null)
                    lastToast.cancel();
            } else {
                // Mirrors the name listener: the button hides only when focus has not gone back to
                // the row's name.
                View name = ((View) v.getParent()).findViewById(R.id.name);
                if(!name.hasFocus())
                    v.setVisibility(View.INVISIBLE);
            }
        }
    };

    View.OnClickListener name_click_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            PVRTasksStore.PVRTask t = (PVRTasksStore.PVRTask) v.getTag();
            long time = System.currentTimeMillis();
            if(lastToast != null)
                lastToast.cancel();
            // A future task cannot be played, so a tap asks to delete it instead.
            if(t.since > time) {
                currentPVRTask = t;
                Intent intent = new Intent(PVRTasks.this, Confirmation.class);
                intent.putExtra("title", getString(R.string.pvr_tasks_delete_task_confirmation));
                startActivityForResult(intent, DELETE_TASK_CONFIRMATION);
            } else {
                // A live Recording from the store is reused. Otherwise one is built from the
                // stored files, with millisecond task times divided by 1000 into seconds.
                Recording r = PVRTasksStore.getRecording(t);
                if(r == null) {
                    r = new Recording(t, PVRTasks.this, t.media_content_code, t.channelIp);
                    r.endWriteFileTimestamp = t.till / 1000;
                    r.recordsDirPath = t.recordsDirPath;
                    r.originalStart = t.since / 1000;
                    if(t.recordsDirPath != null)
                    {
                        File[] files = t.recordsDirPath.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                // Keeps only chunk files, skipping index files and the file named
                                // "keys".
                                return !filename.endsWith(".idx") && !filename.equals("keys");
                            }
                        });

                        if(files != null) {
                            // recorded chunks carry their start timestamp after the last dot
                            Arrays.sort(files, new Comparator<File>() {
                                @Override
                                public int compare(File file1, File file2) {
                                    String filename1 = file1.getName();
                                    int index1 = filename1.lastIndexOf('.');
                                    Long time1 = Long.parseLong(filename1.substring(index1+1));
                                    String filename2 = file2.getName();
                                    int index2 = filename2.lastIndexOf('.');
                                    Long time2 = Long.parseLong(filename2.substring(index2 + 1));
                                    return time1.compareTo(time2);
                                }
                            });

                            for (File f : files) {
                                String filename = f.getName();
                                int index = filename.lastIndexOf('.');
                                String time_string = filename.substring(index + 1);
                                long timestamp = Long.parseLong(time_string);
                                // Each chunk is mapped to the start timestamp parsed from its
                                // name, in sorted order.
                                r.filesMap.put(f, timestamp);
                            }
                        }
                    }
                }
                // The Recording is handed over through a static field on TimeshiftPlayer rather
                // than in the intent.
                TimeshiftPlayer.recording = r;
                Intent intent = new Intent(PVRTasks.this, TimeshiftPlayer.class);
                intent.putExtra("media content code", t.media_content_code);
                intent.putExtra("title", t.channel);
                intent.putExtra("since", t.since);
                intent.putExtra("till", t.getTill());
                intent.putExtra("program name", t.program);
                startActivity(intent);
            }
        }
    };

    View.OnClickListener delete_button_click_listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            PVRTasksStore.PVRTask t = (PVRTasksStore.PVRTask) v.getTag();
            long time = System.currentTimeMillis();
            currentPVRTask = t;
            // Future tasks are deleted, finished ones have their recording deleted, and running
            // ones are stopped. A running task with an error is handled as a recording deletion
            // instead of a stop.
            if(t.since > time) {
                Intent intent = new Intent(PVRTasks.this, Confirmation.class);
                intent.putExtra("title", getString(R.string.pvr_tasks_delete_task_confirmation));
                startActivityForResult(intent, DELETE_TASK_CONFIRMATION);
            } else if(t.getTill() <= time) {
                Intent intent = new Intent(PVRTasks.this, Confirmation.class);
                intent.putExtra("title", getString(R.string.pvr_tasks_delete_recording_confirmation));
                startActivityForResult(intent, DELETE_RECORDING_CONFIRMATION);
            } else {
                if(t.error != null) {
                    Intent intent = new Intent(PVRTasks.this, Confirmation.class);
                    intent.putExtra("title", getString(R.string.pvr_tasks_delete_recording_confirmation));
                    startActivityForResult(intent, DELETE_RECORDING_CONFIRMATION);
                } else {
                    Intent intent = new Intent(PVRTasks.this, Confirmation.class);
                    intent.putExtra("title", getString(R.string.pvr_tasks_stop_recording_confirmation));
                    startActivityForResult(intent, STOP_RECORDING_CONFIRMATION);
                }
            }
        }
    };

    private View addTaskView(LinearLayout wrapper, PVRTasksStore.PVRTask pt)
    {
        // Inflated with the wrapper's layout params but not attached; addView below attaches it.
        View view = inflater.inflate(R.layout.pvr_task_item, wrapper, false);

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(pt.since);
        Calendar till = Calendar.getInstance();
        till.setTimeInMillis(pt.getTill());

        // The row reads "MMM dd HH:mm - HH:mm" (with the end date too when it falls on another
        // day), five spaces, then the channel, followed by " -
        // program" when a program name is present.
        String pvr_task_name = sdf.format(pt.since) + " - ";

        // The end time gets a date too when the year or day of month differs, e.g. 23:30 to 00:30
        // the next day shows "MMM dd 23:30 - MMM dd 00:30".
        if(from.get(Calendar.YEAR) != till.get(Calendar.YEAR) || from.get(Calendar.DAY_OF_MONTH) != till.get(Calendar.DAY_OF_MONTH))
            pvr_task_name += sdf.format(till.getTime());
        else
            pvr_task_name += sdfTime.format(till.getTime());

        String des = pt.channel;
        if(pt.program != null && !pt.program.isEmpty())
            des += " - " + pt.program;

        pvr_task_name += "     " + des;

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(pvr_task_name);
        name.setTag(pt);
        name.setOnClickListener(name_click_listener);
        name.setOnFocusChangeListener(name_focus_listener);

        // Tasks with an error are drawn in red, matching the toast shown when the row gets focus.
        if(pt.error != null)
        {
            name.setTextColor(Color.parseColor("#ff3030"));
        }

        Button delete_btn = (Button) view.findViewById(R.id.delete_btn);
        delete_btn.setTag(pt);
        delete_btn.setOnFocusChangeListener(delete_button_focus_listener);
        delete_btn.setOnClickListener(delete_button_click_listener);
        wrapper.addView(view);
        return view;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Application gets first refusal of every key event; only if it returns false does normal
        // dispatch run.
        return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

    /**
     * Polls the store for tasks due to start; it runs on the static handler, independently of the
     * activity's lifecycle.
     */
    static class PVRTaskRunnable implements Runnable
    {
        private Context context;

        PVRTaskRunnable(Context context)
        {
            this.context = context;
        }

        @Override
        public void run()
        {
            long time = System.currentTimeMillis();

            List<PVRTasksStore.PVRTask> pvrTasks = PVRTasksStore.getPVRTasks();

            for(PVRTasksStore.PVRTask pvrTask : pvrTasks)
            {
                // The started flag makes each task start only once, and serializing right after
                // persists that flag together with the change made by startRecording.
                if(!pvrTask.started && pvrTask.since <= time)
                {
                    pvrTask.started = true;
                    PVRTasksStore.startRecording(pvrTask);
                    PVRTasksStore.serializeToFile();
                }
            }

            // Reschedules through the static field, removing any pending copy first so only one
            // poll is queued.
            pvrTaskHandler.removeCallbacks(pvr_task_runnable);
            pvrTaskHandler.postDelayed(pvr_task_runnable, 500);
        }
    }
}
