/*
 * Plays recorded TV for one channel as a series of time windows, where since and till hold the
 * shown program's start and end in epoch seconds. A playback ticket comes either ready-made from
 * the launching intent or from Storage. Once a ticket arrives, a one-second ticker counts the
 * seconds played, and getCurrentPosition adds them to the ticket's start. Rewind and fast forward
 * compute a target time and move the window to the previous or next program when the target leaves
 * it, using an EPG list refreshed hourly while the activity is started. seekTo asks for a new
 * ticket at the target and, on error, rebuilds the window around the current position.
 */
package tv.evtaro.android;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.evtaro.android.Storage.DataListener;
import tv.evtaro.android.Storage.Ticket;
import tv.evtaro.android.Storage.TvProgram;
import tv.evtaro.client.android.R;

public class TVoDPlayer extends AbstractMoviePlayer {
	private static final String TAG = "TVoDPlayer"; 

	static final String KEY_PROGRAM = "program";
	static final String KEY_SINCE = "since";
	static final String KEY_TILL = "till";
	static final String KEY_SEEK_TO = "seek_to";

	static final String KEY_TICKET_URL = "ticket url"; 
	static final String KEY_ORIGINAL_SINCE = "original_since"; 
	
	/**
	 * Default window length in seconds; processIntent adds it to since when the intent has no
	 * till.
	 */
	static final int UNKNOWN_DURATION = 3600;

	/**
	 * A ticket URL given by the intent; getTicket uses it once and then clears it, so later
	 * requests go to the server.
	 */
	String ticket_url = null;
	long originalSince = 0;

