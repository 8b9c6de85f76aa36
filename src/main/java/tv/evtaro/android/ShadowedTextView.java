/*
 * A TextView whose shadow colour follows the view's drawable state. The constructor reads a
 * ColorStateList from the ShadowedTextView styleable and the standard shadow offset and radius
 * attributes. Whenever the drawable state changes, setShadow picks the colour for the current
 * state and reapplies the shadow layer. Without the colour list the shadow is left as TextView
 * configured it.
 */
package tv.evtaro.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import tv.evtaro.client.android.R;

public class ShadowedTextView extends TextView {
    private static String TAG = ShadowedTextView.class.getSimpleName();
    private ColorStateList shadow_color_list = null;
    private float
            shadow_dx     = 0f,
            shadow_dy     = 0f,
            shadow_radius = 0f;

    public ShadowedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShadowedTextView, defStyle, 0);
        try {
            shadow_color_list = array.getColorStateList(0);
        }
        finally {
            array.recycle();
        }
        // A second lookup fetches the three platform attributes; indices 0 to 2 follow the order
        // of this array.
        array = context.getTheme().obtainStyledAttributes(attrs,
                new int[]{android.R.attr.shadowDx, android.R.attr.shadowDy, android.R.attr.shadowRadius},
                defStyle, 0);
        try {
            shadow_dx = array.getFloat(0, 0);
            shadow_dy = array.getFloat(1, 0);
            shadow_radius = array.getFloat(2, 0);
        }
        finally {
            array.recycle();
        }

        setShadow();
    }

    private void setShadow(){
        // During TextView's own construction drawableStateChanged already runs while the list is
        // still null, so this guard skips it.
        if (shadow_color_list != null){
            setShadowLayer(shadow_radius, shadow_dx, shadow_dy,
                    shadow_color_list.getColorForState(getDrawableState() , 0));
            invalidate(); // force redraw
        }
    }
    @Override
    protected void drawableStateChanged() {
        // The superclass updates the state first, so getDrawableState returns the new state.
        super.drawableStateChanged();
        setShadow();
    }
}
