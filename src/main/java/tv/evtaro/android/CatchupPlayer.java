/*
 * Plays recorded TV for one channel as a sequence of time windows [since, till] in Unix seconds.
 * It requests a playback ticket from Storage for each window and maps player positions back to
 * wall-clock time through the ticket's since. An hourly runnable keeps a two-week EPG slice around
 * since in epgPrograms. Seeking past either edge, a missing record, or the end of playback moves
 * the window to the adjacent EPG program, or to a one-hour span when none matches.
 * catchupTicketSince and catchupTicketTill remember the last requested bounds, so completion
 * continues from where the previous ticket ended.
 */
package tv.evtaro.android;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.evtaro.client.android.R;

public class CatchupPlayer extends AbstractMoviePlayer {
    private static final String TAG = "CatchupPlayer";
    /**
     * Fallback window length in seconds, used whenever no EPG program covers the position being
     * looked up.
     */
    static final int UNKNOWN_DURATION = 60 * 60;
    static final String KEY_SINCE = "since";
    static final String KEY_TILL = "till";
    static final String KEY_PROGRAM = "program";
    /**
     * Together with KEY_TICKET_SINCE, lets the caller hand over a ticket so the first getTicket
     * skips the server request.
     */
    static final String KEY_TICKET_URL = "ticket url";
    static final String KEY_TICKET_SINCE = "ticket_since";
    public static final String PLAYLIST_TYPE_VOD = "vod";
    public static final String PLAYLIST_TYPE_EVENT = "event";
    static final String KEY_PLAYLIST_TYPE = "playlist_type";
    static final String KEY_FROM_TV_PLAYER = "from_tv_player"; // если запускался с плеера телеканала переданным id будет отсюда


    /**
     * Passed unchanged to every getCatchupTicket call; null when the intent carries no playlist
     * type.
     */
    String playlistType;
    String program_name;
    /**
     * Non-zero only when processIntent received a ticket URL; seekTo then requests the ticket with
     * till 0.
     */
    long ticket_since = 0;
    /**
     * Window bounds in Unix seconds; the timebar labels, getDuration and computeProgress are all
     * measured against them.
     */
    long since = 0;
    long till = UNKNOWN_DURATION;
    /**
     * Consumed by the first getTicket and set back to null there, so later requests go to the
     * server.
     */
    String ticket_url = null;
    TextView program_view;
    private Handler handler = new Handler();
    private Runnable epgRunnable; // runnable для периодической загрузки телегида текущего канала
    /**
     * Null until the first EPG reply arrives; every lookup treats null as "no program" and falls
     * back to UNKNOWN_DURATION.
     */
    private List<Storage.TvProgram> epgPrograms;
    SimpleDateFormat time_format; // H:mm:ss для отрисовки таймбара в больших пределах
    String displayedDuration; // строка для отрисовки длительности видео
    static String TAG_TEST = "CatchupPlayerTest";
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
    /**
     * Written by getTicket, seekTo, onTicketError and handleCompletionListener; completion resumes
     * from catchupTicketTill.
     */
    long catchupTicketSince; // since for the ticket request in units of seconds
    long catchupTicketTill; // till --// --

