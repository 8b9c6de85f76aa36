/*
 * Message holds a body text and a show instant, and its hook methods do nothing or return null, 0
 * or empty by default.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;

public class Message {
	static public int TIME_OUT	= 5000;

	String body;
	long show_instant_ms;

	public String getActionName(Context context) { return null; }
	public long getDuration() { return 0; }
	public void performDurationAction() { }
	public void performAction(Activity activity) { }
	public String getHideButtonText() { return ""; }
	public void performAdditionalCancel() { }
}
