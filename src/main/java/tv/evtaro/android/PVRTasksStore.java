/*
 * Keeps one process-wide list of scheduled and running recording tasks and saves it with Java
 * serialization to "pvr/pvr_tasks" under external storage, falling back to an app-private
 * "pvr_tasks" file. init must run first, because it sets the shared context and loads the saved
 * list. New tasks pass a writability check, may first wait for an OTT ticket, and are then
 * appended and saved; removals also save. Running recordings are kept in a map keyed by task,
 * which getTill reads to choose an end time and which the storage receiver checks before it
 * reloads.
 */
package tv.evtaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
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
import java.util.List;
import java.util.Map;

import tv.evtaro.client.android.R;

public class PVRTasksStore {
	private static final String TAG = "PVRTasksStore";

	/**
	 * Set only by init; every method that uses it needs init to have run first.
	 */
	private static Context context;
	private static List<PVRTask> pvrTasks = new ArrayList<PVRTask>();
	/**
	 * Filled only by startRecording(PVRTask). PVRTask does not override equals or hashCode, so
	 * lookups match only the same task object, not an equal copy loaded from disk.
	 */
	private static Map<PVRTask, Recording> recordingsMap = new HashMap<PVRTask, Recording>();

	public static void init(Context context) {
		PVRTasksStore.context = context;
		deserializeFromFile();
	}

