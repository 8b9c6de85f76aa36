/*
 * Base activity for full-screen video-on-demand playback. It reads the content code and metadata
 * from the launching intent, builds the layout, creates a VideoViewPro and asks the subclass for a
 * playback ticket through getTicket. A received ticket becomes a stream URL with language, aspect
 * and audio query parameters, and the prepared callback starts playback. player_state tracks
 * playback and seeking, while ui_mode and the progress_updater runnable on the shared handler
 * drive the on-screen panel and hide it after a timeout. Rewind and fast-forward presses add up a
 * step count and only issue the real seek after a half-second pause. DRM keys, adult-password
 * checks and the side menu for aspect ratio and audio track run through Storage callbacks.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.evtaro.client.android.R;

public abstract class AbstractMoviePlayer extends Activity {

	/**
	 * Request code for the Numpad password entry; onActivityResult matches on it.
	 */
	public static final int GET_CURRENT_PASSWORD = 300;

	/**
	 * Preferences file holding the aspect ratio chosen in the side menu, keyed by media content
	 * code; getAspectRatioPrefs returns it and subclasses can substitute another file.
	 */
	public static final String PREFS_ASPECT_RATIO_MOVIE = "aspect_ratio_movie";

	private static final String TAG = "AbstractMoviePlayer";

	public static final float ASPECT_RATIO_16_9 = 1.7777f;

	/**
	 * Last error toast, kept so that a new playback error cancels the previous toast instead of
	 * stacking a second one.
	 */
	private Toast currentToast;

	/**
	 * A ticket with a null url is treated as unavailable content; otherwise the ticket is stored
	 * and initVoDResource loads the stream. Called once, from the ticket_listener field
	 * initializer.
	 */
	protected Storage.VodTicketListener getTicketListener() {
		return new Storage.VodTicketListener() {

			@Override
			public void onTicketReceived(Storage.Ticket new_ticket) {
				if (new_ticket.url == null) {
					Log.d("player_debug", "FAIL");
					// If a video is already playing it keeps playing, and only the toast is shown.
					if (!videoView.isPlaying())
						finish();
					Toast.makeText(AbstractMoviePlayer.this, R.string.player_error_video_is_not_available, Toast.LENGTH_SHORT).show();
				} else {
					ticket = new_ticket;
					initVoDResource();
				}
			}

			@Override
			public void onNetworkError() {
				Toast.makeText(AbstractMoviePlayer.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onTicketError(int errorCode) {
			}
		};
	}

	/**
	 * Returns true only for the two info codes below, after requesting the movie's DRM keys, which
	 * drm_symmetric_key_listener then installs on the video view. Every other code is logged and
	 * reported as unhandled.
	 */
	protected boolean handleInfoListener (int what, int extra) {
		Log.d(TAG, "OnInfoListener callback: what = " + what + ", extra = " + extra);
		
		boolean handled = false;
		
		// player-specific info codes signalling that DRM keys are needed
		switch (what) {
		case -556859391:
		case -556859390:
			Log.d(TAG, "video player requires DRM keys");
			Storage.getMovieDRMKeys(drm_symmetric_key_listener);
			handled = true;
			break;
		}
		
		return handled;
	}

	protected void handleCompletionListener() {
		Log.d(TAG, "videoView onCompletion callback");
		finish();
	}

	static final String KEY_MEDIA_CONTENT_CODE = "media content code";
	static final String KEY_MEDIA_TITLE = "title";
	static final String KEY_DURATION = "duration";
	static final String KEY_GENRE_MASK = "genre mask";
	/**
	 * Bit 8 of the intent's genre mask, value 256.
	 */
	static final long GENRE_ADULT_MASK = (1 << 8);
	static final String KEY_SINCE = "since";

	/**
	 * Subclass hook that requests a ticket; ticket_listener is the callback that consumes the
	 * result. Called on create, after a successful adult password check and after an audio stream
	 * change.
	 */
	abstract void getTicket();

	/**
	 * Called when a rewind would move before the start; seek_to has already been clamped to 0.
	 */
	abstract void onSeekToBegin();

	/**
	 * Called when fast-forward would pass the end; seek_to has already been clamped to 10 s before
	 * getDuration().
	 */
	abstract void onSeekToEnd();

	/**
	 * Draws progress as a fraction of the time bar, plus the target position in ms; called from
	 * seeking, the progress timer and pause.
	 */
	abstract void updateProgress(double progress, int seek_to);

	/**
	 * Maps a position in ms to a progress fraction; the seek code treats values below 0 or above 1
	 * as out of range.
	 */
	abstract double computeProgress(int position);

	abstract int getDuration();

	/**
	 * Audio stream id chosen in the menu; 0 means none was chosen, and only a non-zero id is sent
	 * as a URL parameter.
	 */
	int audio_stream = 0;


	String media_content_code;
	String media_title;
	String duration;
	String since;

	int videoWidth;
	int videoHeight;

	/**
	 * Number of 250 ms progress ticks the panel stays up after a playing-mode show: 40 ticks is
	 * about 10 seconds.
	 */
	static final int show_progress_limit = 40;

	SideMenu side_menu = new SideMenu();

	View play_button;
	View rewind_button;
	View fast_forward_button;
	View pause_icon;
	Animation pause_animation;
	View top_panel;
	View player_control_panel;
	View loading_view;
	View status_play_view = null;
	View status_waiting_view = null;
	View data_view = null;
	TextView context_title_view = null;
	TextView play_position;
	TextView play_duration;
	RelativeLayout timebar_layout;
	View timebar_progress;
	View timebar_offset;
	View timebar_left;
	View timebar_right;
	View timebar_current;
	TextView timebar_current_text;
	AbstractVideoView videoView;

	/**
	 * Sent unchanged as the aspect_ratio_mode query parameter of the stream URL.
	 */
	int current_aspect_ratio = 0;

	/**
	 * Playback states held in player_state; they are distinct plain values compared only by
	 * equality.
	 */
	static final int STATE_PLAYING = 4097;
	static final int STATE_STOPPED = 4098;
	static final int STATE_PAUSE = 4099;
	static final int STATE_UP_SEEKING = 4100;
	static final int STATE_DOWN_SEEKING = 4101;
	static final int STATE_WAITING_FOR_SEEKING = 4102;

	int player_state = STATE_STOPPED;

	/**
	 * Panel modes held in ui_mode. Each variant ORs a small number into 0x2100 (stopped 0x2101,
	 * pause 0x2102, up 0x2103, down 0x2104). All checks compare the whole value, so CLEAR_SCREEN
	 * (0x2000) matches none of the other modes.
	 */
	static final int UI_MODE_CLEAR_SCREEN = 0x00002000;
	static final int UI_MODE_PLAYING = 0x00002100;
	static final int UI_MODE_STOPPED = UI_MODE_PLAYING | 0x00000001;
	static final int UI_MODE_PAUSE = UI_MODE_PLAYING | 0x00000002;
	static final int UI_MODE_UP_SEEKING = UI_MODE_PLAYING | 0x00000003;
	static final int UI_MODE_DOWN_SEEKING = UI_MODE_PLAYING | 0x00000004;

	int ui_mode = UI_MODE_STOPPED;

	/**
	 * Seek accumulator: seek_from is the position at the first press, seek_step the signed press
	 * count and seek_to the target in ms. seek_from and seek_step both at 0 mean no seek sequence
	 * is in progress.
	 */
	int seek_from = 0;
	int seek_to = 0;
	int seek_step = 0;

	/**
	 * Ticks left before progress_updater hides the panel.
	 */
	int show_progress_counter = 0;

	/**
	 * Main-thread handler shared by progress_updater, seeking_starter and the delayed post-seek
	 * state change; stop() removes the first two.
	 */
	Handler handler = new Handler();

	Storage.VodTicketListener ticket_listener = getTicketListener();

	/**
	 * Current ticket; null until one arrives, and reset to null by stop().
	 */
	Storage.Ticket ticket;

	long genre_mask = 0;
	boolean is_adult_video_enable = false;

	/**
	 * Checks the adult password with no input and shows the loading view meanwhile.
	 * check_password_listener then either fetches the ticket or prompts with Numpad.
	 */
	void checkAdultPassword() {
		Storage.checkPassword(Storage.PasswordType.ADULT, null, check_password_listener);
		loading_view.setVisibility(View.VISIBLE);
		loading_view.requestLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED ends the player. RESULT_FIRST_USER carries the entered password in the
		// "return" extra and re-runs the check, which loops through onMismatch until the password
		// matches or the prompt is cancelled.
		if (requestCode == GET_CURRENT_PASSWORD) {
			if (resultCode == Activity.RESULT_CANCELED) {

				Toast.makeText(AbstractMoviePlayer.this, R.string.player_error_cant_play_video, Toast.LENGTH_SHORT).show();
				finish();
			}

			if (resultCode == Activity.RESULT_FIRST_USER) {
				String password = data.getStringExtra("return");
				Storage.checkPassword(Storage.PasswordType.ADULT, password, check_password_listener);
			}
		}
	}

	/**
	 * Success enables adult video and requests the ticket, a mismatch reopens Numpad, and an error
	 * shows its description and closes the player.
	 */
	Storage.CheckPasswordListener check_password_listener = new Storage.CheckPasswordListener() {

		@Override
		public void onSuccess(Storage.PasswordType type, String password) {
			is_adult_video_enable = true;
			getTicket();
		}

		@Override
		public void onMismatch(Storage.PasswordType type, String password) {
			// A null password, as sent by the first check in checkAdultPassword, shows no
			// wrong-password toast before the first prompt.
			if (password != null) {
				Toast.makeText(AbstractMoviePlayer.this, getString(R.string.launcher_settings_wrong_adult_password),
						Toast.LENGTH_SHORT).show();
			}
			Intent intent = new Intent(AbstractMoviePlayer.this, Numpad.class);
			intent.putExtra(KEY_MEDIA_TITLE, getString(R.string.launcher_settings_enter_adult_password));
			AbstractMoviePlayer.this.startActivityForResult(intent, GET_CURRENT_PASSWORD);
		}

		@Override
		public void onError(Storage.PasswordType type, String password, String description) {
			Toast.makeText(AbstractMoviePlayer.this, description, Toast.LENGTH_SHORT).show();
			finish();
		}
	};
	

    /**
     * Acts only when seeking_starter has set the waiting state. While playing, the panel switches
     * back to playing mode 2 s later; a paused player goes straight to pause mode.
     */
    void handleOnSeekComplete() {
		if (player_state == STATE_WAITING_FOR_SEEKING) {
			if (videoView.isPlaying()) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						player_state = STATE_PLAYING;
						showPlayerControlPanel(UI_MODE_PLAYING);
					}
				}, 2000);
			} else {
				player_state = STATE_PAUSE;
				showPlayerControlPanel(UI_MODE_PAUSE);
			}
		}
	}

	/**
	 * Uses the aspect ratio stored for this content code, defaulting to 16:9. A stored 0 (auto) or
	 * -1 (pan & scan) is replaced by the video's own ratio when width and height are known, and -1
	 * also selects mode 1. Example: a stored -1 with a 720x576 video gives
	 * Utils.getAspectRatio(720, 576) and mode 1. With sizes of 0, including a null player, the
	 * stored value is passed on unchanged.
	 */
	void initAspectRatio(MediaPlayer mediaPlayer) {
        videoWidth = (mediaPlayer != null) ? mediaPlayer.getVideoWidth() : 0;
        videoHeight = (mediaPlayer != null) ? mediaPlayer.getVideoHeight() : 0;
        SharedPreferences prefs = getSharedPreferences(getAspectRatioPrefs(),
                Context.MODE_PRIVATE);

        float aspectRatio = prefs.getFloat(media_content_code, (float)ASPECT_RATIO_16_9);
        int aspectRatioMode = 0;
        // -1 stands for pan & scan
        if (aspectRatio == -1) {
            aspectRatioMode = 1;
        }
        if ((aspectRatio == 0 || aspectRatio == -1)
                && (videoWidth != 0 && videoHeight != 0)) {
            aspectRatio = Utils.getAspectRatio(videoWidth, videoHeight);
        }
        videoView.setAspectRatio(aspectRatio);
        videoView.setAspectRatioMode(aspectRatioMode);
    }

    void handleOnPrepared (MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ") width=" 
                    + mediaPlayer.getVideoWidth() + " height=" + mediaPlayer.getVideoHeight());
        } else {
            Log.d(TAG, "Video is prepared. Start playing (seek_to=" + seek_to + ")");
        }
        initAspectRatio (mediaPlayer);

        loading_view.setVisibility(View.GONE);
        loading_view.requestLayout();
        videoView.start();
        // The state is set before the panel is shown, so the first progress_updater tick sees
        // STATE_PLAYING and draws the position.
        player_state = STATE_PLAYING;
        setTimeBarVisibility(View.VISIBLE);
        showPlayerControlPanel(UI_MODE_PLAYING);
    }
	
	/**
	 * Creates the video view and inserts it as child 0 of the top layout, so the layout's other
	 * children draw above it. Its player callbacks are routed to the handle methods, which
	 * subclasses can override.
	 */
	void initVideoView () {
		videoView = new VideoViewPro(this);
		RelativeLayout top = (RelativeLayout) this.findViewById(R.id.top);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		((SurfaceView)videoView).setFocusable(false);
		top.addView((SurfaceView)videoView, 0, lp);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
			    handleOnPrepared(mediaPlayer);
			}
		});
		videoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				Log.d(TAG, "onSeekComplete " + System.currentTimeMillis());
				handleOnSeekComplete();
			}			
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "onErrorListener: " + what + " extra " + extra);

				// Error extra -61 closes the player; any other error shows one toast, replacing a
				// still-visible earlier one. The error is always reported as handled.
				if (extra == -61) {
					finish();
				} else {
					if (currentToast != null)
						currentToast.cancel();
					currentToast = Toast.makeText(AbstractMoviePlayer.this,
							R.string.player_error_cant_play_video, Toast.LENGTH_SHORT);
					currentToast.show();
				}
				return true;
			}
		});
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {			
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return handleInfoListener(what, extra);
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {			
			@Override
			public void onCompletion(MediaPlayer mp) {
				handleCompletionListener();
			}
		});
	}

	/**
	 * Fills the metadata fields from the intent and returns false only when the content code is
	 * missing, which makes onCreate finish. since becomes null when its extra is absent, and
	 * genre_mask defaults to 0.
	 */
	boolean processIntent (Intent intent) {
		media_content_code = intent.getStringExtra(KEY_MEDIA_CONTENT_CODE);

		if (media_content_code == null) {
			Log.e(TAG, "processIntent: media_content_code is null");
			return false;
		}
		
		media_title = intent.getStringExtra(KEY_MEDIA_TITLE);

		genre_mask = intent.getLongExtra(KEY_GENRE_MASK, 0);
		if (intent.hasExtra(KEY_SINCE))
			since = intent.getStringExtra(KEY_SINCE);
		else
			since = null;
		duration = intent.getStringExtra(KEY_DURATION);
		Log.d("player_debug", "genre_mask = " + genre_mask);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!processIntent(getIntent())) {
			finish();
		} else {

			// Broadcasts the music service pause command before the player takes over.
			sendBroadcast(new Intent("com.android.music.musicservicecommand.pause"));

			setContentView(R.layout.movie_player);

			loading_view = findViewById(R.id.loading);
			play_button = findViewById(R.id.play_button);
			rewind_button = findViewById(R.id.rewind_button);
			fast_forward_button = findViewById(R.id.fast_forward_button);

			timebar_layout = (RelativeLayout) findViewById(R.id.timebar_layout);
			timebar_offset = findViewById(R.id.timebar_offset);
			timebar_left = findViewById(R.id.timebar_left);
			timebar_right = findViewById(R.id.timebar_right);
			timebar_progress = findViewById(R.id.timebar_progress);
			timebar_current = findViewById(R.id.timebar_current);
			timebar_current_text = (TextView) findViewById(R.id.timebar_current_text);

			// The time bar stays hidden until handleOnPrepared shows it.
			setTimeBarVisibility(View.INVISIBLE);

			// Must follow setContentView, because initVideoView adds the view to R.id.top.
			initVideoView();

			pause_animation = AnimationUtils.loadAnimation(this, R.anim.pause);
			top_panel = findViewById(R.id.top_panel);
			player_control_panel = findViewById(R.id.player_control_panel);
			play_position = (TextView) findViewById(R.id.play_position);
			play_duration = (TextView) findViewById(R.id.play_duration);
			pause_icon = findViewById(R.id.pause_icon);
			status_play_view = findViewById(R.id.status_play);
			status_waiting_view = findViewById(R.id.status_waiting);

			data_view = findViewById(R.id.date);
			context_title_view = (TextView) findViewById(R.id.context_title);
			// A title replaces the date view in the top panel.
			if (media_title != null) {
				data_view.setVisibility(View.GONE);
				context_title_view.setVisibility(View.VISIBLE);
				context_title_view.setText(media_title);
			}
			side_menu.onCreate(this);
			setMenuItems();
			
			// ui_mode starts as STOPPED, so the panel opens in stopped mode until the video is
			// prepared.
			showPlayerControlPanel(ui_mode);
			getTicket();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Stops here only when finishing; onStop stops playback in every case.
		if (isFinishing() && videoView != null) {
			stop();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		if (videoView != null)
			stop();
	}

	void seekTo() {
		videoView.seekTo(seek_to);
	}



	/**
	 * Cancels pending progress ticks and any queued seek, then toggles. Only STATE_PLAYING pauses;
	 * every other state, including stopped or waiting, calls start. The queued seek is dropped,
	 * but seek_from and seek_step are not reset.
	 */
	public void onClickPlayPause(View v) {
		handler.removeCallbacks(progress_updater);
		handler.removeCallbacks(seeking_starter);
		play_button.requestFocus();
		if (player_state == STATE_PLAYING) {
			videoView.pause();
			player_state = STATE_PAUSE;
			showPlayerControlPanel(UI_MODE_PAUSE);
		} else {
			videoView.start();
			player_state = STATE_PLAYING;
			showPlayerControlPanel(UI_MODE_PLAYING);
		}
	}

	protected int getCurrentPosition () {
		return videoView.getCurrentPosition();
	}

	/**
	 * Issues the accumulated seek once presses stop, then clears the accumulator so the next press
	 * starts from the position at that time. handleOnSeekComplete acts on the waiting state set
	 * here.
	 */
	Runnable seeking_starter = new Runnable() {

		@Override
		public void run() {
			Log.d(TAG, "seekTo " + seek_to);
			player_state = STATE_WAITING_FOR_SEEKING;
			seekTo();
			seek_from = 0;
			seek_step = 0;
		}
	};

	/**
	 * Each press adds one backward step and re-posts seeking_starter 500 ms later, so rapid
	 * presses merge into one seek measured from seek_from. Example: three presses from 600000 ms
	 * give step -3 and seek_to 510000. A target before the start is clamped to 0 and onSeekToBegin
	 * runs; that press schedules no seek.
	 */
	public void onClickRewind(View v) {
		if (player_state != STATE_STOPPED) {
			if (player_state != STATE_DOWN_SEEKING) {
				player_state = STATE_DOWN_SEEKING;
				showPlayerControlPanel(UI_MODE_DOWN_SEEKING);
			}
			// seek_step is shared with fast-forward, so mixing directions counts back: two forward
			// presses and then one rewind leave step 1, which is +30000 ms.
			if (seek_from == 0 && seek_step == 0)
				seek_from = getCurrentPosition();
			handler.removeCallbacks(seeking_starter);
			seek_step--;
			seek_to = seek_from + getSeekLength(seek_step);
			double progress = computeProgress(seek_to);

			if (progress < 0) {
				seek_to = 0;
				progress = 0;
				onSeekToBegin();
			} else {
				handler.postDelayed(seeking_starter, 500); 
			}
			updateProgress(progress, seek_to);
		}
	}

	/**
	 * Mirrors onClickRewind going forward. The end test adds a 10000 ms margin, so a target within
	 * 10 s of the end is clamped to getDuration() - 10000 and onSeekToEnd runs with no seek
	 * scheduled.
	 */
	public void onClickFastForward(View v) {
		if (player_state != STATE_STOPPED) {

			if (player_state != STATE_UP_SEEKING) {
				player_state = STATE_UP_SEEKING;
				showPlayerControlPanel(UI_MODE_UP_SEEKING);
			}

			if (seek_from == 0 && seek_step == 0)
				seek_from = getCurrentPosition();
			handler.removeCallbacks(seeking_starter);
			seek_step++;
			seek_to = seek_from + getSeekLength(seek_step);
			double progress = computeProgress(seek_to + 10000);

			if (progress > 1) {
				seek_to = getDuration() - 10000;
				progress = computeProgress(seek_to);
				onSeekToEnd();
			} else {
				handler.postDelayed(seeking_starter, 500);
			}
			updateProgress(progress, seek_to);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// While paused, a touch press resumes playback and the event goes no further. Every other
		// touch re-shows the panel in playing mode, restarting its hide countdown, before normal
		// dispatch.
		if (ui_mode == UI_MODE_PAUSE && e.getAction() == MotionEvent.ACTION_DOWN) {
			onClickPlayPause(null);
			return false;
		} else {
			showPlayerControlPanel(UI_MODE_PLAYING);
			return super.dispatchTouchEvent(e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the side menu open, Back and Menu close it and media transport keys are swallowed;
		// other keys fall through to default handling.
		if (side_menu.isVisible()) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				side_menu.hideMenu();
				return true;
			case KeyEvent.KEYCODE_MENU:
				side_menu.hideMenu();
				return true;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				return true;
			default:
				break;
			}
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				onClickRewind(null);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				onClickFastForward(null);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				// Center and play/pause toggle only while playing or paused; in any other state
				// the key goes to default handling.
				if (player_state == STATE_PLAYING || player_state == STATE_PAUSE) {
					onClickPlayPause(null);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				hidePlayerControlPanel();
				side_menu.showMenu();
				return true;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				finish();
				return true;
			default:
				break;
			}
		}
		// Next and previous media keys are always consumed.
		if (keyCode != KeyEvent.KEYCODE_MEDIA_NEXT
				&& keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS)
			return super.onKeyDown(keyCode, event);
		else
			return true;
	}

	/**
	 * Resets pending ticks and seeks, the seek accumulator, the state, the time bar and the panel.
	 * It also drops the ticket, so a new one must be fetched; seek_to is left unchanged.
	 */
	void stop() {
		videoView.stopPlayback();
		handler.removeCallbacks(progress_updater);
		handler.removeCallbacks(seeking_starter);
		seek_from = 0;
		seek_step = 0;
		player_state = STATE_STOPPED;
		setTimeBarVisibility(View.INVISIBLE);
		showPlayerControlPanel(UI_MODE_STOPPED);
		ticket = null;
	}

	/**
	 * Adds the default locale's three-letter ISO 639-2 language code and the aspect ratio mode to
	 * the ticket URL. It adds the chosen audio stream only when the audio track API is not used.
	 * It marks the ticket NO_TICKET and passes the current and next DRM keys (since 0 and null
	 * keys when absent) before setting the path.
	 */
	public void initVoDResource() {
		if (ticket == null) {
			Log.e(TAG, "initVoDResource is failed - ticket is null");
			return;
		}
		ticket.status = Storage.Ticket.Status.NO_TICKET;
		Uri.Builder builder = Uri.parse(ticket.url).buildUpon();
		builder.appendQueryParameter("language", Locale.getDefault().getISO3Language());
		builder.appendQueryParameter("aspect_ratio_mode", String.valueOf(current_aspect_ratio));
		if (!Utils.useAndroidAudioTrackAPI() && audio_stream != 0) {
			builder.appendQueryParameter("audio_stream", String.valueOf(audio_stream));
		}

		String url = builder.toString();

		Log.d(TAG, "initVodResource URL " + url + (ticket.current_drm_key == null ? "" : " (with drm key)")); 
		videoView.setDefaultDRMSymmetricKey(
				ticket.current_drm_key == null ? 0L : ticket.current_drm_key.since,
				ticket.current_drm_key == null ? null : ticket.current_drm_key.key,
				ticket.next_drm_key == null ? null : ticket.next_drm_key.key);
		videoView.setVideoPath(url);
	}

	/**
	 * Shows or hides the time bar parts together; timebar_current is not touched here.
	 */
	void setTimeBarVisibility(int visibility) {
		Log.d("player_debug", "setTimeBarVisibility " + visibility);
		timebar_progress.setVisibility(visibility);
		timebar_offset.setVisibility(visibility);
		timebar_left.setVisibility(visibility);
		timebar_right.setVisibility(visibility);
		timebar_progress.requestLayout();
	}

	/**
	 * Width of the track between the end caps. Example: measured 1000 px with 20 px padding on
	 * each side and 30 px caps gives 1000 - 20 - 20 - 30 - 30 = 900. Measured width is 0 before
	 * the first layout pass.
	 */
	int getTimebarWidth() {
		int timebar_width = timebar_layout.getMeasuredWidth();
		timebar_width -= timebar_layout.getPaddingRight();
		timebar_width -= timebar_layout.getPaddingLeft();
		timebar_width -= timebar_left.getWidth();
		timebar_width -= timebar_right.getWidth(); 
		return timebar_width;
	}

	/**
	 * Reschedules itself every 250 ms while show_progress_counter is positive, updating progress
	 * only in STATE_PLAYING; at 0 it hides the panel. removeCallbacks before each post keeps at
	 * most one tick queued, even when run() is also called directly.
	 */
	Runnable progress_updater = new Runnable() {

		@Override
		public void run() {
			if (show_progress_counter == 0) {
				handler.removeCallbacks(progress_updater);
				hidePlayerControlPanel();
			} else {
				if (player_state == AbstractMoviePlayer.STATE_PLAYING) {
					int position = getCurrentPosition();
					updateProgress(computeProgress(position), position);
				}
				handler.removeCallbacks(progress_updater);
				handler.postDelayed(progress_updater, 250);
				show_progress_counter--;
			}
		}
	};

	/**
	 * Shows both panels and activates the button matching the mode. Playing mode refills the
	 * counter to 40 and runs the first tick at once. Any other mode cancels the ticks, and pause
	 * mode also shows the animated pause icon and draws the current position once.
	 */
	void showPlayerControlPanel(int mode) {
		player_control_panel.setVisibility(View.VISIBLE);
		top_panel.setVisibility(View.VISIBLE);
		play_button.setActivated(mode == UI_MODE_PLAYING);
		rewind_button.setActivated(mode == UI_MODE_DOWN_SEEKING);
		fast_forward_button.setActivated(mode == UI_MODE_UP_SEEKING);

		if (mode == UI_MODE_PLAYING) {
			show_progress_counter = show_progress_limit;
			progress_updater.run();

			pause_icon.setVisibility(View.GONE);
		} else {
			handler.removeCallbacks(progress_updater);
		}

		if (mode == UI_MODE_PAUSE) {
			pause_icon.setVisibility(View.VISIBLE);
			pause_icon.startAnimation(pause_animation);
			int position = getCurrentPosition();
			updateProgress(computeProgress(position), position);
		}
		ui_mode = mode;
	}

	void hidePlayerControlPanel() {
		player_control_panel.setVisibility(View.GONE);
		top_panel.setVisibility(View.GONE);
		// A zero counter makes a still-queued tick hide the panel without rescheduling.
		show_progress_counter = 0;
		ui_mode = UI_MODE_CLEAR_SCREEN;
	}

	/**
	 * Seek distance in ms for a signed step count: 30 s per step for the first 10 steps, then 240
	 * s for each further step. Example: step 12 gives 10*30000 + 2*240000 = 780000, step -3 gives
	 * -90000, and step 0 gives 0.
	 */
	int getSeekLength(int sign) {
		int l = Math.abs(sign);
		double res = 0;
		if (l > 10) {
			res += 240000 * (l - 10);
			l = 10;
		}
		res += 30000 * l;
		return (int) (res * Math.signum(sign));
	}

	/**
	 * With the audio track API the track switches in place. Otherwise the stream restarts: the
	 * position is saved in seek_to, playback stops, and a new ticket is requested so that
	 * initVoDResource adds the audio_stream parameter.
	 */
	void setAudioStream(int id) {
		audio_stream = id;
		if (Utils.useAndroidAudioTrackAPI()) {
			videoView.selectAudioTrack(id);
		} else {
			seek_to = getCurrentPosition();
			stop();
			loading_view.setVisibility(View.VISIBLE);
			loading_view.requestLayout();
			getTicket();
		}
	}

	String getAspectRatioPrefs () {
		return PREFS_ASPECT_RATIO_MOVIE;
	}

	/**
	 * Adds the aspect ratio and audio track submenus; a clicked list position indexes the array
	 * held by its submenu.
	 */
	void setMenuItems() {

		side_menu.add(new SideMenu.SubMenu(getString(R.string.player_menu_video_size)) {

			// 0 means automatic, -1 means pan & scan
			final float aspectRatios[] = { 0, ASPECT_RATIO_16_9, 1.3333f, -1 };

			@Override
			List getMenuItems() {
				return Arrays.asList(getString(R.string.player_menu_video_size_auto), "16 : 9", "4 : 3", 
						getString(R.string.player_menu_video_size_pan));
			}

			@Override
			android.widget.AdapterView.OnItemClickListener getListener() {
				return new AdapterView.OnItemClickListener() {
               @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        side_menu.hideMenu();
                        String menu_item = (String) parent.getItemAtPosition(position);
                        float aspectRatio = aspectRatios[position];
                        float actualAspectRatio = aspectRatio;
                        
                		// Auto and pan & scan use the video's own ratio, or 0 when its size is not
                		// yet known.
                		if (aspectRatio == 0 || aspectRatio == -1) {
                		    actualAspectRatio = (videoWidth != 0 && videoHeight != 0) ? 
                		            Utils.getAspectRatio(videoWidth, videoHeight) : 0;
                		}
                		videoView.setAspectRatio(actualAspectRatio);

                        if (aspectRatio == -1) {
                            videoView.setAspectRatioMode(1);
                        } else {
                            videoView.setAspectRatioMode(0);
                        }

                		// Stores the raw menu value, not the computed ratio, so initAspectRatio
                		// recomputes auto and pan & scan on the next playback of this content
                		// code.
                		getSharedPreferences(getAspectRatioPrefs(),
                				Context.MODE_PRIVATE).edit().putFloat(
                				media_content_code, aspectRatio).commit();
                		Toast.makeText(
                				getApplicationContext(),
                				String.format(
                						getString(R.string.player_menu_video_size_toast_message),
                						menu_item), Toast.LENGTH_SHORT).show();
					}
				};
			}
		});
		side_menu.add(new SideMenu.SubMenu(getString(R.string.player_menu_audio_streams)) {

			Integer audio_stream_ids[];
			
			@Override
			List getMenuItems() {
				Log.d("player_debug", "player_menu_audio_streams");
				Map<Integer, String> audio_tracks = videoView.getAudioTracks();
				String audio_streams_names[] = audio_tracks.values().toArray(new String[0]);
				audio_stream_ids = audio_tracks.keySet().toArray(new Integer[0]);
				for (int i = 0; i < audio_streams_names.length; i++)
					audio_streams_names[i] = (i+1) + ": " + audio_streams_names[i];
				return Arrays.asList(audio_streams_names);
			}

			@Override
			android.widget.AdapterView.OnItemClickListener getListener() {
				return new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Uses the ids captured by the last getMenuItems call.
						setAudioStream(audio_stream_ids[position]);
						side_menu.hideMenu();
					}
				};
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// Application.dispatchKeyEvent sees every key first; only keys it does not consume reach
		// the activity's own handling.
		if (Application.dispatchKeyEvent(keyEvent)) {
			return true;
		} else {
			return super.dispatchKeyEvent(keyEvent);
		}
	}
		
	/**
	 * Receives the keys requested by handleInfoListener: index 0 goes into slot 0 and index 1 into
	 * slot 1, both stamped with the current key's since. Nothing is installed when the current key
	 * is null, even if a next key was sent.
	 */
	Storage.MovieDRMKeysListener drm_symmetric_key_listener = new Storage.MovieDRMKeysListener() {
		@Override
		public void onReceived (Storage.DRMSymmetricKey [] keys) {
			Log.d(TAG, "got DRM keys of movie");
			Storage.DRMSymmetricKey current_drm_key = keys[0];
			Storage.DRMSymmetricKey next_drm_key = keys[1];

			if (current_drm_key != null) {
				Log.d(TAG, "set current DRM keys of movie");
				Log.d(TAG, " DRM key length " + (current_drm_key.key == null ? 0 : current_drm_key.key.length));
				videoView.setDRMSymmetricKey(0, current_drm_key.since, current_drm_key.key);

				if (next_drm_key != null) {
					Log.d(TAG, "set next DRM keys of movie");
					videoView.setDRMSymmetricKey(1, current_drm_key.since, next_drm_key.key);
				}
			}
		}
	};
	
}
