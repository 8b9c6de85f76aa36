/*
 * Turns a caller-supplied layout into a PIN keypad dialog. The constructor walks the view tree
 * once to wire tagged buttons and to find the title and PIN text views. Character buttons append
 * their own text to the PIN view, and delete drops its last character. Enter copies the shown text
 * into pin_code and dismisses the dialog, so the getter returns only the last confirmed entry. Key
 * events go to Application.dispatchKeyEvent first.
 */
package tv.evtaro.android;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PINDialog extends Dialog
{
	TextView pin_view = null;
	String pin_code = "";
	TextView title_view = null;
	
	public Object content = null;
	
	public PINDialog(Context context, ViewGroup view, String title) {
		super(context);
		
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		tuneViewGroup(view);
    	
    	// Runs after tuneViewGroup because title_view is only known once the traversal has found
    	// it; earlier, setTitle would do nothing.
    	setTitle(title);
    	
    	setContentView(view);
	}
	
	public PINDialog(Context context, ViewGroup view) {
		this(context, view, "");
	}
	
	void tuneViewGroup(ViewGroup v)
	{
    	for(int i = 0; i < v.getChildCount(); i++)
    	{
    		View vi = v.getChildAt(i);
    		String tag = (String) vi.getTag();
    		// Button is checked before TextView because Button extends TextView, so buttons never
    		// reach the title/pin branch.
    		if(vi instanceof ViewGroup) {
    			tuneViewGroup((ViewGroup) vi);
    		}
    		else if(vi instanceof Button) {
    			if(tag.equals("char")) {
    				vi.setOnClickListener(on_text_click);
    			}
    			else if(tag.equals("delete")) {
    				vi.setOnClickListener(on_delete_click);
    			}
    			else if(tag.equals("enter")) {
    				vi.setOnClickListener(on_enter_click);
    			}
    		}
    		else if(vi instanceof TextView) {
    			if(tag.equals("title")) {
    				title_view = (TextView) vi;
    			}
    			else if(tag.equals("pin")) {
    				pin_view = (TextView) vi;
    			}
    		}
    	}
	}
	
	public void setTitle(String title) {
		if(title_view != null)
			title_view.setText(title);
	}
	
	public String getPinСode() {
		return pin_code;
	}
	
	/**
	 * Resets both the stored code and the displayed digits.
	 */
	public void clearPinCode() {
		pin_code = "";
		if(pin_view != null)
			pin_view.setText("");
	}	
	
	View.OnClickListener on_text_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pin_view.setText(pin_view.getText().toString() + ((TextView) v).getText().toString());
		}
	};
	
	View.OnClickListener on_delete_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CharSequence t = pin_view.getText();
			if(t.length() != 0) {
				pin_view.setText(t.subSequence(0, t.length()-1));
			}
		}
	};
	
	View.OnClickListener on_enter_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pin_code = pin_view.getText().toString();
			PINDialog.this.dismiss();
		}
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}	
}
