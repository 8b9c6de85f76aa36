/*
 * Plays a video-on-demand title on top of AbstractMoviePlayer: it requests a playback ticket from
 * Storage, draws the time bar and labels from position and duration, and limits fast-forward and
 * rewind through a preference threshold. On creation it downloads the subtitle list and, if any
 * exist, adds a side-menu entry and starts a 100 ms loop that shows the caption covering the
 * current position. A chosen subtitle file is fetched and parsed as SRT on a background thread
 * into currentSrt, which the loop and the menu both read. Watched positions are kept as a JSON
 * object of at most 1000 entries and written back through Storage.
 */
package tv.evtaro.android;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.evtaro.android.subtitle.Caption;
import tv.evtaro.android.subtitle.FormatSRT;
import tv.evtaro.android.subtitle.TimedTextObject;
import tv.evtaro.client.android.R;

public class MoviePlayer extends AbstractMoviePlayer {
    private static final String TAG = "MoviePlayer";
    public static final int WATCH_CONFIRMATION = 100;
    private static final int POSITION_DELAY_MILLIS = 60000; /* 1 min */
    public static final int TYPE = 2;
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_RTSP = 2;
    public static final int TYPE_HLS_VOD = 3;
    /**
     * Duration in milliseconds, taken from the player's duration info event in onCreate; it stays
     * 0 until such an event arrives with a non-zero value.
     */
    protected int currentDuration;
    /**
     * Written by the download thread in changeSubtitle and set to null by the menu's "none" entry;
     * the display loop and the menu adapter read it to pick captions and checkmarks.
     */
    private TimedTextObject currentSrt;
    private int originalMoviePosition;

