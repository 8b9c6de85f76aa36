/*
 * Activity for typing a search query. Text passed in the SEARCH_TEXT extra is prefilled with the
 * cursor at its end. OK returns the current text under the same SEARCH_TEXT key with RESULT_OK,
 * and cancel returns RESULT_CANCEL with no data. These result codes are 1 and 0, unlike
 * Activity.RESULT_OK (-1), so callers must compare against Search's own constants.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import tv.evtaro.client.android.R;

public class Search extends Activity {
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 0;
    public static final String SEARCH_TEXT = "search text";

    static final String TAG = "Search";
    private EditText editText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search);
        View panel = findViewById(R.id.panel);
        // The panel background comes from Application.getDrawableByResolution for the given index.
        panel.setBackgroundResource(Application.getDrawableByResolution(1));

        editText =  (EditText)findViewById(R.id.search_text);

        Intent intent = getIntent();

        String searchText = intent.getStringExtra(SEARCH_TEXT);
        if (searchText != null) {
            editText.setText(searchText);
            int l = editText.getText().length();
            // Collapsed selection at the end places the cursor after the prefilled text so typing
            // appends to it.
            editText.setSelection(l,l);
        }
    }

    public void onOk(View view) {
        Intent intent = new Intent();
        // Sends the text even when it is empty; the caller decides what an empty query means.
        intent.putExtra(SEARCH_TEXT, editText.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onCancel(View view) {
        setResult(RESULT_CANCEL);
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu (android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Application.dispatchKeyEvent sees each key first; if it consumes the key, the normal
        // dispatch is skipped.
        if (Application.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

}