    /**
     * Seconds counted since the latest ticket was applied.
     */
    protected int currentPosition;
    private Handler handler = new Handler();
    private Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
        	currentPosition++;
        	// Removing the callback before reposting it keeps a single pending tick, even if the
        	// ticker is started again while a tick is queued.
        	handler.removeCallbacks(positionRunnable);
            handler.postDelayed(positionRunnable, 1000);         
        }
    };
    /**
     * EPG entries for this channel; while this is null, program lookups find nothing.
     */
    private List<TvProgram> epgPrograms;
    private Runnable epgRunnable;  

    /**
     * The till time, formatted once by initTimeBar and shown again on each progress update.
     */
    String displayedDuration;
	long since = 0;	
	long till = UNKNOWN_DURATION;
	String program_name;
	TextView program_view;

	SimpleDateFormat time_format;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		program_view = (TextView) findViewById(R.id.program);
		program_view.setText(program_name);
		program_view.setVisibility(View.VISIBLE);
		
        time_format = new SimpleDateFormat("H:mm:ss");

		initTimeBar();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reposts itself after each download, so it keeps running until onStop removes it; each
		// response replaces the list.
		epgRunnable = new Runnable() {
			@Override
			public void run() {
				// EPG for one week before and after the current program
			    long epgSince = since - 604800L;
			    long epgTill = since + 604800L;
				Storage.downloadEPG(new Date(epgSince * 1000), new Date(epgTill * 1000),
					Collections.singletonList(media_content_code), new DataListener<Map<String, List<TvProgram>>>() {
						@Override
						public void onReceived(Map<String, List<TvProgram>> data) {
							epgPrograms = data.get(media_content_code);
						}
					});
				// refresh every hour
				handler.postDelayed(epgRunnable, 3600000L);
			}
		};
		// Runs the first download at once rather than after an hour.
		handler.post(epgRunnable);
	}

	@Override
	protected void onStop() {
		super.onStop();
		handler.removeCallbacks(epgRunnable);
		handler.removeCallbacks(positionRunnable);
	}

	public void onClickPlayPause(View view) {
		// 4097 is the state handleOnPrepared sets after starting the video. In that state the
		// second counter is paused; otherwise it is restarted. The base class then toggles
		// playback.
		if (player_state == 4097) {
			handler.removeCallbacks(positionRunnable);
		} else {
			handler.postDelayed(positionRunnable, 1000);
		}
		super.onClickPlayPause(view);
	}

	@Override
	protected int getCurrentPosition() {
		// Absolute time in epoch seconds: a ticket starting at 1000, after 30 ticks, gives 1030. A
		// ticket must already be set.
		return (int)(ticket.since + currentPosition);
	}

	void initTimeBar() {
		// Epoch seconds are turned into milliseconds and shown as H:mm:ss in the formatter's
		// default time zone; time_format must be set before this runs.
		displayedDuration = time_format.format(new Date(till * 1000));
    	play_duration.setText(displayedDuration);
		play_position.setText(time_format.format(new Date(since * 1000)));
	}

	@Override
	boolean processIntent(Intent intent) {
		since = intent.getLongExtra(KEY_SINCE, since);
		// since is read first, so a missing till defaults to the new since plus the default
		// length; since 7200 with no till gives 10800.
		till = intent.getLongExtra(KEY_TILL, since + till);
		program_name = intent.getStringExtra(KEY_PROGRAM);
		ticket_url = intent.getStringExtra(KEY_TICKET_URL);
		
		if (program_name == null)
			program_name = "";

		if (ticket_url != null) 
			originalSince = intent.getLongExtra(KEY_ORIGINAL_SINCE, 0);
		
		return super.processIntent(intent);
	}

	@Override
	protected Storage.VodTicketListener getTicketListener() {
		return new Storage.VodTicketListener() {
			@Override
			public void onTicketReceived(Ticket new_ticket) {
				// A ticket without a URL closes the player only when nothing is playing; the toast
				// is shown in either case.
				if (new_ticket.url == null) {
					Log.d("alkor", "FAIL");
					if (! videoView.isPlaying())
						finish();
					Toast.makeText(TVoDPlayer.this, R.string.player_error_video_is_not_available, Toast.LENGTH_SHORT).show();
				} else {
					ticket = new_ticket;
					// Resetting the counter makes positions count from the new ticket's start.
					currentPosition = 0;
					handler.removeCallbacks(positionRunnable);
		            handler.postDelayed(positionRunnable, 1000);         
					initVoDResource();
				}
			}

			@Override
			public void onTicketError(int error_id) {
				if (error_id == HttpURLConnection.HTTP_NOT_FOUND) {
					Toast.makeText(TVoDPlayer.this, R.string.player_error_records_not_found, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNetworkError() {
				Toast.makeText(TVoDPlayer.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		};
	}

	private boolean isHttp(String url) {
		return url.startsWith("http");
	}

	void getTicket() {
		if (ticket_url != null) {
			Ticket ticket = new Ticket();
			ticket.media_content_code = media_content_code;
			// A URL starting with "http", which includes https, starts from the intent's original
			// start time; any other URL starts from the window start.
			ticket.since = isHttp(ticket_url)? originalSince: since;
			ticket.status = Ticket.Status.VALID_TICKET;
			ticket.url = ticket_url;
			ticket_url = null;
			Log.d("alkor", "ticket is already taken " + ticket.url + " @ "  + ticket.since);
			ticket_listener.onTicketReceived(ticket);
		} else if ( /* Explicit */ !is_adult_video_enable && /* Adult */ (genre_mask & (1 << 8)) != 0) {
			checkAdultPassword();
		} else {
			// A pending seek target, non-zero, takes precedence over the window start.
			long since = seek_to == 0? this.since: seek_to;
			Log.d("alkor", "getTicket w since " + since);
			Storage.getVodTicket(media_content_code, since, till, 133427, ticket_listener);
		}
	}

	@Override
	void seekTo() {
		long ticketSince = seek_to;
		// The end is left open so the ticket runs from the target onward.
		long ticketTill = Long.MAX_VALUE;
		Log.d("alkor", "getTicket w since=" + ticketSince);
		Storage.getVodTicket(media_content_code, ticketSince, ticketTill, 133427, new Storage.VodTicketListener() {
			@Override
			public void onTicketReceived(Ticket new_ticket) {
				if (new_ticket.url == null) {
					Log.d("alkor", "FAIL");
					if (! videoView.isPlaying())
						finish();
					Toast.makeText(TVoDPlayer.this, R.string.player_error_video_is_not_available, Toast.LENGTH_SHORT).show();
				} else {
					ticket = new_ticket;
					currentPosition = 0;
					handler.removeCallbacks(positionRunnable);
		            handler.postDelayed(positionRunnable, 1000);         
					initVoDResource();
				}
			}

			@Override
			public void onTicketError(int error_id) {
				if (error_id == HttpURLConnection.HTTP_NOT_FOUND) {
					Toast.makeText(TVoDPlayer.this, R.string.player_error_records_not_found, Toast.LENGTH_SHORT).show();
				}
				
				// Because the new ticket failed, this uses the current ticket's start plus the
				// counter.
				int currentPosition = getCurrentPosition();
				TvProgram found = null;
				if (epgPrograms != null) {
					for (TvProgram p: epgPrograms) {
						long progSince = p.since.getTime() / 1000;
						long progTill = progSince + p.duration;
						if (progSince <= currentPosition && currentPosition <= progTill) {
							found = p;
							break;
						}
					}
				}
				// With no EPG entry around the position, the window becomes the clock hour
				// containing it in the default time zone; 14:37:05 gives 14:00:00 to 15:00:00.
				if (found == null) {
					TVoDPlayer.this.program_name = "";
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(currentPosition * 1000L);
					cal.set(Calendar.MILLISECOND, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MINUTE, 0);
					TVoDPlayer.this.since = cal.getTimeInMillis() / 1000;
					TVoDPlayer.this.till = TVoDPlayer.this.since + 3600;
				} else {
					TVoDPlayer.this.program_name = found.title;
					TVoDPlayer.this.since = found.since.getTime() / 1000;
					TVoDPlayer.this.till = TVoDPlayer.this.since + found.duration;
				}
				TVoDPlayer.this.program_view.setText(program_name);
				TVoDPlayer.this.initTimeBar();
				handleOnSeekComplete();
			}

			@Override
			public void onNetworkError() {
				Toast.makeText(TVoDPlayer.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	String getAspectRatioPrefs() {
		return "aspect_ratio_tv";
	}

	@Override
	void handleOnPrepared(MediaPlayer mp) {
		if (mp != null)
			Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ") width=" + mp.getVideoWidth() + " height=" + mp.getVideoHeight());
		else
			Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ")");
		initAspectRatio(mp);
		
		loading_view.setVisibility(View.GONE);
        loading_view.requestLayout();
        videoView.start();
        // This is the playing state that onClickPlayPause checks.
        player_state = 4097;
        handleOnSeekComplete();
		setTimeBarVisibility(View.VISIBLE);
        showPlayerControlPanel(8448);
	}

	@Override
	public void onClickRewind(View view) {
		// In state 4098 seeking is ignored. The first press switches to state 4101 and updates the
		// panel once.
		if (player_state == 4098)
			return;
		if (player_state != 4101) {
			player_state = 4101;
			showPlayerControlPanel(8452);
		}
		// seek_from and seek_step both zero mark a fresh seek, so the start point is captured only
		// on the first press of a run.
		if (seek_from == 0 && seek_step == 0)
			seek_from = getCurrentPosition();
		// Each press cancels the pending seek start and posts it again, so the seek begins 500 ms
		// after the last press.
		handler.removeCallbacks(seeking_starter);
		seek_step -= 1;
		// getSeekLength gives milliseconds, which are turned into seconds here; a negative step
		// moves the target back.
		seek_to = seek_from + getSeekLength(seek_step) / 1000;
		double progress = computeProgress(seek_to);
		// A target before the window moves the window to the previous program or hour, and
		// progress is then recomputed against the new window.
		if (progress < 0) {
			onSeekToBegin();
			progress = computeProgress(seek_to);
		}
		
		handler.postDelayed(seeking_starter, 500);
		updateProgress(progress, seek_to);
	}

	@Override
	public void onClickFastForward(View view) {
		if (player_state  == 4098)
			return;
		if (player_state != 4100) {
			player_state = 4100;
			showPlayerControlPanel(8451);
		}
		if (seek_from == 0 && seek_step == 0)
			seek_from = getCurrentPosition();
		handler.removeCallbacks(seeking_starter);
		seek_step += 1;
		seek_to = seek_from + getSeekLength(seek_step) / 1000;
		double progress = computeProgress(seek_to);
		// A target past the end moves the window forward the same way.
		if (progress > 1) {
			onSeekToEnd();
			progress = computeProgress(seek_to);
		}
		
		handler.postDelayed(seeking_starter, 500);
		updateProgress(progress, seek_to);
	}

	@Override
	void onSeekToBegin() {
		program_view.setText("");
		// Looks for a program covering the span 10 to 20 seconds before the current start, which
		// is the one just before it. With no match the window steps back an hour: 7200..10800
		// becomes 3600..7200.
		TvProgram found = findProgram(since - 20, since - 10);
		if (found == null) {
			till = since;
			since -= 3600;
		} else {
			program_name = found.title;
			program_view.setText(program_name);
			since = found.since.getTime() / 1000;
			till = since + found.duration;
		}
		initTimeBar();
	}

	@Override
	void onSeekToEnd() {
		program_view.setText("");
		// Same lookup just after till; with no match the window steps forward an hour.
		TvProgram found =  findProgram(till + 10, till + 20);
		if (found == null) {
			since = till;
			till += 3600;
		} else {
			program_name = found.title;
			program_view.setText(program_name);
			since = found.since.getTime() / 1000;
			till = since + found.duration;
		}
		initTimeBar();
	}

	// first EPG program that covers the whole [since, till] interval
	TvProgram findProgram(long since, long till) {
		TvProgram found = null;
		if (epgPrograms != null) {
			for (TvProgram p: epgPrograms) {
				// EPG start Dates are turned into epoch seconds, and both ends count as inside, so
				// a program ending exactly at the given till still matches.
				long progSince = p.since.getTime() / 1000;
				long progTill = progSince + p.duration;
				if (progSince <= since && till <= progTill) {
					found = p;
					break;
				}
			}
		}
		return found;
	}

	@Override
	int getDuration() {
		// Window length in milliseconds: 3600 seconds gives 3,600,000.
		return (int)((till - since) * 1000);
	}

	@Override
	double computeProgress(int position) {
		// Fraction of the window reached: with since 3600 and till 7200, position 5400 gives 0.5.
		// Values below 0 or above 1 lie outside the window.
		return ((double)(position - since)) / (till - since);
	}

	@Override
	void updateProgress(double progress, int position) {
		Log.d("alkor", String.format(Locale.ROOT, "updateProgress position = %d, progress = %.2f%%", position, 100.0 * progress));
		// At or past the end, the window moves forward and the bar is not redrawn.
		if (progress >= 1) {
			onSeekToEnd();
			return;
		}
		
        String position_string = time_format.format(new Date(position * 1000L));
        play_duration.setText(displayedDuration);
        play_position.setText(position_string);

        ViewGroup.LayoutParams layout_params = timebar_progress.getLayoutParams();
        // The filled width is the full timebar width scaled by progress: 0.25 of 800 pixels is
        // 200.
        layout_params.width = (int)(getTimebarWidth() * progress);
        timebar_progress.setLayoutParams(layout_params);   
	}
}
