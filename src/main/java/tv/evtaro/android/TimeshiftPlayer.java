/*
 * Plays a time-shifted recording of a live channel by pointing the video view at a local HTTP
 * server that serves recorded dump files, with all times held as seconds since the epoch.
 * processIntent hands the shared static recording to the server and sets the program window (since
 * to till) from the intent's program, its start and end extras, or the clock hour around the
 * recording start. getTicket and seekTo then go through sendRequest, which finds a dump for the
 * wanted time and starts the stream there, while a one-second handler task advances the position.
 * The time bar is drawn relative to the window, which moves to neighbouring EPG programs or to
 * one-hour slots when seeking crosses its ends. Without a PVR task, an hourly task reloads a
 * two-week EPG and a worker thread deletes dumps left behind the position, raising the earliest
 * playable time.
 */
package tv.evtaro.android;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.evtaro.android.timeshift.webserver.SimpleWebServer;
import tv.evtaro.client.android.R;

public class TimeshiftPlayer extends AbstractMoviePlayer {
    private static final String TAG = "TimeshiftPlayer";
    /**
     * Pause between passes of DeleteOldDumpsThread in milliseconds, so dumps are checked every ten
     * seconds.
     */
    private static final int DELETE_DUMPS_INTERVAL = 10 * 1000;

    static final String KEY_CURRENT_TV_PROGRAM = "current tv program";
    static final String KEY_PROGRAM_NAME = "program name";
    static final String KEY_SINCE = "since";
    static final String KEY_TILL = "till";

    /**
     * How far behind the current position dumps are kept, in seconds: at position 10000, any dump
     * starting before 9700 is deleted.
     */
    public static final int OLDER_DUMPS_INTERVAL = 5 * 60;
    /**
     * Default window length in seconds; till starts at this value with since at 0 until
     * processIntent sets a real window.
     */
    static final int UNKNOWN_DURATION = 60 * 60;

    private static SimpleWebServer simpleWebServer;
    /**
     * Must be set before onCreate and onStart run, since they dereference it without a null check;
     * onDestroy clears it, which also ends the cleaner thread's loop.
     */
    public static Recording recording; // Used to pass value into SimpleWebServer

    /**
     * Start of the current program window in seconds; with till it bounds the time bar, and
     * seeking past either end moves the window.
     */
    long since = 0;
    long till = UNKNOWN_DURATION;

    String program_name;
    TextView program_view;
    SimpleDateFormat time_format;
    SimpleDateFormat current_time_format;
    /**
     * End labels of the bar, formatted by initTimeBar from till and since and reapplied by
     * updateProgress.
     */
    String displayedDuration;
    String displayedPosition;
    /**
     * Time in seconds at which the current stream was requested; getCurrentPosition adds
     * currentPosition to it.
     */
    long currentSince;
    /**
     * Earliest time still held in the dumps; rewinding stops here, and deleteOldDumps raises it as
     * files are removed.
     */
    long originalSince;
    /**
     * This channel's programs from the last EPG reply, null until one arrives; scanned to find the
     * program around a time after seeks.
     */
    private List<Storage.TvProgram> epgPrograms;

