/*
 * Displays teletext pages as HTML in a WebView, with a gallery strip of the available page
 * numbers. The page list and each page's content come from static calls on VideoViewPro, and
 * reload_page_list rebuilds the gallery from that list whenever a page lookup fails. Pages are
 * chosen by tapping the gallery or by pressing MENU, which opens a Numpad screen. The number it
 * returns is found in page_list and then shown. If no page list is available, the activity shows a
 * toast and closes.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import tv.evtaro.client.android.R;

public class TeleText extends Activity {
	WebView teletext_view;
	TextView error_view;
	Gallery ttx_page_gallery;
	/**
	 * Page numbers currently offered in the gallery, in the order of its items; each gallery
	 * position indexes this array.
	 */
	int[] page_list;
	/**
	 * Request code that tells onActivityResult the result comes from the Numpad page entry.
	 */
	static final int REQUEST_PAGE_NUMBER = 0x1000;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;

    	// MENU opens the numeric entry instead of an options menu; every other key falls through
    	// to the default handling.
    	if (keyCode == KeyEvent.KEYCODE_MENU)  {
    		String title = getString(R.string.player_enter_teletext_page);
            startActivityForResult(new Intent(this, Numpad.class).putExtra("title", title), REQUEST_PAGE_NUMBER);
    	} else {
    		handled = super.onKeyDown(keyCode, event);
    	}
    	return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("alkor", "Start TTX");
        setContentView(R.layout.teletext);

        teletext_view = (WebView) findViewById(R.id.teletext_view);
        error_view = (TextView) findViewById(R.id.error);

    	ttx_page_gallery = (Gallery)findViewById(R.id.teletext_pages);
    	ttx_page_gallery.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
				if (position >= 0 && position <= page_list.length){
					showPage(page_list[position]);
				} else {
					reload_page_list();
				}
			}
    	});

        // reload_page_list can call finish() and leave page_list null, so the null check guards
        // the first showPage.
        reload_page_list();
        if (page_list != null && page_list.length > 0)
        {
        	showPage(page_list[0]);
        }

        teletext_view.setWebViewClient(new WebViewClient(){

				@Override
				public void onPageFinished(WebView view, String url) {
					// Runs after each page load and stops the WebView from taking focus, so it
					// cannot take key focus away from the other views.
					teletext_view.setFocusable(false);
				}
        });
    }

    void showPage(int page_number)
    {
        String page_content = VideoViewPro.getTeletextPageContent(page_number);
        // A null result means the page is gone, so the user is told and the gallery is rebuilt
        // from a fresh page list.
        if(page_content == null)
        {
            Toast.makeText(this, String.format(getString(R.string.player_ttx_not_found), page_number) , Toast.LENGTH_LONG).show();
            reload_page_list();
        }
        else
        {

        	new String(Base64.encode(page_content.getBytes(), Base64.DEFAULT));

            // The HTML is loaded with no base URL, so the page is rendered only from the string
            // itself.
            teletext_view.loadDataWithBaseURL(null, page_content, "text/html", "utf-8", null);
            teletext_view.setVisibility(View.VISIBLE);
            teletext_view.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String page_number_str;
    	// the page number entry reports success with result code 1
    	if (requestCode == REQUEST_PAGE_NUMBER && resultCode == 1 && data != null){
    		if(data == null) {
    			page_number_str = null;
			} else {
				page_number_str = data.getStringExtra("return");
			}
    		try {
				// A missing or non-numeric entry makes parseInt throw NumberFormatException, which
				// is only logged below.
				int page_number = Integer.parseInt(page_number_str);
				Log.d("alkor", "find teletext page #" + page_number);
				Log.d("alkor", String.format(Locale.ROOT, "page list %d, gallery count %d",page_list.length, ttx_page_gallery.getCount()));
				// Linear search for the entered number; for example, entering "101" with page_list
				// {100, 101} selects gallery item 1 and shows page 101.
				for (int i = 0; i < page_list.length; i++) {
					if (page_list[i] == page_number){
						Log.d("alkor", String.format(Locale.ROOT, "found page #%d at %d", page_number, i));
                        ttx_page_gallery.setSelection(i);
                        showPage(page_number);
                        return;
					}
				}
				Log.d("alkor",String.format(Locale.ROOT, "page #%d is not found", page_number));
				Toast.makeText(this, String.format(getString(R.string.player_ttx_not_found), page_number_str), Toast.LENGTH_SHORT).show();
			} catch (NumberFormatException e) {
				Log.d("alkor", "WRONG teletext number format");
			}
    	}        
    }
	
	void reload_page_list(){
		page_list = VideoViewPro.getTeletextPageList();
        // A null list means teletext is unavailable, so the activity shows a toast and finishes.
        // An empty array just gives an empty gallery.
        if (page_list == null) {
            Toast.makeText(this, R.string.player_teletext_is_not_available, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The gallery shows page numbers as text, index for index with page_list.
            String[] ttx_pages = new String[page_list.length];
            for(int i = 0; i < page_list.length; i++){
                ttx_pages[i] = Integer.toString(page_list[i]);
            }
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	        		R.layout.teletext_item, ttx_pages); 
	
	    	ttx_page_gallery.setAdapter(adapter);
        }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The application-wide key handler sees each event first, and a true result consumes it.
        if (Application.dispatchKeyEvent(event))
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