    /**
     * Requests a ticket starting at seek_to. A ticket without a url finishes the activity only if
     * nothing is playing, and shows an error either way. A valid ticket replaces the current one
     * and reloads the resource.
     */
    @Override
    void seekTo() {
        catchupTicketSince = seek_to;
        // Sending 0 as till means the request carries no end bound when playback began from a
        // handed-over ticket.
        catchupTicketTill = ticket_since == 0 ? till : 0;
        Log.d(TAG, "getTicket w since=" + catchupTicketSince);

        Log.d(TAG_TEST, "2 getTicket w since=" + sdf.format(new Date(catchupTicketSince * 1000)) + " till=" + sdf.format(new Date(catchupTicketTill * 1000)));
        Storage.getCatchupTicket(media_content_code, catchupTicketSince, catchupTicketTill, new Storage.VodTicketListener() {
            @Override
            public void onTicketReceived(Storage.Ticket new_ticket) {
                if (new_ticket.url == null) {
                    Log.d(TAG, "FAIL");
                    if (!videoView.isPlaying()) {
                        finish();
                    }
                    Toast.makeText(CatchupPlayer.this, R.string.player_error_video_is_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    ticket = new_ticket;
                    initVoDResource();
                }
            }

            // The containing program is matched with inclusive bounds, so a position exactly on a
            // boundary picks the earlier program in list order. Example of the fallback: now at
            // 14:37:12 local time gives since 14:00:00 and till 15:00:00. No new ticket is
            // requested here; the window is only redrawn.
            @Override
            public void onTicketError(int code) {
                // запись не найдена: берется программа из телегида, содержащая текущую позицию, либо заглушка на час
                Toast.makeText(CatchupPlayer.this, R.string.player_error_records_not_found, Toast.LENGTH_SHORT).show();

                // Unix seconds, computed as the ticket's since plus the playback offset.
                long now = getCurrentPosition();
                Storage.TvProgram currentProgram = null;
                if (epgPrograms != null) {
                    for (Storage.TvProgram program : epgPrograms) {
                        long programStart = program.since.getTime() / 1000;
                        long programEnd = programStart + program.duration;
                        if (programStart <= now && now <= programEnd) {
                            currentProgram = program;
                            break;
                        }
                    }
                }
                if (currentProgram != null) {
                    program_name = currentProgram.title;
                    since = currentProgram.since.getTime() / 1000;
                    till = since + currentProgram.duration;
                } else {
                    program_name = "";
                    // Minute, second and millisecond are zeroed in the device's default time zone,
                    // so since becomes the start of the local hour containing now.
                    Calendar halfHour = Calendar.getInstance();
                    halfHour.setTimeInMillis(now * 1000);
                    halfHour.set(Calendar.MILLISECOND, 0);
                    halfHour.set(Calendar.SECOND, 0);
                    halfHour.set(Calendar.MINUTE, 0);
                    since = halfHour.getTimeInMillis() / 1000;
                    till = since + UNKNOWN_DURATION;
                }
                // Keeps the ticket bounds aligned with the redrawn window, so a later completion
                // continues from this window's end.
                catchupTicketSince = since;
                catchupTicketTill = till;
                program_view.setText(program_name);
                initTimeBar();
                handleOnSeekComplete();
            }

            @Override
            public void onNetworkError() {
                Toast.makeText(CatchupPlayer.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        },playlistType);

    }

    @Override
    int getDuration() {
        // Window length in milliseconds, for example 3600 s becomes 3,600,000.
        return (int) ((till - since)*1000);
    }

    @Override
    double computeProgress(int time) {
        // time is in Unix seconds. The result is below 0 before since and above 1 after till, and
        // it needs till > since. Example: since 1000, till 4600, time 2800 gives 0.5.
        return (double) (time - since) / (till - since);
    }

    @Override
    protected JSONObject getAudioStreamsJson() {
        return UserSettings.getTVAudioStreams();
    }

    @Override
    protected JSONObject getVideoStreamsJson() {
        return UserSettings.getTVVideoStreams();
    }

    /**
     * Stores the chosen audio track for this channel under media_content_code, keeping the map at
     * 1000 entries at most. Before the put, keys are deleted in the map's iteration order: at 1000
     * entries one is removed, at 1005 six. The JSON goes to the server, and the local cache is
     * updated and reparsed only after success.
     */
    @Override
    protected void saveAudioStreamsUserSetting() {
        JSONObject tvAudioStreams = UserSettings.getTVAudioStreams();
        try {
            if (tvAudioStreams.length() >= 1000) {
                int toRemove = tvAudioStreams.length() - 1000 + 1; // Number of items to remove
                for (Iterator<String> it = tvAudioStreams.keys(); it.hasNext(); ) {
                    it.next();
                    it.remove();
                    toRemove--;
                    if (toRemove <= 0) {
                        break;
                    }
                }
            }
            // Overwrites any earlier choice for this channel.
            tvAudioStreams.put(media_content_code, selectedAudioTrack.serializeToString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Built even when the put threw and was logged, in which case the map is sent without this
        // entry.
        final String newValue = tvAudioStreams.toString();
        Storage.setUserSetting("audio_streams_tv", newValue,
                new Storage.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        // The local copy is changed only once the server confirms, so a failed
                        // save leaves the old settings in effect.
                        Storage.userSettings.put("audio_streams_tv", newValue);
                        UserSettings.updateTVAudioStreams();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(CatchupPlayer.this, R.string.error_cannot_save_audio_track, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same trimming, put and server round trip as the audio method, stored under
     * "video_streams_tv".
     */
    @Override
    protected void saveVideoStreamsUserSetting() {
        JSONObject tvAudioStreams = UserSettings.getTVVideoStreams();
        try {
            if (tvAudioStreams.length() >= 1000) {
                int toRemove = tvAudioStreams.length() - 1000 + 1; // Number of items to remove
                for (Iterator<String> it = tvAudioStreams.keys(); it.hasNext(); ) {
                    it.next();
                    it.remove();
                    toRemove--;
                    if (toRemove <= 0) {
                        break;
                    }
                }
            }
            tvAudioStreams.put(media_content_code, selectedVideoTrack.serializeToString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        final String newValue = tvAudioStreams.toString();
        Storage.setUserSetting("video_streams_tv", newValue,
                new Storage.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        Storage.userSettings.put("video_streams_tv", newValue);
                        UserSettings.updateTVVideoStreams();
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(CatchupPlayer.this, R.string.error_cannot_save_video_track, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    void updateProgress(double progress, int time) {
        // progress at or above 1 moves the window forward through onSeekToEnd and returns without
        // drawing this frame.
        Log.d(TAG, String.format(Locale.ROOT, "updateProgress position = %d, progress = %.2f%%", time, 100 * progress));
        if (progress >= 1) {
            onSeekToEnd();
            return;
        }
        // The long multiplier keeps Unix seconds from overflowing int when converted to
        // milliseconds; the label shows local time of day.
        String current_str = time_format.format(new Date(time * 1000L));
        play_duration.setText(displayedDuration);
        play_position.setText(current_str);

        ViewGroup.LayoutParams layout_params = timebar_progress.getLayoutParams();
        // The bar width is proportional to progress; for example, an 800 px timebar at 0.25 gives
        // 200 px.
        layout_params.width = (int) (getTimebarWidth() * progress);
        timebar_progress.setLayoutParams(layout_params);
    }

    /**
     * mp may be null and is used only for logging. Playback starts, the loading view is hidden,
     * the seek position is applied, the timebar and control panel are shown, and track choices are
     * restored.
     */
    @Override
    void handleOnPrepared(MediaPlayer mp) {
        if (mp != null) {
            Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ") width=" + mp.getVideoWidth() + " height=" + mp.getVideoHeight());
        } else {
            Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ")");
        }

        initAspectRatio();
        loading_view.setVisibility(View.GONE);
        loading_view.requestLayout();
        videoView.start();
        player_state = 4097;
        handleOnSeekComplete();
        setTimeBarVisibility(View.VISIBLE);
        showPlayerControlPanel(8448);
        onPreparedSelectTrack();
    }

    @Override
    Storage.ServiceType getServiceType() {
        return Storage.ServiceType.CATCHUP;
    }

    @Override
    boolean processIntent(Intent intent) {
        since = intent.getLongExtra(KEY_SINCE, since);
        // The default is since plus the current till. With since 1000 and no till extra, the
        // field's initial 3600 yields 4600, one hour after since.
        till = intent.getLongExtra(KEY_TILL, since + till);
        program_name = intent.getStringExtra(KEY_PROGRAM);
        ticket_url = intent.getStringExtra(KEY_TICKET_URL);
        if (program_name == null) {
            program_name = "";
        }
        if (ticket_url != null) {
            // A ticket start is read only alongside a ticket URL; otherwise ticket_since stays 0.
            ticket_since = intent.getLongExtra(KEY_TICKET_SINCE, 0);
        }

        playlistType = intent.getStringExtra(KEY_PLAYLIST_TYPE);
        return super.processIntent(intent);
    }

    /**
     * Used for the initial and completion requests. Unlike seekTo's listener, it does not check
     * the ticket url, and errors only show a toast.
     */
    @Override
    protected Storage.VodTicketListener getTicketListener() {
        return new Storage.VodTicketListener() {
            @Override
            public void onTicketReceived(Storage.Ticket new_ticket) {
                ticket = new_ticket;
                initVoDResource();
            }

            @Override
            public void onTicketError(int code) {
                Toast.makeText(CatchupPlayer.this, R.string.player_error_records_not_found, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkError() {
                Toast.makeText(CatchupPlayer.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * A handed-over URL is delivered once, synchronously, as a ticket. Otherwise the server is
     * asked for a ticket starting at seek_to when it is set, else at since, ending at till.
     */
    @Override
    void getTicket() {
        if (ticket_url != null) {
            Storage.Ticket ticket = new Storage.Ticket();
            ticket.media_content_code = media_content_code;
            ticket.since = ticket_since;
            ticket.url = ticket_url;
            ticket_url = null;
            Log.d(TAG, "ticket is already taken " + ticket.url + " @ " + ticket.since);
            ticket_listener.onTicketReceived(ticket);
        } else {
            // When adult video is not enabled and bit 0x100 of genre_mask is set, the password
            // check runs instead of the request.
            if (!is_adult_video_enable && (genre_mask & 0x100L) != 0) {
                checkAdultPassword();
            } else {
                catchupTicketSince = seek_to != 0 ? seek_to : since;
                catchupTicketTill = till;
                Log.d(TAG, "getTicket w since " + catchupTicketSince);
                Log.d(TAG_TEST, "1 getTicket w since=" + sdf.format(new Date(catchupTicketSince * 1000)) + " till=" + sdf.format(new Date(till * 1000)));
                Storage.getCatchupTicket(media_content_code, catchupTicketSince, catchupTicketTill, ticket_listener,playlistType);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        program_view = (TextView) findViewById(R.id.program);
        program_view.setText(program_name);
        program_view.setVisibility(View.VISIBLE);
        // Must exist before initTimeBar here, and before any updateProgress call, which both
        // format with it.
        time_format = new SimpleDateFormat("H:mm:ss");
        initTimeBar();
    }

    /**
     * Both labels show local clock times: the duration label shows the window end, not its length.
     * For example, till at 15:00 displays "15:00:00".
     */
    void initTimeBar() {
        displayedDuration = time_format.format(new Date(till * 1000));
        play_duration.setText(displayedDuration);
        String current_str = time_format.format(new Date(since * 1000));
        play_position.setText(current_str);
    }

    /**
     * Only moves and redraws the window; no ticket is requested. A program must cover the whole
     * 10-second probe before since. Fallback example: since 10000 becomes till 10000 and since
     * 6400.
     */
    @Override
    void onSeekToBegin() {
        // надо подвинуть since/till. Ищется программа из телегида, покрывающая промежуток [since - 20сек, since - 10сек], если нет, то since -= 3600 secs.
        program_view.setText("");
        long from = since - 20;
        long to = since - 10;
        Storage.TvProgram currentProgram = null;
        if (epgPrograms != null) {
            for (Storage.TvProgram program : epgPrograms) {
                long programStart = program.since.getTime() / 1000;
                long programEnd = programStart + program.duration;
                if (programStart <= from && to <= programEnd) {
                    currentProgram = program;
                    break;
                }
            }
        }
        if (currentProgram != null) {
            program_name = currentProgram.title;
            program_view.setText(program_name);
            since = currentProgram.since.getTime() / 1000;
            till = since + currentProgram.duration;
        } else {
            till = since;
            since = till - UNKNOWN_DURATION;
        }
        initTimeBar();
    }

    /**
     * Only moves and redraws the window. Fallback example: since 3600 and till 7200 become 7200
     * and 10800.
     */
    @Override
    void onSeekToEnd() {
        // надо подвинуть since/till. Ищется программа из телегида, покрывающая промежуток [till + 10сек, till + 20сек], если нет, то till += 3600 secs.
        Log.d(TAG, "onSeekToEnd() before since=" + since + " till=" + till);
        program_view.setText("");
        long from = till + 10;
        long to = from + 10;
        Storage.TvProgram currentProgram = null;
        if (epgPrograms != null) {
            for (Storage.TvProgram program : epgPrograms) {
                long programStart = program.since.getTime() / 1000;
                long programEnd = programStart + program.duration;
                if (programStart <= from && to <= programEnd) {
                    currentProgram = program;
                    break;
                }
            }
        }
        if (currentProgram != null) {
            program_name = currentProgram.title;
            program_view.setText(program_name);
            since = currentProgram.since.getTime() / 1000;
            till = since + currentProgram.duration;
        } else {
            since = till;
            till = since + UNKNOWN_DURATION;
        }

        Log.d(TAG, "onSeekToEnd() after since=" + since + " till=" + till);

        initTimeBar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // загружается телегид канала за неделю до и после since
        epgRunnable = new Runnable() {
            @Override
            public void run() {
                final long from = since - 604800L;
                final long till = since + 604800L;
                Storage.downloadEPG(new Date(from*1000), new Date(till*1000), Collections.singletonList(media_content_code), new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                    @Override
                    public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                        // Each reply replaces the list; it becomes null if the result map has no
                        // entry for this channel.
                        epgPrograms = data.get(media_content_code);
                    }
                });
                // однако телегид нужно обновлять периодически на случай появлениях новых программ, в ходе игры
                handler.postDelayed(epgRunnable, 60 * 60 * 1000);
            }
        };
        // The first run happens immediately; onStop removes the pending repeat.
        handler.post(epgRunnable);
    }

    @Override
    protected int getCurrentPosition() {
        // позиция плеера в ms от начала тикета переводится в секунды и к ней прибавляется since тикета,
        // чтобы получился unix time в секундах
        int current_time = super.getCurrentPosition() / 1000;
        // Example: ticket.since 1700000000 and a player position of 95,500 ms give 95 s, so the
        // result is 1700000095. Milliseconds are truncated.
        return (int) (ticket.since + current_time);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first prevents two idle-check chains from running after repeated resumes.
        interactHandler.removeCallbacks(interactRunnable);
        interactHandler.postDelayed(interactRunnable, CHECK_INTERACT_INTERVAL);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the hourly EPG refresh while the activity is not visible.
        handler.removeCallbacks(epgRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        interactHandler.removeCallbacks(interactRunnable);
    }

    @Override
    protected boolean showDVBSubtitles() {
        return true;
    }
    /**
     * Idle checks run every 10 s; the inactivity popup lasts 300,000 ms, five minutes.
     */
    public static final int CHECK_INTERACT_INTERVAL = 10000;
    public static final int INTERACT_POPUP_DURATION = 300000;

    /**
     * Reset by every user interaction and by cancelling the inactivity popup.
     */
    long lastInteractTime = System.currentTimeMillis();

    @Override
    public void onUserInteraction() {
        lastInteractTime = System.currentTimeMillis();
    }

    Handler interactHandler = new Handler();
    /**
     * The limit is stored in minutes, and 0 disables the check and ends the chain. Example: 120
     * minutes is 7,200,000 ms. Once the limit is exceeded, a popup is queued and the chain is not
     * reposted; only onResume restarts it. The popup's timeout action finishes the player.
     */
    Runnable interactRunnable = new Runnable() {
        @Override
        public void run() {
            int playbackIdleTimeLimit = PreferenceManager.getDefaultSharedPreferences(CatchupPlayer.this).getInt("playback idle time limit", 0);
            long now = System.currentTimeMillis();
            if (playbackIdleTimeLimit == 0) {
                return;
            }
            if (now - lastInteractTime >= playbackIdleTimeLimit * 60 * 1000) {
                String template = getString(R.string.player_user_inactivity_message);
                // The template receives the absolute millisecond time at which the popup expires.
                String message = String.format(template, now + INTERACT_POPUP_DURATION);
                PopupMessage.addMessage(CatchupPlayer.this, new ReceptionMessage(message) {
                    @Override
                    public void performAdditionalCancel() {
                        lastInteractTime = System.currentTimeMillis();
                    }

                    @Override
                    public void performDurationAction() {
                        finish();
                    }

                    @Override
                    public String getHideButtonText() {
                        return getString(R.string.player_popup_hide_button_text);
                    }

                    @Override
                    public long getDuration() {
                        return INTERACT_POPUP_DURATION;
                    }
                });
            } else {
                interactHandler.removeCallbacks(interactRunnable);
                interactHandler.postDelayed(interactRunnable, CHECK_INTERACT_INTERVAL);
            }
        }
    };

    Toast currentToast;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = super.onKeyDown(keyCode, event);
        if (getIntent().getBooleanExtra(KEY_FROM_TV_PLAYER, false)) {
            if ((KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) ||
                    keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
                    keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (currentToast != null) {
                    // Cancelling the previous toast keeps repeated presses from queuing notices.
                    currentToast.cancel();
                }
                currentToast = Toast.makeText(this, R.string.watching_catchup_message, Toast.LENGTH_SHORT);
                currentToast.show();
                return true;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The return-to-live notice is shown after the superclass has handled back.
        super.onBackPressed();
        if (getIntent().getBooleanExtra(KEY_FROM_TV_PLAYER, false)) {
            Toast.makeText(this, R.string.back_to_live_stream, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ignored in state 4098. The start position is captured on the first press; each press lowers
     * seek_step, and the seek length is converted from ms to seconds. seeking_starter is re-armed
     * for 500 ms, so the actual seek happens only after presses stop. Crossing before since shifts
     * the window back once per press.
     */
    @Override
    public void onClickRewind(View v) {
        if (player_state == 4098) {
            return;
        }
        if (player_state != 4101) {
            player_state = 4101;
            showPlayerControlPanel(8452);
        }
        if (seek_from == 0 && seek_step == 0) {
            seek_from = getCurrentPosition();
        }
        handler.removeCallbacks(seeking_starter);
        double progress;
        seek_step--;
        seek_to = seek_from + getSeekLength(seek_step) / 1000;
        progress = computeProgress(seek_to);
        if (progress < 0) {
            onSeekToBegin();
            progress = computeProgress(seek_to);
        }
        handler.postDelayed(seeking_starter, 500);
        updateProgress(progress, seek_to);
    }

    /**
     * Mirrors rewind, but also caps the target at 30 s before the current time. Example: if
     * seek_to lands 50 s in the future, it becomes now minus 30. Passing till moves the window
     * forward once per press.
     */
    @Override
    public void onClickFastForward(View v) {
        if (player_state == 4098) {
            return;
        }
        if (player_state != 4100) {
            player_state = 4100;
            showPlayerControlPanel(8451);
        }
        if (seek_from == 0 && seek_step == 0) {
            seek_from = getCurrentPosition();
        }
        handler.removeCallbacks(seeking_starter);
        double progress;
        seek_step++;
        seek_to = seek_from + getSeekLength(seek_step) / 1000;
        long from = System.currentTimeMillis() / 1000;
        if (seek_to > from) {
            seek_to = (int) from - 30;
            Log.d(TAG_TEST, "seek_to = now - 30 ");
        }

        progress = computeProgress(seek_to);

        if (progress > 1) {
            // past the end of the current program: move on to the next one
            onSeekToEnd();
            progress = computeProgress(seek_to);
        }

        handler.postDelayed(seeking_starter, 500);
        updateProgress(progress, seek_to);
    }

    @Override
    protected void handleCompletionListener() {
        Log.d(TAG, "videoView onCompletion callback");
        // дойдя до конца мы должны продолжить игру со следующей программы телегида, если ее нет - со следующего часа

        if (catchupTicketTill == 0) {
            catchupTicketTill = till;
        }
        long from = catchupTicketTill + 10;
        // The next window is looked up from the last requested ticket's end, catchupTicketTill
        // (the window end when no ticket end was requested), probing 10 to 20 s past it.
        long to = from + 10;
        Storage.TvProgram currentProgram = null;
        if (epgPrograms != null) {

            for (Storage.TvProgram program : epgPrograms) {
                long programStart = program.since.getTime() / 1000;
                long programEnd = programStart + program.duration;
                if (programStart <= from && to <= programEnd) {
                    currentProgram = program;
                    break;
                }
            }
        }
        // Example fallback: catchupTicketTill 7200 with no matching program requests 7200 to
        // 10800.
        if (currentProgram != null) {
            program_name = currentProgram.title;
            program_view.setText(program_name);
            catchupTicketSince = currentProgram.since.getTime() / 1000;
            catchupTicketTill = catchupTicketSince + currentProgram.duration;
        } else {
            program_view.setText("");
            catchupTicketSince = catchupTicketTill;
            catchupTicketTill = catchupTicketSince + UNKNOWN_DURATION;
        }

        // The displayed window follows the new ticket bounds, so the timebar matches what is about
        // to play.
        since = catchupTicketSince;
        till = catchupTicketTill;

        initTimeBar();

        Log.d(TAG, "getTicket w since " + catchupTicketSince);
        Log.d(TAG_TEST, "3 getTicket w since=" + sdf.format(new Date(catchupTicketSince * 1000)) + " till=" + sdf.format(new Date(catchupTicketTill * 1000)));
        Storage.getCatchupTicket(media_content_code, catchupTicketSince, catchupTicketTill, ticket_listener,playlistType);
    }


}
