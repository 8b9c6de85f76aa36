package tv.evtaro.android.marquee;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import tv.evtaro.client.android.R;

/**
 * A text that scrolls up slowly when it is taller than the view: it rests at the top for
 * MARQUEE_DELAY ms, scrolls to the end at marqueeSpeed, rests there, jumps back to the top and
 * starts again. A text that fits stays still.
 * Attributes (R.styleable.VerticalMarqueeTextView): text, autoStartMarquee (boolean, default true),
 * marqueeSpeed (integer, dp per second, default 20), and the text's look: gravity, textAppearance,
 * textSize, textColor, textStyle (normal|bold|italic flags), typeface (normal|sans|serif|monospace enum),
 * shadowColor, shadowDx, shadowDy, shadowRadius.
 */
public class VerticalMarqueeTextView extends ScrollView {
    private static final int MARQUEE_DELAY = 2000;
    private static final int DEFAULT_SPEED = 20;

    private final TextView textView;
    private final boolean autoStartMarquee;
    private final float speed; // px per second
    private float position;
    private long lastFrame;

    public VerticalMarqueeTextView(Context context) {
        this(context, null);
    }

    public VerticalMarqueeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only shows text: the D-pad focus stays with the screen's lists.
        setFocusable(false);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        textView = new TextView(context);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VerticalMarqueeTextView, defStyle, 0);
        int appearance = a.getResourceId(R.styleable.VerticalMarqueeTextView_textAppearance, 0);
        if (appearance != 0)
            textView.setTextAppearance(appearance);
        if (a.hasValue(R.styleable.VerticalMarqueeTextView_gravity))
            textView.setGravity(a.getInt(R.styleable.VerticalMarqueeTextView_gravity, 0));
        if (a.hasValue(R.styleable.VerticalMarqueeTextView_textSize))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(R.styleable.VerticalMarqueeTextView_textSize, 0));
        ColorStateList color = a.getColorStateList(R.styleable.VerticalMarqueeTextView_textColor);
        if (color != null)
            textView.setTextColor(color);
        if (a.hasValue(R.styleable.VerticalMarqueeTextView_textStyle) || a.hasValue(R.styleable.VerticalMarqueeTextView_typeface)) {
            Typeface family;
            switch (a.getInt(R.styleable.VerticalMarqueeTextView_typeface, 0)) {
                case 1: family = Typeface.SANS_SERIF; break;
                case 2: family = Typeface.SERIF; break;
                case 3: family = Typeface.MONOSPACE; break;
                default: family = textView.getTypeface(); break;
            }
            textView.setTypeface(Typeface.create(family, a.getInt(R.styleable.VerticalMarqueeTextView_textStyle, Typeface.NORMAL)));
        }
        if (a.hasValue(R.styleable.VerticalMarqueeTextView_shadowColor))
            textView.setShadowLayer(a.getFloat(R.styleable.VerticalMarqueeTextView_shadowRadius, 0),
                    a.getFloat(R.styleable.VerticalMarqueeTextView_shadowDx, 0),
                    a.getFloat(R.styleable.VerticalMarqueeTextView_shadowDy, 0),
                    a.getColor(R.styleable.VerticalMarqueeTextView_shadowColor, 0));
        autoStartMarquee = a.getBoolean(R.styleable.VerticalMarqueeTextView_autoStartMarquee, true);
        speed = a.getInt(R.styleable.VerticalMarqueeTextView_marqueeSpeed, DEFAULT_SPEED) * getResources().getDisplayMetrics().density;
        CharSequence text = a.getText(R.styleable.VerticalMarqueeTextView_text);
        a.recycle();
        setText(text);
    }

    /** Shows text (null shows nothing) from its top and starts the marquee anew. */
    public void setText(CharSequence text) {
        textView.setText(text);
        restartMarquee();
    }

    private void restartMarquee() {
        removeCallbacks(marqueeStep);
        removeCallbacks(marqueeRestart);
        scrollTo(0, 0);
        position = 0;
        lastFrame = 0;
        if (autoStartMarquee && isAttachedToWindow())
            postDelayed(marqueeStep, MARQUEE_DELAY);
    }

    private final Runnable marqueeStep = new Runnable() {
        @Override
        public void run() {
            int range = textView.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom());
            // The text fits: nothing to scroll until the text or the size changes.
            if (range <= 0)
                return;
            long now = AnimationUtils.currentAnimationTimeMillis();
            if (lastFrame != 0)
                position += speed * (now - lastFrame) / 1000f;
            lastFrame = now;
            if (position >= range) {
                scrollTo(0, range);
                postDelayed(marqueeRestart, MARQUEE_DELAY);
            } else {
                scrollTo(0, (int) position);
                postOnAnimation(this);
            }
        }
    };

    private final Runnable marqueeRestart = new Runnable() {
        @Override
        public void run() {
            restartMarquee();
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        restartMarquee();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartMarquee();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(marqueeStep);
        removeCallbacks(marqueeRestart);
        super.onDetachedFromWindow();
    }
}
