/*
 * Activity that shows a title taken from the intent with OK and Cancel buttons and finishes with
 * RESULT_OK or RESULT_CANCEL. A non-zero timer extra starts a countdown that appends the remaining
 * seconds to the title each second and cancels when it reaches zero. Key events are offered to
 * Application.dispatchKeyEvent first.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import tv.evtaro.client.android.R;

public class Confirmation extends Activity {
    static final String TAG = "Confirmation";
    static final String KEY_TITLE = "title";
    static final String KEY_TIMER = "timer";
    /**
     * Hides Activity.RESULT_OK (-1), so callers must compare against Confirmation.RESULT_OK.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 0;
    int timer;
    String originalTitle;
    TextView title_view;
    Handler handler = new Handler();
    Runnable titleRunnable = new Runnable() {
        @Override
        public void run() {
            // With timer 3, onCreate shows "(3)", then "(2)" and "(1)" follow at one-second steps,
            // and the third run cancels.
            timer--;
            if (timer != 0) {
                title_view.setText(originalTitle + " (" + timer + ")");
            } else {
                setResult(RESULT_CANCEL);
                finish();
            }
            // Keeps a single pending post; it reposts even after finish, and onDestroy stops it.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation);
        View panel = findViewById(R.id.panel);
        panel.setBackgroundResource(Application.getDrawableByResolution(1));

        title_view = (TextView)findViewById(R.id.title);
        originalTitle = getIntent().getStringExtra(KEY_TITLE);
        title_view.setText(originalTitle);
        Log.d(TAG, originalTitle);
        // The default of 0 means no countdown.
        timer = getIntent().getIntExtra(KEY_TIMER, 0);
        if (timer != 0) {
            title_view.setText(originalTitle + " (" + timer + ")");
            handler.postDelayed(titleRunnable, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(titleRunnable);
    }

    public void onOk(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void onCancel(View view) {
        setResult(RESULT_CANCEL);
        finish();
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu opens only when it has visible items.
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // If Application consumes the event, the activity does not process it.
        return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }
}
