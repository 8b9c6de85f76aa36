/*
 * Keeps scheduled alarm tasks in a static map from caller-supplied keys to task lists, and
 * persists the whole map with Java serialization to the private app file "alarms". init must run
 * first: it stores the Context and reloads the map from that file. Each add or remove rewrites the
 * file and sends the sticky "tv.evtaro.android.AUTO_PLAY" broadcast, with ENABLED true after an
 * add and false once no tasks remain. A task keeps the target component's Class plus Serializable
 * extras, so Task.getIntent can rebuild an Intent after a restart. All map access goes through
 * static synchronized methods sharing the class lock.
 */
package tv.evtaro.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlarmsStore {

    private static final String TAG = "AlarmsStore";

    /**
     * Set by init; openFileOutput and openFileInput below need it to be non-null.
     */
    private static Context context;

    public static void init(Context context) {
        AlarmsStore.context = context;
        deserializeFromFile();

    }

    /**
     * Writes the whole map each time, and MODE_PRIVATE replaces the previous file contents.
     * Failures are only logged, so the in-memory map and the file can then differ.
     */
    public synchronized static void serializeToFile() {

        ObjectOutputStream oos = null;
        try {
            FileOutputStream fos = context.openFileOutput("alarms", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(scheduledTasksMap);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * On success the map is replaced by the stored one; when the file doesn't exist yet, the empty
     * map from the field initializer stays in place.
     */
    private synchronized static void deserializeFromFile() {

        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = context.openFileInput("alarms");
            ois = new ObjectInputStream(fis);
            scheduledTasksMap = (Map) ois.readObject();
        } catch (FileNotFoundException fileNotFoundException) {
            // no alarms have been saved yet
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Closing the object stream also closes fis; fis is closed directly only when the
            // ObjectInputStream constructor threw before ois was assigned.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Copies the intent into a Serializable Task, appends it to the list for key (creating that
     * list on first use), then broadcasts and saves. The intent needs an explicit component, and
     * each extra value must be Serializable for the cast below.
     */
    public synchronized static void addScheduledTask(Key key, Intent intent, String name, Date date, AlarmType alarmType) {
        ScheduledTask scheduledTask = new ScheduledTask();
        scheduledTask.name = name;
        scheduledTask.date = date;
        scheduledTask.type = alarmType;
        try {
            Task task = new Task();
            // Intent is Parcelable rather than Serializable, so the component class and the extras
            // are stored separately instead.
            task.cls = Class.forName(intent.getComponent().getClassName());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for(String k : extras.keySet()) {
                    Serializable v = (Serializable) extras.get(k);
                    task.extraMap.put(k, v);
                }
            }
            scheduledTask.task = task;
            List<ScheduledTask> entitiesList = scheduledTasksMap.get(key);
            if (entitiesList==null) {
                entitiesList = new ArrayList<>();
                scheduledTasksMap.put(key, entitiesList);
            }
            entitiesList.add(scheduledTask);

            Storage.context.sendStickyBroadcast(new Intent("tv.evtaro.android.AUTO_PLAY").putExtra("ENABLED", true));
            serializeToFile();
        } catch (ClassNotFoundException e) {
            // If the class can't be loaded, nothing is added, saved or broadcast.
            Log.d(TAG, "ClassNotFoundException", e);
        }
    }

    /**
     * Lookups by key rely on the implementing classes' equals and hashCode.
     */
    private static Map<Key,List<ScheduledTask>> scheduledTasksMap = new LinkedHashMap<Key, List<ScheduledTask>>();

    /**
     * Returns the live map, not a copy; changes made through it are neither saved nor broadcast
     * until a later add or remove.
     */
    public synchronized static Map<Key, List<ScheduledTask>> getScheduledTasksMap() {
        return scheduledTasksMap;
    }

    /**
     * Flattens every list and sorts by date ascending; for example a 09:00 task under one key and
     * an 08:00 task under another come back as 08:00, then 09:00.
     */
    public synchronized static List<ScheduledTask> getAllScheduledTasks() {
        List<ScheduledTask> scheduledTasks = new ArrayList<ScheduledTask>();
        for(Map.Entry<Key, List<ScheduledTask>> entry : scheduledTasksMap.entrySet()) {
            scheduledTasks.addAll(entry.getValue());
        }
        Collections.sort(scheduledTasks, new Comparator<ScheduledTask>() {
            @Override
            public int compare(ScheduledTask lhs, ScheduledTask rhs) {
                return lhs.date.compareTo(rhs.date);
            }
        });
        return scheduledTasks;
    }

    /**
     * Drops every task under key; for a missing key the map is unchanged, yet the count check,
     * broadcast and file rewrite still run.
     */
    public synchronized static void removeScheduledTasks(Key key) {
        scheduledTasksMap.remove(key);
        if (getAlarmsCount() == 0)
            Storage.context.sendStickyBroadcast(new Intent("tv.evtaro.android.AUTO_PLAY").putExtra("ENABLED", false));
        serializeToFile();
    }

    /**
     * ScheduledTask doesn't override equals, so only the same instance is removed. Lists emptied
     * here stay in the map but count as zero.
     */
    public synchronized static void removeByScheduledTask(ScheduledTask scheduledTask) {
        for(Map.Entry<Key, List<ScheduledTask>> entry : scheduledTasksMap.entrySet()) {
            List<ScheduledTask> scheduledTasks = entry.getValue();
            Iterator<ScheduledTask> iter = scheduledTasks.iterator();
            while(iter.hasNext()) {
                ScheduledTask st = iter.next();
                if (st.equals(scheduledTask)) {
                    iter.remove();
                }
            }
        }
        if (getAlarmsCount() == 0)
            Storage.context.sendStickyBroadcast(new Intent("tv.evtaro.android.AUTO_PLAY").putExtra("ENABLED", false));
        serializeToFile();
    }

    /**
     * Sums list sizes; the result is zero both for an empty map and for a map holding only empty
     * lists.
     */
    public synchronized static int getAlarmsCount() {
        int count = 0;
        for(Map.Entry<Key, List<ScheduledTask>> entry : scheduledTasksMap.entrySet()) {
            count += entry.getValue().size();
        }
        return count;
    }

    /**
     * Returns null for a key that has no list.
     */
    public synchronized static List<ScheduledTask> getEntitiesList(Key key) {
        return scheduledTasksMap.get(key);
    }

    enum AlarmType {
        ALARM_CLOCK,
        TV_PROGRAM,
        TV_PROGRAM_NOTIFICATION,
        NVOD_SEANCE,
        NVOD_SEANCE_NOTIFICATION
    }

    /**
     * Serialized record whose fields are set only by addScheduledTask.
     */
    public static class ScheduledTask implements Serializable {

        /**
         * A fixed serialVersionUID lets previously saved files still be read after compatible
         * class changes.
         */
        private static final long serialVersionUID = 6497712115126563608L;

        private String name;
        private Date date;
        private Task task;
        private AlarmType type;

        public String getName() {
            return name;
        }

        public Date getDate() {
            return date;
        }

        public Task getTask() {
            return task;
        }

        public AlarmType getType() {
            return type;
        }

    }

    public static class Task implements Serializable {

        private static final long serialVersionUID = -4263902477254071228L;

        private Class cls;
        private Map<String, Serializable> extraMap = new HashMap<>();

        /**
         * Builds a new Intent on each call, targeting cls with the saved extras and using
         * Storage.context.
         */
        public Intent getIntent() {
            Intent intent = new Intent(Storage.context, cls);
            for(Map.Entry<String, Serializable> entry : extraMap.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            return intent;
        }

        public Map<String, Serializable> getExtraMap() {
            return extraMap;
        }

        public Class getCls() {
            return cls;
        }
    }

    /**
     * Marker type for map keys; it extends Serializable so keys can be written together with the
     * map.
     */
    public interface Key extends Serializable {
    }

}
