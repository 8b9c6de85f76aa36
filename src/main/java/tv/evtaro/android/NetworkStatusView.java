/*
 * Shows the network state as an ImageView whose image level tracks connectivity broadcasts. While
 * the view is attached to a window it listens for connectivity changes, and it stops listening on
 * detach. Level 0 is used when a broadcast reports no connectivity, and level 1 otherwise.
 */
package tv.evtaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkStatusView extends ImageView {
	protected static ConnectivityManager connectivityManager;

	public NetworkStatusView(Context context) {
		super(context);
	}

	public NetworkStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the no-connectivity extra defaults to false, so it is shown as
			// connected.
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)){
				setImageLevel(0); // not active
			} else{
				setImageLevel(1); // active(green)
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on attach and unregistered on detach, so each attach is paired with a single
		// unregister. Until the first broadcast arrives, the drawable keeps its initial level.
		this.getContext().registerReceiver(broadcastReceiver,new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	protected void onDetachedFromWindow() {
		this.getContext().unregisterReceiver(broadcastReceiver);
		super.onDetachedFromWindow();
	}
}
