/*
 * Shows a broadcast text message as a centred, semi-transparent HTML banner on top of the layout,
 * then hides it after a timeout. While attached, each instance listens for the
 * "tv.evtaro.android.ADVERTISING" broadcast. On a message it removes itself, inflates a fresh
 * instance at the end of its parent, loads the message there and starts that instance's hide
 * timer.
 */
package tv.evtaro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import tv.evtaro.client.android.R;

public class AdvertisingMessage extends WebView {
	private static final String TAG = "AdvertisingMessage";

    /**
     * Display time in seconds, used when the broadcast has no DURATION extra.
     */
    static final int DURATION = 30;

	Handler handler = new Handler();

	Runnable hide_runnable = new Runnable() {
		public void run() {
			setVisibility(View.GONE);
		}
	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "broadcastReceiver new message");
			// Broadcasts without a MESSAGE extra are ignored.
			String message = intent.getStringExtra("MESSAGE");
			if (message != null) {
				int duration = intent.getIntExtra("DURATION", DURATION);

				// перемещаем в конец наш view
				ViewGroup parent = (ViewGroup) getParent();
				// The removed instance is detached, which unregisters its receiver and drops its
				// hide timer; the re-inflated view goes last in the parent, so it draws above its
				// siblings.
				parent.removeView(AdvertisingMessage.this);

				LayoutInflater.from(context).inflate(R.layout.advertising_message, parent, true);
				// The new view registers its own receiver on attach and handles later messages.
				AdvertisingMessage advertisingMessage = (AdvertisingMessage) parent.findViewById(R.id.advertising_message);

				advertisingMessage.setInitialScale(Application.getWebViewInitialScale());
				// A transparent page on a software layer lets only the dark div box cover what is
				// below.
				advertisingMessage.setBackgroundColor(0x00000000);
				advertisingMessage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				// Relative references in the message resolve against the middleware host.
				advertisingMessage.loadDataWithBaseURL("http://" + Storage.middlewareUrl.getHost(), "<style>body{text-align:center;} div{display:inline-block;color:white;background-color:rgba(0,0,0,0.66);padding:10px;}</style><div>" + message + "</div>", "text/html", "utf8", null);
				advertisingMessage.setVisibility(View.VISIBLE);

				advertisingMessage.handler.removeCallbacks(advertisingMessage.hide_runnable);
				// Cancelling first makes each new message restart the timer; DURATION 10 hides the
				// banner 10000 ms after the latest message.
				advertisingMessage.handler.postDelayed(advertisingMessage.hide_runnable, duration*1000);

			}
		}
	};

    public AdvertisingMessage(Context context) {
        super(context);
    }

    public AdvertisingMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvertisingMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getContext().registerReceiver(broadcastReceiver, new IntentFilter("tv.evtaro.android.ADVERTISING"));
	}

	@Override
	protected void onDetachedFromWindow() {
		getContext().unregisterReceiver(broadcastReceiver);
		handler.removeCallbacks(hide_runnable);
		super.onDetachedFromWindow();
	}

}
