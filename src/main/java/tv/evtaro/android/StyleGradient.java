/*
 * A GradientDrawable built from style XML using two hex colors and an optional orientation; it can
 * serve directly as a background drawable and as a StyleItem.
 */
package tv.evtaro.android;

import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

class StyleGradient extends GradientDrawable implements StyleItem {

	StyleGradient(Orientation orientation, int[] colors) {
		super(orientation, colors);
	}

	public static StyleGradient makeInstance(XmlPullParser xpp) {
		int[] colors = new int[2];
		try {
			colors[0] = (int) Long.parseLong(xpp.getAttributeValue("", "start_color"), 16);
			colors[1] = (int) Long.parseLong(xpp.getAttributeValue("", "end_color"), 16);
		} catch (Exception e) {
			Log.e("StyleGradient", "WRONG color code " + e);
			// A missing or unparseable start or end color rejects the whole gradient.
			return null;
		}

		Orientation orientation = Orientation.TOP_BOTTOM;
		try {
			// Must match an Orientation constant name exactly, such as "LEFT_RIGHT"; otherwise
			// TOP_BOTTOM stays.
			orientation = Orientation.valueOf(xpp.getAttributeValue("", "orientation"));
		} catch (Exception e) {

		}

		return new StyleGradient(orientation, colors);

	}
}
