/*
 * Builds a focus-state background from a style element's color and corner_radius attributes, as a
 * rounded-rectangle ShapeDrawable wrapped by getDrawable in a StateListDrawable.
 */
package tv.evtaro.android;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

class StyleSelector implements StyleItem {		
		ShapeDrawable shape;
		
		StyleSelector(ShapeDrawable shape) {
			this.shape = shape;
		}

		public static StyleSelector makeInstance(XmlPullParser xpp) {
			StyleSelector style = null;
			int color;
			float r = 0;
			try {
				// Hex ARGB is parsed as a long and narrowed to int, so all eight digits fit;
				// "FFFF0000" gives 4294901760, which becomes -65536, opaque red. A missing or bad
				// color returns null.
				color = (int) Long.parseLong(xpp.getAttributeValue("", "color"), 16);
			} catch (Exception e) {
				Log.e("StyleSelector", "WRONG color code" + " " + e);
				return style;
			}
			try {
				// A missing or bad radius leaves 0, which gives square corners.
				r = Float.parseFloat(xpp.getAttributeValue("", "corner_radius"));
			} catch(Exception e) {};

	        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null));
	        shape.getPaint().setColor(color);

	        Log.d("alkor", "Color " + color + " radius " + r);
	        style = new StyleSelector(shape);
			return style;
		}

		public StateListDrawable getDrawable() {
			StateListDrawable states = new StateListDrawable();
			// Only the focused state has an entry, so nothing is drawn in any other state.
			states.addState(new int[] {android.R.attr.state_focused}, shape);

	        return states;
		}
	}
