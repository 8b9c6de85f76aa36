/*
 * Collects a login and a password and hands them back to the caller as the activity's result.
 * onCreate sets RESULT_CANCELED first, so leaving by back reports a cancel with no data. onOk,
 * which the password field's keyboard action also reaches, replaces that result with RESULT_OK
 * carrying both texts and finishes.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import tv.evtaro.client.android.R;

/**
 * The login and password step of activation: returns RESULT_OK with the extras "login" and
 * "password", RESULT_CANCELED on back.
 */
public class LoginPasswordActivity extends Activity {
	static final String TAG = "LoginPasswordActivity";
	static final String KEY_LOGIN = "login";
	static final String KEY_PASSWORD = "password";

	EditText username_view;
	EditText password_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_password);
		username_view = (EditText)findViewById(R.id.username_field);
		password_view = (EditText)findViewById(R.id.password_field);
		// OK on the password field sends both.
		password_view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action id sent for an Enter key press rather than a keyboard
				// action button.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					onOk(v);
					return true;
				}
				return false;
			}
		});
		setResult(RESULT_CANCELED);
	}

	public void onOk(View view) {
		// The texts are passed as typed, empty ones included.
		setResult(RESULT_OK, new Intent()
				.putExtra(KEY_LOGIN, username_view.getText().toString())
				.putExtra(KEY_PASSWORD, password_view.getText().toString()));
		finish();
	}
}