    private Handler handler = new Handler();
    private Runnable epgRunnable;
    private Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            // The task removes itself before reposting, so only one tick is pending even if it was
            // already scheduled elsewhere.
            ++currentPosition;
            handler.removeCallbacks(positionRunnable);
            handler.postDelayed(positionRunnable, 1000);
        }
    };
    /**
     * Seconds ticked since currentSince; reset to 0 whenever a new stream starts.
     */
    private int currentPosition;
    private DeleteOldDumpsThread deleteOldDumpsThread;

    /**
     * The server starts with no root directories; processIntent adds the recording directory
     * before any playback. A start failure is only logged.
     */
    public static void init(Context context) {
        simpleWebServer = new SimpleWebServer("127.0.0.1", 8080, Collections.emptyList(), false);
        try {
            simpleWebServer.start();
            Log.d(TAG, "Nanohttpd server started");
        } catch (IOException ioe) {
            Log.e(TAG, ioe.getMessage(), ioe);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are only set up when super.onCreate has not already finished the activity.
        if (!isFinishing()) {
            program_view = (TextView) findViewById(R.id.program);
            program_view.setText(program_name);
            program_view.setVisibility(View.VISIBLE);
            time_format = new SimpleDateFormat("H:mm");
            current_time_format = new SimpleDateFormat("H:mm:ss");
            initTimeBar();
            recording.timeshiftPlayer = this;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only without a PVR task: the task asks for a week before and after currentSince,
        // converting seconds to Date milliseconds, and reposts itself every hour (1000 * 3600 ms).
        // Each reply replaces epgPrograms with this channel's list, which may be null.
        if (recording.pvrTask == null) {
            epgRunnable = new Runnable() {
                @Override
                public void run() {
                    final long since = currentSince - 3600 * 24 * 7;
                    final long till = currentSince + 3600 * 24 * 7;
                    Storage.downloadEPG(new Date(since * 1000), new Date(till * 1000), Collections.singletonList(media_content_code), new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                        @Override
                        public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                            epgPrograms = data.get(media_content_code);
                        }
                    });
                    handler.postDelayed(epgRunnable, 1000 * 3600);
                }
            };
            handler.post(epgRunnable);
        }
        // The dump cleaner also runs only without a PVR task; each start creates a fresh thread.
        if (recording.pvrTask == null) {
            deleteOldDumpsThread = new DeleteOldDumpsThread();
            deleteOldDumpsThread.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(positionRunnable);
        // Without a PVR task, leaving the screen also stops writing and clears every dump; the
        // interrupt below only wakes the cleaner from its sleep.
        if (recording.pvrTask == null) {
            handler.removeCallbacks(epgRunnable);
            recording.stopWriteToFile();
            recording.clearAllDumps();
        }
        if (deleteOldDumpsThread != null) {
            deleteOldDumpsThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static field ends DeleteOldDumpsThread's loop on its next check.
        recording = null;
    }

    @Override
    boolean processIntent(Intent intent) {
        boolean result = false;
        // Without a records directory nothing can be served, so false is returned and
        // super.processIntent is never called.
        if (recording.recordsDirPath == null) {
            Log.d(TAG, "processIntent: recordsDirPath is null");
        } else {
            originalSince = recording.originalStart;
            currentSince = originalSince;
            if (recording.pvrTask == null) {
                Storage.TvProgram current_tv_program = (Storage.TvProgram) intent.getSerializableExtra(KEY_CURRENT_TV_PROGRAM);
                // With no program extra, the window is the clock hour holding originalSince in the
                // default time zone: 10:37:12 gives since 10:00:00 and till 11:00:00.
                if (current_tv_program == null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(originalSince * 1000);
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MINUTE, 0);
                    since = cal.getTimeInMillis() / 1000;
                    till = since + 3600;
                    program_name = "";
                } else {
                    since = current_tv_program.since.getTime() / 1000;
                    till = current_tv_program.since.getTime() / 1000 + current_tv_program.duration;
                    program_name = current_tv_program.title;
                }
            } else {
                // With a PVR task the extras carry milliseconds, cut to seconds here; a missing
                // extra gives 0.
                since = intent.getLongExtra(KEY_SINCE, 0) / 1000;
                till = intent.getLongExtra(KEY_TILL, 0) / 1000;
                program_name = intent.getStringExtra(KEY_PROGRAM_NAME);
            }
            // Only this recording's directory is served; earlier roots are dropped.
            simpleWebServer.getRootDirs().clear();
            simpleWebServer.getRootDirs().add(recording.recordsDirPath);
            SimpleWebServer.recording = recording;
            result = super.processIntent(intent);
        }
        return result;
    }

    void initTimeBar() {
        // The bar ends show the wall-clock H:mm of till and since.
        displayedDuration = time_format.format(new Date(till * 1000));
        play_duration.setText(displayedDuration);
        displayedPosition = time_format.format(new Date(since * 1000));
        play_position.setText(displayedPosition);
    }

    @Override
    void getTicket() {
        // A seek_to of 0 means no pending seek, so playback begins at currentSince.
        sendRequest(seek_to == 0 ? currentSince : seek_to, false);
    }

    @Override
    public void onClickPlayPause(View view) {
        // Stop counting position while player paused
        if (player_state == 4097) {
            handler.removeCallbacks(positionRunnable);
        } else {
            handler.postDelayed(positionRunnable, 1000);
        }
        super.onClickPlayPause(view);
    }

    @Override
    protected int getCurrentPosition() {
        // Playback position is the stream start plus ticked seconds, capped at getRecordTill():
        // currentSince 1000 with 30 ticks gives 1030 unless recording ends earlier.
        int position = (int) (currentSince + currentPosition);
        if (recording != null && position > recording.getRecordTill()) {
            position = (int) recording.getRecordTill();
        }
        return position;
    }

    private void sendRequest(long timeshift, boolean seek_mode) {
        try {
            Map.Entry<File, Long> fileEntry = SimpleWebServer.selectFile(timeshift);
            // Null from selectFile means no dump covers the requested time.
            if (fileEntry == null) {
                Toast.makeText(this, R.string.player_error_records_not_found, Toast.LENGTH_SHORT).show();
                // A failed seek without a PVR task re-derives the window around the current
                // position, from the EPG program containing it or else its clock hour;
                // handleOnSeekComplete still runs so the seek finishes without a new stream.
                if (seek_mode) {
                    if (recording.pvrTask == null) {
                        int position = getCurrentPosition();
                        Storage.TvProgram p = null;
                        if (epgPrograms != null) {
                            for (Storage.TvProgram pr : epgPrograms) {
                                long since = pr.since.getTime() / 1000;
                                long till = since + pr.duration;
                                if (since <= position && position <= till) {
                                    p = pr;
                                    break;
                                }
                            }
                        }
                        if (p != null) {
                            program_name = p.title;
                            since = p.since.getTime() / 1000;
                            till = since + p.duration;
                        } else {
                            program_name = "";
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(position * 1000L);
                            cal.set(Calendar.MILLISECOND, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MINUTE, 0);
                            since = cal.getTimeInMillis() / 1000;
                            till = since + 3600;
                        }
                        program_view.setText(program_name);
                        initTimeBar();
                    }
                    handleOnSeekComplete();
                }

            } else {
                // The path is the recording filename with the target time as query, such as
                // "?time=5000"; the URI constructor quotes characters illegal in a path and
                // toASCIIString escapes non-ASCII ones.
                URI uri = new URI("http", "//127.0.0.1:8080/" + recording.filename + "?time=" + timeshift, null);
                String path = uri.toASCIIString();
                if (recording != null && recording.channelIp != null) {
                    // Keys for the requested time are given to the view before setVideoPath.
                    VideoViewPro.DefaultDRMSymmetricKey key = deserializeKeys(timeshift);
                    videoView.setDefaultDRMSymmetricKey(key.index, key.current_key, key.next_key);
                }
                videoView.setVideoPath(path);
                // A new stream restarts position counting from timeshift with a single fresh tick.
                currentSince = timeshift;
                currentPosition = 0;
                handler.removeCallbacks(positionRunnable);
                handler.postDelayed(positionRunnable, 1000);
            }
        } catch (Exception e) {
            // Any failure here, such as URI syntax or key file errors, is only logged.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected boolean handleInfoListener(int what, int extra) {
        // True marks the two DRM codes as handled; every other code is left to the caller as
        // false.
        boolean result = false;
        Log.d(TAG, "OnInfoListener callback: what = " + what + ", extra = " + extra);
        // Player-specific info codes asking for DRM keys
        if (what == -556859391 || what == -556859390) {
            Log.d(TAG, "video player requires DRM keys");
            if (recording != null && recording.channelIp != null) {
                // A channel address of 0 gets no keys, only a log line.
                if (recording.channelIp == 0) {
                    Log.d(TAG, "Failed to get DRM keys: channel ip == 0.0.0.0");
                } else {
                    // Keys follow the current position; slot 0 takes the current key, slot 1 the
                    // next key if one exists.
                    VideoViewPro.DefaultDRMSymmetricKey key = deserializeKeys(getCurrentPosition());
                    if (key.current_key != null) {
                        Log.d(TAG, "set current DRM keys of program " + program_name);
                        videoView.setDRMSymmetricKey(0, key.index, key.current_key);
                        if (key.next_key != null) {
                            Log.d(TAG, "set next DRM keys of program " + program_name);
                            videoView.setDRMSymmetricKey(1, key.index, key.next_key);
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Reads a map from key start time in seconds to key bytes out of file "keys" in the records
     * directory, walking it in iteration order, which the selection needs to be ascending. The
     * last key not after timeshift gives index and current_key; the first later key gives
     * next_key. Keys 100, 200, 300 with timeshift 250 give index 200, the 200 key, and the 300 key
     * as next. With no key at or before timeshift only next_key may be set; on read errors the new
     * result returns unchanged.
     */
    private VideoViewPro.DefaultDRMSymmetricKey deserializeKeys(long timeshift) {
        VideoViewPro.DefaultDRMSymmetricKey result = new VideoViewPro.DefaultDRMSymmetricKey();
        ObjectInputStream oos = null;
        try {
            oos = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(recording.recordsDirPath, "keys"))));
            Map<Long, byte[]> drmKeysMap = (Map<Long, byte[]>) oos.readObject();
            long since = 0;
            Iterator<Long> it = drmKeysMap.keySet().iterator();
            while (it.hasNext()) {
                Long key = it.next();
                if (key > timeshift) {
                    result.next_key = drmKeysMap.get(key);
                    break;
                }
                since = key;
            }
            if (since != 0) {
                result.index = since;
                result.current_key = drmKeysMap.get(since);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Closing the object stream also closes the buffered and file streams under it.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    void seekTo() {
        // seek_to holds the target in seconds set by the rewind and fast-forward handlers.
        long timeshift = seek_to;
        sendRequest(timeshift, true);
    }

    @Override
    String getAspectRatioPrefs() {
        return "aspect_ratio_tv";
    }

    @Override
    void handleOnPrepared(MediaPlayer mp) {
        if (mp != null) {
            Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ")" + " width=" + mp.getVideoWidth() + " height=" + mp.getVideoHeight());
        } else {
            Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ")");
        }
        // Once prepared: hide loading, start, record the playing state, finish any pending seek,
        // then show the bar and panel.
        initAspectRatio(mp);
        loading_view.setVisibility(View.GONE);
        loading_view.requestLayout();
        videoView.start();
        player_state = 4097;
        handleOnSeekComplete();
        setTimeBarVisibility(View.VISIBLE);
        showPlayerControlPanel(8448);
    }

    @Override
    public void onClickRewind(View view) {
        // Each press lowers seek_step by one and recomputes the target from seek_from;
        // getSeekLength yields milliseconds, hence the division. The real seek waits for
        // seeking_starter, posted one second after the latest press, so quick presses add up.
        if (player_state != 4098) {
            if (player_state == 4097) {
                handler.removeCallbacks(positionRunnable);
                videoView.pause();
            }
            if (player_state != 4101) {
                player_state = 4101;
                showPlayerControlPanel(8452);
            }
            // seek_from and seek_step both 0 means no seek in progress, so the current position
            // becomes the base.
            if (seek_from == 0 && seek_step == 0) {
                seek_from = getCurrentPosition();
            }
            handler.removeCallbacks(seeking_starter);
            --seek_step;
            seek_to = seek_from + getSeekLength(seek_step) / 1000;
            // Targets before originalSince are clamped to it and the step undone; crossing since
            // moves the window to the previous program.
            if (seek_to < originalSince) {
                ++seek_step;
                seek_to = (int) originalSince;
            } else if (seek_to < since) {
                onSeekToBegin(); // Set previous program
            }
            double progress = computeProgress(seek_to);
            handler.postDelayed(seeking_starter, 1000);
            updateProgress(progress, seek_to);
        }
    }

    @Override
    public void onClickFastForward(View view) {
        // Mirrors rewind, with the target capped at getRecordTill() and crossing till moving the
        // window forward.
        if (player_state != 4098) {
            if (player_state == 4097) {
                handler.removeCallbacks(positionRunnable);
                videoView.pause();
            }
            if (player_state != 4100) {
                player_state = 4100;
                showPlayerControlPanel(8451);
            }
            if (seek_from == 0 && seek_step == 0) {
                seek_from = getCurrentPosition();
            }
            handler.removeCallbacks(seeking_starter);
            ++seek_step;
            seek_to = seek_from + getSeekLength(seek_step) / 1000;
            // When lastSegmentTime is set and both base and target are at or past it, the seek is
            // dropped: base and step reset and the state is restored.
            if (recording != null && recording.lastSegmentTime != 0 && (seek_from >= recording.lastSegmentTime && seek_to >= recording.lastSegmentTime)) {
                seek_from = 0;
                seek_step = 0;
                restoreState();
            } else {
                if (seek_to > recording.getRecordTill()) {
                    --seek_step;
                    seek_to = (int) recording.getRecordTill();
                } else if (seek_to > till) {
                    onSeekToEnd(); // Set next program
                }
                double progress = computeProgress(seek_to);
                handler.postDelayed(seeking_starter, 1000);
                updateProgress(progress, seek_to);
            }
        }
    }

    private void restoreState() {
        // The state and panel are chosen from whether the view is actually playing.
        if (videoView.isPlaying()) {
            player_state = 4097;
            showPlayerControlPanel(8448);
        } else {
            player_state = 4099;
            showPlayerControlPanel(8450);
        }
    }

    @Override
    void onSeekToBegin() {
        program_view.setText("");
        Storage.TvProgram p = null;
        // Looks for the EPG program spanning 20 to 10 s before since, i.e. one ending just before
        // the window: since 36000 needs a start at or before 35980 and an end at or after 35990.
        // With none, the window becomes the hour before, ending at the old since; the label stays
        // blank but program_name is kept.
        long s = since - 20;
        long t = since - 10;
        if (epgPrograms != null) {
            for (Storage.TvProgram pr : epgPrograms) {
                long since = pr.since.getTime() / 1000;
                long till = since + pr.duration;
                if (since <= s && t <= till) {
                    p = pr;
                    break;
                }
            }
        }
        if (p != null) {
            program_name = p.title;
            program_view.setText(program_name);
            since = p.since.getTime() / 1000;
            till = since + p.duration;
        } else {
            till = since;
            since = since - 3600;
        }
        initTimeBar();
    }

    @Override
    void onSeekToEnd() {
        program_view.setText("");
        Storage.TvProgram p = null;
        // Looks 10 to 20 s after till: till 39600 needs a program starting at or before 39610 and
        // ending at or after 39620. With none, the window becomes the following hour.
        long s = till + 10;
        long t = till + 20;
        if (epgPrograms != null) {
            for (Storage.TvProgram pr : epgPrograms) {
                long since = pr.since.getTime() / 1000;
                long till = since + pr.duration;
                if (since <= s && t <= till) {
                    p = pr;
                    break;
                }
            }
        }
        if (p == null) {
            since = till;
            till += 3600;
        } else {
            program_name = p.title;
            program_view.setText(program_name);
            since = p.since.getTime() / 1000;
            till = since + p.duration;
        }
        initTimeBar();
    }

    @Override
    int getDuration() {
        // Window length in milliseconds: a 3600 s window gives 3600000.
        return (int) ((till - since) * 1000);
    }

    @Override
    double computeProgress(int position) {
        // Share of the window recorded so far: since 36000, till 39600 and record end 37800 give
        // 0.5; it falls outside 0 to 1 when recording ends outside the window.
        return (double) (recording.getRecordTill() - since) / (till - since);
    }

    @Override
    @SuppressWarnings("ResourceType")
    void updateProgress(double progress, int position) {
        Log.d("alkor", String.format(Locale.ROOT, "updateProgress position = %d, progress = %.2f%%", position, progress * 100));
        // At or past till the window advances only without a PVR task; before since it always
        // moves back, and neither branch redraws the bar in this call.
        if (position >= till && recording.pvrTask == null) {
            onSeekToEnd(); // Set next program
        } else if (position < since) {
            onSeekToBegin(); // Set previous program
        } else {
            play_duration.setText(displayedDuration);
            play_position.setText(displayedPosition);
            int timebar_width = getTimebarWidth();
            // The offset covers seconds from since to originalSince when the recording starts
            // inside the window: a 1000 px bar, 3600 s window and 900 s gap give 250 px. The
            // progress part then spans from there to width times progress.
            int since_pos = originalSince > since ? (int) (originalSince - since) : 0;
            int timebar_offset_width = (int) (timebar_width * ((double) since_pos / (till - since)));
            ViewGroup.LayoutParams layout_params = timebar_offset.getLayoutParams();
            layout_params.width = timebar_offset_width;
            timebar_offset.setLayoutParams(layout_params);
            layout_params = timebar_progress.getLayoutParams();
            layout_params.width = (int) (timebar_width * progress) - timebar_offset_width;
            timebar_progress.setLayoutParams(layout_params);

            // The marker sits at the position's fraction of the bar, moved right by the padding
            // and left cap and centred by half its width; the label goes 335 dp further right and
            // shows H:mm:ss.
            float current_progress = (float) (position - since) / (till - since);
            float current_width = timebar_width * current_progress;
            float x = timebar_layout.getPaddingLeft() + timebar_left.getWidth() + current_width - timebar_current.getWidth() / 2.0f;
            timebar_current.setX(x);
            timebar_current_text.setX(Utils.pxFromDp(335) + x);
            timebar_current_text.setText(current_time_format.format(position * 1000L));
        }
    }

    @Override
    void setTimeBarVisibility(int visibility) {
        super.setTimeBarVisibility(visibility);
        timebar_current.setVisibility(visibility);
        timebar_current_text.setVisibility(visibility);
    }

    @Override
    void showPlayerControlPanel(int button) {
        // The label only reappears once updateProgress has written a time into it.
        if (!timebar_current_text.getText().toString().isEmpty()) {
            timebar_current_text.setVisibility(View.VISIBLE);
        }
        super.showPlayerControlPanel(button);
    }

    @Override
    void hidePlayerControlPanel() {
        timebar_current_text.setVisibility(View.GONE);
        super.hidePlayerControlPanel();
    }

    /**
     *  Called from a worker thread
     */
    public void deleteOldDumps() {
        // Dumps starting more than 300 s before the position are deleted; a file leaves the map
        // only if its deletion succeeds, while its ".idx" companion is deleted either way.
        int maxDumpsTimestamp = getCurrentPosition() - OLDER_DUMPS_INTERVAL;
        synchronized (recording.MUTEX) {
            Iterator<Map.Entry<File, Long>> iter = recording.filesMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<File, Long> entry = iter.next();
                File file = entry.getKey();
                Long from = entry.getValue();
                if (from < maxDumpsTimestamp) {
                    if (file.delete()) {
                        iter.remove();
                    }
                    new File(file.getAbsolutePath() + ".idx").delete();
                }
            }

            // Extract a new minimum time stamp
            if (!recording.filesMap.isEmpty()) {
                // The first value in the map's iteration order becomes the new earliest time and
                // is written back to the recording.
                originalSince = recording.filesMap.values().iterator().next();
                recording.originalStart = originalSince;
            }
        }

        // View and playback changes are posted to the handler since this runs on the worker
        // thread. If the position fell behind the kept dumps, playback jumps to originalSince; if
        // that also lies past till, the window moves to the program spanning 10 to 20 s after it,
        // or to its clock hour.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Change channel start time
                if (getCurrentPosition() < originalSince) {
                    if (originalSince > till) {
                        program_view.setText("");
                        Storage.TvProgram p = null;
                        long s = originalSince + 10;
                        long t = originalSince + 20;
                        if (epgPrograms != null) {
                            for (Storage.TvProgram pr : epgPrograms) {
                                long since = pr.since.getTime() / 1000;
                                long till = since + pr.duration;
                                if (since <= s && t <= till) {
                                    p = pr;
                                    break;
                                }
                            }
                        }
                        if (p == null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(originalSince * 1000);
                            cal.set(Calendar.MILLISECOND, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MINUTE, 0);
                            since = cal.getTimeInMillis() / 1000;
                            till = since + 3600;
                        } else {
                            program_name = p.title;
                            program_view.setText(program_name);
                            since = p.since.getTime() / 1000;
                            till = since + p.duration;
                        }
                        initTimeBar();
                    }
                    sendRequest(originalSince,false);
                }
            }
        });
    }

    /**
     * Every ten seconds, while the view is playing, prunes old dumps; it stops once recording is
     * null or writing has stopped.
     */
    class DeleteOldDumpsThread extends Thread {
        public DeleteOldDumpsThread() {
            setName(recording.getThreadPrefix() + "DeleteOldDumps");
        }

        @Override
        public void run() {
            try {
                // An interrupt only cuts the sleep short; the loop ends once recording is null, as
                // onDestroy sets it, or writing has stopped.
                while (recording != null && !recording.stopWriteToFile) {
                    try {
                        // Nothing is deleted while playback is not running, so a paused position
                        // keeps its dumps.
                        if (videoView.isPlaying()) {
                            deleteOldDumps();
                        }
                        if (recording.stopWriteToFile) {
                            break;
                        }
                        Thread.sleep(DELETE_DUMPS_INTERVAL);
                    } catch (InterruptedException iex) {
                        Log.i(TAG, "InterruptedException: " + iex.getMessage());
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception: " + ex.getMessage(), ex);
                    }
                }
            } finally {
                // Clearing the field on exit leaves onStop's null check with no thread to
                // interrupt.
                deleteOldDumpsThread = null;
            }
        }
    }
}