    /**
     * A null caption hides the view with INVISIBLE, so it keeps its layout space; otherwise the
     * caption content is rendered as HTML.
     */
    public void onTimedText(Caption text) {
        TextView textView = (TextView) findViewById(R.id.txtSubtitles);
        if (text == null) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setText(Html.fromHtml(text.content));
            textView.setVisibility(View.VISIBLE);
        }
    }

    private List<Storage.Subtitle> subtitles = new ArrayList<Storage.Subtitle>();

    private Handler subtitleDisplayHandler = new Handler();
    /**
     * Reposts itself every 100 ms until onDestroy removes it. floorKey finds the caption with the
     * latest start at or before the position, which is then shown only if it has not yet ended.
     * Example: captions starting at 1000 (ending 3000) and 5000; at 4000 ms floorKey gives 1000,
     * 4000 > 3000, so nothing is shown.
     */
    private Runnable subtitle = new Runnable() {
        @Override
        public void run() {
            if (currentSrt == null) {
                onTimedText(null);
            } else {
                int currentPos = getCurrentPosition();
                Integer startKey = currentSrt.captions.floorKey(currentPos);
                if (startKey != null) {
                    Caption caption = currentSrt.captions.get(startKey);
                    if (currentPos <= caption.end.getMilliseconds()) {
                        onTimedText(caption);
                    } else {
                        onTimedText(null);
                    }
                } else {
                    onTimedText(null);
                }
            }
            subtitleDisplayHandler.postDelayed(this, 100);
        }
    };

    private boolean isHttp(String url) {
        if (url.startsWith("http")) {
        }
        return false;
    }

    @Override
    void getTicket() {
        // Titles whose genre mask has bit 0x100 set, while adult video is not enabled, go to the
        // password check instead of requesting a ticket.
        if (!is_adult_video_enable && (genre_mask & 0x100L) != 0) {
            checkAdultPassword();
            return;
        }

        // With the "hls vod" preference on, a set since value selects a TVod ticket for that start
        // and duration; otherwise a plain VOD ticket is requested.
        boolean ishls = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hls vod", false);
        if (ishls) {
            if (since != null)
                Storage.getTVodTicket(media_content_code, since, duration, ticket_listener);
            else
                Storage.getVodTicket(media_content_code, ticket_listener);
        } else
            Storage.getVodTicket(media_content_code, 0, 0, 133426, ticket_listener);
    }

    @Override
    int getDuration() {
        int duration;
        // A missing ticket yields 0, which makes computeProgress return 0 and the duration label
        // read 00:00.
        if (ticket == null) {
            Log.e(TAG, "getDuration(): ticket is null!");
            duration = 0;
        } else if (isHttp(ticket.url) && videoView instanceof VideoViewPro ) {
            duration = currentDuration;
        } else {
            duration = videoView.getDuration();
        }
        return duration;
    }

    @Override
    void onSeekToBegin() {
        seeking_starter.run();
    }

    @Override
    void onSeekToEnd() {
        seeking_starter.run();
    }

    @Override
    void seekTo() {
        // For an HTTP URL the seek is made by requesting a fresh ticket; seek_to is in
        // milliseconds and is passed as seconds.
        if (isHttp(ticket.url)) {
            Storage.getVodTicket(media_content_code, seek_to / 1000, 0, 133426, ticket_listener);
        } else super.seekTo();
    }

    @Override
    double computeProgress(int position) {
        int duration = getDuration();
        // Yields the played fraction, e.g. position 30000 of 120000 gives 0.25; the zero check
        // returns 0.0 instead of an infinite or NaN result before the duration is known.
        return duration > 0 ? (1.0 * position) / duration : 0.0;
    }

    private String stringForTime(long msec) {
        // Example: 3725000 ms is 3725 s, giving 1 hour, 2 minutes, 5 seconds and "1:02:05"; 125000
        // ms has no hours and gives "02:05".
        long totalSeconds = msec / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : String.format("%02d:%02d", minutes, seconds).toString();
    }

    @Override
    void updateProgress(double progress, int position) {
        Log.d("alkor", String.format(Locale.ROOT, "updateProgress position = %d, progress = %.2f%%", position, 100*progress));
        play_duration.setText(stringForTime(getDuration()));
        play_position.setText(stringForTime(position));
        ViewGroup.LayoutParams layout_params = timebar_progress.getLayoutParams();
        // The filled part of the time bar scales with progress, e.g. a 400 px bar at 0.25 gets a
        // width of 100 px.
        layout_params.width = (int)(getTimebarWidth()*progress);
        timebar_progress.setLayoutParams(layout_params);
    }

    private void saveMoviePosition(int position) {
        final JSONObject moviePositions = UserSettings.getMoviePositions();
        try {
            // Keeps the map near 1000 entries: with 1000 entries, 1000 - 999 = 1 key is removed in
            // iterator order, and the put below brings it back to 1000 when the code is new.
            if (moviePositions.length() >= 1000) {
                final int toRemove = moviePositions.length() - 999;
                Iterator<String> iter = moviePositions.keys();
                int i = toRemove;
                while (iter.hasNext()) {
                    iter.next();
                    iter.remove();
                    if (--i <= 0)
                        break;
                }
            }
            moviePositions.put(media_content_code, position);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The local copy of the setting is replaced only after the server accepts the new value;
        // on failure it stays unchanged and a toast is shown.
        final String newValue = moviePositions.toString();
        Storage.setUserSetting("movie_positions", newValue, new Storage.CompletionListener() {
            @Override
            public void onSuccess() {
                Storage.userSettings.put("movie_positions", newValue);
                UserSettings.updateMoviePositions();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MoviePlayer.this, R.string.error_cannot_save_movie_position, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content code is parsed as an int, so a non-numeric code throws NumberFormatException
        // here.
        Storage.downloadSubtitles(Integer.parseInt(media_content_code), new Storage.DataListener<List<Storage.Subtitle>>() {
            @Override
            public void onReceived(List<Storage.Subtitle> data) {
                subtitles = data;
                // The subtitle menu and the display loop exist only when at least one subtitle is
                // offered.
                if (!subtitles.isEmpty()) {
                    side_menu.add(new SideMenu.SubMenu(getString(R.string.player_menu_vod_subtitles)) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                        @Override
                        List getMenuItems() {
                            List<Storage.Subtitle> menuItems = new ArrayList<Storage.Subtitle>();
                            // The first menu entry stands for "no subtitles"; it is recognised by
                            // its null locale, and its label depends on whether a subtitle is
                            // active.
                            Storage.Subtitle none = new Storage.Subtitle() {
                                @Override
                                public String toString() {
                                    return currentSrt == null ? MoviePlayer.this.getString(R.string.player_menu_vod_subtitle_disabled)
                                                : MoviePlayer.this.getString(R.string.player_menu_vod_subtitle_disable);
                                }
                            };
                            menuItems.add(none);
                            menuItems.addAll(subtitles);
                            return menuItems;
                        }

                        @Override
                        AdapterView.OnItemClickListener getListener() {
                            return new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    final Storage.Subtitle menu_item = (Storage.Subtitle) parent.getItemAtPosition(position);
                                    // The selected entry's language is stored so the same language
                                    // is restored on the next playback.
                                    PreferenceManager.getDefaultSharedPreferences(MoviePlayer.this).edit()
                                            .putString("subtitle language", menu_item.language).commit();
                                    if (menu_item.getLocale() == null) {
                                        // selected "None" subtitle
                                        currentSrt = null;
                                    } else {
                                        changeSubtitle(menu_item);
                                    }
                                    side_menu.hideMenu();
                                }
                            };
                        }

                        @Override
                        ListAdapter getAdapter() {
                            return new ArrayAdapter<Storage.Subtitle>(MoviePlayer.this, R.layout.side_menu_item, R.id.name, (List<Storage.Subtitle>) getMenuItems()) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View view = convertView;
                                    Storage.Subtitle item = getItem(position);
                                    if (view == null) {
                                        view = inflater.inflate(R.layout.side_menu_item, parent, false);
                                    }
                                    ((TextView) view.findViewById(R.id.name)).setText(item.toString());
                                    ImageView checkbox_view = (ImageView) view.findViewById(R.id.checkbox);
                                    // A checkmark marks the entry whose language matches the
                                    // loaded subtitles, or the "none" entry when none are loaded;
                                    // drawable level 1 selects the checked image.
                                    if (currentSrt != null && currentSrt.language.equals(item.language)) {
                                        checkbox_view.setVisibility(View.VISIBLE);
                                        checkbox_view.getDrawable().setLevel(1);
                                    } else if (currentSrt == null && item.getLocale() == null) {
                                        checkbox_view.setVisibility(View.VISIBLE);
                                        checkbox_view.getDrawable().setLevel(1);
                                    } else {
                                        checkbox_view.setVisibility(View.INVISIBLE);
                                    }
                                    return view;
                                }
                            };
                        }
                    });

                    subtitleDisplayHandler.post(subtitle);

                    // Loads the first subtitle whose language equals the stored preference; an
                    // empty preference loads none.
                    String subtitleLanguage = PreferenceManager.getDefaultSharedPreferences(MoviePlayer.this).getString("subtitle language", "");
                    if (!subtitleLanguage.isEmpty()) {
                        for (Storage.Subtitle s : subtitles) {
                            if (s.language.equals(subtitleLanguage)) {
                                changeSubtitle(s);
                                break;
                            }
                        }
                    }
                }
            }

            // Network access and parsing run on a new thread; currentSrt is replaced only after a
            // successful parse, so any exception is logged and the previously shown subtitles
            // remain.
            private void changeSubtitle(Storage.Subtitle s) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String spec = s.url;

                            URL u = new URL(spec);
                            InputStream is = u.openStream();
                            try {
                                FormatSRT formatSRT = new FormatSRT();
                                currentSrt = formatSRT.parseFile(is);
                                currentSrt.language = s.language;
                                Log.w(TAG, spec + " srt.warnings=" + currentSrt.warnings);
                            } finally {
                                // Closing in finally releases the stream even when parsing throws.
                                is.close();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                }).start();
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == 0xdecf0014) {
                    Log.d(TAG, "INFO_DURATION_UPDATED " + extra);
                    if ( extra != 0 ) {
                        // duration is reported as BCD-encoded hours, minutes and seconds
                        currentDuration = (bcd2int(extra>>16)*60*60 + bcd2int(extra>>8 & 0xff)*60 + bcd2int(extra & 0xff))*1000;
                        Log.d(TAG, "currentDuration " + currentDuration);
                    }
                }

                // Returning false reports the event as not handled by this listener.
                return false;
            }
        });

    }

    private static int bcd2int(int bcd) {
        // Converts one byte of two decimal digits, e.g. 0x45 gives 4*10 + 5 = 45.
        return (bcd >> 4)*10 + (bcd & 0x0F);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the 100 ms subtitle loop so it does not keep posting after the activity is
        // destroyed.
        subtitleDisplayHandler.removeCallbacks(subtitle);
    }

    @Override
    protected void onPause() {
        if (isFinishing() && videoView.isPlaying() && since == null) {
        }

        super.onPause();
    }

    Toast currentToast;

    private boolean checkAllowSeeking() {
        // Threshold in seconds of playback before seeking is allowed; 0 turns the limit off.
        int allowSeekingAfter = PreferenceManager.getDefaultSharedPreferences(this).getInt("allow_seeking_after", 0);
        if (allowSeekingAfter != 0) {
            int currentPosition = getCurrentPosition() / 1000;
            if (currentPosition < allowSeekingAfter) {
                // Small thresholds show the seconds still to wait, e.g. a threshold of 30 at
                // second 12 shows 18; larger ones show a generic message. Any earlier toast is
                // cancelled first so messages do not pile up.
                if (allowSeekingAfter <= 100) {
                    if (currentToast != null) {
                        currentToast.cancel();
                    }
                    currentToast = Toast.makeText(this, getString(R.string.player_allow_seeking_after_seconds_error, allowSeekingAfter - currentPosition), Toast.LENGTH_SHORT);
                    currentToast.show();
                } else if (allowSeekingAfter > 100) {
                    if (currentToast != null) {
                        currentToast.cancel();
                    }
                    currentToast = Toast.makeText(this, R.string.player_allow_seeking_after_error, Toast.LENGTH_SHORT);
                    currentToast.show();
                }
                // Seeking is refused while the position is below the threshold.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClickFastForward(View controlView) {
        if (checkAllowSeeking()) {
            super.onClickFastForward(controlView);
        }
    }

    @Override
    public void onClickRewind(View controlView) {
        if (checkAllowSeeking()) {
            super.onClickRewind(controlView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case WATCH_CONFIRMATION:
                if (resultCode == 1) {
                    // The stored position is in seconds and seek_to in milliseconds.
                    seek_to = originalMoviePosition*1000;
                    seekTo();
                }
                break;
        }
    }

    @Override
    protected void handleCompletionListener() {
        super.handleCompletionListener();
    }
}
