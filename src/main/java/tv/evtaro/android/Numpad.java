/*
 * Provides a numeric entry screen that returns the typed text or, in service-password mode, checks
 * it and launches another app. onCreate applies the title, logo, an optional length limit and
 * password masking, and presets a cancel result. Digits come from on-screen buttons through
 * onNumClick and from hardware keys through onKeyDown, and deletions come from onDeleteClick or
 * DEL. onEnterClick decides between returning the text and the password check.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tv.evtaro.client.android.R;

public class Numpad extends Activity{
	public static final int RESULT_CANCEL = 0;
	/**
	 * RESULT_OK here is 1, not Activity.RESULT_OK (-1), so callers must compare against
	 * Numpad.RESULT_OK.
	 */
	public static final int RESULT_OK = 1;

	static final String KEY_TITLE = "title";
	static final String KEY_LOGO_URL = "logo url";
	static final String KEY_MAX_LENGTH = "max length";
	static final String KEY_RETURN = "return";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_CLASS = "class";
	static final String KEY_SERVICE_PASSWORD = "service_password";
	
	static final String KEY_HIDE_PASSWORD = "hide_password";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // вызываем родительский метод
		setContentView(R.layout.numpad);
		
		input_view = (EditText)findViewById(R.id.input);
		title_view = (TextView)findViewById(R.id.title);
		logo_view = (ImageView)findViewById(R.id.logo);
		
		Intent intent = getIntent();
		title_view.setText(intent.getStringExtra(KEY_TITLE));
		String logo_url = intent.getStringExtra(KEY_LOGO_URL);
		
		if(logo_url != null){
			logo_view.setVisibility(View.VISIBLE);
			StyleManager.setImage(logo_url, logo_view);
		}
		
		// A length limit is installed only when a value other than 5 is passed. With 5 or no
		// extra, the input keeps the filters from its layout.
		int max_length = intent.getIntExtra(KEY_MAX_LENGTH, 5);
		
		if(max_length != 5){
			input_view.setFilters(
				new InputFilter[]{
					new InputFilter.LengthFilter(max_length)
				});
		}
		
		boolean hidePassword = intent.getBooleanExtra(KEY_HIDE_PASSWORD, false);

		if (hidePassword){
			// Combining the text class with the password variation shows the entered characters
			// masked.
			input_view.setInputType(
				InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		// Presetting the cancel result means any exit other than a successful Enter, such as Back,
		// reports RESULT_CANCEL (0).
		setResult(RESULT_CANCEL);
	}

	/**
	 * Appends the clicked button's own label to the input, so each digit button's text is the
	 * digit it enters.
	 */
	public void onNumClick(View view){
		// показываем, что нажали
		input_view.setText(input_view.getText().toString()+((TextView)view).getText().toString());
	}
	
	public void onDeleteClick(View view){
		CharSequence chars = input_view.getText();
		// On empty input, delete does nothing. Otherwise it drops the last character.
		if(chars.length() != 0){
			input_view.setText(
				chars.subSequence(0, chars.length() - 1));
		}
	}
	
	public void onEnterClick(View view){
		// сюда добавляю еще сервисный пароль
		String servicePassword =
			getIntent().getStringExtra(KEY_SERVICE_PASSWORD);
		
		// Service-password mode: a matching entry launches the target app, and a wrong one shows a
		// toast. Either way the activity finishes with the preset RESULT_CANCEL, so no text is
		// returned.
		if (servicePassword != null){
			// проверяем, а правильно ли введен сервисный пароль
			String password = input_view.getText().toString();
			
			if (password.equals(servicePassword)){
				startActivityByPackage();
			}
			else{
				Toast.makeText(
					this, R.string.app_folder_service_password_incorrect,
					Toast.LENGTH_LONG).show();
			}
			
			finish();
		}
		else{
			// возвращаем результаты, но использую наш формат
			Intent data = new Intent();
			// The text is returned as typed, including an empty string, under KEY_RETURN.
			data.putExtra(KEY_RETURN, input_view.getText().toString());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void startActivityByPackage(){
		PackageManager manager = getPackageManager();
		String packageName = getIntent().getStringExtra(KEY_PACKAGE);
		Intent i;
		String className = getIntent().getStringExtra(KEY_CLASS);

		// With a class name, an explicit intent targets that component. Otherwise the package's
		// launcher intent is used.
		if(className != null){
			i = new Intent();
			i.setClassName(packageName, className);
		}
		else{
			i = manager.getLaunchIntentForPackage(getIntent().getStringExtra(KEY_PACKAGE));
		}

		if(i == null){
			// getLaunchIntentForPackage returns null when the package has no launchable activity,
			// and then nothing starts.
			return;
		}

		// запускаем приложение в новой задаче
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK starts the target app in its own task rather than on top of this one.
		startActivity(i);
	}
	
	// перехватываем нажатие клавиш
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// при нажатии на DEL - удаляем символ
		if(keyCode == KeyEvent.KEYCODE_DEL){
			CharSequence chars = input_view.getText();
			if(chars.length() > 0){
				input_view.setText(chars.subSequence(0, chars.length() - 1));
			}
			// DEL is always consumed, even on empty input, so the base class never handles it.
			return true;
		}
		
		// определяем номер нажатой кнопки (если это цифра, то вводим, иначе пропускаем)
		int n = -1;
		// The offset from the key's range gives the digit. KEYCODE_5 minus KEYCODE_0 is 5, and the
		// numpad range maps the same way.
		if(keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) n = keyCode-KeyEvent.KEYCODE_0;
		if(keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) n = keyCode-KeyEvent.KEYCODE_NUMPAD_0;
		
		// Only digits are appended. Any other key goes to the default handling.
		if(n >= 0) input_view.setText(input_view.getText().toString()+n);
		else
		return super.onKeyDown(keyCode, event);
		
		return true;
	}
	
	/**
	 * The menu opens only when the base class allows it and at least one item is visible.
	 */
	public boolean onPrepareOptionsMenu (Menu menu){
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	/**
	 * Keys are offered to Application.dispatchKeyEvent first, and a true result there consumes
	 * them.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// disable remote buttons
		return
			Application.dispatchKeyEvent(event) ?
				true :
				super.dispatchKeyEvent(event);
	}

	/**
	 * The view fields are assigned in onCreate, and every handler assumes onCreate has already
	 * run.
	 */
	EditText input_view;
	ImageView logo_view;
	TextView title_view;
}
