/*
 * Lists the broadcast seances of one NVOD media item within a time window and lets the user play a
 * current seance or set an alarm for a future one. onCreate reads the content code, window,
 * runtime and title from the intent. Each onResume hides the lists, shows progress and asks
 * Storage for schedules over a window one day wider on each side. CustomNVODSeancesListener
 * expands each schedule into its seances, keeps those inside the window, and fills a current grid
 * and a future grid, marking rows that already have an alarm in AlarmsStore. A grid click either
 * opens NVODSeanceAlarmDialog, whose result onActivityResult turns into an alarm or notification,
 * shows a toast, or starts the player. The chosen future seance is held in alarm_seance between
 * the click and the result.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tv.evtaro.android.AlarmsStore.AlarmType;
import tv.evtaro.android.AlarmsStore.ScheduledTask;
import tv.evtaro.android.AlarmsStore.Task;
import tv.evtaro.android.Storage.BroadcastSchedule;
import tv.evtaro.android.Storage.NVODSeancesListener;
import tv.evtaro.android.Storage.Seance;
import tv.evtaro.client.android.R;

public class NVODSeances extends Activity {
	
	/**
	 * These extra keys are also used by NVODSeanceNotification and startNVODPlayer when they build
	 * the player intent.
	 */
	static final String KEY_MEDIA_CONTENT_CODE = "media content code";
	static final String KEY_TITLE = "title";
	static final String KEY_RUNTIME = "runtime";
	static final String KEY_SINCE = "since";
	static final String KEY_TILL = "till";
	
	int mediaContentCode;
	/**
	 * since and till are Unix times in seconds. They are compared with currentTimeMillis()/1000
	 * and multiplied by 1000 for formatting.
	 */
	long since;
	long till;
	/**
	 * runtime is the length of each seance in seconds and is added to a seance's start to get its
	 * end.
	 */
	long runtime;
	String title;
	TextView title_view;
	ImageView logo_view;
	TextView current_seances_view;
	TextView future_seances_view;
	TextView no_seances_view;
	GridView current_seances_grid;
	GridView future_seances_grid;
	LayoutInflater inflater;
	/**
	 * Uses the device's default time zone and locale, so seance times appear in local wall-clock
	 * time.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	View progress_layout;
	/**
	 * Set when a future seance is clicked, read in onActivityResult, then cleared to null.
	 */
	Seance alarm_seance;
	/**
	 * Every alarm this screen adds, removes or looks up is stored under this key, so all seances
	 * of one content code share it.
	 */
	NVODAlarmKey nvodAlarmKey;
	
	/**
	 * Request code for the alarm dialog, matched in onActivityResult.
	 */
	static int NVOD_SEANCE_ALARM_DIALOG = 100;

	/**
	 * Alarm key that identifies NVOD alarms by content code alone. equals compares only
	 * mediaContent_code, and hashCode returns that code, so two keys built from the same code hit
	 * the same AlarmsStore entry.
	 */
	public static class NVODAlarmKey implements AlarmsStore.Key{
		private static final long serialVersionUID = 3828170976315821987L;
		
		int mediaContent_code;

		public NVODAlarmKey(int mediaContent_code){
			this.mediaContent_code = mediaContent_code;
		}

		@Override
		public boolean equals(Object another) {
			return another instanceof NVODAlarmKey
				&& this.mediaContent_code == ((NVODAlarmKey)another).mediaContent_code;
		}

		@Override
		public int hashCode() {
			return mediaContent_code;
		}
	}

    // вызывается при создании Activity с передачей ему последнего сохраненного состояния (если оно было)
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // вызываем родительский метод
        setContentView(R.layout.nvod_seances); // отображаем в этом Activity данное представление
		
		Intent intent = getIntent();
		// Defaults to 0 when the extra is missing. A key built from 0 still groups alarms, but
		// under code 0.
		mediaContentCode = intent.getIntExtra(KEY_MEDIA_CONTENT_CODE, 0);
		nvodAlarmKey = new NVODAlarmKey(mediaContentCode);
		since = intent.getLongExtra(KEY_SINCE, 0);
		till = intent.getLongExtra(KEY_TILL, 0);
		// runtime is read as an int extra and widened to long.
		runtime = intent.getIntExtra(KEY_RUNTIME, 0);
		title = intent.getStringExtra(KEY_TITLE);

		title_view = (TextView)findViewById(R.id.page_title);
		logo_view = (ImageView)findViewById(R.id.page_logo);
		title_view.setText(title);
		
        String logo_url = intent.getStringExtra("logo url");
        
        // With a logo URL, the logo loads and the ticket image is shown. Without one, the logo
        // view is removed from the layout.
        if(logo_url != null){
        	StyleManager.setImage(logo_url, logo_view);
        	findViewById(R.id.ticket_image).setVisibility(View.VISIBLE);
        }
        else{
        	logo_view.setVisibility(View.GONE);
        }
        
        inflater = (LayoutInflater)this.getSystemService(
    		Context.LAYOUT_INFLATER_SERVICE);
        
        current_seances_view = (TextView)findViewById(R.id.current_seances_label);
        current_seances_grid = (GridView)findViewById(R.id.current_seances_grid);
        // Both grids share the same listener class, because the click logic depends only on the
        // clicked seance's times, not on which grid it came from.
        current_seances_grid.setOnItemClickListener(new GridItemClickListener());
        future_seances_view = (TextView)findViewById(R.id.future_seances_label);
        future_seances_grid = (GridView)findViewById(R.id.future_seances_grid);
        future_seances_grid.setOnItemClickListener(new GridItemClickListener());
        no_seances_view = (TextView)findViewById(R.id.no_seances_label);
        progress_layout = findViewById(R.id.progress);
    }

    class GridItemClickListener
    implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(
    		AdapterView<?> parent,
			View view,
			int position,
			long id)
		{
			// сбрасываем оба флага
			AlarmsStore.removeScheduledTasks(nvodAlarmKey);

			// проверка на будущий сеанс
			Seance seance = (Seance)parent.getItemAtPosition(position);

			// The label is computed before the time check because the finished-seance toast and
			// the player both use it.
			String seanceName = getSeanceName(seance);
			
			long now = System.currentTimeMillis() / 1000;
			
			// Three cases follow. With now = 1000, a seance with since = 1200 opens the alarm
			// dialog, one with till = 900 shows a toast, and one with since 800 and till 1100
			// plays. A seance whose since equals now counts as current.
			if (seance.since > now){
				// если в эту точку пришли, то это сеанс через некоторое
				// время, вызываем диалог не запланирован ли уже на
				// этот сеанс переход
				alarm_seance = seance;
				Intent alarm_dialog_intent =
					new Intent(NVODSeances.this, NVODSeanceAlarmDialog.class);
				alarm_dialog_intent.putExtra(
					NVODSeanceAlarmDialog.MOVIE_NAME, title);
				alarm_dialog_intent.putExtra(
					NVODSeanceAlarmDialog.SEANCE_NAME,
					getSeanceStartName(seance.since));
				
				// The user's choice comes back through onActivityResult with this request code.
				startActivityForResult(
					alarm_dialog_intent, NVOD_SEANCE_ALARM_DIALOG);
			}
			else
			// если сеанс закончился
			if (seance.till < now){
				Toast.makeText(
					NVODSeances.this,
					String.format(
						NVODSeances.this.getString(
							R.string.nvod_seances_error_already_finished),
						seanceName),
					Toast.LENGTH_SHORT).show();
			}
			// если это текущий сеанс
			else{
				startNVODPlayer(seance, seanceName);
			}
		}
    }

    class CustomNVODSeancesListener
    implements NVODSeancesListener{
		int row;

		@Override
		public void onReceived(List<BroadcastSchedule> broadcastSchedules) {
			List<Seance> currentSeances = new ArrayList<Seance>();
			List<Seance> futureSeances = new ArrayList<Seance>();
			long currentTime = System.currentTimeMillis() / 1000;
			
			for(BroadcastSchedule broadcastSchedule: broadcastSchedules){
				for(int j = 0; j < broadcastSchedule.shows; j++){
					// Seance j starts j cycles after the schedule's start, for j from 0 to
					// shows-1. For example, since 36000, cycle 7200, shows 3 and runtime 5400 give
					// 36000–41400, 43200–48600 and 50400–55800.
					long seanceSince = broadcastSchedule.since + j * broadcastSchedule.cycle;
					// A seance is kept only if both its start and its end fall inside the
					// activity's [since, till] window. Seances cut by either edge are dropped,
					// which is why onResume may fetch a wider range.
					long seanceTill = seanceSince + runtime;
					
					// попадает ли сеанс во временной интервал
					if (seanceSince >= since && seanceTill <= till){
						// если время текущее
						if (seanceSince <= currentTime && currentTime <= seanceTill){
							// A seance counts as current when now lies within [since, till], with
							// both ends included.
							Seance seance = new Seance();
							seance.since = seanceSince;
							seance.till = seanceTill;
							seance.broadcastSchedule = broadcastSchedule;
							currentSeances.add(seance);
						}
						else
						if (seanceSince > currentTime){
							// Future means the start is strictly after now. Seances that already
							// ended match neither branch and are not listed.
							Seance seance = new Seance();
							seance.since = seanceSince;
							seance.till = seanceTill;
							seance.broadcastSchedule = broadcastSchedule;
							futureSeances.add(seance);
						}
					}
				}
			}

			// Progress is hidden only once data arrives, after onResume showed it.
			progress_layout.setVisibility(View.GONE);

			row = 0;
			// если есть сеансы хотя бы один из текущих или будущих
			if (currentSeances.isEmpty() && futureSeances.isEmpty()){
				no_seances_view.setVisibility(View.VISIBLE);
			}
			else{
				boolean currentSeancesRequestFocus = !currentSeances.isEmpty();
				
				addSeancesList(
					currentSeances,
					current_seances_view,
					current_seances_grid,
					currentSeancesRequestFocus);

				// второй раз вызывать focus уже не надо, поэтому передаем
				// "инверное значение", так как если первый список пустой то
				// если второй не будет пустой то ему необходимо подключить
				// фокус
				addSeancesList(
					futureSeances,
					future_seances_view,
					future_seances_grid,
					!currentSeancesRequestFocus);
			}
		}

		private void addSeancesList(
			List<Seance> seances,
			TextView textView,
			GridView gridView,
			boolean requestFocus)
		{
			// An empty list leaves its label and grid hidden, as onResume left them, so an empty
			// section does not appear.
			if (!seances.isEmpty()){
				Collections.sort(seances, new Comparator<Seance>() {
					@Override
					public int compare(Seance a, Seance b) {
						// Sorts by start time in ascending order, using explicit comparisons
						// instead of subtracting two long values into an int.
						return a.since > b.since ? 1 : a.since < b.since ? -1 : 0;
					}
				});
				ArrayAdapter<Seance> arrayAdapter = new ArrayAdapter<Seance>(
					NVODSeances.this,
					R.layout.nvod_seance_item,
					R.id.seance_item,
					seances){
					// перегружаем, возвращаем свой шаблон
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// Reuses a recycled row view when the grid provides one and inflates a new
						// one only when convertView is null.
						View ret_view = convertView;
						Seance seance = getItem(position);
						
						if (ret_view == null){
							ret_view = inflater.inflate(
								R.layout.nvod_seance_item, parent, false);
						}
						
						TextView text = (TextView)ret_view.findViewById(
							R.id.seance_item);
						text.setText(getSeanceName(seance));
						ScheduledTask scheduledTask = null;
						// For each row, scans this content's scheduled tasks for one whose stored
						// since, till and broadcast schedule id all match the seance. Those extras
						// are read as Long, the type the alarm was stored with.
						List<ScheduledTask> scheduledTaskList =
							AlarmsStore.getEntitiesList(nvodAlarmKey);
						if (scheduledTaskList != null){
							for (ScheduledTask st: scheduledTaskList){
								Task task = st.getTask();
								Long since =
									(Long)task.getExtraMap().get(KEY_SINCE);
								Long till =
									(Long)task.getExtraMap().get(KEY_TILL);
								Long broadcastScheduleId =
									(Long)task.getExtraMap().get("broadcast_schedule_id");
								
								if (since.longValue() == seance.since
									&& till.longValue() == seance.till
									&& broadcastScheduleId.longValue() == seance.broadcastSchedule.id)
								{
									scheduledTask = st;

									break;
								}
							}
						}
						ImageView image = (ImageView)ret_view.findViewById(R.id.alarm_image);

						// A matched NVOD_SEANCE alarm shows the switch icon, and any other alarm
						// type shows the notify icon. INVISIBLE rather than GONE keeps rows
						// aligned whether or not they have an icon.
						if (scheduledTask != null){
							AlarmType alarmType = scheduledTask.getType();
							if (alarmType == AlarmType.NVOD_SEANCE){
								image.setImageResource(R.drawable.alarm_vod_16x16);
							}
							else{
								image.setImageResource(R.drawable.alarm_notify_16x16);
							}
							image.setVisibility(View.VISIBLE);
						}
						else{
							image.setVisibility(View.INVISIBLE);
						}
						
						return ret_view;
					}
				};
				
				textView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.VISIBLE);
				gridView.setAdapter(arrayAdapter);
				if (requestFocus){
					// Only one of the two calls asks for focus, so the remote starts on the
					// current list when it has items, otherwise on the future list.
					gridView.requestFocus();
				}

			}
		}
	}

	// отменяем предыдущий показ сеансов, чтобы он случайно не сделал
	// текущий показ некорретным
	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume, including the return from the alarm dialog, resets the screen to its
		// loading state, so the lists and alarm icons are rebuilt from fresh data.
		current_seances_view.setVisibility(View.GONE);
		current_seances_grid.setVisibility(View.GONE);
		future_seances_view.setVisibility(View.GONE);
		future_seances_grid.setVisibility(View.GONE);
		no_seances_view.setVisibility(View.GONE);
		progress_layout.setVisibility(View.VISIBLE);
		
		// просим все списки сеансов за сутки до и после указанного времени
		// (а фильтровать будем уже у себя)
		long broadcastScheduleSince = since - 24*3600;
		// The range is widened by 86400 s on each side. For example, since = 100000 and till =
		// 120000 request 13600 to 206400, and the listener filters back to the exact window.
		long broadcastScheduleTill = till + 24*3600;

		// A new listener is created on each request, and its onReceived fills the grids.
		Storage.getNVODSeances(mediaContentCode,
			broadcastScheduleSince, broadcastScheduleTill,
			new CustomNVODSeancesListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == NVOD_SEANCE_ALARM_DIALOG){
			// alarm_seance was set by the click that opened the dialog. Both actions name the
			// seance by its start time only, such as 10:00.
			String seanceName =
				getSeanceStartName(alarm_seance.since);
			// переключиться на указанный сеанс
			if (resultCode == NVODSeanceAlarmDialog.RESULT_SWITCH){
				// Switch: schedules an automatic jump to this seance under the shared alarm key.
				TvAlarmStatusView.setNVODAlarm(
					this, alarm_seance, title, seanceName, nvodAlarmKey);
			}
			// сделать оповещение
			if (resultCode == NVODSeanceAlarmDialog.RESULT_NOTIFY){
				// Notify: adds a popup reminder instead. A cancel result adds nothing, and the
				// earlier click has already removed old tasks.
				PopupMessage.addNVODSeanceNotification(
					this, alarm_seance, title, seanceName, nvodAlarmKey);
			}

			// Cleared so a later result cannot reuse a stale seance. The following onResume
			// redraws the grids with the new alarm icon.
			alarm_seance = null;
		}
	}

	// отменить показ меню с настройками по закрытию диалога выбора сеанса
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	/**
	 * Starts the player for a seance already in progress, passing the content code as a String
	 * along with the title, the seance bounds, its label and the schedule id.
	 */
	private void startNVODPlayer(Seance seance, String seanceName){
		Intent intent = new Intent(this, NVODPlayer.class);
		intent.putExtra(
			NVODSeances.KEY_MEDIA_CONTENT_CODE,
			String.valueOf(seance.broadcastSchedule.media_content_code));
		 // передаем информацию: код видео, название, время начала и окончания
		 // выбранного сеанса
		intent.putExtra(NVODSeances.KEY_TITLE, title);
		intent.putExtra(NVODSeances.KEY_SINCE, seance.since);
		intent.putExtra(NVODSeances.KEY_TILL, seance.till);
		intent.putExtra(NVODSeanceAlarmDialog.SEANCE_NAME, seanceName);
		intent.putExtra(
			"broadcast_schedule_id", seance.broadcastSchedule.id);
		startActivity(intent);
	}

	private String getSeanceName(Seance seance){
		// Seconds are scaled to milliseconds for Date. A seance at 36000 s with runtime 5400
		// formats as a start–end pair such as 10:00-11:30 in UTC.
		return sdf.format(new Date(seance.since * 1000))
			+ "-"
			+ sdf.format(new Date(seance.till * 1000));
	}
	
	private String getSeanceStartName(long since){
		return sdf.format(new Date(since * 1000));
	}

	/**
	 * Application.dispatchKeyEvent gets each key first, and returning true there consumes the key
	 * before normal activity handling.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// disable remote buttons
		return
			Application.dispatchKeyEvent(event) ?
				true :
				super.dispatchKeyEvent(event);
	}
}
