/*
 * A style entry holding a text color read from a hex "color" attribute.
 */
package tv.evtaro.android;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

class StyleFont implements StyleItem {
	int color = android.R.color.white;

	StyleFont(int color) {
		this.color = color;
	}

	public static StyleFont makeInstance(XmlPullParser xpp) {
		int color = 0x0;
		try {
			// Parsing as long before the cast lets eight-digit ARGB values such as "FF00FF00" fit
			// in an int; on failure color stays 0.
			color = (int) Long.parseLong(xpp.getAttributeValue("", "color"), 16);
		} catch (Exception e) {
			Log.e("StyleFont", "WRONG color code " + e);
		}

		return new StyleFont(color);
	}
}
