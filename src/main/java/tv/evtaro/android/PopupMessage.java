/*
 * Shows queued messages one at a time in a popup activity. Static methods push messages into a
 * shared queue, then either start the activity now or register an alarm intent through AlarmsStore
 * for the message's show time. onCreate and onCancelClick pull the earliest message that is
 * already due, and finish the activity when none is. A second static collection tracks the message
 * on screen, so isNotificationScheduled still sees it after it has left the queue.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tv.evtaro.client.android.R;

public class PopupMessage extends Activity {
	/**
	 * Pending messages, shared by every instance and by the static add methods; the display order
	 * comes from show_instant_ms, not from the order of insertion.
	 */
	private static BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
	/**
	 * Holds the messages currently on screen, so a notification still counts as scheduled after
	 * getNextMessage has taken it from queue.
	 */
	private static Queue<Message> all_displayed_messages = new LinkedBlockingQueue<Message>();
	View panel_layout;
	TextView message_view;
	Button action_button;
	Button hide_button;
	Animation animation;
	private Message displayed_message;
	private Handler handler=new Handler();
    /**
     * Auto-hide task for the shown message, kept so that a manual cancel or onPause can remove it
     * from handler.
     */
    private Runnable hideRunnable;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like the hide button: it advances to the next due message rather than just
		// closing.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			onCancelClick(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Queues the notification and registers the alarm intent for its show time instead of opening
	 * the popup now.
	 */
	public static synchronized void addTvProgramNotification(Activity context,Storage.TvProgram tv_program,Storage.TvChannel tv_channel,TvGuide.TVAlarmKey alarm_key) {
		Log.d("alkor","addTvProgramNotification @ "+tv_program.since);
		String time_str=DateFormat.getTimeFormat(context).format(tv_program.since);
		TvProgramNotification tv_notification=new TvProgramNotification(tv_program, tv_channel, time_str);
		queue.add(tv_notification);
		Intent intent=new Intent(context,PopupMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("program_entity", tv_program);
		long time=tv_notification.show_instant_ms;
		AlarmsStore.addScheduledTask(alarm_key, intent, tv_program.title+" ("+tv_channel.name+")", new Date(time), AlarmsStore.AlarmType.TV_PROGRAM_NOTIFICATION);
	}
	
	public static synchronized void addNVODSeanceNotification(Activity context,Storage.Seance seance,String movie_name,String category_name,NVODSeances.NVODAlarmKey alarm_key) {
		// Here seance.since is in seconds, and the 1000L factor turns it into milliseconds as a
		// long, so 3600 s becomes 3,600,000 ms.
		Log.d("alkor","addNVODSeanceNotification @ "+new Date(seance.since*1000L));
		String time_str=DateFormat.getTimeFormat(context).format(seance.since*1000L);
		NVODSeanceNotification notification=new NVODSeanceNotification(seance, movie_name,category_name, time_str,context);
		queue.add(notification);
		Intent intent=new Intent(context,PopupMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("since", seance.since);
		intent.putExtra("till", seance.till);		
		intent.putExtra("broadcast_schedule_id", seance.broadcastSchedule.id);
		long time=notification.show_instant_ms;
		AlarmsStore.addScheduledTask(alarm_key, intent, movie_name, new Date(time), AlarmsStore.AlarmType.NVOD_SEANCE_NOTIFICATION);		
	}

	/**
	 * Wraps the text in a ReceptionMessage and shows it at once. NEW_TASK lets a non-Activity
	 * context start the popup, and SINGLE_TOP reuses a popup that is already on top.
	 */
	public static synchronized void addMessage(Context context,String text) {
		Log.d("alkor","ReceptionMessage: "+text);
		ReceptionMessage error_message=new ReceptionMessage(text);
		queue.add(error_message);
		Intent intent=new Intent(context,PopupMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static synchronized void addMessage(Context context,Message message) {
		queue.add(message);
		Intent intent=new Intent(context,PopupMessage.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	Log.d("alkor","PopupMessage onCreate");
    	// When nothing is due yet, the activity closes before inflating its layout.
    	Message message=getNextMessage();
    	if (message==null) {
    		finish();
    		return;
    	}
    	Log.d("alkor","message "+message.body);
        setContentView(R.layout.popup_message);
        
        panel_layout=findViewById(R.id.panel_layout);
        message_view=(TextView) findViewById(R.id.message);
        action_button=(Button) findViewById(R.id.action_btn);
        hide_button=(Button)findViewById(R.id.hide_btn);
        animation=AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
        
        showMessage(message);
    }
	void showMessage(Message message) {
		// Takes the previous message out of the on-screen set before recording the new one, so
		// each popup keeps at most one entry there.
		all_displayed_messages.remove(displayed_message);
		displayed_message=message;
		if (displayed_message==null)
			return;
		all_displayed_messages.add(displayed_message);
		String action=message.getActionName(this);
		if (action==null)
			action_button.setVisibility(View.GONE);
		else {
			// The tag carries the message to onActionClick.
			action_button.setTag(message);
			action_button.setVisibility(View.VISIBLE);
	        action_button.setText(action);
		}
        hide_button.setTag(message);

        message_view.setText(Html.fromHtml(message.body));
        // The slide-in animation replays for every message, including those shown after a cancel.
        panel_layout.startAnimation(animation);
        String hide_button_text=message.getHideButtonText();
        // Empty text keeps the layout's default label.
        if (!hide_button_text.isEmpty())
        	hide_button.setText(hide_button_text);
        // A non-zero duration, in milliseconds, hides the message automatically. Its duration
        // action runs only after onCancelClick has shown the next message or finished the
        // activity.
        if (message.getDuration()!=0) {
            hideRunnable=new Runnable() {
				
				@Override
				public void run() {
					onCancelClick(null);
					message.performDurationAction();
					
				}
			};
            handler.postDelayed(hideRunnable, message.getDuration());
        }
	}

    @Override
    protected void onPause() {
    	if (isFinishing())//не отображается но в очереди все еще есть
    		all_displayed_messages.remove(displayed_message);
        // The auto-hide timer is dropped on every pause, so no late callback acts on a paused
        // popup.
        handler.removeCallbacks(hideRunnable);
    	super.onPause();
    }
	
	/**
	 * Cancels the auto-hide timer, lets the message run its cancel side effect, then shows the
	 * next due message or finishes. view may be null because the back key and the timer call this
	 * too.
	 */
	public void onCancelClick(View view) {
		if (hideRunnable!=null) {
			handler.removeCallbacks(hideRunnable);
			hideRunnable=null;
		}
		if (displayed_message!=null)
			displayed_message.performAdditionalCancel();
		
    	Message message=getNextMessage();
    	if (message==null)
    		finish();
    	else showMessage(message);
	}
	
	/**
	 * Runs the message's action without advancing or closing; the message comes from the tag set
	 * in showMessage.
	 */
	public void onActionClick(View view) {
		Message message=(Message) view.getTag();
		message.performAction(this);
	}

	/**
	 * Picks the entry with the smallest show_instant_ms and returns it only if it is due, removing
	 * it from queue. With entries at 500 and 1000 and the clock at 800, it returns 500; the next
	 * call finds 1000 > 800 and returns null. On a tie, the entry seen first wins.
	 */
	Message getNextMessage() {
		Message current_message=null;
		for (Message message:queue) {
			if (current_message==null||message.show_instant_ms<current_message.show_instant_ms)
				current_message=message;
		}
		if (current_message==null||current_message.show_instant_ms>System.currentTimeMillis())
			return null;
		queue.remove(current_message);
		return current_message;
	}
	
	/**
	 * Matches subclasses too, through isAssignableFrom, across both pending and displayed
	 * messages.
	 */
	public static boolean isNotificationScheduled(Class<? extends Message> clazz) {
		for (Message message:queue) {
			if (clazz.isAssignableFrom(message.getClass()))
				return true;
		}
		for (Message message:all_displayed_messages)
			if (clazz.isAssignableFrom(message.getClass()))
				return true;
		return false;
	}
	
	/**
	 * Drops pending entries only; on-screen messages stay, and AlarmsStore is not touched.
	 */
	public static void clearMessages() {
		queue.clear();
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false when no item is visible keeps an empty options menu from appearing.
        return super.onPrepareOptionsMenu(menu)&& menu.hasVisibleItems();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Keys that Application.dispatchKeyEvent consumes never reach onKeyDown, so the back
    	// handling above only sees keys it lets through.
    	if (Application.dispatchKeyEvent(event))
        	return true;
        return super.dispatchKeyEvent(event);
    }

}