	/**
	 * Writes the whole list. If any step on external storage fails, including creating the "pvr"
	 * directory, fileOut stays null and the app-private file is used. Write errors are logged, not
	 * thrown to the caller.
	 */
	public static synchronized void serializeToFile() {
		ObjectOutputStream os = null;

		FileOutputStream fileOut = null;
		try {
			// Checking external storage; falls back to internal storage on failure
			Recording.ExternalStorage externalStorage = Recording.checkExternalStorage(context);
			File dir = new File(externalStorage.getExternalStorage() + "/pvr");
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Log.e(TAG, "Can't create dir " + dir);
					throw new Recording.ExternalStorageException(context.getString(R.string.timeshift_external_storage_write_error));
				}
				Log.d(TAG, "Create dir " + dir);
			}
			File file = new File(dir + "/pvr_tasks");
			fileOut = new FileOutputStream(file);
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		try {
			// Mode 0 opens the app-private file in private mode and overwrites it.
			if (fileOut == null) {
				fileOut = context.openFileOutput("pvr_tasks", 0);
			}

			os = new ObjectOutputStream(fileOut);

			os.writeObject(pvrTasks);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Reads the external file if it exists, otherwise the app-private one. If the private file is
	 * missing, the list is cleared. On any other error, the list loaded earlier is kept.
	 */
	public static synchronized void deserializeFromFile() {
		FileInputStream in = null;
		Recording.ExternalStorage externalStorage = null;
		try {
			// Checking external storage; falls back to internal storage on failure
			externalStorage = Recording.checkExternalStorage(context);
			File file = new File(externalStorage.getExternalStorage() + "/pvr/pvr_tasks");
			if (file.exists()) {
				in = new FileInputStream(file);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		boolean externalFile = true;
		ObjectInputStream os = null;
		try {
			if (in == null) {
				in = context.openFileInput("pvr_tasks");
				// recordsDirPath is rebased below only for the external file, because it depends
				// on the current storage root.
				externalFile = false;
			}

			os = new ObjectInputStream(in);

			// Replaces the list object, so references returned earlier by getPVRTasks no longer
			// track the store.
			pvrTasks = (List<PVRTask>) os.readObject();
			if (externalFile) {
				for (PVRTask pvrTask: pvrTasks) {
					pvrTask.recordsDirPath = new File(externalStorage.getExternalStorage() + "/" + pvrTask.relativeRecordsDirPath);
				}
			}
		} catch (FileNotFoundException e) {
			pvrTasks.clear();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Closing the ObjectInputStream also closes the file stream under it. The raw stream
			// is closed directly only when the object stream was never built.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
	}

    /**
     * Runs the same check a real recording would, on a copy, so the caller's task is left
     * unchanged. On failure it shows a Toast, with the storage message or a generic error, and
     * returns false.
     */
    private static boolean checkOnWritingPossibility(PVRTask pvrTask) {
        boolean canStartRecording = true;
        PVRTask fakePvrTask = new PVRTask();
        fakePvrTask.since = pvrTask.since;
        fakePvrTask.till = pvrTask.till;
        fakePvrTask.originalTill = pvrTask.originalTill;
        fakePvrTask.media_content_code = pvrTask.media_content_code;
        fakePvrTask.channel = pvrTask.channel;
        fakePvrTask.url = pvrTask.url;
        fakePvrTask.program = pvrTask.program;
        fakePvrTask.forOtt = pvrTask.forOtt;
        fakePvrTask.channelIp = pvrTask.channelIp;
        Recording recording = new Recording(fakePvrTask, context, fakePvrTask.media_content_code, fakePvrTask.channelIp);
        try {
            recording.checkOnWritingPossibility(fakePvrTask.url);
        } catch (Exception e) {
            String msg;
            if (e instanceof Recording.ExternalStorageException) {
                msg = e.getMessage();
            } else {
                msg = context.getString(R.string.timeshift_unknown_error);
                Log.e(TAG, e.getMessage(), e);
            }
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            canStartRecording = false;
        }
        return canStartRecording;
    }

    /**
     * till starts equal to since, and originalTill holds the requested end; getTill chooses
     * between them. For OTT channels the task is added only from the ticket callback, after a
     * valid ticket with a non-null url arrives. Otherwise it is dropped and only logged.
     */
    public static synchronized void addPvrTask(long since, long till, final Storage.TvChannel channel, String program) {
		final PVRTask pvrTask = new PVRTask();
		pvrTask.since = since;
		pvrTask.till = since;
		pvrTask.originalTill = till;
		pvrTask.media_content_code = channel.media_content_code;
		pvrTask.channel = channel.name;
		pvrTask.url = channel.url;
		pvrTask.program = program;
		pvrTask.forOtt = channel instanceof Storage.OttTvChannel;
		pvrTask.channelIp = channel.current_drm_key != null ? channel.ip : null;

		if (pvrTask.forOtt) {
			Storage.requestTicket(pvrTask.media_content_code, new Storage.TicketListener() {
				@Override
				public void onTicketReceived(Storage.Ticket ticket) {
					if (ticket.status != Storage.Ticket.Status.VALID_TICKET) {
						Log.d(TAG, "Failed to get a ticket: it's not valid");
						return;
					}
					if (ticket.url == null) {
						Log.d(TAG, "Failed to get ticket: it's NULL");
					    return;
					}
					pvrTask.url = ticket.url;
                    addPvrTaskCheck(pvrTask);
				}
			});
		} else {
            addPvrTaskCheck(pvrTask);
		}
	}

    /**
     * The second storage check after saving only tells the user, through a Toast, when external
     * storage is unusable.
     */
    private static void addPvrTaskCheck(PVRTask pvrTask) {
        if (checkOnWritingPossibility(pvrTask)) {
            // Add task and serialize the task list to file
            pvrTasks.add(pvrTask);
            serializeToFile();
            try {
                Recording.checkExternalStorage(context);
            } catch (IOException e) {
                Log.e(TAG, "Exception: " + e.getMessage(), e);
            } catch (Recording.ExternalStorageException e) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static synchronized void removePvrTask(PVRTask pvrTask) {
		pvrTasks.remove(pvrTask);
		serializeToFile();
	}

	/**
	 * Returns the store's own list, not a copy.
	 */
	public static synchronized List<PVRTask> getPVRTasks() {
		return pvrTasks;
	}

	/**
	 * Returns a copy sorted by since, newest first. Example: tasks with since 1000 and 2000 come
	 * back as 2000, then 1000.
	 */
	public static synchronized List<PVRTask> getAllPVRTasks() {
		List<PVRTask> all = new ArrayList<PVRTask>();
		all.addAll(pvrTasks);
		Collections.sort(all, new Comparator<PVRTask>() {
			@Override
			public int compare(PVRTask lhs, PVRTask rhs) {
				Date d1 = new Date(lhs.since);
				Date d2 = new Date(rhs.since);
				return d2.compareTo(d1);
			}
		});

		return all;
	}

	public static Recording getRecording(PVRTask pvrTask) {
		return recordingsMap.get(pvrTask);
	}

	/**
	 * Ranges are half-open and use each existing task's getTill. Example: an existing task 100–200
	 * and a new request 200–300 give 100<300 but 200>200 is false, so the two ranges only touch
	 * and no exception is thrown.
	 */
	public static void checkOnIntersection(long since, long till) throws IntersectionException {
		for (PVRTask pvrTask: pvrTasks) {
            if (pvrTask.since < till && pvrTask.getTill() > since) {
                throw new IntersectionException(context.getString(R.string.pvr_intersection_error));
            }
		}
	}

	/**
	 * The task is marked started, added and saved before its recording begins.
	 */
	public static void startRecording(long since, long till, Storage.TvChannel channel, String program) {
		PVRTask pvrTask = new PVRTask();
		pvrTask.since = since;
		pvrTask.till = since;
		pvrTask.originalTill = till;
		pvrTask.media_content_code = channel.media_content_code;
		pvrTask.channel = channel.name;
		pvrTask.url = channel.url;
		pvrTask.program = program;
		pvrTask.started = true;
		pvrTask.forOtt = channel instanceof Storage.OttTvChannel;
		pvrTask.channelIp = channel.current_drm_key != null ? channel.ip : null;

		pvrTasks.add(pvrTask);
		serializeToFile();

		startRecording(pvrTask);
	}

	public static void startRecording(PVRTask pvrTask) {
            Recording recording = new Recording(pvrTask, context, pvrTask.media_content_code, pvrTask.channelIp);
            recording.startWriteToFile(pvrTask.media_content_code, pvrTask.forOtt, pvrTask.url);
            // The task is put in the map only after startWriteToFile returns.
            recordingsMap.put(pvrTask, recording);
	}

	public static class IntersectionException extends Exception {
		public IntersectionException(String message) {
			super(message);
		}
	}

	/**
	 * Reloads tasks when storage changes, but not while any recording in the map is still writing
	 * (stopWriteToFile false). A reload would replace the task objects that recordingsMap is keyed
	 * by.
	 */
	public static class ExternalStorageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean recording = false;
			for (Map.Entry<PVRTask, Recording> entry: recordingsMap.entrySet()) {
				Recording rec = entry.getValue();
				if (rec != null) {
					if (!rec.stopWriteToFile) {
						recording = true;
						break;
					}
				}
			}
			if (recording) {
				return;
			}
			deserializeFromFile();
		}
	};

	public static class PVRTask implements Serializable {
		/**
		 * A fixed serialVersionUID keeps files saved earlier readable as long as the class stays
		 * compatible.
		 */
		private static final long serialVersionUID = -8172467534738272522L;

		public long since, till, originalTill;
		public String channel;
		public String program;
		public String media_content_code;
		public boolean started;
		public String url;
		public boolean forOtt;
		public Integer channelIp;
		public File recordsDirPath;
		/**
		 * Saved with the task so that recordsDirPath can be rebuilt against the current external
		 * storage root.
		 */
		public String relativeRecordsDirPath;
		public String error;

		/**
		 * Returns originalTill while the recording is live or the task has not yet begun (since in
		 * the future); otherwise it returns till. Example: since = now + 1h with no recording
		 * gives originalTill.
		 */
		public long getTill() {
			Recording recording = getRecording(this);
			return recording != null && !recording.stopWriteToFile ? originalTill :
					since > System.currentTimeMillis() ? originalTill : till;
		}
	}
}
