/*
 * Lists the movies the user can watch and opens each in the matching screen. onCreate shows the
 * title and logo from the intent, then Storage.downloadAvailableMovies fills
 * Storage.availableMovies and calls back to build one row per movie, each tagged with its movie.
 * NVOD rows open NVODSeances with the movie's window and runtime; other rows open MoviePlayer.
 * With an empty list, the launcher menu is searched for the Shop entry and a popup offers to go
 * there.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import tv.evtaro.client.android.R;

public class Movies extends Activity {

	TextView title_view;
	ImageView logo_view;
	LinearLayout movie_list;
	LayoutInflater inflater;
	View progress_layout;

	/**
	 * Reads the movie back from the row's tag set in createItems, so one listener serves every
	 * row.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Storage.Movie movie = (Storage.Movie)view.getTag();
			Intent intent1 = new Intent(Movies.this, MoviePlayer.class);
			intent1.putExtra("media content code", movie.media_content_code);
			intent1.putExtra("title", movie.title);
			intent1.putExtra("genre mask", movie.genre_mask);
			startActivity(intent1);
		}
	};

	View.OnClickListener nvodOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Storage.Movie movie = (Storage.Movie)view.getTag();
			Intent intent = new Intent(Movies.this, NVODSeances.class);
			// NVODSeances takes the content code as an int, so the string code is parsed here.
			intent.putExtra("media content code", Integer.parseInt(movie.media_content_code));
			intent.putExtra("since", movie.since);
			intent.putExtra("till", movie.till);
			intent.putExtra("runtime", movie.runtime);
			intent.putExtra("title", movie.title);
			intent.putExtra("logo url", movie.poster_url);
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movies);

		title_view = (TextView)findViewById(R.id.page_title);
		logo_view = (ImageView)findViewById(R.id.page_logo);

		Intent intent = getIntent();
		title_view.setText(intent.getStringExtra("title"));
		String logo_url = intent.getStringExtra("logo url");
		if (logo_url != null)
			StyleManager.setImage(logo_url, logo_view);
		else
			logo_view.setVisibility(View.VISIBLE);

		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		

		movie_list = (LinearLayout)findViewById(R.id.movie_list);

		progress_layout = findViewById(R.id.loading);
		progress_layout.setVisibility(View.VISIBLE);

		// Rows are built only in the download callback, and the loading view is hidden after them.
		Storage.downloadAvailableMovies(this, new Runnable() {
			@Override
			public void run() {
				createItems();
				progress_layout.setVisibility(View.GONE);
			}
		});
	}

	void createItems() {
		for (Storage.Movie item : Storage.availableMovies) {
			RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.movie_item, movie_list, false);
			TextView textView = (TextView)view.findViewById(R.id.name);
			ImageView image_view = (ImageView)view.findViewById(R.id.poster);
			// Rows with service type 6553695 get the NVOD listener and a visible ticket icon; all
			// others open the player directly.
			if (item.service_type == 6553695) {
				textView.setText(item.title);
				view.setOnClickListener(nvodOnClickListener);
				ImageView icon_view = (ImageView)view.findViewById(R.id.ticket_image);
				icon_view.setVisibility(View.VISIBLE);
			} else {
				textView.setText(item.title);
				view.setOnClickListener(onClickListener);
			}
			StyleManager.setImage(item.poster_url, image_view, ImageView.ScaleType.CENTER_CROP);
			view.setTag(item);
			movie_list.addView(view);
		}
		// Focuses the first row for key navigation; with no rows, the launcher menu is loaded from
		// cache or web, and its errors are ignored.
		View first_item = movie_list.getChildAt(0);
		if (first_item != null) {
			first_item.requestFocus();
		} else {
			Storage.downloadLauncherMenu(new Storage.LauncherMenuListener() {
				@Override
				public void onMenuReceived(List<Storage.LauncherMenuItem> menu_items) {
					for (final Storage.LauncherMenuItem launcher_item : menu_items) {
						// Each menu item whose activity is Shop brings up the popup with that
						// item's logo, title and options.
						if (launcher_item.activity == Shop.class) {
							showNoMoviesAvailable(launcher_item);
						}
					}
				}
				
				@Override
				public void onError(String error) { }
			}, CacheManager.Type.CACHE_OR_WEB);
		}
	}

	private void showNoMoviesAvailable(final Storage.LauncherMenuItem shop_item) {
		PopupMessage.addMessage(this, new Message() {
			{
				body = getString(R.string.movies_no_movies);
				show_instant_ms = System.currentTimeMillis();
			}
			
			@Override
			public String getActionName(Context context) {
				return getString(R.string.movies_go_to_shop);
			}

			@Override
			public void performAction(Activity a) {
				// Closes both the activity passed in by the popup and this list before opening
				// Shop without animation.
				a.finish();
				finish();
				startActivity(new Intent(getBaseContext(), Shop.class)
					.putExtra("logo url", shop_item.logoURL)
					.putExtra("title", shop_item.title)
					.putExtra("options", shop_item.options)
					.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}
}
