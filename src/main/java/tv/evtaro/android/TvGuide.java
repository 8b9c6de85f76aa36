/*
 * Shows a TV guide as a list with one row per channel, laying out the programs of a three-hour
 * window on a strip weighted by time. The remote moves focus between programs and shifts the
 * window by an hour, and program actions open players, set alarms or schedule recordings. Channels
 * and user settings are downloaded first, then updateEPG fetches programs for since..till into the
 * programs map and invalidates the list so TVGuideAdapter rebinds each row. Scheduled recordings
 * live in the static pvrTasksMap, rebuilt by reloadPVRTasksMap at start, every minute and after
 * each new recording; row layout and the header's records strip both read it. Focus changes feed a
 * delayed runnable that fills the details panel, and each program view's layout listener marks it
 * with recording or alarm icons.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import tv.evtaro.android.AlarmsStore.AlarmType;
import tv.evtaro.android.AlarmsStore.Key;
import tv.evtaro.android.AlarmsStore.ScheduledTask;
import tv.evtaro.android.AlarmsStore.Task;
import tv.evtaro.android.PVRTasksStore.IntersectionException;
import tv.evtaro.android.PVRTasksStore.PVRTask;
import tv.evtaro.android.Storage.TvProgram;
import tv.evtaro.android.marquee.VerticalMarqueeTextView;
import tv.evtaro.client.android.R;

public class TvGuide extends ListActivity {

	public static final String EXTRA_TV_CHANNEL = "tv_channel";
	public static final String EXTRA_FROM_TV_PLAYER = "from_tv_player";
	public static final String ONLY_TVOD = "tvod";

	/**
	 * View id handed for one key event to the program chosen by dispatchKeyEvent, so default focus
	 * navigation lands there; it is reset to NO_ID right after.
	 */
	private static final int FAKE_NEXT_ID = 1;

	private static String TAG = "TvGuide";


	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	static int TV_PROGRAM_ALARM_DIALOG = 100;
	static int ADD_ALARM_CONFIRMATION = 101;



	private View header_layout;
	LinearLayout time_bar_layout;
	View past_view,now_view;
	/**
	 * Window bounds in Unix seconds; initChannelsList sets till to since plus time_span, and hour
	 * shifts move both by 3600 together.
	 */
	int since, till;

	/**
	 * Window length in seconds (three hours), used in header, records strip and scheduling math.
	 */
	int time_span = 3600*3;
	/**
	 * Set to true once the user has shifted the window by an hour.
	 */
	boolean customSince = false;
	boolean fromTVPlayer;

	ImageView channel_logo_view;
	TextView channel_title_view,program_time_view,program_title_view,program_tv_alarm;
	VerticalMarqueeTextView program_info_view;
	private LinearLayout records_panel;

	private TVGuideAdapter adapter;
	/**
	 * Programs per channel media_content_code for the current window; null until the first EPG
	 * download returns, which getView treats as no data.
	 */
	Map<String,List<Storage.TvProgram>> programs;
	String mediaContentCode;
	/**
	 * True from the start of updateEPG until the prefetch of the following hour returns;
	 * left/right hour shifts are ignored meanwhile.
	 */
	boolean isUpdatingEPG = false;
	Handler handler = new Handler();

	/**
	 * Id of the program focused when updateEPG began; updateProgramViews refocuses the matching
	 * view once and clears it. focusedProgramId is the id shown in the details panel, compared to
	 * skip repeated redraws and cleared in onActivityResult to force one.
	 */
	String lastSelectedProgramId = null;
	String focusedProgramId = null;


	public static final String KEY_PROGRAM_ENTITY = "program_entity";

	/**
	 * Key for the AlarmsStore entries made from this guide. Equality and hash depend only on key,
	 * which starts at 1 in each instance, so a fresh TVAlarmKey matches the shared tvAlarmKey.
	 */
	public static class TVAlarmKey implements Key{
		private static final long serialVersionUID = 6134460405001344250L;
		int key = 1;
		@Override
		public boolean equals(Object o) {
			return o instanceof TVAlarmKey && key == ((TVAlarmKey)o).key;
		}
		@Override
		public int hashCode() {
			return key;
		}
	}
	public static TVAlarmKey tvAlarmKey = new TVAlarmKey();
	/**
	 * Static, so it is shared by all instances; reloadPVRTasksMap replaces it in one assignment
	 * rather than mutating it.
	 */
	private static Map<String,TreeSet<PVRTask>> pvrTasksMap = new HashMap<String, TreeSet<PVRTask>>();


	/**
	 * Orders tasks by start time with explicit comparisons instead of subtracting longs and
	 * narrowing to int. A TreeSet treats compare()==0 as a duplicate, so two tasks on one channel
	 * with the same start keep only the first added.
	 */
	private Comparator<PVRTask> pvrTaskComparator = new Comparator<PVRTasksStore.PVRTask>() {
		@Override
		public int compare(PVRTask lhs, PVRTask rhs) {
			return lhs.since < rhs.since ? -1 : (lhs.since == rhs.since ? 0 : 1);
		}
	};


	/**
	 * Binds one channel row. The row's programs LinearLayout holds children in pairs: an even
	 * index is a spacer View weighted by the gap before a program, the next odd index is the
	 * program TextView weighted by its shown duration, both in seconds against a weight sum of
	 * till - since. Pairs are created on demand, reused on recycled rows, and surplus ones hidden.
	 */
	private class TVGuideAdapter extends ArrayAdapter<Storage.TvChannel> {
		LayoutInflater inflater;

		public TVGuideAdapter(Context context) {
			super(context,0);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Fills the pair at layout_index and layout_index + 1. A zero gap hides the spacer so it
		 * takes no room. Program and channel are stored as tags for the click, record and focus
		 * handlers; a null program gets its compound drawables removed.
		 */
		private void updateProgramViews(LinearLayout progrtamsView,int layout_index,long gap_before,long duration,String title,Storage.TvProgram program,Storage.TvChannel channel) {
			View v = progrtamsView.getChildAt(layout_index);
			((LinearLayout.LayoutParams) v.getLayoutParams()).weight = gap_before;
			v.setVisibility(gap_before == 0 ? View.GONE : View.VISIBLE);
			View programView = progrtamsView.getChildAt(layout_index + 1);
			((LinearLayout.LayoutParams) programView.getLayoutParams()).weight = duration;
			programView.setVisibility(View.VISIBLE);
			TextView titleView = ((TextView) programView);
			titleView.setText(title);
			programView.setOnFocusChangeListener(updateSelectedProgramFocusListener);
			programView.setTag(program);
			programView.setTag(R.id.channel, channel);
			// Restores focus after an EPG reload; clearing the id first makes only the first
			// matching view take it.
			if (program != null && program.getId().equals(lastSelectedProgramId)) {
				lastSelectedProgramId = null;
				programView.requestFocus();
			}
			if (program == null) {

					((TextView) programView).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			long t0 = System.nanoTime();
			long CT0 = SystemClock.currentThreadTimeMillis();
			long t_inflate = 0;
			View view = convertView;
			// Inflation and view lookups run only for a new row; recycled rows reuse the
			// ViewHolder kept in their tag.
			if (view == null) {

					long ti = System.nanoTime();
					view = inflater.inflate(R.layout.tv_guide_item, null);

				t_inflate += System.nanoTime()-ti;
				ViewHolder holder = new ViewHolder();
				holder.channel_logo = (ImageView) view.findViewById(R.id.channel_logo);
				holder.channel_name = (TextView) view.findViewById(R.id.channel_name);
				holder.programs_view = (LinearLayout) view.findViewById(R.id.programs);
				holder.tv_is_recorded = view.findViewById(R.id.tv_is_recorded);
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			Storage.TvChannel channel = getItem(position);
			// Cleared first so a recycled row does not keep the previous channel's logo.
			holder.channel_logo.setImageDrawable(null);
			StyleManager.setImage(channel.logo_url, holder.channel_logo);
			holder.channel_name.setText(channel.name);
			Log.d("epg_debug","channel "+channel.name+ " service_flags "+channel.service_flags);
			if ((channel.service_flags & Storage.TvChannel.Service.FLAG_TVoD)!=0){
				holder.tv_is_recorded.setVisibility(View.VISIBLE);
			}else{
				holder.tv_is_recorded.setVisibility(View.INVISIBLE);
			}
			LinearLayout programs_view = (LinearLayout) holder.programs_view;
			// Weights are seconds, so a three-hour window spans 10800 units and a 30-minute
			// program takes 1800 of them.
			programs_view.setWeightSum((float)(till - since));
			List<Storage.TvProgram> programsList = programs == null ? null : programs.get(channel.media_content_code);
			if(programsList == null || programsList.isEmpty()){
				programsList = new ArrayList<TvProgram>();
			}
			// Without EPG data, show scheduled recordings and the gaps between them as placeholder programs
			if(programsList.isEmpty()){
				TreeSet<PVRTask> pvrTasks = pvrTasksMap.get(channel.media_content_code);
				if(pvrTasks != null){
					// Example: window 18:00–21:00 with one recording 19:00–19:30 yields a fake
					// filler 18:00–19:00 of 3600 s, the recording of 1800 s, then a fake tail
					// 19:30–21:00 of 5400 s. Task times are milliseconds and are cut to seconds.
					// If no task overlaps, lastTill stays at since and nothing is added.
					int lastTill = since;
					for(PVRTask pvrTask:pvrTasks){
						int recordSince = (int) (pvrTask.since /1000l);
						int recordTill = (int) (pvrTask.getTill()/1000l);
						if(recordTill > since && recordSince < till){
							if(recordSince > lastTill){
								TvProgram tvProgram = new TvProgram();
								tvProgram.media_content_code = channel.media_content_code;
								tvProgram.since = new Date(lastTill * 1000l);
								tvProgram.duration = recordSince - lastTill;
								tvProgram.title = "";
								tvProgram.isFake = true;
								programsList.add(tvProgram);
							}
							TvProgram tvProgram = new TvProgram();
							tvProgram.media_content_code = channel.media_content_code;
							tvProgram.since = new Date(pvrTask.since);
							tvProgram.duration = recordTill - recordSince;
							tvProgram.title = "";
							// Unlike the filler entries, this one does not set isFake, so
							// startRecord treats a click on it as a real program.
							programsList.add(tvProgram);
							lastTill = recordTill;
						}
					}
					if(lastTill > since && lastTill < till){
						TvProgram tvProgram = new TvProgram();
						tvProgram.media_content_code = channel.media_content_code;
						tvProgram.since = new Date(lastTill * 1000l);
						tvProgram.duration = till - lastTill;
						tvProgram.title = "";
						tvProgram.isFake = true;
						programsList.add(tvProgram);
					}
				}
			}
			// current_timestamp marks where the previous shown program ended, so each spacer is
			// the gap after it and overlapping programs are trimmed at their start.
			long current_timestamp = since;
			int layout_index = 0, layout_size = programs_view.getChildCount();
			for (Storage.TvProgram program : programsList) {
				long program_since = program.since.getTime() / 1000;
				long displayed_duration = program.duration;
				long displayed_since = program_since;
				// Example: with since at 18:00, a 60-minute program starting 17:45 is shown from
				// 18:00 for 2700 s. Programs running past till are cut at till the same way.
				if (displayed_since < current_timestamp) {
					displayed_duration = displayed_since + displayed_duration - current_timestamp;
					displayed_since = current_timestamp;
				}
				if (displayed_since + displayed_duration > till)
					displayed_duration = till - displayed_since;
				// Programs wholly outside the window, or fully covered by earlier ones, are
				// skipped and use no pair.
				if(displayed_since + displayed_duration > since && displayed_since < till) {

					// No free pair left: append a spacer, then inflate with attachToRoot true so
					// the program view lands right after it, keeping the pair order.
					if (layout_index >= layout_size) {
						long ti = System.nanoTime();
						programs_view.addView(new View(getBaseContext()),
								new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) (displayed_since - current_timestamp)));

							inflater.inflate(R.layout.tv_guide_program, programs_view, true);


						t_inflate+=System.nanoTime()-ti;
					}
					updateProgramViews(programs_view, layout_index, displayed_since - current_timestamp, displayed_duration, program.title, program, channel);
					TextView programView = (TextView) programs_view.getChildAt(layout_index + 1);
					// Each rebinding attaches a fresh layout listener; the map keeps the previous
					// one per view so it can be removed, otherwise listeners would pile up on
					// recycled views.
					OnLayoutChangeListener currentOnLayoutChangeListener = viewOnLayoutChangeListeners.get(programView);
					programView.removeOnLayoutChangeListener(currentOnLayoutChangeListener);
					OnLayoutChangeListener onLayoutChangeListener = new ProgramViewOnLayoutChangeListener();
					viewOnLayoutChangeListeners.put(programView, onLayoutChangeListener);
					programView.addOnLayoutChangeListener(onLayoutChangeListener);
					current_timestamp = displayed_since + displayed_duration;
					layout_index += 2;
				}
			}
			// No program falls in the window: one blank slot spans the whole window with a null
			// program and empty text, which startRecord treats as a free slot.
			if(layout_index == 0) {

				if (layout_index >= layout_size) {
					long ti = System.nanoTime();
					programs_view.addView(new View(getBaseContext()),
							new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
						inflater.inflate(R.layout.tv_guide_program, programs_view, true);

					t_inflate+=System.nanoTime()-ti;
				}
				updateProgramViews(programs_view, layout_index, 0, till - since, "", null, channel);
				layout_index += 2;
			}
			// Hide children left over from an earlier, fuller binding of this recycled row.
			for(; layout_index<layout_size; layout_index++) {
				programs_view.getChildAt(layout_index).setVisibility(View.GONE);
			}
			long t1 = System.nanoTime();
			long CT1 = SystemClock.currentThreadTimeMillis();
			// Logs wall time, thread CPU time and inflation time per row, and whether the row was
			// recycled.
			Log.d(TAG,String.format(Locale.ROOT,"getView %.3f sec, %.3f sec(CPU) (inflate %.3f sec), convertView %s null",(t1-t0)/1.0e9,(CT1-CT0)/1.0e3,t_inflate/1.0e9, convertView == null ? "==" : "!="));
			return view;
		}

		class ViewHolder {
			ImageView channel_logo;
			TextView channel_name;
			LinearLayout programs_view;
			View tv_is_recorded;
		}
	}
	/**
	 * Returns "1" whenever an "options" extra is present, otherwise the ONLY_TVOD extra, which may
	 * be null. initChannelsList compares the result with "1" to choose which channels to list.
	 */
	private String getStreamUrl(){
		try {

			String opt=(String)getIntent().getStringExtra("options");
			if (opt!=null){
				return "1";
			}




		}
		catch (Exception e){
			Log.e(TAG,"Can't parse activity options",e);
		}
		return getIntent().getStringExtra(ONLY_TVOD);
	}
	/**
	 * Starts the window at the current hour rounded down, e.g. 14:37:12 gives since 14:00 and till
	 * 17:00. Channel and user-settings downloads are chained so favorites are known before
	 * sorting; the adapter is filled and the first EPG request made only inside that callback,
	 * while the header is drawn at once from the new window.
	 */
	void initChannelsList(){
		Calendar tm = Calendar.getInstance();
		tm.set(Calendar.MILLISECOND,0);
		tm.set(Calendar.SECOND,0);
		tm.set(Calendar.MINUTE,0);
		since = (int) (tm.getTimeInMillis() / 1000);
		till = since + time_span;

		Storage.downloadTvChannels(new Runnable() {
			@Override
			public void run() {
				UserSettings.downloadUserSettings(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "initChannelsList got tv channels");
						adapter.clear();
						List<Storage.TvChannel> channels = Storage.tvChannelsByGroup.get("ALL");
						if(channels != null) {
							final List<String> allFavorites = UserSettings.getFavorites();
							// Favorites first, in favorites order
							Collections.sort(channels,new Comparator<Storage.TvChannel>() {
								@Override
								public int compare(Storage.TvChannel lhs, Storage.TvChannel rhs) {
									// Channels absent from favorites map to Integer.MAX_VALUE and
									// compare equal; Collections.sort is stable, so they keep
									// their original order after all favorites.
									int index1 = allFavorites.indexOf(lhs.media_content_code);
									int index2 = allFavorites.indexOf(rhs.media_content_code);
									return compareIntegers(index1 == -1 ? Integer.MAX_VALUE : index1,index2 == -1 ? Integer.MAX_VALUE : index2);
								}
								private int compareIntegers(int lhs, int rhs) {
									return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
								}
							});
							int index = 0;
							String toncha = getStreamUrl();
							Log.d(TAG, "initChannelsList got tv channels toncha = "+toncha);
							for (Storage.TvChannel ch:channels) {
								// A channel is listed when its flags masked with FLAG_TVoD give 2,
								// or whenever the mode string is not "1"; so unless that value is
								// "1" every channel is shown.
								if((ch.service_flags & Storage.TvChannel.Service.FLAG_TVoD)==2||!"1".equals(toncha)) {
									adapter.add(ch);
									// index counts only listed channels, so it equals the adapter
									// position passed to setSelection to preselect the channel the
									// player was showing.
									if (fromTVPlayer && ch.media_content_code.equals(mediaContentCode)) {
										setSelection(index);
									}
									index++;
								}
							}
							getListView().requestFocus();
							updateEPG();
							// The loading indicator is hidden only when the "ALL" group was found.
							findViewById(R.id.loading).setVisibility(View.GONE);
						}
					}
				},CacheManager.Type.CACHE_OR_WEB);
			}
		});

		updateHeader(header_layout);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tv_guide);
		TextView title_view = (TextView) findViewById(R.id.page_title);
		ImageView logo_view = (ImageView) findViewById(R.id.page_logo);
		Intent intent = getIntent();
		title_view.setText(intent.getStringExtra("title"));
		String logo_url = intent.getStringExtra("logo url");
		// With no logo URL the logo view is still made visible and left without an image.
		if (logo_url != null)
			StyleManager.setImage(logo_url, logo_view);
		else
			logo_view.setVisibility(View.VISIBLE);

		
		fromTVPlayer = intent.getBooleanExtra(EXTRA_FROM_TV_PLAYER,  false);
		// Opened over the player: the background turns transparent, the title and top panels are
		// hidden, and the current channel is kept for preselection.
		if (fromTVPlayer) {
			RelativeLayout mainPanel = (RelativeLayout) findViewById(R.id.main_panel);
			mainPanel.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			findViewById(R.id.title_panel).setVisibility(View.GONE);
			findViewById(R.id.top_panel).setVisibility(View.INVISIBLE);
			mediaContentCode = intent.getStringExtra(EXTRA_TV_CHANNEL);
		}

		header_layout = findViewById(R.id.header_layout);
		records_panel = (LinearLayout) findViewById(R.id.records_panel);
		channel_logo_view = (ImageView) findViewById(R.id.tv_channel_logo);
		channel_title_view = (TextView) findViewById(R.id.tv_channel_title);
		program_time_view = (TextView) findViewById(R.id.tv_program_time);
		program_title_view = (TextView) findViewById(R.id.tv_program_title);
		program_info_view = (VerticalMarqueeTextView) findViewById(R.id.tv_program_info);
		program_tv_alarm = (TextView) findViewById(R.id.tv_alarm);

		time_bar_layout = (LinearLayout) findViewById(R.id.time_bar);
		past_view = findViewById(R.id.past);
		now_view = findViewById(R.id.now);
		findViewById(R.id.tv_program_layout).setVisibility(View.VISIBLE);
		
		// Lets the program views inside each row take focus, not just whole rows.
		getListView().setItemsCanFocus(true);
		// The adapter must exist before initChannelsList, whose callbacks clear and fill it;
		// records_panel is looked up above because reloadPVRTasksMap redraws the header strip.
		adapter = new TVGuideAdapter(this);
		setListAdapter(adapter);
		initChannelsList();
		reloadPVRTasksMap();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Draws the time bar at once and starts the one-minute refresh loop that onPause stops.
		runOnUiThread(update_time_bar_runnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(update_time_bar_runnable);
	}

	/**
	 * Each run also reloads recordings so ended tasks drop out of the map. Removing pending posts
	 * before reposting keeps a single loop when onResume triggers it again.
	 */
	Runnable update_time_bar_runnable = new Runnable() {
		@Override
		public void run() {
			TvGuide.this.updateTimeBar();
			reloadPVRTasksMap();
			handler.removeCallbacks(update_time_bar_runnable);
			handler.postDelayed(update_time_bar_runnable,60*1000);
		}
	};

	/**
	 * Saves the focused program's id for refocusing, then requests programs for since..till. On
	 * arrival it starts a prefetch for the window shifted by an hour, stores the data, invalidates
	 * the list so every row rebinds, and redraws the header. isUpdatingEPG stays true until the
	 * prefetch returns.
	 */
	private void updateEPG() {
		Log.d(TAG,"updateEPG");
		View focus = getCurrentFocus();
		if(focus != null && focus.getTag() instanceof TvProgram) {
			lastSelectedProgramId = ((Storage.TvProgram) focus.getTag()).getId();
		}

		isUpdatingEPG = true;
		Storage.downloadEPG(new Date(since * 1000l), new Date(till * 1000l),null,new Storage.DataListener<Map<String,List<TvProgram>>>(){

			@Override
			public void onReceived(Map<String,List<TvProgram>> data) {
				// Prefetch the next hour so scrolling right is fast
				Storage.downloadEPG(new Date((since+3600) * 1000l), new Date((till+3600)* 1000l),null,new Storage.DataListener<Map<String,List<TvProgram>>>(){

					@Override
					public void onReceived(Map<String,List<TvProgram>> data) {
						isUpdatingEPG = false;
					}
				});
				Log.d(TAG,"updateEPG rpc got program");
				programs = data;
				getListView().invalidateViews();
				updateHeader(header_layout);
			}});
	}

	/**
	 * Program, channel and view of the slot the alarm dialog was opened for, read back in
	 * onActivityResult.
	 */
	Storage.TvChannel alarm_channel;
	Storage.TvProgram alarm_program;
	private View alarm_view;

	/**
	 * For a real program: refuses one that has ended, checks for overlap with existing tasks from
	 * the later of its start and now, then schedules it or starts recording at once and opens the
	 * recording list. A fake filler, or a slot with empty text and no program, opens
	 * AddScheduledRecording instead.
	 */
	private void startRecord(View view){
		if (view != null && view instanceof TextView) {
			boolean showAddScheduledRecording = false;
			TextView programView = (TextView) view;
			Storage.TvChannel channel = (Storage.TvChannel) programView.getTag(R.id.channel);
			Storage.TvProgram tvProgram = null;
			if(programView.getTag() instanceof TvProgram){
				tvProgram = (TvProgram) programView.getTag();
				if(!tvProgram.isFake) {
					long since = tvProgram.since.getTime();
					long till = since + tvProgram.duration * 1000l;
					long now = System.currentTimeMillis();
					if (till <= now) {
						Toast.makeText(this, R.string.pvr_program_in_past_error, Toast.LENGTH_LONG).show();
					} else {
						try {
							if (since > now) {
								// An IntersectionException shows its message and returns before
								// any task is added.
								PVRTasksStore.checkOnIntersection(since, till);
							} else {
								PVRTasksStore.checkOnIntersection(now, till);
							}
						} catch (IntersectionException e) {
							Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
							return;
						}
						if (since > now) {
							PVRTasksStore.addPvrTask(since, till, channel, tvProgram.title);
						} else {
							PVRTasksStore.startRecording(now, till, channel, tvProgram.title);
						}
						reloadPVRTasksMap();
						startActivity(new Intent(TvGuide.this, PVRTasks.class));
					}
				}else{
					showAddScheduledRecording = true;
				}
			} else if(programView.getText().length() == 0){

				showAddScheduledRecording = true;
			}
			// since and till here are the window fields; the locals above exist only in the
			// real-program branch. The proposed span is the window's middle hour: with 10800 s,
			// since + 5400 - 1800 = since + 3600 and till - 5400 + 1800 = till - 3600.
			if(showAddScheduledRecording){
				// Kept for onActivityResult, which receives only the chosen times.
				pvrTvChannel = channel;
				Intent intent = new Intent(TvGuide.this, AddScheduledRecording.class);
				intent.putExtra("since",since + time_span/2 - 1800);
				intent.putExtra("till",till - time_span/2 + 1800);
				startActivityForResult(intent,ADD_ALARM_CONFIRMATION);

			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys consumed by Application.dispatchKeyEvent never reach the guide.
		if (Application.dispatchKeyEvent(event))
			return true;
		Log.d(TAG,"dispatchKeyEvent "+event);
		int key_code = event.getKeyCode();
		// Red closes the guide only when opened from the player, on key-up; green records the
		// focused slot on key-down.
		if(key_code == KeyEvent.KEYCODE_PROG_RED && fromTVPlayer && event.getAction() == KeyEvent.ACTION_UP){
			finish();
			return true;
		}
		if(key_code == KeyEvent.KEYCODE_PROG_GREEN && event.getAction() == KeyEvent.ACTION_DOWN){
			startRecord(getCurrentFocus());
			return true;
		}


		// Up/down between rows: the focused rectangle is mapped into the next visible row and
		// FocusFinder searches from it there, so focus moves to a program near the same horizontal
		// position. If that row is not on screen, getChildAt returns null and default handling
		// applies.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.hasNoModifiers() && (key_code == KeyEvent.KEYCODE_DPAD_DOWN || key_code == KeyEvent.KEYCODE_DPAD_UP) && getListView().hasFocus()){
			int step = key_code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
			View nextFocusRow = getListView().getChildAt((getListView().getSelectedItemPosition()-getListView().getFirstVisiblePosition())+step);
			if(nextFocusRow != null){
				View focusedView = getListView().findFocus();
				Rect focusedRect = new Rect();
				focusedView.getFocusedRect(focusedRect);
				getListView().offsetDescendantRectToMyCoords(focusedView,focusedRect);
				getListView().offsetRectIntoDescendantCoords(nextFocusRow,focusedRect);
				FocusFinder focusFinder = FocusFinder.getInstance();
				View nextFocus = focusFinder.findNextFocusFromRect((ViewGroup) nextFocusRow, focusedRect, key_code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : View.FOCUS_UP);
				if(nextFocus != null){
					// Temporarily point the focused view at the geometrically closest program in the next row
					nextFocus.setId(FAKE_NEXT_ID);
					if(key_code == KeyEvent.KEYCODE_DPAD_DOWN){
						focusedView.setNextFocusDownId(FAKE_NEXT_ID);
					}else{
						focusedView.setNextFocusUpId(FAKE_NEXT_ID);
					}
					// Default dispatch now follows the next-focus id; id and link are reset
					// afterwards so FAKE_NEXT_ID stays on a view only for this event.
					boolean result = super.dispatchKeyEvent(event);
					nextFocus.setId(View.NO_ID);
					if(key_code == KeyEvent.KEYCODE_DPAD_DOWN){
						focusedView.setNextFocusDownId(View.NO_ID);
					}else{
						focusedView.setNextFocusUpId(View.NO_ID);
					}
					return result;
				}
			}
		}

		// Left/right: nextFocus is null when the focused program is the first or last in its row.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.hasNoModifiers() && (key_code == KeyEvent.KEYCODE_DPAD_LEFT || key_code == KeyEvent.KEYCODE_DPAD_RIGHT)){

			View selectedView = getListView().getSelectedView();
			View currentFocus = selectedView == null ? null : selectedView.findFocus();
			FocusFinder focusFinder = FocusFinder.getInstance();
			View nextFocus = currentFocus == null ? null : focusFinder.findNextFocus((ViewGroup) selectedView, currentFocus, key_code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
			// At the row edge: shift the visible time window by one hour
			if(getListView().hasFocus() && nextFocus == null && !isUpdatingEPG){
				customSince = true;
				// Example: a 18:00–21:00 window becomes 17:00–20:00 on left, and updateEPG reloads
				// every row. The event is consumed so focus does not move too; while isUpdatingEPG
				// is set no shift happens, so shifts cannot stack ahead of downloads.
				if(key_code == KeyEvent.KEYCODE_DPAD_LEFT){
					since -= 3600;
					till -= 3600;
					updateEPG();
					return true;
				}else{
					since += 3600;
					till += 3600;
					updateEPG();
					return true;
				}
			}


		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Labels tagged "since+0", "since+1" and so on show the hour marks since, since + 1 h, …, with
	 * "k:mm" giving hours 1–24; the loop ends at the first missing tag. Date, time bar and records
	 * strip follow.
	 */
	private void updateHeader(View header) {
		for (int i = 0; ; i++) {
			String tag = "since+"+i;
			TextView view = (TextView) header.findViewWithTag(tag);
			if (view == null)
				break;
			view.setText(DateFormat.format("k:mm",(since+i*3600)*1000l));
		}
		TextView tv = (TextView)header.findViewById(R.id.date);
		if(tv != null){
			tv.setText(DateFormat.format("EEEE, dd MMMM", since*1000l));
		}
		updateTimeBar();
		updateRecordsInHeader();
	}

	/**
	 * Draws each recording overlapping the window as a block in records_panel, scaled from seconds
	 * to the panel's layout width. Example: width 900, window 10800 s starting 18:00, record
	 * 18:30–19:00: offset 900*1800/10800 = 150 and width 150, giving a 146 px block with a 152 px
	 * left margin. lastTill carries across all channels, so each offset is from the previous block
	 * drawn.
	 */
	private void updateRecordsInHeader() {
		int width = records_panel.getLayoutParams().width;
		records_panel.removeAllViews();
		int paddingLeft = 2;
		int paddingRight = 2;
		int lastTill = since;
		for(Map.Entry<String,TreeSet<PVRTask>> entry:pvrTasksMap.entrySet()){
			TreeSet<PVRTask> pvrTasks = entry.getValue();
			for(PVRTask pvrTask : pvrTasks){
				// These locals shadow the fields; this.since and this.till refer to the window.
				int since = (int) (pvrTask.since/1000l);
				int till = (int) (pvrTask.getTill()/1000l);
				if(till > this.since && since < this.till){
					TextView item_view = (TextView) getLayoutInflater().inflate(R.layout.tv_guide_record_item,null);
					int item_width = width * (till-since)/time_span;
					int item_margin_left = width * (since-lastTill)/time_span;
					lastTill = till;
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(item_width-paddingLeft-paddingRight, ViewGroup.LayoutParams.MATCH_PARENT);
					layoutParams.leftMargin = item_margin_left + paddingLeft;
					layoutParams.rightMargin = paddingRight;
					item_view.setLayoutParams(layoutParams);
					records_panel.addView(item_view);
				}
			}
		}
	}


	/**
	 * pos is the elapsed fraction of the window; e.g. 19:30 in 18:00–21:00 gives 5400/10800 = 0.5
	 * and a past weight of 5000. Before the window starts the bar is hidden.
	 */
	void updateTimeBar() {
		long now = (System.currentTimeMillis()/1000);
		double pos = (now - since)*1.0/(till - since);
		if(pos > 0.0){
			time_bar_layout.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) past_view.getLayoutParams();
			layout_params.weight = (int) (pos*10000);
			past_view.setLayoutParams(layout_params);
		}else{
			time_bar_layout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Without a program, the whole window stands in for its times. A future start opens the alarm
	 * dialog. Otherwise a FLAG_TVoD channel opens MoviePlayer with since and duration as strings
	 * when the "hls vod" preference is set, else TVoDPlayer with since and till seconds as longs;
	 * other channels open TvPlayer on the channel, clearing activities above it.
	 */
	public void onProgramClick(View view) {
		Storage.TvProgram program = view.getTag() instanceof Storage.TvProgram ? (Storage.TvProgram) view.getTag() : null;
		Storage.TvChannel channel = (Storage.TvChannel) view.getTag(R.id.channel);
		String program_title = "";
		long program_since_ms = since*1000l;
		long program_till_ms = till*1000l;
		if (program != null) {
			program_title = program.title;
			program_since_ms = program.since.getTime();
			program_till_ms = program_since_ms + program.duration*1000;
		}
		long now = System.currentTimeMillis();
		if (program_since_ms > now) {
			alarm_program = program;
			alarm_channel = channel;
			alarm_view = view;
			Intent alarm_dialog_intent = new Intent(this, TvProgramAlarmDialog.class);
			alarm_dialog_intent.putExtra("channel_name", channel.name);
			alarm_dialog_intent.putExtra("program_name", program_title);
			alarm_dialog_intent.putExtra("start_time",DateFormat.getTimeFormat(this).format(program_since_ms));
			startActivityForResult(alarm_dialog_intent,TV_PROGRAM_ALARM_DIALOG);
		} else if ((channel.service_flags & Storage.TvChannel.Service.FLAG_TVoD) != 0) {
			boolean ishls = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hls vod", false);
			if (ishls) {
				Intent intent = new Intent(this, MoviePlayer.class);
				intent.putExtra("media content code", channel.media_content_code);
				intent.putExtra("title", channel.name);
				intent.putExtra("since", Long.toString(program_since_ms / 1000));
				intent.putExtra("duration", Long.toString(program_till_ms / 1000 - program_since_ms / 1000));
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, TVoDPlayer.class);
				intent.putExtra("media content code", channel.media_content_code);
				intent.putExtra("title", channel.name);
				intent.putExtra("since", program_since_ms / 1000);
				intent.putExtra("till", program_till_ms / 1000);
				intent.putExtra("program", program_title);
				startActivity(intent);
			}
		}else{
			Intent intent = new Intent(this, TvPlayer.class);
			intent.putExtra("tv channel code", channel.media_content_code);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	Storage.TvChannel pvrTvChannel;

	/**
	 * Alarm dialog: 200 sets an alarm, 201 adds a notification, 202 records through startRecord.
	 * Any result clears the saved program and channel and asks the program view for a new layout,
	 * so its layout listener can refresh the icon.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == TV_PROGRAM_ALARM_DIALOG) {
			if (resultCode == 200)
				TvAlarmStatusView.setAlarm(this, alarm_program, alarm_channel.name, tvAlarmKey);
			if (resultCode == 201) {
				PopupMessage.addTvProgramNotification(this, alarm_program, alarm_channel, tvAlarmKey);
			}
			if (resultCode == 202) {
				startRecord(alarm_view);
			}
			alarm_program = null;
			alarm_channel = null;
			focusedProgramId = null;
			alarm_view.requestLayout();


		}else if(requestCode == ADD_ALARM_CONFIRMATION){
			// From AddScheduledRecording: a future start schedules a task, a start already past
			// but before till starts recording now; a span already over adds nothing, though the
			// list still reloads and opens.
			if(resultCode == Activity.RESULT_FIRST_USER){
				long now = System.currentTimeMillis();
				long from = data.getLongExtra("selected since",0l);
				long till = data.getLongExtra("selected till",0l);
				if(from > now) {
					PVRTasksStore.addPvrTask(from, till, pvrTvChannel, null);
				}else if(from <= now && now < till) {
					PVRTasksStore.startRecording(now, till, pvrTvChannel, null);
				}
				reloadPVRTasksMap();
				startActivity(new Intent(TvGuide.this, PVRTasks.class));
				getListView().invalidateViews();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu opens only when it has at least one visible item.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	/**
	 * Groups tasks that have not ended by channel code into start-ordered sets, swaps the new map
	 * in at once, then redraws the header strip. Rows pick up changes on their next rebind.
	 */
	private void reloadPVRTasksMap() {
		List<PVRTask> pvrTasks = PVRTasksStore.getPVRTasks();
		Map<String,TreeSet<PVRTask>> tmpPvrTasksMap = new HashMap<String, TreeSet<PVRTask>>();
		long now = System.currentTimeMillis();
		for(PVRTask pvrTask : pvrTasks){
			if(pvrTask.getTill() >= now){
				String media_content_code = pvrTask.media_content_code;
				TreeSet<PVRTask> pvrTasksSet = tmpPvrTasksMap.get(media_content_code);
				if(pvrTasksSet == null){
					pvrTasksSet = new TreeSet<PVRTask>(pvrTaskComparator);
					tmpPvrTasksMap.put(media_content_code,pvrTasksSet);
				}
				pvrTasksSet.add(pvrTask);
			}
		}
		pvrTasksMap = tmpPvrTasksMap;
		updateRecordsInHeader();
	}


	/**
	 * Fills the details panel from the focused program view: times as "H:mm - H:mm", title, info,
	 * and channel logo and name copied from the focused row. When focus leaves programs the panel
	 * is cleared once. The alarm line reads the tv_alarm tag set by the layout listener; the
	 * record icon picks the "now" text once the program has started.
	 */
	Runnable updateSelectedProgram = new Runnable() {
		@Override
		public void run() {
			View focusedProgram = getListView().findFocus();
			View focusedChannel =getListView().getFocusedChild();
			TvProgram tvProgram = focusedProgram == null || !(focusedProgram.getTag() instanceof Storage.TvProgram) ? null : (Storage.TvProgram) focusedProgram.getTag();
			if(tvProgram == null){
				if(focusedProgramId != null){
					focusedProgramId = null;
					program_time_view.setText(null);
					program_title_view.setText(null);
					program_info_view.setText(null);
					program_tv_alarm.setVisibility(View.GONE);
					program_tv_alarm.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					program_tv_alarm.setText(null);
					channel_logo_view.setImageDrawable(null);
					channel_title_view.setText(null);
				}
			}else if(focusedProgramId == null || !focusedProgramId.equals(tvProgram.getId())){
				focusedProgramId = tvProgram.getId();
				SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
				String since_till = sdf.format(tvProgram.since) + " - " + sdf.format(new Date(tvProgram.since.getTime() + tvProgram.duration*1000l));
				program_time_view.setText(since_till);
				program_title_view.setText(tvProgram.title);
				program_info_view.setText(tvProgram.info);
				Integer alarm_drawable = (Integer) focusedProgram.getTag(R.id.tv_alarm);
				if(alarm_drawable != null){
					int stringRes = R.string.tv_guide_alarm_notify;
					if(alarm_drawable == R.drawable.alarm_tv_16x16)
						stringRes = R.string.tv_guide_alarm_tv;
					if(alarm_drawable == R.drawable.record_tv_24x16){
						if(tvProgram.since.getTime() <= System.currentTimeMillis())
							stringRes = R.string.tv_guide_record_tv_now;
						else
							stringRes = R.string.tv_guide_record_tv;
					}
					program_tv_alarm.setVisibility(View.VISIBLE);
					program_tv_alarm.setCompoundDrawablesWithIntrinsicBounds(alarm_drawable, 0, 0, 0);
					program_tv_alarm.setCompoundDrawablePadding(10);
					program_tv_alarm.setText(stringRes);
				} else {
					program_tv_alarm.setVisibility(View.GONE);
					program_tv_alarm.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					program_tv_alarm.setText("");
				}
				channel_logo_view.setImageDrawable(((ImageView)focusedChannel.findViewById(R.id.channel_logo)).getDrawable());
				channel_title_view.setText(((TextView)focusedChannel.findViewById(R.id.channel_name)).getText());
			}
		}
	};
	/**
	 * Reposts the panel update 500 ms after each focus change, removing a pending post on this
	 * view first, so fast scrolling updates the panel once focus settles.
	 */
	View.OnFocusChangeListener updateSelectedProgramFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			v.removeCallbacks(updateSelectedProgram);
			v.postDelayed(updateSelectedProgram,500);
		}
	};

	/**
	 * Maps each program view to the listener attached by its latest getView, so it can be detached
	 * on rebind.
	 */
	private Map<View,OnLayoutChangeListener> viewOnLayoutChangeListeners = new HashMap<View, OnLayoutChangeListener>();


	/**
	 * On each layout, marks the program: a recording lying fully inside its span wins with the
	 * record icon; otherwise an alarm matched on channel code, start, duration and title shows the
	 * TV or notify icon by alarm type. Icons are drawn only when the view is wider than 30 px, but
	 * the tv_alarm tag is set either way so the details panel still reports it; with no match both
	 * are cleared.
	 */
	public class ProgramViewOnLayoutChangeListener implements OnLayoutChangeListener{
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			TextView programView = (TextView) v;
			TvProgram program = (TvProgram) programView.getTag();
			if(program != null){
				long programSince = program.since.getTime();
				long programTill = programSince + program.duration * 1000l;
				TreeSet<PVRTask> pvrTasks = pvrTasksMap.get(program.media_content_code);
				if(pvrTasks != null){
					for(PVRTask pvrTask : pvrTasks){
						// Example: a 20:00–21:00 program is marked by a task 20:10–20:50 but not
						// by one 19:50–20:30.
						if(pvrTask.since >= programSince && pvrTask.getTill() <= programTill){
							int drawableID = R.drawable.record_tv_24x16;
							if(programView.getWidth() > 30){
								programView.setCompoundDrawablesWithIntrinsicBounds(drawableID,0,0,0);
								programView.setCompoundDrawablePadding(5);
							}else {
								programView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
							}
							programView.setTag(R.id.tv_alarm,drawableID);
							return;
						}
					}
				}
				List<ScheduledTask> scheduledTaskList = AlarmsStore.getEntitiesList(tvAlarmKey);
				ScheduledTask foundScheduledTask = null;
				if(scheduledTaskList != null){
					for (ScheduledTask scheduledTask : scheduledTaskList) {
						Task task = scheduledTask.getTask();
						TvProgram programEntity = (TvProgram) task.getExtraMap().get(KEY_PROGRAM_ENTITY);
						if(program.media_content_code.equals(programEntity.media_content_code) &&
								program.since.equals(programEntity.since) &&
								program.duration == programEntity.duration &&
								program.title.equals(programEntity.title))
						{
							foundScheduledTask = scheduledTask;
							break;
						}
					}
				}
				if(foundScheduledTask != null){
					AlarmType alarmType = foundScheduledTask.getType();
					int drawableID = R.drawable.alarm_notify_16x16;
					if(alarmType == AlarmType.TV_PROGRAM)
						drawableID = R.drawable.alarm_tv_16x16;
					if(programView.getWidth() > 30) {
						programView.setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0);
						programView.setCompoundDrawablePadding(5);
					}else {
						programView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					}
					programView.setTag(R.id.tv_alarm,drawableID);
				}else{
					programView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					programView.setTag(R.id.tv_alarm,null);
				}
			}

		}
	}
}
