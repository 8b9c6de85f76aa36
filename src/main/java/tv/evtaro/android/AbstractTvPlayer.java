/*
 * Runs an abstract full-screen Android activity for live TV: makeTvChannels filters and orders
 * channel data into favorites first, then the rest, and subclasses do the actual loading and
 * playback through downloadChannels, refreshChannels and play. All overlays (simple list, wide
 * grid, side menu, favorites panel, program summary) are switched through setUIMode, which reads
 * two shared fields: player_state picks the status icons and ui_mode picks which panel animates in
 * or out. Main-thread handlers repost the periodic work (channel refresh, PVR task reload, idle
 * checks, auto-hide); onStart and onResume start the first three and onStop and onPause remove
 * them. Pausing asks for a time-shift ticket, and the next play press hands the channel to
 * TVoDPlayer or TimeshiftPlayer, or resumes live.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.evtaro.android.gridview.TwoWayAdapterView;
import tv.evtaro.android.gridview.TwoWayGridView;
import tv.evtaro.client.android.R;

public abstract class AbstractTvPlayer extends Activity {
    private static final String TAG = "AbstractTvPlayer";
    /**
     * Minimum gap in uptime milliseconds between two channel switches made with up/down keys in
     * clear-screen or status-only mode; a press within 900 ms of the last switch falls through to
     * default key handling instead of changing channel.
     */
    private static final long PageUPDOWN_delay = 900;
    /**
     * Both periods are one minute: statisticsRunnable and channelsUpdater repost themselves with
     * these delays.
     */
    static final int STATISTICS_INTERVAL = 60000;
    static final int AUTO_REFRESH_TIMEOUT = 60000;
    static final long GENRE_ADULT_MASK  = 0x000100;
    /**
     * setUIMode maps each state except STATE_PASSWORD_REQUIRED to a set of status icons; that
     * state has no case there, so it leaves the icons as they were.
     */
    public static final int STATE_PLAYING  = 1001;
    public static final int STATE_STOPPED  = 1002;
    public static final int STATE_PAUSE    = 1003;
    public static final int STATE_PASSWORD_REQUIRED = 1004;
    public static final int STATE_TUNING = 1005;
    /**
     * Request code for the Numpad activity started when the adult password does not match;
     * onActivityResult acts only on results carrying this code.
     */
    public static final int GET_CURRENT_PASSWORD = 300;
    /**
     * Starts stopped; onPrepared, pause, stop and the -61 error path change it, and each change is
     * followed by setUIMode so the icons follow.
     */
    public int player_state = STATE_STOPPED;
    /**
     * UI_MODE_ANIMATION marks a panel transition in progress: setUIMode returns early for it and
     * dispatchKeyEvent swallows key-downs while ui_mode holds it.
     */
    public static final int UI_MODE_CLEAR_SCREEN     = 2000;
    public static final int UI_MODE_WAITING_CHANNELS = 2001;
    public static final int UI_MODE_STATUS_ONLY      = 2002;
    public static final int UI_MODE_SIMPLE_CHANNEL_LIST = 2010;
    public static final int UI_MODE_WIDE_CHANNEL_LIST   = 2020;
    public static final int UI_MODE_ANIMATION           = 2030;
    public static final int UI_MODE_MENU                = 2100;
    /**
     * Starting in the waiting mode makes setUIMode show the loading view in onCreate, and makes
     * the first makeTvChannels call with update false choose and play a start channel.
     */
    public int ui_mode = UI_MODE_WAITING_CHANNELS;
    /**
     * Created in initVideoView as a VideoViewPro and added as a SurfaceView, so the SurfaceView
     * casts elsewhere in this class depend on that type.
     */
    AbstractVideoView videoView;
    TextView error_view;
    TextView subtitles_view;
    View top_panel_view;
    View status_play_view = null;
    View status_pause_view = null;
    View status_waiting_view = null;
    View date_view = null;
    TextView context_title_view = null;
    View loading_view;
    LinearLayout time_bar_layout;
    View past_view;
    /**
     * Private SharedPreferences file mapping a channel's media content code to its chosen audio
     * track id; readers treat a missing entry as -1, meaning no choice saved.
     */
    public static final String PREFS_AUDIO_STREAM_TV = "audio_stream_tv";
    /**
     * Default aspect ratio used by initAspectRatio for a channel with no saved choice.
     */
    public static final float ASPECT_RATIO_16_9 = 1.7777f;
    /**
     * Private SharedPreferences file mapping a media content code to the aspect choice made in the
     * video size menu: 0 for auto, -1 for pan, or a fixed ratio.
     */
    public static final String PREFS_ASPECT_RATIO_TV = "aspect_ratio_tv";
    LayoutInflater inflater;
    /**
     * Returns the stream URL to play remotely, or null, and null makes makeTvChannels choose a
     * channel from the list instead. The "options" extra is read as a query string, so
     * "url=abc&media_group_mask=4" yields "abc"; when it has no url, the STREAM_URL extra is used.
     */
    private String getStreamUrl() {
        String data_url = null;
        try {
            String options = getIntent().getStringExtra("options");
            if (options != null) {
                // Prefixing "?" makes Uri.parse treat the whole options string as a query, so
                // getQueryParameter can pick single keys out of it.
                Uri uri = Uri.parse("?" + options);
                data_url = uri.getQueryParameter("url");
            }
        } catch (Exception e) {
            // A malformed options string is only logged; the method then falls back to the
            // STREAM_URL extra.
            Log.e(TAG, "Can't parse activity options", e);
        }
        // Reached when options is absent, has no url key, or failed to parse.
        if (data_url == null)
            data_url = getIntent().getStringExtra(STREAM_URL);
        return data_url;
    }
    View simple_channel_panel;
    ListView simple_channel_list_layout;
    View wide_channel_panel;
    TwoWayGridView wide_channel_list_layout;
    View favorites_channel_panel;
    ListView favorites_channel_list_layout;
    View wide_channel_panel_left;
    View wide_channel_panel_right;
    /**
     * Shows the channel number being typed on the remote; digit keys append to its text and
     * check_entered_digits reads it back.
     */
    TextView pressed_digits;
    /**
     * Intent extra keys: STREAM_URL carries a stream to play directly, and STATUS_SID with
     * STATUS_ID identify a remote command whose outcome sendStatus reports.
     */
    public static final String STREAM_URL = "stream_url";
    public static final String STATUS_SID = "status_sid";
    public static final String STATUS_ID = "status_id";
    /**
     * Called from onPrepared each time a stream becomes ready. A sid of 0 (the extra absent) means
     * no command is waiting and nothing is sent. The parameter keys and the constant value are
     * opaque protocol codes passed straight to Storage.
     */
    private void sendStatus(boolean success) {
        int sid = getIntent().getIntExtra(STATUS_SID, 0);
        int id = getIntent().getIntExtra(STATUS_ID, 0);
        Log.d(TAG, "sendStatus sid=" + sid);
        if (sid != 0) {
            Map<Integer, Object> parameters = new HashMap<Integer, Object>();

            parameters.put(132183, sid);
            parameters.put(131152, id);
            parameters.put(131218, 32768031);

            Storage.sendRemoteCommandStatus(parameters);
            // Removing the sid makes the report happen once: later onPrepared calls after channel
            // switches read 0 and skip sending.
            getIntent().removeExtra(STATUS_SID);
        }
    }
    /**
     * Click handler of the wide grid. tv_channel_index is set first so getCurrentChannel and
     * up/down switching continue from the clicked position. Clicking the channel already playing
     * only clears the overlay; any other channel shows status-only and starts playback.
     */
    TwoWayAdapterView.OnItemClickListener onWideChannelItemClick = new TwoWayAdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(TwoWayAdapterView<?> twoWayAdapterView, View view, int position, long l) {
            tv_channel_index = position;
            Storage.TvChannel channel = (Storage.TvChannel) twoWayAdapterView.getItemAtPosition(position);
            // Channels are compared by media content code, so a channel object rebuilt by a list
            // refresh still matches the one playing.
            if(current_channel != null &&
                    channel.media_content_code.equals(current_channel.media_content_code) &&
                    videoView.isPlaying()) {
                setUIMode(UI_MODE_CLEAR_SCREEN);
            }
            else {
                setUIMode(UI_MODE_STATUS_ONLY);
                play(channel);
            }
        }
    };
    /**
     * Click handler of the simple list; it works like the wide grid handler but also loads the
     * program summary after starting a new channel.
     */
    AdapterView.OnItemClickListener onSimpleChannelItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View arg1, int position, long arg3) {
            tv_channel_index = position;
            Storage.TvChannel channel = (Storage.TvChannel) adapterView.getItemAtPosition(position);
            if(current_channel != null && channel.media_content_code.equals(current_channel.media_content_code) &&
                    videoView.isPlaying()) {
                setUIMode(UI_MODE_CLEAR_SCREEN);
            }
            else {
                setUIMode(UI_MODE_STATUS_ONLY);
                play(channel);
                // current_channel is read after play returns, so the summary is for whatever
                // channel play left in that field.
                showProgramSummary(current_channel);
            }
        }
    };
    /**
     * Idle checks run every 10 seconds; the inactivity popup counts down five minutes before
     * finishing the activity.
     */
    public static final int CHECK_INTERACT_INTERVAL = 10000;
    public static final int INTERACT_POPUP_DURATION = 300000;
    /**
     * Reset by onUserInteraction and by dismissing the inactivity popup; compared against the idle
     * limit in interactRunnable.
     */
    long lastInteractTime = System.currentTimeMillis();
    Handler interactHandler = new Handler();
    /**
     * Reads two limits in minutes from the default preferences, where 0 turns a limit off. With
     * both off it returns without reposting, so checks stop until the next onResume posts it
     * again. Otherwise it either queues the inactivity popup, or restarts playback once the
     * playing limit is reached and reposts itself every CHECK_INTERACT_INTERVAL.
     */
    Runnable interactRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AbstractTvPlayer.this);
            int maxInactiveInterval = preferences.getInt("playback idle time limit", 0);
            int maxPlayingInterval = preferences.getInt("playback playing time limit", 0);
            long currentTime = System.currentTimeMillis();
            if(maxInactiveInterval==0 && maxPlayingInterval == 0)
                return;
            // Minutes become milliseconds here: a limit of 30 fires once 1,800,000 ms have passed
            // since lastInteractTime.
            if(currentTime - lastInteractTime >= (maxInactiveInterval * 60 * 1000) && maxInactiveInterval != 0) {
                // The moment the popup's countdown ends is passed to the message format.
                final long showTime = currentTime + INTERACT_POPUP_DURATION;
                String message = String.format(getString(R.string.player_user_inactivity_message),
                         showTime);
                // Dismissing the popup resets the idle clock; letting its INTERACT_POPUP_DURATION
                // run out finishes the activity. This branch does not repost the check itself.
                PopupMessage.addMessage(AbstractTvPlayer.this, new ReceptionMessage(message){
                    @Override
                    public void performAdditionalCancel() {
                        lastInteractTime = System.currentTimeMillis();
                    }
                    @Override
                    public long getDuration() {
                        return INTERACT_POPUP_DURATION;
                    }

                    @Override
                    public void performDurationAction() {
                        AbstractTvPlayer.this.finish();
                    }
                    @Override
                    public String getHideButtonText() {
                        return getString(R.string.player_popup_hide_button_text);
                    }
                });
            }
            else {
                // Measured from lastSwitchTime: a limit of 120 minutes fires once 7,200,000 ms
                // have passed. The channel is replayed with fresh options and replace_previous
                // false.
                if(currentTime - lastSwitchTime >= (maxPlayingInterval * 60 * 1000) && maxPlayingInterval != 0 && current_channel != null) {
                    Log.d("alkor", "restarting channel playback ");
                    play(current_channel, new PlayerOptions(), false);
                }
                // Removing before posting keeps a single pending check even if the runnable was
                // already queued.
                interactHandler.removeCallbacks(interactRunnable);
                interactHandler.postDelayed(interactRunnable, CHECK_INTERACT_INTERVAL);
            }
        }
    };
    /**
     * Activity calls this for key, touch and trackball input, so any of them counts as activity
     * for the idle limit.
     */
    @Override
    public void onUserInteraction() {
        lastInteractTime = System.currentTimeMillis();
    }
    /**
     * While a channel list is open, each touch restarts the five-second auto-hide, so the list
     * stays up while it is being used.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ui_mode == UI_MODE_SIMPLE_CHANNEL_LIST || ui_mode == UI_MODE_WIDE_CHANNEL_LIST) {
            handler.removeCallbacks(ui_hider);
            handler.postDelayed(ui_hider, 5000);
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Same auto-hide restart as for touches, for generic motion input such as a mouse wheel or
     * joystick.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if(ui_mode == UI_MODE_SIMPLE_CHANNEL_LIST || ui_mode == UI_MODE_WIDE_CHANNEL_LIST) {
            handler.removeCallbacks(ui_hider);
            handler.postDelayed(ui_hider, 5000);
        }
        return super.dispatchGenericMotionEvent(ev);
    }
    /**
     * Rebuilds the PVR task map and reposts itself every five minutes; onResume posts the first
     * run and onPause removes it.
     */
    Runnable reload_pvr_tasks_runnable = new Runnable() {
        @Override
        public void run() {
            reloadPVRTasksMap();
            handler.removeCallbacks(reload_pvr_tasks_runnable);
            handler.postDelayed(reload_pvr_tasks_runnable, 5 * 60 * 1000);
        }
    };
    /**
     * Set by tvticket_listener only when a received ticket carries a URL.
     */
    Storage.Ticket ticket;
    /**
     * The TV player on screen (set in onCreate, cleared in onDestroy), and the ticket paths that
     * PlayerWrapper's HTTP data source rewrites: requests for the original or a previous ticket
     * path go to the new one. SYNC_OBJECT is what the data source waits on for a new ticket after
     * an HTTP 403.
     */
    public static AbstractTvPlayer instance;
    public String newTicketPath;
    public String originalTicketPath;
    public List<String> previousTicketPathArray = new ArrayList<>();
    public final Object SYNC_OBJECT = new Object();
    /**
     * Applies DRM keys only when the callback is for the object in current_channel, so keys that
     * arrive after a channel switch are dropped. Slot 0 takes the current key; slot 1 takes the
     * next key and is set only when a current key exists too.
     */
    Storage.TvChannelDRMKeysListener drm_symmetric_key_listener = new Storage.TvChannelDRMKeysListener() {
        @Override
        public void onReceived(Storage.TvChannel channel) {
            if(channel == current_channel) {
                Log.d(TAG, "got DRM keys of channel " + channel.name);
                if(channel.current_drm_key != null) {
                    Log.d(TAG, "set current DRM keys of channel " + channel.name);
                    videoView.setDRMSymmetricKey(0, channel.current_drm_key.since, channel.current_drm_key.key);
                    if (channel.next_drm_key != null) {
                        Log.d(TAG, "set next DRM keys of channel " + channel.name);
                        videoView.setDRMSymmetricKey(1, channel.current_drm_key.since, channel.next_drm_key.key);
                    }
                }
            }
        }
    };
    /**
     * getTicketListener runs while the object is being constructed, before any subclass field
     * initializers, so an override must not depend on subclass fields.
     */
    Storage.VodTicketListener tvticket_listener = getTicketListener();
    /**
     * Time-shift recording started by the play/pause item when pausing gets no usable ticket.
     * onPause discards it when finishing unless it belongs to a PVR task, and a play press hands
     * it to TimeshiftPlayer.
     */
    Recording recording;
    /**
     * Maps a media content code to its PVR tasks that have not ended yet. It is static and
     * replaced whole by reloadPVRTasksMap, so the program guide rows never see a half-built map.
     */
    private static Map<String, List<PVRTasksStore.PVRTask>> pvrTasksMap = new HashMap<>();
    /**
     * Main-thread handler shared by ui_hider, channelsUpdater, reload_pvr_tasks_runnable and the
     * play/pause unblock timer; callers remove a runnable before reposting it to keep one copy
     * queued.
     */
    Handler handler = new Handler();
    /**
     * Reloads the channels of the current group and the user settings every AUTO_REFRESH_TIMEOUT.
     * onStart posts the first run and onStop removes it, so no refresh runs while the activity is
     * stopped.
     */
    Runnable channelsUpdater = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Reload TV channels & DRM keys");
            downloadChannels(group);
            UserSettings.downloadUserSettings(CacheManager.Type.CACHE_OR_WEB);

            handler.postDelayed(channelsUpdater, AUTO_REFRESH_TIMEOUT);
        }
    };
    /**
     * Each selection change cancels the pending summary load and schedules a new one 500 ms later,
     * so moving quickly through the list only loads the summary where the selection settles.
     */
    AdapterView.OnItemSelectedListener onSimpleChannelItemSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            lastSelectedTvChannel = (Storage.TvChannel) adapterView.getItemAtPosition(i);
            view.removeCallbacks(updateProgramSummary);
            view.postDelayed(updateProgramSummary, 500);
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
    /**
     * Treats the grid as groups of ten items: the left arrow shows from position 10 on, and the
     * right arrow hides on the last group. With 25 channels the last group starts at 25 - 5 = 20;
     * with 30 it starts at 30 - 10 = 20, so positions 20 to 29 hide the arrow.
     */
    TwoWayAdapterView.OnItemSelectedListener onWideChannelItemSelect = new TwoWayAdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(TwoWayAdapterView<?> twoWayAdapterView, View view, int i, long l) {
            if(i < 10)
                wide_channel_panel_left.setVisibility(View.INVISIBLE);
            else
                wide_channel_panel_left.setVisibility(View.VISIBLE);

            int last;
            if(channel_data_list.size() % 10 == 0)
                last = channel_data_list.size() - 10;
            else
                last = channel_data_list.size() - channel_data_list.size() % 10;
            if(i >= last)
                wide_channel_panel_right.setVisibility(View.INVISIBLE);
            else
                wide_channel_panel_right.setVisibility(View.VISIBLE);

        }
        @Override
        public void onNothingSelected(TwoWayAdapterView<?> twoWayAdapterView) {
        }
    };
    /**
     * One adapter backs both the simple list and the wide grid over channel_data_list; after it
     * exists that list must be changed in place and followed by notifyDataSetChanged, never
     * replaced.
     */
    TvChannelAdapter tvChannelAdapter;
    /**
     * Backing list of favoritesAdapter; the same in-place rule applies, and the favorites submenu
     * edits it directly.
     */
    List<Storage.TvChannel> favoriteChannels;
    TvChannelAdapter favoritesAdapter;
    TextView noChannelsTextView;
    /**
     * Group key passed to downloadChannels and refreshChannels, and used to look up
     * Storage.tvChannelsByGroup when the simple list opens.
     */
    String group = "ALL";
    /**
     * Position of the playing channel in channel_data_list; -1 when a remote URL not in the list
     * is playing, and getCurrentChannel then returns null.
     */
    int tv_channel_index = 0;
    Animation simple_channel_panel_on;
    Animation simple_channel_panel_off;
    Animation wide_channel_panel_on;
    Animation wide_channel_panel_off;
    Animation favorites_channel_panel_on;
    Animation favorites_channel_panel_off;
    View program_summary_current;
    View program_summary_next;
    List<Storage.TvChannel> channel_data_list = new ArrayList<Storage.TvChannel>();
    /**
     * Remembered list position, -1 when none. Hiding a list saves the selected position when one
     * was remembered; showing restores it, or falls back to tv_channel_index. Key-driven channel
     * switches reset it to -1 so the next list opens at the new channel.
     */
    int focused_view_id = -1;
    protected Storage.TvChannel current_channel;
    /**
     * Options reused when the current channel is replayed; play(channel) replaces them, and
     * updateSubtitles flags subtitle availability on them.
     */
    protected PlayerOptions current_player_options = new PlayerOptions();
    /**
     * Video size recorded in onPrepared, 0 while unknown; the aspect code computes a ratio from it
     * only when both are nonzero.
     */
    int videoWidth;
    int videoHeight;
    SideMenu side_menu = new SideMenu();
    /**
     * Set by simple-list selection and read by the delayed updateProgramSummary.
     */
    Storage.TvChannel lastSelectedTvChannel;
    /**
     * Start of the current playing period, which the playing-time limit in interactRunnable
     * measures from.
     */
    long lastSwitchTime;
    /**
     * Binds views and listeners, loads the panel animations, builds the video view and side menu,
     * and only then sets the waiting mode, because setUIMode touches the views bound above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Static pointer to the live player; onDestroy clears it only if no newer player has
        // replaced it.
        instance = this;
        // Broadcasts a pause command that a music service listening for this action can act on
        // before TV audio starts.
        Intent i = new Intent("com.android.music.musicservicecommand.pause");
        sendBroadcast(i);
        setContentView(R.layout.tv_player_list);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        error_view = (TextView) findViewById(R.id.error);
        subtitles_view = (TextView) findViewById(R.id.subtitles);
        top_panel_view = findViewById(R.id.top_panel);
        status_play_view = findViewById(R.id.status_play);
        status_pause_view = findViewById(R.id.status_pause);
        status_waiting_view = findViewById(R.id.status_waiting);
        date_view = findViewById(R.id.date);
        context_title_view = (TextView) findViewById(R.id.context_title);
        loading_view = findViewById(R.id.loading);

        simple_channel_panel = findViewById(R.id.simple_channel_panel);
        simple_channel_list_layout = (ListView) findViewById(R.id.simple_channel_list);
        simple_channel_list_layout.setOnItemClickListener(onSimpleChannelItemClick);
        simple_channel_list_layout.setOnItemSelectedListener(onSimpleChannelItemSelect);

        wide_channel_panel = findViewById(R.id.wide_channel_panel);
        wide_channel_list_layout = (TwoWayGridView) findViewById(R.id.wide_channel_list);
        wide_channel_list_layout.setOnItemClickListener(onWideChannelItemClick);
        wide_channel_list_layout.setOnItemSelectedListener(onWideChannelItemSelect);

        favorites_channel_panel = findViewById(R.id.favorites_channel_panel);
        favorites_channel_list_layout = (ListView) findViewById(R.id.favorites_channel_list);

        wide_channel_panel_left = findViewById(R.id.left_arrow);
        wide_channel_panel_right = findViewById(R.id.right_arrow);

        time_bar_layout = (LinearLayout) findViewById(R.id.time_bar);
        past_view = findViewById(R.id.past);

        pressed_digits = (TextView) findViewById(R.id.pressed_digits);

        simple_channel_panel_on = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
        simple_channel_panel_off = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        wide_channel_panel_on = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        wide_channel_panel_off = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        favorites_channel_panel_on = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
        favorites_channel_panel_off = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        program_summary_current = findViewById(R.id.program_summary_current);
        program_summary_next = findViewById(R.id.program_summary_next);

        noChannelsTextView = (TextView) findViewById(R.id.no_channels_textview);
        initVideoView();
        side_menu.onCreate(this);
        addMenuItems();
        ((TextView) findViewById(R.id.simple_channel_group)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.wide_channel_group)).setText(getIntent().getStringExtra("title"));
        setUIMode(UI_MODE_WAITING_CHANNELS);
    }

    /**
     * Adds the video surface at child index 0 of the top layout, so the other children are drawn
     * over it, centred and raised from the bottom by a dimension resource. The -1 passed to
     * addRule is RelativeLayout.TRUE.
     */
    void initVideoView() {
        videoView = new VideoViewPro(this);
        RelativeLayout top = (RelativeLayout) findViewById(R.id.top);
        RelativeLayout.LayoutParams layout_params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout_params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layout_params.bottomMargin = (int) getResources().getDimension(R.dimen.tv_player_list_video_view_margin_bottom);
        top.addView((SurfaceView) videoView, 0, layout_params);
        // When a stream is ready: record its size, apply the saved aspect, pick an audio track,
        // report the remote command status, start playback, then set STATE_PLAYING and re-run
        // setUIMode with the same mode so only the status icons change.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (mediaPlayer != null)
                    Log.d(TAG, "Video is prepared. Start playing width=" + mediaPlayer.getVideoWidth() + " height=" + mediaPlayer.getVideoHeight());
                else
                    Log.d(TAG, "Video is prepared. Start playing");
                // A null MediaPlayer leaves the size at 0, and initAspectRatio then uses the saved
                // ratio as stored.
                videoWidth = mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
                videoHeight = mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
                initAspectRatio();

                // A track saved for the channel wins. Otherwise the first track whose language
                // equals the device locale's ISO3 code (for example "eng" for English) is chosen,
                // and with no match the player default stays. current_channel must be non-null
                // here.
                if (Utils.useAndroidAudioTrackAPI()) {
                    SharedPreferences audio_stream_prefs = getSharedPreferences(PREFS_AUDIO_STREAM_TV, Context.MODE_PRIVATE);
                    int audio_stream = audio_stream_prefs.getInt(current_channel.media_content_code, -1);
                    if (audio_stream == -1) {
                        String current_locale_iso3 = Locale.getDefault().getISO3Language();
                        Map<Integer, String> audio_streams = videoView.getAudioTracks();
                        for (Map.Entry<Integer, String> entry : audio_streams.entrySet()) {
                            if (entry.getValue().equals(current_locale_iso3)) {
                                videoView.selectAudioTrack(entry.getKey());
                                break;
                            }
                        }
                    } else {
                        videoView.selectAudioTrack(audio_stream);
                    }
                }

                sendStatus(true);
                videoView.start();
                player_state = STATE_PLAYING;
                // Called with the current mode, setUIMode runs no panel transition and only
                // refreshes the status icons for STATE_PLAYING.
                setUIMode(ui_mode);
            }
        });
        // Errors go to handleOnErrorListener, which returns true for every code, so each error
        // counts as handled.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "OnErrorListener callback: what = " + what + ", extra = " + extra);
                return handleOnErrorListener(what, extra);
            }
        });
        // Handles player-specific info codes and returns false for any code not listed, leaving it
        // unhandled.
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                boolean ret = true;
                Log.d(TAG, "OnInfoListener callback: what = " + what + ", extra = " + extra);
                switch (what) {
                    // the player asks for DRM keys
                    case -556859391:
                    case -556859390:
                        Log.d(TAG, "video player requires DRM keys");
                        // A channel ip of 0 means there is no address to ask for keys; otherwise
                        // the fetched keys reach drm_symmetric_key_listener, which applies them to
                        // the video view.
                        if (current_channel.ip != 0) {
                            Storage.getTvChannelDRMKeys(current_channel, drm_symmetric_key_listener);
                        } else {
                            Log.d(TAG, "Failed to get DRM keys: channel ip == 0.0.0.0");
                        }
                        break;
                    case -556859389:
                        // The extra is passed on as a subtitle page number.
                        updateSubtitles(extra);
                        break;
                    // These three codes drive the error overlay: the first hides it, the other two
                    // show the signal-lost or video-failed text.
                    case -556859376:
                        error_view.setVisibility(View.INVISIBLE);
                        error_view.requestLayout();
                        break;
                    case -556859375:
                        error_view.setVisibility(View.VISIBLE);
                        error_view.setText(R.string.player_error_signal_lost);
                        error_view.requestLayout();
                        break;
                    case -556859374:
                        error_view.setVisibility(View.VISIBLE);
                        error_view.setText(R.string.player_error_video_failed);
                        error_view.requestLayout();
                        break;
                    default:
                        ret = false;
                }
                return ret;
            }
        });
        // End of stream restarts the current channel only when the device check in Utils passes;
        // elsewhere the player is left as it is.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "tv player setOnCompletionListener");
                if (Utils.isGeniatech4x()) {
                    play(current_channel);
                }
            }
        });
    }
    /**
     * Default listener for tvticket_listener: it keeps a ticket only when it has a URL and only
     * logs errors. Being protected, subclasses can supply their own.
     */
    protected Storage.VodTicketListener getTicketListener() {
        return new Storage.VodTicketListener() {
            @Override
            public void onTicketReceived(Storage.Ticket new_ticket) {
                if (new_ticket.url == null) {
                    Log.d("alkor", "FAIL");
                } else {
                    ticket = new_ticket;
                }
            }

            @Override
            public void onTicketError(int error_code) {
                Log.d("alkor", "ERROR");
            }

            @Override
            public void onNetworkError() {
                Log.d("alkor", "NETWORK ERROR");
            }
        };
    }
    /**
     * Acts on the extra code and ignores what. 1000 shows signal lost if the overlay is hidden,
     * 1001 hides it if shown, -61 finishes the activity and marks the player stopped, and any
     * other code shows one long toast. Always returns true.
     */
    boolean handleOnErrorListener(int what, int extra) {
        switch (extra) {
            case 1000:
                if (error_view.getVisibility() == View.INVISIBLE) {
                    Log.d(TAG, "Media PLayer no signal");
                    error_view.setText(R.string.player_error_signal_lost);
                    error_view.setVisibility(View.VISIBLE);
                    error_view.requestLayout();
                }
                break;
            case 1001:
                if (error_view.getVisibility() == View.VISIBLE) {
                    Log.d(TAG, "Signal restored");
                    error_view.setVisibility(View.INVISIBLE);
                    error_view.requestLayout();
                }
                break;
            case -61:
                // finish only requests the close, so the following state change and setUIMode
                // still run against live views.
                finish();
                Log.d(TAG, "Media Player Stopped");
                player_state = STATE_STOPPED;
                setUIMode(ui_mode);
                break;
            default:
                // A new toast is made only when there is none or the previous one's window is no
                // longer visible, so repeated errors do not stack toasts.
                if (currentToast == null || currentToast.getView().getWindowVisibility() != View.VISIBLE) {
                    if (currentToast != null)
                        currentToast.cancel();
                    currentToast = Toast.makeText(this, R.string.player_error_cant_play_video, Toast.LENGTH_LONG);
                    currentToast.show();
                }
                break;
        }
        return true;
    }
    /**
     * Groups the stored PVR tasks by media content code, skipping tasks whose end time in
     * milliseconds is already past, and swaps in the new map only when it is complete.
     */
    private void reloadPVRTasksMap() {
        List<PVRTasksStore.PVRTask> pvrTasks = PVRTasksStore.getPVRTasks();
        Map<String, List<PVRTasksStore.PVRTask>> tmpPvrTasksMap = new HashMap<>();
        long now = System.currentTimeMillis();
        for (PVRTasksStore.PVRTask pvrTask : pvrTasks) {
            if (pvrTask.getTill() < now) {
                continue;
            }
            String media_content_code = pvrTask.media_content_code;
            List<PVRTasksStore.PVRTask> tasks = tmpPvrTasksMap.get(media_content_code);
            if (tasks == null) {
                tasks = new ArrayList<>();
                tmpPvrTasksMap.put(media_content_code, tasks);
            }
            tasks.add(pvrTask);
        }
        pvrTasksMap = tmpPvrTasksMap;
    }
    /**
     * Hides any stale summary, loads the channel list, and schedules the first periodic refresh
     * one AUTO_REFRESH_TIMEOUT later.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        hideProgramSummary();
        downloadChannels(group);
        handler.postDelayed(channelsUpdater, AUTO_REFRESH_TIMEOUT);
    }
    /**
     * Cancels the channel refresh and the statistics reporting that onStart and playback may have
     * scheduled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        handler.removeCallbacks(channelsUpdater);
        statisticsHandler.removeCallbacks(statisticsRunnable);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer TV player may already have taken the place.
        if (instance == this)
            instance = null;
    }
    /**
     * Restarts the idle check 10 seconds out and posts a PVR reload to run as soon as the main
     * loop is free; that run then reschedules itself every five minutes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        interactHandler.removeCallbacks(interactRunnable);
        interactHandler.postDelayed(interactRunnable, CHECK_INTERACT_INTERVAL);
        handler.post(reload_pvr_tasks_runnable);
    }
    /**
     * When finishing, stops CAS data, stops playback and drops a time-shift recording that has no
     * PVR task, stopping its file writing and deleting its dumps. Every pause saves the current
     * channel code as "last tv channel code" so makeTvChannels can resume it, and stops the idle
     * and PVR timers.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (isFinishing()) {
            CASWrapper.getInstance().stopReceiveData();
            stop();
            if (recording != null && recording.pvrTask == null) {
                recording.stopWriteToFile();
                recording.clearAllDumps();
                recording = null;
            }
        }
        if (current_channel != null) {
            Log.d(TAG, String.format(Locale.ROOT, "save last channel '%s' code %s",
                    current_channel.name, current_channel.media_content_code));
            // commit writes synchronously, so the saved channel survives even if the process ends
            // right after.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString("last tv channel code", current_channel.media_content_code).commit();
        }
        interactHandler.removeCallbacks(interactRunnable);
        handler.removeCallbacks(reload_pvr_tasks_runnable);
    }
    /**
     * Kept in a field so the MEDIA_PLAY_PAUSE key can call the same onClick as the side menu.
     */
    SideMenu.Item playPauseMenuItem;
    /**
     * Builds the side menu in a fixed order: play/pause, video size, audio streams, program guide,
     * refresh channels, favorites.
     */
    void addMenuItems() {
        // Pausing sends a time-shift ticket request and blocks the item for up to one second. A
        // later press resumes: a valid ticket for the same channel opens TVoDPlayer, else a
        // recording with a directory opens TimeshiftPlayer, else live playback restarts.
        playPauseMenuItem = new SideMenu.Item("...") {
            // The item's own time-shift ticket, separate from the activity's ticket field of the
            // same name.
            Storage.Ticket ticket = null;
            Storage.TvProgram current_tv_program = null;
            // False from the moment a ticket is requested until any reply; a resume press before
            // the reply shows a toast and goes on with the recording or live path.
            boolean TVODResponseReceived;
            boolean blockPlayPauseMenuItem;
            Storage.VodTicketListener ticket_listener = new Storage.VodTicketListener() {
                @Override
                public void onTicketReceived(Storage.Ticket new_ticket) {
                    TVODResponseReceived = true;
                    hideLoading();
                    final Storage.TvChannel channel = getCurrentChannel();
                    if (channel != null) {
                        Log.d("alkor", "got time shift ticket w status " + new_ticket.status);
                        // A ticket counts only if it is valid and for the channel still selected;
                        // anything else starts a local time-shift recording, which begins only if
                        // the player is still paused.
                        if (new_ticket.status == Storage.Ticket.Status.VALID_TICKET &&
                                new_ticket.media_content_code.equals(channel.media_content_code)) {
                            Log.d("alkor", "ticket OK");
                            ticket = new_ticket;
                            // Loads the EPG at the ticket's start instant (seconds times 1000) and
                            // takes the first program as the one airing then. A missing channel
                            // entry or empty list throws inside the try and leaves
                            // current_tv_program null.
                            Storage.downloadEPG(new Date(ticket.since * 1000L), new Date(ticket.since * 1000L),
                                    Collections.singletonList(new_ticket.media_content_code),
                                    new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                                        @Override
                                        public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                                            try {
                                                current_tv_program = data.get(ticket.media_content_code).get(0);
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                        } else {
                            Log.d("alkor", "ticket FAILED");
                            startTimeshiftWrite();
                        }
                    }
                }

                @Override
                public void onTicketError(int error_code) {
                    TVODResponseReceived = true;
                    hideLoading();
                    startTimeshiftWrite();
                }

                @Override
                public void onNetworkError() {
                    TVODResponseReceived = true;
                    hideLoading();
                    startTimeshiftWrite();
                }

                // Records the paused channel to a local file so it can be played back later, and
                // fetches the program airing now for display. Does nothing if the player is no
                // longer paused or no channel is selected.
                private void startTimeshiftWrite() {
                    Log.d(TAG, "startTimeshiftWrite");
                    final Storage.TvChannel channel = getCurrentChannel();
                    if (channel != null && player_state == STATE_PAUSE) {
                        Date now = new Date();
                        Storage.downloadEPG(now, now, Collections.singletonList(channel.media_content_code),
                                new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                                    @Override
                                    public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                                        try {
                                            current_tv_program = data.get(channel.media_content_code).get(0);
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                        // The channel ip is passed only when the channel has a current DRM key,
                        // otherwise null.
                        recording = new Recording(null, AbstractTvPlayer.this, channel.media_content_code,
                                (Integer) ((channel.current_drm_key != null) ? channel.ip : null));
                        recording.startWriteToFile(channel.media_content_code, channel instanceof Storage.OttTvChannel, channel.url);
                    }
                }
            };
            // Fallback for showLoading: after one second without a reply the item is usable again.
            Runnable unblockPlayPauseRunnable = new Runnable() {
                @Override
                public void run() {
                    loading_view.setVisibility(View.GONE);
                    blockPlayPauseMenuItem = false;
                }
            };

            // Ignored while no channel is selected or while a ticket request is blocking. Pressing
            // while paused resumes by one of three paths; pressing otherwise pauses and starts a
            // new ticket request.
            @Override
            void onClick() {
                Storage.TvChannel channel = getCurrentChannel();
                if (channel != null && !blockPlayPauseMenuItem) {
                    if (player_state == STATE_PAUSE) {
                        if (!TVODResponseReceived) {
                            Toast.makeText(AbstractTvPlayer.this, R.string.player_tvod_not_available, Toast.LENGTH_LONG).show();
                        }
                        if (ticket != null && ticket.media_content_code.equals(channel.media_content_code)) {
                            Log.d("alkor", "stop tv player");
                            stop();
                            Log.d("alkor", "time shift ticket " + ticket.url + " @ " + ticket.since);
                            Intent intent = new Intent(AbstractTvPlayer.this, TVoDPlayer.class);
                            intent.putExtra("media content code", channel.media_content_code);
                            intent.putExtra("title", channel.name);
                            intent.putExtra("ticket url", ticket.url);
                            intent.putExtra("original_since", ticket.since);
                            // Without a program the start is rounded down to the hour: a ticket
                            // starting at 14:37:25 opens at 14:00:00. With a program, "since" is
                            // its start, "seek_to" is the offset into it (2245 s for a 14:00
                            // program) and "till" is start plus duration.
                            if (current_tv_program == null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(ticket.since * 1000L);
                                cal.set(Calendar.MILLISECOND, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MINUTE, 0);
                                intent.putExtra("since", cal.getTimeInMillis() / 1000);
                            } else {
                                intent.putExtra("since", current_tv_program.since.getTime() / 1000);
                                intent.putExtra("seek_to", ticket.since - current_tv_program.since.getTime() / 1000);
                                intent.putExtra("till", current_tv_program.since.getTime() / 1000 + current_tv_program.duration);
                                intent.putExtra("program", current_tv_program.title);
                            }
                            startActivity(intent);
                        } else {
                            if (recording != null && recording.recordsDirPath != null) {
                                stop();
                                // Static handoff to the next activity, set before startActivity so
                                // TimeshiftPlayer finds the recording when it starts.
                                TimeshiftPlayer.recording = recording;
                                Intent intent = new Intent(AbstractTvPlayer.this, TimeshiftPlayer.class);
                                intent.putExtra("media content code", channel.media_content_code);
                                intent.putExtra("title", channel.name);
                                intent.putExtra("current tv program", current_tv_program);
                                startActivity(intent);
                            } else {
                                // No ticket and no recording: live playback resumes with the
                                // current options and replace_previous false.
                                play(channel, current_player_options, false);
                            }
                        }
                        setUIMode(UI_MODE_CLEAR_SCREEN);
                    } else {
                        // Clears the last ticket, program and recording before asking again, so a
                        // stale result from an earlier pause is never reused. The numeric argument
                        // is an opaque request code passed to Storage.
                        pause();
                        // The item label comes from toString, so the menu is refreshed for it to
                        // read "play" after pausing.
                        side_menu.notifyDataSetChanged();
                        ticket = null;
                        Log.d("alkor", "getVodTicket start");
                        TVODResponseReceived = false;
                        current_tv_program = null;
                        recording = null;
                        Storage.getVodTicket(channel.media_content_code,
                                0, 0, 133427, ticket_listener);
                        showLoading();
                    }
                }
            }

            @Override
            public String toString() {
                return getString(player_state == STATE_PAUSE ? R.string.player_menu_play : R.string.player_menu_pause);
            }

            // Shows loading and blocks the item for up to one second; hideLoading on any ticket
            // reply cancels the timer early.
            private void showLoading() {
                loading_view.setVisibility(View.VISIBLE);
                blockPlayPauseMenuItem = true;
                handler.postDelayed(unblockPlayPauseRunnable, 1000);
            }
            private void hideLoading() {
                loading_view.setVisibility(View.GONE);
                blockPlayPauseMenuItem = false;
                handler.removeCallbacks(unblockPlayPauseRunnable);
            }
        };
        side_menu.add(playPauseMenuItem);
        // Aspect choices; index i of aspectRatios matches item i of getMenuItems.
        side_menu.add(new SideMenu.SubMenu(getString(R.string.player_menu_video_size)) {
            final float[] aspectRatios = new float[]{
                    0.0f, // auto
                    ASPECT_RATIO_16_9,
                    1.3333f,
                    -1.0f // pan
            };
            @Override
            List getMenuItems() {
                return Arrays.asList(
                        getString(R.string.player_menu_video_size_auto),
                        "16 : 9",
                        "4 : 3",
                        getString(R.string.player_menu_video_size_pan)
                );
            }
            @Override
            AdapterView.OnItemClickListener getListener() {
                return new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Auto and pan are replaced by a ratio computed from the video's width and
                        // height when both are known, else 0. Pan alone sets mode 1. The raw
                        // choice, with its 0 or -1 marker, is saved per channel so initAspectRatio
                        // works it out again on the next playback.
                        String menu_item = (String) adapterView.getItemAtPosition(i);
                        float aspectRatio = aspectRatios[i];
                        if (aspectRatio == 0.0f || aspectRatio == -1.0f) {
                            if (videoWidth != 0 && videoHeight != 0) {
                                aspectRatio = Utils.getAspectRatio(videoWidth, videoHeight);
                            } else {
                                aspectRatio = 0.0f; // auto
                            }
                        }
                        videoView.setAspectRatio(aspectRatio);
                        if (aspectRatios[i] == -1.0f) {
                            videoView.setAspectRatioMode(1);
                        } else {
                            videoView.setAspectRatioMode(0);
                        }
                        SharedPreferences aspect_ratio_prefs = getSharedPreferences(PREFS_ASPECT_RATIO_TV, Context.MODE_PRIVATE);
                        aspect_ratio_prefs.edit().putFloat(current_channel.media_content_code, aspectRatios[i]).commit();
                        Toast.makeText(getApplicationContext(),
                                String.format(getString(R.string.player_menu_video_size_toast_message), menu_item), Toast.LENGTH_SHORT).show();
                        setUIMode(UI_MODE_CLEAR_SCREEN);
                    }
                };
            }
        });
        // Audio track choices from the video view.
        side_menu.add(new SideMenu.SubMenu(getString(R.string.player_menu_audio_streams)) {
            Integer audio_stream_ids[];
            @Override
            List getMenuItems() {
                Log.d("alkor", "player_menu_audio_streams");
                final Map<Integer, String> audio_streams_map = videoView.getAudioTracks();
                String audio_streams[] = audio_streams_map.values().toArray(new String[0]);
                // Names and ids are taken from the same map at once, relying on its values() and
                // keySet() iterating in step, so index i of both arrays names one track.
                audio_stream_ids = audio_streams_map.keySet().toArray(new Integer[0]);
                List menu_items;
                if (audio_streams.length == 0) {
                    menu_items = new ArrayList<String>();
                    menu_items.add(getString(R.string.player_menu_unavailable));
                    // With no tracks one placeholder item is shown with id -1, and the click
                    // handler ignores it.
                    audio_stream_ids = new Integer[]{-1};
                } else {
                    for (int i = 0; i < audio_streams.length; i++)
                        audio_streams[i] = (i + 1) + ": " + audio_streams[i];
                    menu_items = Arrays.asList(audio_streams);
                }
                return menu_items;
            }
            @Override
            AdapterView.OnItemClickListener getListener() {
                return new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (audio_stream_ids[i] != -1) {
                            setAudioStream(audio_stream_ids[i]);
                            setUIMode(UI_MODE_CLEAR_SCREEN);
                        }
                    }
                };
            }
        });
        // Program guide for the next 24 hours. getMenuItems returns a list holding a loading
        // placeholder at once, and the EPG callback later refills the same list object and
        // refreshes the menu. Placeholders are anonymous TvProgram subclasses that getView tells
        // apart by exact class.
        side_menu.add(new SideMenu.SubMenu(getString(R.string.player_menu_program_guide)) {
            String loading = getString(R.string.player_menu_loading);
            private ArrayList<Storage.TvProgram> list;
            private DateFormat format = new SimpleDateFormat("HH:mm");
            @Override
            List getMenuItems() {
                List result;
                if (current_channel == null) {
                    result = Arrays.asList(getString(R.string.player_menu_no_channel_selected));
                } else {
                    list = new ArrayList<>();
                    list.add(new Storage.TvProgram() {
                        @Override
                        public String toString() {
                            return loading;
                        }
                    });
                    Calendar cal = Calendar.getInstance();
                    Date since = cal.getTime();
                    cal.add(Calendar.HOUR_OF_DAY, 24);
                    Date till = cal.getTime();
                    Storage.downloadEPG(since, till, Collections.singletonList(current_channel.media_content_code),
                            new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                        @Override
                        public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                            list.clear();
                            List<Storage.TvProgram> programs = data.get(current_channel.media_content_code);
                            if (programs == null) {
                                list.add(new Storage.TvProgram() {
                                    @Override
                                    public String toString() {
                                        return getString(R.string.player_menu_program_guide_not_found);
                                    }
                                });
                            } else {
                                long now = System.currentTimeMillis() / 1000;
                                for (Storage.TvProgram p : programs) {
                                    // Keeps programs that have not ended: one starting at 20:00
                                    // for 3600 s stays listed until 21:00.
                                    if (p.since.getTime() / 1000 + p.duration >= now)
                                        list.add(p);
                                }
                            }
                            side_menu.notifyDataSetChanged();
                        }
                    });
                    result = list;
                }
                return result;
            }
            @Override
            AdapterView.OnItemClickListener getListener() {
                return new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        setUIMode(UI_MODE_CLEAR_SCREEN);
                    }
                };
            }
            // Rows show start time and title, with an icon for a PVR task or an alarm on that
            // program.
            @Override
            ListAdapter getAdapter() {
                return new ArrayAdapter<Storage.TvProgram>(
                        AbstractTvPlayer.this,
                        R.layout.side_menu_item,
                        R.id.name,
                        getMenuItems()
                ) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = convertView;
                        Storage.TvProgram program = getItem(position);
                        if(view == null) {
                            view = inflater.inflate(R.layout.side_menu_item, parent, false);
                        }
                        TextView nameTextView = (TextView) view.findViewById(R.id.name);
                        // Real programs are plain TvProgram objects; the loading and not-found
                        // placeholders are subclasses and just show their toString text.
                        if (program.getClass() == Storage.TvProgram.class) {
                            nameTextView.setText(format.format(program.since) + " " + program.title);

                            // A PVR task lying wholly inside the program's window (start to start
                            // plus duration, in milliseconds) gets the record icon and returns at
                            // once, so the alarm lookup is skipped.
                            long programSince = program.since.getTime();
                            long programTill = programSince + program.duration * 1000L;
                            List<PVRTasksStore.PVRTask> pvrTasks = pvrTasksMap.get(program.media_content_code);
                            if (pvrTasks != null) {
                                for (PVRTasksStore.PVRTask pvrTask : pvrTasks) {
                                    if (pvrTask.since >= programSince && pvrTask.getTill() <= programTill) {
                                        nameTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.record_tv_24x16, 0, 0, 0);
                                        nameTextView.setCompoundDrawablePadding(5);
                                        return view;
                                    }
                                }
                            }
                            List<AlarmsStore.ScheduledTask> scheduledTaskList = AlarmsStore.getEntitiesList(TvGuide.tvAlarmKey);
                            AlarmsStore.ScheduledTask foundScheduledTask = null;
                            if (scheduledTaskList != null) {
                                for (AlarmsStore.ScheduledTask scheduledTask : scheduledTaskList) {
                                    // An alarm matches only on equal code, start time, duration
                                    // and title.
                                    Storage.TvProgram programEntity = (Storage.TvProgram) scheduledTask.getTask().getExtraMap().get("program_entity");
                                    if (program.media_content_code.equals(programEntity.media_content_code) &&
                                            program.since.equals(programEntity.since) && program.duration == programEntity.duration &&
                                            program.title.equals(programEntity.title)) {
                                        foundScheduledTask = scheduledTask;
                                        break;
                                    }
                                }
                            }
                            if (foundScheduledTask != null) {
                                int drawable = R.drawable.alarm_notify_16x16;
                                // TV_PROGRAM alarms get the TV icon; every other alarm type gets
                                // the notify icon.
                                if (foundScheduledTask.getType() == AlarmsStore.AlarmType.TV_PROGRAM)
                                    drawable = R.drawable.alarm_tv_16x16;
                                nameTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
                                nameTextView.setCompoundDrawablePadding(5);
                            } else {
                                // Clearing is needed because a recycled row may still carry an
                                // icon from another program.
                                nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            }
                        } else {
                            nameTextView.setText(program.toString());
                        }
                        return view;
                    }
                };
            }
        });
        // Reloads the channel list for the current group and closes the menu.
        side_menu.add(new SideMenu.Item(getString(R.string.player_menu_refresh_channel_list)) {
            @Override
            void onClick() {
                refreshChannels(group);
                setUIMode(UI_MODE_CLEAR_SCREEN);
            }
        });
        // Favorites are kept as comma-joined media content codes in Storage.userSettings under
        // "favorites". Each change is sent with setUserSetting and applied locally only in
        // onSuccess; onClick shows the add item or the remove/up/down items depending on whether
        // the current channel is already a favorite.
        side_menu.add(new SideMenu.SubMenu(getString(R.string.player_menu_favorites)) {
            boolean setUserSettingInProgress;

            List<String> addMenuItems = Arrays.asList(
                    getString(R.string.player_menu_favorites_add));
            List<String> removeMenuItems = Arrays.asList(
                    getString(R.string.player_menu_favorites_remove),
                    getString(R.string.player_menu_favorites_up),
                    getString(R.string.player_menu_favorites_down)
            );
            List<String> menuItems = new ArrayList<String>();
            @Override
            List getMenuItems() {
                return menuItems;
            }
            @Override
            AdapterView.OnItemClickListener getListener() {
                return new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        String menu_item = (String) adapterView.getItemAtPosition(i);
                        if (menu_item.equals(getString(R.string.player_menu_favorites_add))) {
                            // Appends the code: "12,40" with channel 7 becomes "12,40,7", and no
                            // stored value becomes "7".
                            final String oldValue = Storage.userSettings.get("favorites");
                            String media_content_code;
                            if (oldValue == null) {
                                media_content_code = current_channel.media_content_code;
                            } else {
                                media_content_code = oldValue + "," + current_channel.media_content_code;
                            }
                            final String newValue = media_content_code;
                            Storage.setUserSetting("favorites", media_content_code, new Storage.CompletionListener() {
                                @Override
                                public void onSuccess() {
                                    Storage.userSettings.put("favorites", newValue);
                                    UserSettings.updateFavorites();
                                    favoriteChannels.add(current_channel);
                                    favoritesAdapter.notifyDataSetChanged();
                                    favorites_channel_list_layout.setSelection(favoritesAdapter.getCount() - 1);
                                    // After adding, the menu switches to the remove/up/down items,
                                    // since the channel is now a favorite.
                                    side_menu.side_menu_list.setAdapter(new ArrayAdapter<>(AbstractTvPlayer.this,
                                            R.layout.side_menu_item, R.id.name, removeMenuItems));
                                }

                                @Override
                                public void onError(String message) {
                                    Toast.makeText(AbstractTvPlayer.this, R.string.error_cannot_add_favorite, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (menu_item.equals(getString(R.string.player_menu_favorites_remove))) {
                            // Drops every occurrence of the current code: "12,7,40" without 7
                            // becomes "12,40".
                            String[] array = Storage.userSettings.get("favorites").split(",");
                            List<String> list = new ArrayList<>();
                            for (String mediaContentCode : array) {
                                if (!mediaContentCode.equals(current_channel.media_content_code)) {
                                    list.add(mediaContentCode);
                                }
                            }
                            final String newVal = TextUtils.join(",", list);
                            Storage.setUserSetting("favorites", newVal, new Storage.CompletionListener() {
                                @Override
                                public void onSuccess() {
                                    Storage.userSettings.put("favorites", newVal);
                                    UserSettings.updateFavorites();
                                    favoriteChannels.remove(current_channel);
                                    favoritesAdapter.notifyDataSetChanged();
                                    side_menu.side_menu_list.setAdapter(new ArrayAdapter<>(AbstractTvPlayer.this,
                                            R.layout.side_menu_item, R.id.name, addMenuItems));
                                }
                                @Override
                                public void onError(String message) {
                                    Toast.makeText(AbstractTvPlayer.this, R.string.error_cannot_delete_favorite, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (menu_item.equals(getString(R.string.player_menu_favorites_up))) {
                            // Guards against overlapping moves: set here, and cleared by
                            // saveUserSetting's callbacks or at once when no move is possible. The
                            // local list is reordered before the setting is sent.
                            if (!setUserSettingInProgress) {
                                setUserSettingInProgress = true;
                                int currentPosition = -1;
                                for (int i2 = 0; i2 < favoriteChannels.size(); i2++) {
                                    Storage.TvChannel channel = favoriteChannels.get(i2);
                                    if (channel.media_content_code.equals(current_channel.media_content_code)) {
                                        currentPosition = i2;
                                        break;
                                    }
                                }
                                // Not found, or already first: nothing moves.
                                if (currentPosition != -1 && currentPosition != 0) {
                                    Storage.TvChannel item = favoriteChannels.remove(currentPosition);
                                    favoriteChannels.add(currentPosition - 1, item);
                                    saveUserSetting(currentPosition - 1);
                                } else {
                                    setUserSettingInProgress = false;
                                }
                            }
                        } else if (menu_item.equals(getString(R.string.player_menu_favorites_down))) {
                            if (!setUserSettingInProgress) {
                                setUserSettingInProgress = true;
                                int currentPosition = -1;
                                for (int i2 = 0; i2 < favoriteChannels.size(); i2++) {
                                    Storage.TvChannel channel = favoriteChannels.get(i2);
                                    if (channel.media_content_code.equals(current_channel.media_content_code)) {
                                        currentPosition = i2;
                                        break;
                                    }
                                }
                                // Not found, or already last: nothing moves.
                                if (currentPosition != -1 && currentPosition != favoriteChannels.size() - 1) {
                                    Storage.TvChannel item = favoriteChannels.remove(currentPosition);
                                    favoriteChannels.add(currentPosition + 1, item);
                                    saveUserSetting(currentPosition + 1);
                                } else {
                                    setUserSettingInProgress = false;
                                }
                            }
                        }
                    }

                    // Saves the whole favorites order as joined codes and, on success, selects the
                    // moved channel at newIndex in the favorites panel.
                    private void saveUserSetting(final int newIndex) {
                        List<String> list = new ArrayList<>();
                        for (Storage.TvChannel channel : favoriteChannels) {
                            list.add(channel.media_content_code);
                        }
                        final String newValue = TextUtils.join(",", list);
                        Storage.setUserSetting("favorites", newValue, new Storage.CompletionListener() {
                            @Override
                            public void onSuccess() {
                                Storage.userSettings.put("favorites", newValue);
                                UserSettings.updateFavorites();
                                favoritesAdapter.notifyDataSetChanged();
                                favorites_channel_list_layout.setSelection(newIndex);
                                setUserSettingInProgress = false;
                            }

                            @Override
                            public void onError(String message) {
                                Toast.makeText(AbstractTvPlayer.this, R.string.error_cannot_save_favorite, Toast.LENGTH_SHORT).show();
                                setUserSettingInProgress = false;
                            }
                        });
                    }
                };
            }
            // Chooses which favorites items to show and opens the favorites panel with the current
            // channel selected; a channel with no media content code gets an error toast instead.
            @Override
            void onClick() {
                if (current_channel.media_content_code == null) {
                    Toast.makeText(AbstractTvPlayer.this, R.string.error_cannot_save_favorite, Toast.LENGTH_SHORT).show();
                } else {
                    if (UserSettings.isFavoriteChannel(current_channel)) {
                        menuItems = removeMenuItems;
                        for (int i = 0; i < favoriteChannels.size(); i++) {
                            Storage.TvChannel channel = favoriteChannels.get(i);
                            if (channel.media_content_code.equals(current_channel.media_content_code)) {
                                favorites_channel_list_layout.setSelection(i);
                                break;
                            }
                        }
                    } else {
                        menuItems = addMenuItems;
                    }
                    showFavoritesChannelList();
                }
            }
        });
    }
    /**
     * Returns null for any index outside the list, such as -1 while a remote URL is playing.
     */
    Storage.TvChannel getCurrentChannel() {
        return tv_channel_index < 0 || tv_channel_index >= channel_data_list.size() ? null : channel_data_list.get(tv_channel_index);
    }
    /**
     * With a media_groups string, the channel matches when any comma-separated entry equals
     * groupMask exactly ("3,8" matches 8). Without it, any shared bit counts (mask 0x0C matches
     * 0x04). An entry that is not a number throws NumberFormatException from here.
     */
    private boolean isMediaGroup(Storage.TvChannel channel, long groupMask) {
        if (channel.media_groups != null) {
            String[] mediaGroupCodes = channel.media_groups.split(",");
            for (String mediaGroupCode : mediaGroupCodes) {
                if (Long.parseLong(mediaGroupCode) == groupMask) {
                    return true;
                }
            }
            return false;
        }
        return (channel.media_group_mask & groupMask) != 0;
    }
    /**
     * Ignores a null list. Filters by the media_group_mask option (-1 means no filter), puts
     * favorites first in the user's saved order and other channels after in incoming order, and
     * updates both adapters. With update false and the UI still waiting for channels, it also
     * picks a start channel and plays it.
     */
    void makeTvChannels(List<Storage.TvChannel> tvChannels, boolean update) {
        if (tvChannels != null) {
            List<Storage.TvChannel> filteredTvChannels = new ArrayList<>();
            long groupMask = -1;
            try {
                String options = getIntent().getStringExtra("options");
                if (options != null) {
                    Uri uri = Uri.parse("?" + options);
                    String value = uri.getQueryParameter("media_group_mask");
                    if (value != null) {
                        groupMask = Long.parseLong(value);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Can't parse tv player options", e);
            }
            for (Storage.TvChannel c : tvChannels) {
                if (groupMask != -1 && !isMediaGroup(c, groupMask)) {
                    continue;
                }
                filteredTvChannels.add(c);
            }

            final List<String> allFavorites = UserSettings.getFavorites();
            List<Storage.TvChannel> favoriteChannels = new ArrayList<>();
            List<Storage.TvChannel> otherChannels = new ArrayList<>();
            for (Storage.TvChannel channel : filteredTvChannels) {
                if (UserSettings.isFavoriteChannel(channel)) {
                    favoriteChannels.add(channel);
                } else {
                    otherChannels.add(channel);
                }
            }
            // Orders favorites by position in the saved favorites list; Collections.sort is
            // stable, so equal positions keep their incoming order.
            Collections.sort(favoriteChannels, new Comparator<Storage.TvChannel>() {
                @Override
                public int compare(Storage.TvChannel lhs, Storage.TvChannel rhs) {
                    int index1 = allFavorites.indexOf(lhs.media_content_code);
                    int index2 = allFavorites.indexOf(rhs.media_content_code);
                    return compareIntegers(index1, index2);
                }
                private int compareIntegers(int lhs, int rhs) {
                    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
                }
            });
            List<Storage.TvChannel> filteredTvChannels1 = new ArrayList<>();
            filteredTvChannels1.addAll(favoriteChannels);
            filteredTvChannels1.addAll(otherChannels);

            // The first call adopts the new list as channel_data_list; later calls refill it in
            // place, so the adapter keeps the list it was built on.
            if (tvChannelAdapter == null) {
                channel_data_list = filteredTvChannels1;
                tvChannelAdapter = new TvChannelAdapter(channel_data_list, false);
                simple_channel_list_layout.setAdapter(tvChannelAdapter);
                wide_channel_list_layout.setAdapter(tvChannelAdapter);
            } else {
                channel_data_list.clear();
                channel_data_list.addAll(filteredTvChannels1);
                tvChannelAdapter.notifyDataSetChanged();
            }
            if (favoritesAdapter == null) {
                this.favoriteChannels = favoriteChannels;
                favoritesAdapter = new TvChannelAdapter(this.favoriteChannels, true);
                favorites_channel_list_layout.setAdapter(favoritesAdapter);
            } else {
                this.favoriteChannels.clear();
                this.favoriteChannels.addAll(favoriteChannels);
                favoritesAdapter.notifyDataSetChanged();
            }

            Log.d(TAG, "make TV channel list @ " + channel_data_list.size() + " items");
            if (!update) {
                // The start channel is chosen once: after this the mode is no longer
                // UI_MODE_WAITING_CHANNELS.
                if (ui_mode == UI_MODE_WAITING_CHANNELS) {
                    Storage.TvChannel start_channel = null;
                    int mode = UI_MODE_WAITING_CHANNELS;
                    int channel_index = 0;
                    tv_channel_index = 0;
                    String tv_channel_code;
                    // Order of choice: a remote URL equal to a channel's URL plays it on a clear
                    // screen; else the intent's "tv channel code", or the saved last channel ("-1"
                    // if none), opens the simple list on that channel; a remote URL not in the
                    // list plays as a one-off channel with index -1; no match plays the first
                    // channel.
                    String remote_url = getStreamUrl();
                    if (getIntent().getStringExtra("tv channel code") != null)
                        tv_channel_code = getIntent().getStringExtra("tv channel code");
                    else
                        tv_channel_code = PreferenceManager.getDefaultSharedPreferences(this).getString("last tv channel code", "-1");
                    for (Storage.TvChannel channel : channel_data_list) {
                        if (remote_url != null) {
                            if (remote_url.equals(channel.url)) {
                                start_channel = channel;
                                tv_channel_index = channel_index;
                                mode = UI_MODE_CLEAR_SCREEN;
                                Log.d(TAG, String.format(Locale.ROOT, "Remote playback, starting to play channel %s", channel.toString()));
                                break;
                            }
                        } else {
                            if (tv_channel_code.equals(channel.media_content_code)) {
                                start_channel = channel;
                                tv_channel_index = channel_index;
                                Log.d(TAG, String.format(Locale.ROOT, "Found start channel w code %s", tv_channel_code));
                                mode = UI_MODE_SIMPLE_CHANNEL_LIST;
                                break;
                            }
                        }
                        ++channel_index;
                    }
                    if (start_channel == null) {
                        if (remote_url != null) {
                            start_channel = new Storage.TvChannel();
                            start_channel.url = remote_url;
                            start_channel.name = "";
                            start_channel.media_content_code = "-1";
                            tv_channel_index = -1;
                            mode = UI_MODE_CLEAR_SCREEN;
                            Log.d(TAG, String.format(Locale.ROOT, "Remote playback, starting to play url %s", remote_url));
                        } else {
                            if (channel_data_list.size() > 0) {
                                start_channel = channel_data_list.get(tv_channel_index);
                                Log.d(TAG, String.format(Locale.ROOT, "Start channel w code %s wasn't found", tv_channel_code));
                                mode = UI_MODE_SIMPLE_CHANNEL_LIST;
                            }
                        }
                    }
                    if (start_channel != null) {
                        setUIMode(mode);
                        play(start_channel, new PlayerOptions(), true);
                        showProgramSummary(current_channel);
                    }
                }
                // An empty list with no remote URL leaves the status-only mode with the
                // no-channels message.
                if (channel_data_list.isEmpty() && getStreamUrl() == null) {
                    setUIMode(UI_MODE_STATUS_ONLY);
                    noChannelsTextView.setVisibility(View.VISIBLE);
                } else {
                    noChannelsTextView.setVisibility(View.GONE);
                }
            }
        }
    }
    protected abstract void downloadChannels(String group);
    /**
     * Implemented by subclasses. Callers here pass replace_previous true for fresh starts, list
     * clicks and audio or password replays, and false for up/down and digit switches, intent
     * switches, playing-limit restarts and resuming from pause.
     */
    protected abstract void play(Storage.TvChannel channel, PlayerOptions options, boolean replace_previous);
    protected abstract void refreshChannels(String group);
    /**
     * Replaces current_player_options, so the fresh options are the ones later replays reuse.
     */
    protected void play(Storage.TvChannel channel) {
        current_player_options = new PlayerOptions();
        play(channel, current_player_options, true);
    }
    protected void play(Storage.TvChannel channel, PlayerOptions options) {
        play(channel, options, true);
    }
    /**
     * Ignores its view argument and opens the simple channel list.
     */
    public void showChannelPanel(View view) {
        setUIMode(UI_MODE_SIMPLE_CHANNEL_LIST);
    }
    /**
     * Hides the summary, restores focus to the remembered position or the playing channel, and
     * fades the grid in. When called from setUIMode, ui_mode is set to the target right after this
     * returns, so the animation-end call only refreshes the icons.
     */
    void showWideChannelList() {
        hideProgramSummary();
        ui_mode = UI_MODE_ANIMATION;

        if (focused_view_id == -1)
            focused_view_id = tv_channel_index;
        // Still -1 here only when tv_channel_index is -1, and then no item is focused.
        if (focused_view_id != -1) {
            wide_channel_list_layout.requestFocus();
            wide_channel_list_layout.setSelection(focused_view_id);
        }
        wide_channel_panel.setVisibility(View.VISIBLE);
        wide_channel_panel_on.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                setUIMode(UI_MODE_WIDE_CHANNEL_LIST);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        wide_channel_panel.startAnimation(wide_channel_panel_on);
    }
    /**
     * ui_mode stays UI_MODE_ANIMATION until the fade-out ends, so key-downs are swallowed
     * meanwhile; the end callback saves the selected position, hides the panel and moves on to
     * new_ui_mode.
     */
    void hideWideChannelList(final int new_ui_mode) {
        ui_mode = UI_MODE_ANIMATION;
        wide_channel_panel_off.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (focused_view_id != -1)
                    focused_view_id = wide_channel_list_layout.getSelectedItemPosition();
                wide_channel_panel.setVisibility(View.GONE);
                setUIMode(new_ui_mode);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        wide_channel_panel.startAnimation(wide_channel_panel_off);
    }
    /**
     * Refreshes the list from Storage.tvChannelsByGroup with update true, so no start channel is
     * picked again, then slides the list in and shows the summary for the focused item.
     */
    void showSimpleChannelList() {
        makeTvChannels(Storage.tvChannelsByGroup.get(group), true);
        ui_mode = UI_MODE_ANIMATION;
        // With no remembered position the list opens at the playing channel, and old checked state
        // and focus are cleared first.
        if (focused_view_id == -1) {
            focused_view_id = tv_channel_index;
            simple_channel_panel.clearFocus();
            simple_channel_list_layout.clearChoices();
            simple_channel_list_layout.clearFocus();
        }
        if (focused_view_id != -1) {
            simple_channel_list_layout.requestFocus();
            simple_channel_list_layout.setSelection(focused_view_id);
        }
        simple_channel_panel.setVisibility(View.VISIBLE);
        simple_channel_panel_on.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                setUIMode(UI_MODE_SIMPLE_CHANNEL_LIST);
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });
        simple_channel_panel.startAnimation(simple_channel_panel_on);
        try {
            // The try covers an invalid position, for example -1 while a remote URL is playing,
            // where get throws.
            if (!channel_data_list.isEmpty()) {
                showProgramSummary(channel_data_list.get(focused_view_id));
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't show epg", e);
        }
    }
    /**
     * The summary is hidden at once only when going to a clear screen; otherwise it stays through
     * the fade-out. ui_mode stays UI_MODE_ANIMATION until the fade ends and the end callback calls
     * setUIMode(new_ui_mode).
     */
    void hideSimpleChannelList(final int new_ui_mode) {
        ui_mode = UI_MODE_ANIMATION;
        if (new_ui_mode == UI_MODE_CLEAR_SCREEN) {
            hideProgramSummary();
        }
        simple_channel_panel_off.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if (focused_view_id != -1)
                    focused_view_id = simple_channel_list_layout.getSelectedItemPosition();
                simple_channel_panel.setVisibility(View.GONE);
                setUIMode(new_ui_mode);
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });
        simple_channel_panel.startAnimation(simple_channel_panel_off);
    }
    /**
     * Slides the favorites panel in without changing ui_mode; it is hidden when the menu closes.
     */
    void showFavoritesChannelList() {
        favorites_channel_panel.setVisibility(View.VISIBLE);
        favorites_channel_panel_on.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });
        favorites_channel_panel.startAnimation(favorites_channel_panel_on);
    }
    /**
     * Skips the fade when the panel is already gone, so closing the menu does not replay it.
     */
    void hideFavoritesChannelList() {
        if (favorites_channel_panel.getVisibility() != View.GONE) {
            favorites_channel_panel_off.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    favorites_channel_panel.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
            favorites_channel_panel.startAnimation(favorites_channel_panel_off);
        }
    }
    /**
     * Every call cancels the pending auto-hide and sets the status icons from player_state; while
     * playing, a list or status-only target schedules a new hide in five seconds. Leaving a list
     * runs its hide animation, whose end calls back here with the same target: SIMPLE to MENU
     * hides the list, then the second call, with ui_mode ANIMATION, shows the menu.
     */
    public void setUIMode(int new_mode) {
        Log.d(TAG, "setUIMode old=" + ui_mode + " new=" + new_mode);
        handler.removeCallbacks(ui_hider);
        switch (player_state) {
            case STATE_PLAYING:
                date_view.setVisibility(View.GONE);
                context_title_view.setVisibility(View.VISIBLE);
                status_waiting_view.setVisibility(View.GONE);
                status_play_view.setVisibility(View.VISIBLE);
                status_pause_view.setVisibility(View.GONE);
                if (new_mode == UI_MODE_SIMPLE_CHANNEL_LIST || new_mode == UI_MODE_WIDE_CHANNEL_LIST || new_mode == UI_MODE_STATUS_ONLY)
                    handler.postDelayed(ui_hider, 5000);
                break;
            case STATE_STOPPED:
                date_view.setVisibility(View.VISIBLE);
                context_title_view.setVisibility(View.GONE);
                status_waiting_view.setVisibility(View.GONE);
                status_play_view.setVisibility(View.GONE);
                status_pause_view.setVisibility(View.GONE);
                break;
            case STATE_PAUSE:
                date_view.setVisibility(View.GONE);
                context_title_view.setVisibility(View.VISIBLE);
                status_waiting_view.setVisibility(View.GONE);
                status_play_view.setVisibility(View.GONE);
                status_pause_view.setVisibility(View.VISIBLE);
                break;
            case STATE_TUNING:
                date_view.setVisibility(View.GONE);
                context_title_view.setVisibility(View.VISIBLE);
                status_waiting_view.setVisibility(View.VISIBLE);
                status_play_view.setVisibility(View.GONE);
                status_pause_view.setVisibility(View.GONE);
                break;
        }
        top_panel_view.requestLayout();
        // An animation target only refreshes the icons and leaves ui_mode untouched.
        if (new_mode == UI_MODE_ANIMATION)
            return;
        if (new_mode == UI_MODE_CLEAR_SCREEN) {
            top_panel_view.setVisibility(View.GONE);
        } else
            top_panel_view.setVisibility(View.VISIBLE);
        if (new_mode == UI_MODE_WAITING_CHANNELS)
            loading_view.setVisibility(View.VISIBLE);
        else
            loading_view.setVisibility(View.GONE);
        // Leaving a list returns without setting ui_mode; the hide animation's end callback
        // finishes the switch.
        if ((ui_mode == UI_MODE_SIMPLE_CHANNEL_LIST) && (ui_mode != new_mode)) {
            hideSimpleChannelList(new_mode);
        } else if ((ui_mode == UI_MODE_WIDE_CHANNEL_LIST) && (ui_mode != new_mode)) {
            hideWideChannelList(new_mode);
        } else {
            if (new_mode == UI_MODE_MENU && ui_mode != new_mode) {
                side_menu.showMenu();
            }
            if (ui_mode == UI_MODE_MENU && ui_mode != new_mode) {
                side_menu.hideMenu();
                hideFavoritesChannelList();
            }
            if (new_mode == UI_MODE_SIMPLE_CHANNEL_LIST && ui_mode != new_mode)
                showSimpleChannelList();
            if (new_mode == UI_MODE_WIDE_CHANNEL_LIST && ui_mode != new_mode)
                showWideChannelList();
            ui_mode = new_mode;
        }
    }
    /**
     * Auto-hide after five seconds: hides the top panel and summary, fades out an open list to a
     * clear screen, and otherwise only records the clear-screen mode.
     */
    Runnable ui_hider = new Runnable() {
        public void run() {
            Log.d(TAG, "ui_hider uimode=" + ui_mode);
            top_panel_view.setVisibility(View.GONE);
            hideProgramSummary();
            switch (ui_mode) {
                case UI_MODE_SIMPLE_CHANNEL_LIST:
                    hideSimpleChannelList(UI_MODE_CLEAR_SCREEN);
                    break;
                case UI_MODE_WIDE_CHANNEL_LIST:
                    hideWideChannelList(UI_MODE_CLEAR_SCREEN);
                    break;
                default:
                    ui_mode = UI_MODE_CLEAR_SCREEN;
                    break;
            }
        }
    };
    public void openWideList(View view) {
        setUIMode(UI_MODE_WIDE_CHANNEL_LIST);
    }
    /**
     * The state is set before setUIMode so the icons reflect the pause.
     */
    void pause() {
        Log.d(TAG, "Pause");
        player_state = STATE_PAUSE;
        videoView.pause();
        setUIMode(ui_mode);
    }
    /**
     * The state is set before setUIMode so the icons reflect the stop.
     */
    void stop() {
        Log.d(TAG, "Stop");
        player_state = STATE_STOPPED;
        videoView.stopPlayback();
        setUIMode(ui_mode);
    }
    /**
     * Own handler for statistics, so onStop can cancel it apart from the main handler.
     */
    Handler statisticsHandler = new Handler();
    /**
     * While a channel plays, sends a watching report with the channel's code every
     * STATISTICS_INTERVAL; the other keys and values are opaque codes passed to Storage. It
     * reposts itself whether or not anything is playing.
     */
    Runnable statisticsRunnable = new Runnable() {
        @Override
        public void run() {
            if (current_channel != null && videoView.isPlaying()) {
                Map<Integer, Object> parameters = new HashMap<>();
                parameters.put(131923, current_channel.media_content_code);
                parameters.put(131924, 0.016666666666666666);
                parameters.put(131758, 917506);
                parameters.put(131213, 6553616);
                Storage.sendContentWatchingStatistics(parameters);
            }
            statisticsHandler.removeCallbacks(statisticsRunnable);
            statisticsHandler.postDelayed(statisticsRunnable, STATISTICS_INTERVAL);
        }
    };
    /**
     * Uses the ratio saved for the current channel, 16:9 by default. -1 turns on pan mode 1; 0 or
     * -1 become the video's own ratio when its size is known, and stay 0 or -1 when it is not.
     */
    void initAspectRatio() {
        SharedPreferences aspect_ratio_prefs = getSharedPreferences(PREFS_ASPECT_RATIO_TV, Context.MODE_PRIVATE);
        float aspect_ratio = aspect_ratio_prefs.getFloat(current_channel.media_content_code, ASPECT_RATIO_16_9);
        int mode = 0;
        // -1 stands for the pan mode
        if (aspect_ratio == -1.0f)
            mode = 1;
        if ((aspect_ratio == 0.0f || aspect_ratio == -1.0f) &&
                videoWidth != 0 && videoHeight != 0) {
            aspect_ratio = Utils.getAspectRatio(videoWidth, videoHeight);
        }
        videoView.setAspectRatio(aspect_ratio);
        videoView.setAspectRatioMode(mode);
        ((SurfaceView) videoView).requestLayout();
    }
    /**
     * Uptime in ms of the last key-driven channel switch; the toast shown for playback errors so
     * repeats are not stacked.
     */
    private long lastPageUPDOWN_time;
    private Toast currentToast;
    /**
     * Runs two seconds after the last digit, or at once on DPAD_CENTER. It parses the typed digits
     * ("012" gives 12), clears the display, and plays the first channel with that number; 0 or an
     * unknown number only clears the display.
     */
    private Runnable check_entered_digits = new Runnable() {
        @Override
        public void run() {
            int number = Integer.parseInt(pressed_digits.getText().toString());
            pressed_digits.setVisibility(View.GONE);
            pressed_digits.setText("");
            for (int i = 0; i < channel_data_list.size(); i++) {
                Storage.TvChannel c = channel_data_list.get(i);
                if (c.number == number && number != 0) {
                    tv_channel_index = i;
                    focused_view_id = -1;
                    play(c, new PlayerOptions(), false);
                    showProgramSummary(current_channel);
                    simple_channel_list_layout.setSelection(tv_channel_index);
                    wide_channel_list_layout.setSelection(tv_channel_index);
                    break;
                }
            }
        }
    };

    /**
     * Application-level handling goes first. The red key opens the TV guide on release; other
     * non-down events pass through; key-downs are dropped during UI_MODE_ANIMATION. Digits,
     * navigation and media keys are handled below, and anything not consumed refreshes an open
     * list's auto-hide before default handling.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (Application.dispatchKeyEvent(event)) {
            return true;
        }
        boolean r = false;
        if(event.getKeyCode() == KeyEvent.KEYCODE_PROG_RED && event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent(this, TvGuide.class);
            intent.putExtra("from_tv_player", true);
            // current_channel must be set when the red key is released.
            intent.putExtra("tv_channel", current_channel.media_content_code);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            return true;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);
        if(ui_mode == UI_MODE_ANIMATION)
            return true;
        if (KeyEvent.KEYCODE_0 <= event.getKeyCode() && event.getKeyCode() <= KeyEvent.KEYCODE_9) {
            // Key codes 0 to 9 are consecutive, so subtracting KEYCODE_0 gives the digit.
            Character ch = java.lang.Character.forDigit(event.getKeyCode() - KeyEvent.KEYCODE_0, 10);
            String digits = pressed_digits.getText().toString();
            // Keeps at most the first three typed digits and appends the new one, so the field
            // holds at most four: "1234" then 5 gives "1235".
            digits = digits.substring(0, Math.min(3, digits.length())) + ch;
            pressed_digits.setVisibility(View.VISIBLE);
            pressed_digits.setText(digits);
            pressed_digits.removeCallbacks(check_entered_digits);
            // Each digit restarts the two-second wait before the number is applied.
            pressed_digits.postDelayed(check_entered_digits, 2000);
            return true;
        }
        switch (event.getKeyCode()) {
            // In a list: with no remembered position the first press selects item 0; at the top it
            // wraps to the last item; otherwise the list moves normally. In clear-screen or status
            // mode, and with more than one channel and the 900 ms gap respected, it switches to
            // the next index.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_PAGE_UP:
                if (ui_mode == UI_MODE_SIMPLE_CHANNEL_LIST) {
                    if (focused_view_id == -1) {
                        simple_channel_list_layout.requestFocus();
                        simple_channel_list_layout.setSelection(0);
                        focused_view_id = 0;
                    } else if (simple_channel_list_layout.getSelectedItemPosition() == 0) {
                        simple_channel_list_layout.setSelection(simple_channel_list_layout.getCount() - 1);
                        return true;
                    }
                }
                if (ui_mode == UI_MODE_WIDE_CHANNEL_LIST) {
                    if (focused_view_id == -1) {
                        wide_channel_list_layout.requestFocus();
                        wide_channel_list_layout.setSelection(0);
                        focused_view_id = 0;
                    } else if (wide_channel_list_layout.getSelectedItemPosition() == 0) {
                        wide_channel_list_layout.setSelection(wide_channel_list_layout.getCount() - 1);
                        return true;
                    }
                }
                if (Math.abs(SystemClock.uptimeMillis() - lastPageUPDOWN_time) > PageUPDOWN_delay &&
                        (ui_mode == UI_MODE_CLEAR_SCREEN || ui_mode == UI_MODE_STATUS_ONLY) &&
                            channel_data_list.size() > 1) {
                    lastPageUPDOWN_time = SystemClock.uptimeMillis();
                    Log.d("alkor", "old tv_channel_index " + tv_channel_index);
                    focused_view_id = -1;
                    // Wraps at the end: with 10 channels, index 9 goes to 0.
                    ++tv_channel_index;
                    if (tv_channel_index == channel_data_list.size())
                        tv_channel_index = 0;
                    Log.d("alkor", "new tv_channel_index " + tv_channel_index);
                    play(channel_data_list.get(tv_channel_index), new PlayerOptions(), false);
                    showProgramSummary(current_channel);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // Mirrors the up keys: list selection wraps from the last item to the first, and
                // in clear-screen or status mode the previous channel is played.
                if (ui_mode == UI_MODE_SIMPLE_CHANNEL_LIST) {
                    if(focused_view_id == -1) {
                        simple_channel_list_layout.setSelection(0);
                        focused_view_id = 0;
                        simple_channel_list_layout.requestFocus();
                    } else {
                        if (simple_channel_list_layout.getSelectedItemPosition() == simple_channel_list_layout.getCount() - 1) {
                            simple_channel_list_layout.setSelection(0);
                            return true;
                        }
                    }
                }
                if (ui_mode == UI_MODE_WIDE_CHANNEL_LIST) {
                    if(focused_view_id == -1) {
                        wide_channel_list_layout.setSelection(0);
                        focused_view_id = 0;
                        wide_channel_list_layout.requestFocus();
                    } else {
                        if (wide_channel_list_layout.getSelectedItemPosition() == wide_channel_list_layout.getCount() - 1) {
                            wide_channel_list_layout.setSelection(0);
                            return true;
                        }
                    }
                }
                if (Math.abs(SystemClock.uptimeMillis() - lastPageUPDOWN_time) > PageUPDOWN_delay &&
                        (ui_mode == UI_MODE_CLEAR_SCREEN || ui_mode == UI_MODE_STATUS_ONLY) &&
                            channel_data_list.size() > 1) {
                    lastPageUPDOWN_time = SystemClock.uptimeMillis();
                    Log.d("alkor", "old tv_channel_index " + tv_channel_index);
                    focused_view_id = -1;
                    --tv_channel_index;
                    // Wraps at the start: index 0 goes to the last channel.
                    if (tv_channel_index < 0)
                        tv_channel_index = channel_data_list.size() - 1;
                    Log.d("alkor", "new tv_channel_index " + tv_channel_index);
                    play(channel_data_list.get(tv_channel_index), new PlayerOptions(), false);
                    showProgramSummary(current_channel);
                    return true;
                }
                break;
            // Right in the simple list opens the wide grid; anywhere else the key is handled by
            // default.
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (ui_mode == UI_MODE_SIMPLE_CHANNEL_LIST) {
                    setUIMode(UI_MODE_WIDE_CHANNEL_LIST);
                    return true;
                }
                break;
            // Applies typed digits at once. From clear screen or status it opens the simple list;
            // inside a list it falls through so the list treats it as an item click.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (pressed_digits.getVisibility() == View.VISIBLE) {
                    pressed_digits.removeCallbacks(check_entered_digits);
                    check_entered_digits.run();
                }
                if (ui_mode == UI_MODE_CLEAR_SCREEN || ui_mode == UI_MODE_STATUS_ONLY) {
                    setUIMode(UI_MODE_SIMPLE_CHANNEL_LIST);
                    return true;
                }
                break;
            // Toggles the side menu; the auto-hide is cancelled before opening so it cannot close
            // the menu's mode.
            case KeyEvent.KEYCODE_MENU:
                if (side_menu.isVisible()) {
                    setUIMode(UI_MODE_CLEAR_SCREEN);
                    hideProgramSummary();
                } else {
                    handler.removeCallbacks(ui_hider);
                    setUIMode(UI_MODE_MENU);
                }
                return true;
            // In clear-screen mode toggles the program summary, hiding the top panel along with
            // it.
            case KeyEvent.KEYCODE_NOTIFICATION:
                if (ui_mode == UI_MODE_CLEAR_SCREEN) {
                    if (isHiddenProgramSummary()) {
                        showProgramSummary(current_channel);
                    } else {
                        top_panel_view.setVisibility(View.GONE);
                        hideProgramSummary();
                    }
                }
                break;
            // Same action as the play/pause menu item; the event then still reaches default
            // handling.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                playPauseMenuItem.onClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                finish();
                break;
            // Back from clear screen, status or the wide grid opens the simple list, and from the
            // menu clears the screen. In the simple list it falls through to default handling.
            case KeyEvent.KEYCODE_BACK:
                switch (ui_mode) {
                    case UI_MODE_CLEAR_SCREEN:
                    case UI_MODE_STATUS_ONLY:
                    case UI_MODE_WIDE_CHANNEL_LIST:
                        setUIMode(UI_MODE_SIMPLE_CHANNEL_LIST);
                        return true;
                    case UI_MODE_MENU:
                        setUIMode(UI_MODE_CLEAR_SCREEN);
                        hideProgramSummary();
                        return true;
                }
                break;
            default:
                break;
        }
        // Re-applying the same list mode restarts its five-second auto-hide, since setUIMode
        // cancels and reposts it while playing.
        if(ui_mode == UI_MODE_SIMPLE_CHANNEL_LIST || ui_mode == UI_MODE_WIDE_CHANNEL_LIST)
            setUIMode(ui_mode);
        r = super.dispatchKeyEvent(event);
        return r;
    }
    /**
     * Consumes the media keys so default handling does nothing more with them; their actions run
     * in dispatchKeyEvent.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_STOP:
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Saves the track per channel. With the track API the track is switched in place; otherwise
     * the channel is replayed, and PlayerOptions.getStreamUrl reads the saved id from the same
     * preferences.
     */
    void setAudioStream(int audio_stream) {
        SharedPreferences audio_stream_prefs = getSharedPreferences(PREFS_AUDIO_STREAM_TV, Context.MODE_PRIVATE);
        audio_stream_prefs.edit().putInt(current_channel.media_content_code, audio_stream).commit();
        if (Utils.useAndroidAudioTrackAPI()) {
            videoView.selectAudioTrack(audio_stream);
        }
        else {
            play(current_channel, current_player_options);
        }
    }
    private DateFormat programSummaryFormat = new SimpleDateFormat("HH:mm");
    /**
     * Skipped for a null channel or while the wide grid is visible. Loads the next 24 hours of
     * EPG; the current program is the last one already started and not ended, the next is the
     * first starting after now. The summary, progress bar and top panel are shown and the
     * five-second auto-hide restarted.
     */
    private void showProgramSummary(final Storage.TvChannel tvChannel) {
        if (tvChannel == null || wide_channel_panel.getVisibility() == View.VISIBLE) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        Date since = cal.getTime();
        cal.add(Calendar.HOUR_OF_DAY, 24); // add 24 hours
        Date till = cal.getTime();
        Storage.downloadEPG(since, till, Collections.singletonList(tvChannel.media_content_code),
                new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
            @Override
            public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                List<Storage.TvProgram> programs = data.get(tvChannel.media_content_code);
                if (programs != null) {
                    long now = System.currentTimeMillis() / 1000;
                    Storage.TvProgram currentProgram = null;
                    Storage.TvProgram nextProgram = null;
                    for (Storage.TvProgram p : programs) {
                        long since = p.since.getTime() / 1000;
                        long till = since + p.duration;
                        if(till < now) {
                            continue;
                        }
                        if(since > now) {
                            nextProgram = p;
                            break;
                        }
                        currentProgram = p;
                    }
                    // Programs exist but none airing or upcoming: the views are left as they were.
                    if (currentProgram == null && nextProgram == null) {
                        return;
                    }
                    TextView programCurrentTextView =
                            (TextView) program_summary_current.findViewById(R.id.program_current);
                    TextView programNextTextView =
                            (TextView) program_summary_next.findViewById(R.id.program_next);
                    programCurrentTextView.setText("");
                    programNextTextView.setText("");
                    if (currentProgram != null) {
                        programCurrentTextView.setText(programSummaryFormat.format(currentProgram.since) + " " + currentProgram.title);
                        programCurrentTextView.setSelected(true); // enable marquee
                        long since = currentProgram.since.getTime() / 1000;
                        // Fraction of the program elapsed: started 900 s ago with duration 3600
                        // gives 0.25, so the bar's weight becomes 2500 out of 10000.
                        double progress = (now - since) * 1.0 / currentProgram.duration;
                        if(progress > 0) {
                            time_bar_layout.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) past_view.getLayoutParams();
                            layout_params.weight = (int) (10000 * progress);
                            past_view.setLayoutParams(layout_params);
                        }
                        else
                            time_bar_layout.setVisibility(View.INVISIBLE);
                    }
                    if (nextProgram != null) {
                        programNextTextView.setText(programSummaryFormat.format(nextProgram.since) + " " + nextProgram.title);
                        programNextTextView.setSelected(true); // enable marquee
                    }
                    program_summary_current.setVisibility(View.VISIBLE);
                    program_summary_next.setVisibility(View.VISIBLE);
                    time_bar_layout.setVisibility(View.VISIBLE);
                    top_panel_view.setVisibility(View.VISIBLE);
                    handler.removeCallbacks(ui_hider);
                    handler.postDelayed(ui_hider, 5000);
                } else {
                    // No EPG for the channel hides the summary.
                    hideProgramSummary();
                }
            }
        });
    }
    private void hideProgramSummary() {
        program_summary_current.setVisibility(View.GONE);
        program_summary_next.setVisibility(View.GONE);
        time_bar_layout.setVisibility(View.GONE);
    }
    private boolean isHiddenProgramSummary() {
        return (program_summary_current.getVisibility() == View.GONE) && (program_summary_next.getVisibility() == View.GONE);
    }

    /**
     * Checks with a null password first; a mismatch opens the Numpad to type one, and success
     * enables adult content and replays the channel.
     */
    void checkAdultPassword() {
        Storage.checkPassword(Storage.PasswordType.ADULT, null, check_password_listener);
        loading_view.setVisibility(View.VISIBLE);
        loading_view.requestLayout();
    }
    Storage.CheckPasswordListener check_password_listener = new Storage.CheckPasswordListener() {
        @Override
        public void onSuccess(Storage.PasswordType password_type, String password) {
            is_adult_video_enable = true;
            loading_view.setVisibility(View.GONE);
            loading_view.requestLayout();
            play(current_channel, current_player_options);
            showProgramSummary(current_channel);
        }
        @Override
        public void onMismatch(Storage.PasswordType password_type, String password) {
            // A null password is the initial check, so no wrong-password toast is shown for it.
            if (password != null) {
                Toast.makeText(AbstractTvPlayer.this, getString(R.string.launcher_settings_wrong_adult_password), Toast.LENGTH_SHORT).show();
            }
            Intent intent = new Intent(AbstractTvPlayer.this, Numpad.class);
            intent.putExtra("title", getString(R.string.launcher_settings_enter_adult_password));
            startActivityForResult(intent, GET_CURRENT_PASSWORD);
        }
        @Override
        public void onError(Storage.PasswordType password_type, String password, String error) {
            Toast.makeText(AbstractTvPlayer.this, error, Toast.LENGTH_SHORT).show();
            loading_view.setVisibility(View.GONE);
            loading_view.requestLayout();
        }
    };
    /**
     * Set to true only by a successful adult password check.
     */
    boolean is_adult_video_enable = false;
    /**
     * A RESULT_FIRST_USER result carries the typed password in "return" and is checked again; a
     * cancelled entry hides the loading view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_CURRENT_PASSWORD) {
            if (resultCode == RESULT_CANCELED) {
                Log.d("alkor", "GET_CURRENT_PASSWORD RESULT_CANCEL");
                loading_view.setVisibility(View.GONE);
            }
            if (resultCode == RESULT_FIRST_USER) {
                String password = data.getStringExtra("return");
                Storage.checkPassword(Storage.PasswordType.ADULT, password, check_password_listener);
            }
        }
    }
    
    void showSubtitles() {
        subtitles_view.setVisibility(View.VISIBLE);
    }
    void hideSubtitles() {
        subtitles_view.setVisibility(View.GONE);
    }
    /**
     * The page number is only logged; the call marks the current options as having subtitles.
     */
    void updateSubtitles(int subtitle_page) {
        Log.d("alkor-", "updateSubtitles #" + subtitle_page);
        current_player_options.is_subtitles_available = true;
    }
    /**
     * Per-playback options for the current channel.
     */
    static class PlayerOptions {
        public boolean is_subtitles_available = false;
        /**
         * Without the track API, the saved audio track is added as an audio_stream query parameter
         * (track 2 gives "audio_stream=2"), and a URL with an empty path gets "/" as its path.
         * With the track API the URL is returned unchanged.
         */
        public String getStreamUrl(String url, String media_content_code, Context context) {
            String new_url = url;
            if (!Utils.useAndroidAudioTrackAPI()) {
                Uri.Builder builder = Uri.parse(url).buildUpon();
                SharedPreferences audio_stream_prefs = context.getSharedPreferences(PREFS_AUDIO_STREAM_TV, Context.MODE_PRIVATE);
                int audio_stream = audio_stream_prefs.getInt(media_content_code, -1);
                if (audio_stream != -1)
                    builder.appendQueryParameter("audio_stream", "" + audio_stream);
                if ("".equals(Uri.parse(url).getPath()))
                    builder.path("/");
                new_url = builder.toString();
                
            }
            return new_url;
        }
    }
    /**
     * Prints the int as dotted octets, highest byte first. Masking with long constants keeps a
     * negative int from sign-extending, so a top byte of 0xC0 prints as 192, not -64.
     */
    public static String ipv4_toString(int integer_value) {
        String ip = Long.toString((integer_value & 0xff000000L) >> 24);
        ip += "." + Long.toString((integer_value & 0x00ff0000L) >> 16);
        ip += "." + Long.toString((integer_value & 0x0000ff00L) >> 8);
        ip += "." + Long.toString(integer_value & 0x000000ffL);
        return ip;
    }
    /**
     * Switches to the channel at the index given in the "channel_index" extra, wrapped by the list
     * size: "12" with 10 channels plays index 2. An empty list makes the modulo throw
     * ArithmeticException. getIntent still returns the intent the activity started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
        String index = intent.getStringExtra("channel_index");
        if (index != null && !index.isEmpty()) {
            tv_channel_index = Integer.parseInt(index) % channel_data_list.size();
            play(channel_data_list.get(tv_channel_index), new PlayerOptions(), false);
            showProgramSummary(current_channel);
        }
    }
    /**
     * Posted with a delay by simple-list selection; loads the summary only while a list position
     * is remembered.
     */
    Runnable updateProgramSummary = new Runnable() {
        @Override
        public void run() {
            if (focused_view_id != -1) {
                showProgramSummary(lastSelectedTvChannel);
            }
        }
    };
    /**
     * A nonzero number is padded to three places with non-breaking spaces inside monospace text,
     * so names line up: 7 becomes "&nbsp;&nbsp;7". The name is HTML-encoded so its characters
     * display literally.
     */
    public CharSequence getChannelName(Storage.TvChannel channel) {
        CharSequence channel_name = channel.name;
        if (channel.number != 0) {
            channel_name = Html.fromHtml("<tt>" + String.format("%3d", channel.number).replace(" ", "&nbsp;") + "</tt>: " + TextUtils.htmlEncode(channel.name));
        }
        return channel_name;
    }
    /**
     * Row adapter for the channel lists: channel number and name, logo, favorite marker, and, for
     * the favorites panel, a highlight on the playing channel. The resource id 0 is unused because
     * getView inflates its own layout.
     */
    private class TvChannelAdapter extends ArrayAdapter<Storage.TvChannel> {
        Drawable originalBackground;
        boolean selectCurrentChannel;
        public TvChannelAdapter(List<Storage.TvChannel> channels, boolean selectCurrentChannel) {
            super(AbstractTvPlayer.this, 0, channels);
            this.selectCurrentChannel = selectCurrentChannel;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.tv_channel_list_item, parent, false);
                // The background is captured from each newly inflated row and kept in one field,
                // and highlighted rows get it back when they no longer show the playing channel.
                this.originalBackground = view.getBackground();
            } else {
                view = convertView;
            }
            Storage.TvChannel channel = getItem(position);
            TextView name_view = (TextView) view.findViewById(R.id.channel_name);
            name_view.setText(AbstractTvPlayer.this.getChannelName(channel));
            ImageView image_view = (ImageView) view.findViewById(R.id.channel_logo);
            if (channel.logo_url != null && !channel.logo_url.isEmpty()) {
                StyleManager.setImage(channel.logo_url, image_view);
            } else {
                image_view.setImageDrawable(null);
            }
            view.setId(position);
            if (UserSettings.isFavoriteChannel(channel)) {
                view.findViewById(R.id.channel_favorite).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.channel_favorite).setVisibility(View.INVISIBLE);
            }
            // Only the favorites adapter highlights; it compares by media content code, so
            // current_channel must be set whenever a favorites row is drawn.
            if (selectCurrentChannel) {
                if (channel.media_content_code.equals(current_channel.media_content_code)) {
                    // ARGB color: white with alpha 0x33, about 20 percent opacity.
                    view.setBackgroundColor(0x33ffffff);
                } else {
                    view.setBackground(originalBackground);
                }
            }
            return view;
        }
    }
}
