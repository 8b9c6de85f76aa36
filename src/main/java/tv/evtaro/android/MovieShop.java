/*
 * Shows a store item's details and drives its purchase and playback. onCreate takes the item from
 * Store.Catalog.selected_item and the service type, media code and runtime from the launching
 * intent, and fills the header at once. It then downloads the movie details asynchronously and,
 * for NVOD, fetches broadcast schedules to list the seances ahead. The buy button does nothing
 * until details arrive; onBuyClick asks Storage whether the movie is owned, then chains
 * confirmation, financial-password and purchase steps through startActivityForResult, with
 * onActivityResult sending each request code on to the next step. since and till carry a window
 * from a purchase or ownership check to the NVOD seance screen.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tv.evtaro.client.android.R;

public class MovieShop extends Activity {

	private static final String TAG = "MovieShop";

	/**
	 * Intent extra keys read in onCreate; each holds an int, and a missing one reads as 0.
	 */
	public static final String MEDIA_CONTENT_CODE = "media_content_code"; //int
	public static final String SERVICE_TYPE		  = "service_type";		  //int
	public static final String RUNTIME			  = "runtime";			  //int

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to continue the
	 * buy flow.
	 */
	static final int BUY_CONFIRMATION = 100;
	static final int GET_FINANCIAL_PASSWORD = 101;
	static final int PLAY_AFTER_BUY_CONFIRMATION = 102;
	static final int PLAY_MOVIE = 103;

	Store.Item item;

	TextView title_view;
	TextView price_view;
	TextView summary_view;
	View progress_bar;
	ImageView poster_view;
	TextView director_view;
	TextView writer_view;
	TextView star_view;
	TextView storyline_view;
	LinearLayout rating_layout;
	TextView rating_view;
	TextView seances_label_view;
	TextView seances_view;
	/**
	 * Set only when the details download returns non-null; onBuyClick and onTrailerClick return
	 * early while it is null.
	 */
	Store.MovieDetails details;

	Storage.BuyListener buy_listener;

	int service_type;

	/**
	 * Boxed so they can be cleared to null; set from a successful buy or an ownership check and
	 * forwarded to NVODSeances when the play prompt is accepted.
	 */
	Long since;
	Long till;

	/**
	 * Content length from the RUNTIME extra; added to each seance start to get its end, and passed
	 * on to NVODSeances.
	 */
	int runtime;

	/**
	 * Built once in onCreate and reused each time the matching step is launched.
	 */
	Intent buy_confirmation_intent;
	Intent get_financial_password_intent;
	Intent play_after_buy_confirmation_intent;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_shop);

		// The item arrives through a static field, not the intent; without it nothing can be
		// shown, so the activity closes before touching any views.
		item = Store.Catalog.selected_item;
		if (item == null) {
			Log.e(TAG, "Selected item @ store's catalog is NULL");
			finish();
			return;
		}

		progress_bar = findViewById(R.id.progress);
		title_view	 = (TextView)findViewById(R.id.page_title);
		price_view	 = (TextView)findViewById(R.id.price);
		poster_view	 = (ImageView)findViewById(R.id.poster);
		summary_view = (TextView)findViewById(R.id.summary);
		director_view = (TextView)findViewById(R.id.director);
		writer_view = (TextView)findViewById(R.id.writer);
		star_view = (TextView)findViewById(R.id.star);
		storyline_view = (TextView)findViewById(R.id.storyline);
		rating_layout = (LinearLayout) findViewById(R.id.rating_layout);
		rating_view = (TextView) findViewById(R.id.rating);
		seances_label_view = (TextView) findViewById(R.id.seances_label);
		seances_view = (TextView) findViewById(R.id.seances);

		// Drives most of the branching below: 6553695 is handled as NVOD, and 6553617 with a zero
		// price is played rather than sold.
		service_type = getIntent().getIntExtra(SERVICE_TYPE, 0);

		if (item.name != null)
			title_view.setText(item.name);
		String price;
		// Example: with service type 6553617 and price 0 the label shows the free-price string;
		// otherwise getFullPrice is used, and a null result hides the label while it keeps its
		// space.
		if (service_type == 6553617
				&& item.price == 0)
			price = getString(R.string.price_free);
		else
			price = item.getFullPrice();
		if (price == null)
			price_view.setVisibility(View.INVISIBLE);
		else
			price_view.setText(price);
		if (item.iconUrl != null)
			StyleManager.setImage(item.iconUrl, poster_view);

		// Same condition as the price label, so a free item's button reads play and onBuyClick
		// takes the matching path.
		if (service_type == 6553617
				&& item.price == 0) {
			((Button)findViewById(R.id.buy)).setText(R.string.button_play);
		}

		// NVOD
		if (service_type == 6553695) {
			buy_confirmation_intent = new Intent(this, Confirmation.class).putExtra("title", getString(R.string.nvod_shop_confirm_title));
		} else {
			buy_confirmation_intent = new Intent(this, Confirmation.class).putExtra("title", getString(R.string.dialog_please_confirm));
		}
		get_financial_password_intent = new Intent(this, Numpad.class).putExtra("title", getString(R.string.launcher_settings_enter_financial_password));
		play_after_buy_confirmation_intent = new Intent(this, Confirmation.class).putExtra("title", getString(R.string.movie_shop_play_after_buy));

		final int mediaContentCode = getIntent().getIntExtra(MEDIA_CONTENT_CODE, 0);

		runtime = getIntent().getIntExtra(RUNTIME, 0);

		// Used by both the confirmation path and the password path; on success it waits one
		// second, stores the returned window for onActivityResult, then asks whether to play.
		buy_listener = new Storage.BuyListener() {
			@Override
			public void onSuccess(String buy_url, final Long since, final Long till) {
				Log.d(TAG, "BuyListener onSuccess");
				price_view.postDelayed(new Runnable() {
					@Override
					public void run() {
						MovieShop.this.since = since;
						MovieShop.this.till = till;
						startActivityForResult(play_after_buy_confirmation_intent, PLAY_AFTER_BUY_CONFIRMATION);
					}
				}, 1000);
			}

			@Override
			public void onError(String buy_url, String error_description, int error_code) {
				Toast.makeText(MovieShop.this, error_description, Toast.LENGTH_SHORT).show();
			}
		};

		// The trailer button stays hidden and the spinner shows until details arrive; a null
		// result leaves the spinner visible and the trailer hidden.
		findViewById(R.id.trailer).setVisibility(View.INVISIBLE);
		progress_bar.setVisibility(View.VISIBLE);
		Store.MovieDetails.download(this, item.url, new Store.MovieDetails.Listener() {
			@Override
			public void onReceived(String url, Store.MovieDetails movie_details) {
				if (movie_details != null) {
					details = movie_details;
					if (details.title != null)
						title_view.setText(details.title);
					if (details.summary != null)
						summary_view.setText(details.summary);
					if (details.director != null)
						director_view.setText(details.director);
					if (details.writer != null)
						writer_view.setText(details.writer);
					if (details.star != null)
						star_view.setText(details.star);
					if (details.storyline != null)
						storyline_view.setText(details.storyline);
					// Applied on every successful download; setRating marks one child of
					// rating_layout per whole point.
					setRating(details.rating);
					findViewById(R.id.storyline).setSelected(true);
					findViewById(R.id.back_btn).requestFocus();
					if (details.trailer_url != null)
						findViewById(R.id.trailer).setVisibility(View.VISIBLE);
					progress_bar.setVisibility(View.GONE);
				}
			}
		});

		// For NVOD the display window runs from now to 24 hours ahead, in seconds, while schedules
		// are requested from a day before to a day after it. Example: now T gives a window of T to
		// T+86400 and a query of T-86400 to T+172800.
		if (service_type == 6553695) {
			long since = System.currentTimeMillis() / 1000;
			long till = since + 24 * 3600;
			long broadcast_schedule_since = since - 24 * 3600;
			long broadcast_schedule_till = till + 24 * 3600;
			seances_label_view.setVisibility(View.VISIBLE);
			Storage.getNVODSeances(mediaContentCode, broadcast_schedule_since, broadcast_schedule_till
					, new Storage.NVODSeancesListener() {
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
						@Override
						public void onReceived(List<Storage.BroadcastSchedule> broadcastSchedules) {
							// Each entry is {first start, last start, cycle} for one schedule,
							// counting only showings that start at or after since and end by till.
							List<Long[]> seancesList = new ArrayList<>();
							for (Storage.BroadcastSchedule broadcastSchedule : broadcastSchedules) {
								long seance_since = broadcastSchedule.since;
								long seance_till;
								long min_since = 0;
								long max_since = 0;
								// Steps through the schedule's shows showings, cycle apart;
								// example: start 1000, cycle 3600 and runtime 5400 give showings
								// at 1000, 4600 and 8200, and each is kept only if start+5400
								// still ends by till.
								for (int i = 0; i < broadcastSchedule.shows; i++, seance_since += broadcastSchedule.cycle) {
									seance_till = seance_since + runtime;
									if (seance_since < since || seance_till > till)
										continue;
									// Zero marks that no showing has been kept yet; with starts
									// rising each step, the first kept start is the earliest one.
									if (min_since == 0)
										min_since = seance_since;
									if (seance_since > max_since)
										max_since = seance_since;
								}
								// A schedule with no showing inside the window adds no line.
								if (min_since != 0 && max_since != 0) {
									Long[] seances = {min_since, max_since, broadcastSchedule.cycle};
									seancesList.add(seances);
								}
							}
							seances_view.setVisibility(View.VISIBLE);
							StringBuilder seances_text = new StringBuilder();
							// Sorted by first start, so lines from different schedules appear in
							// time order.
							Collections.sort(seancesList, new Comparator<Long[]>() {
								@Override
								public int compare(Long[] lhs, Long[] rhs) {
									return  lhs[0].compareTo(rhs[0]);
								}
							});
							for (Long[] seancesArray : seancesList) {
								if (seances_text.length() != 0)
									seances_text.append("\n");
								Long min_since = seancesArray[0];
								Long max_since = seancesArray[1];
								Long cycle = seancesArray[2];
								// A single showing prints one HH:mm time; otherwise the
								// first-to-last range and the cycle in minutes fill the
								// movie_shop_seance format, e.g. a 3600-second cycle prints 60.
								// Starts are seconds, hence the multiplication by 1000 for Date.
								if (min_since.equals(max_since)) {
									seances_text.append(sdf.format(new Date(seancesArray[0] * 1000)));
								} else {
									seances_text.append(String.format(getString(R.string.movie_shop_seance)
											, sdf.format(new Date(min_since * 1000)) + "-" + sdf.format(new Date(max_since * 1000))
											, cycle/60));
								}

							}
							seances_view.setText(seances_text);
						}
					});
		}
	}

	/**
	 * Prints the rating with one decimal and sets level 1 on the backgrounds of the first
	 * floor(rating) children, e.g. 7.8 prints "7.8 / 10" and marks seven; the loop stops at a
	 * missing child or background and never lowers a level.
	 */
	void setRating(float rating) {
		rating_view.setText(String.format("%.1f / 10", rating));
		float floored_rating = (float)Math.floor(rating);
		for (int i = 0; i < floored_rating; i++) {
			View view = rating_layout.getChildAt(i);
			if (view == null)
				break;
			Drawable back = view.getBackground();
			if (back == null)
				break;
			back.setLevel(1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}

	/**
	 * Runs after the password typed in Numpad is checked; only a match goes on to buy, reusing
	 * buy_listener so the play prompt follows.
	 */
	Storage.CheckPasswordListener check_password_listener = new Storage.CheckPasswordListener() {
		@Override
		public void onSuccess(Storage.PasswordType password_type, String password) {
			Storage.buyItem(item.buyUrl, buy_listener);
		}

		@Override
		public void onMismatch(Storage.PasswordType password_type, String password) {
			Toast.makeText(MovieShop.this, R.string.launcher_settings_wrong_financial_password, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(Storage.PasswordType password_type, String password, String errorDescription) {
			Toast.makeText(MovieShop.this, errorDescription, Toast.LENGTH_SHORT).show();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case BUY_CONFIRMATION:
			// Result code 1 is treated as accepted from Confirmation and Numpad; any other code
			// ends that step without a message.
			if (resultCode == 1) {
				Storage.buyItem(item.buyUrl, buy_listener);
			}
			break;

		case GET_FINANCIAL_PASSWORD:
			if (resultCode == 1) {
				// The typed password comes back in the "return" extra and is checked as the
				// financial password before buying.
				String password = intent.getStringExtra("return");
				Storage.checkPassword(Storage.PasswordType.FINANCIAL
						, password
						, check_password_listener);
			}
			break;

		case PLAY_AFTER_BUY_CONFIRMATION:
			if (resultCode == 1) {
				// NVOD content opens the seance list with the stored window; other content plays
				// directly, and PLAY_MOVIE closes this screen when the player returns.
				if (service_type == 6553695) {
					Intent intent1 = new Intent(this, NVODSeances.class);
					intent1.putExtra("media content code", Integer.parseInt(details.media_content_code));
					intent1.putExtra("since", since);
					intent1.putExtra("till", till);
					intent1.putExtra("runtime", runtime);
					intent1.putExtra("title", details.title);
					intent1.putExtra("logo url", details.poster_url);
					startActivity(intent1);
				} else {
					Intent intent1 = new Intent(this, MoviePlayer.class).putExtra("title", item.name)
							.putExtra("media content code", details.media_content_code)
							.putExtra("genre mask", details.genre_mask);
					startActivityForResult(intent1, PLAY_MOVIE);
				}
			}
			// Cleared whatever the answer, so a later prompt cannot pick up an old window.
			since = null;
			till = null;
			break;
		// Any return from the player, whatever its result, closes the shop.
		case PLAY_MOVIE:
			finish();
			break;
		}
	}

	/**
	 * Order of checks: a free 6553617 item plays, being bought first without a prompt if not yet
	 * owned; an owned item asks to play; otherwise the financial password is asked when
	 * permit_password_flag is set, else a plain confirmation.
	 */
	public void onBuyClick(View view) {
		if (details == null)
			return;
		Storage.checkMovieBought(details.media_content_code, service_type, new Storage.CheckMovieBoughtListener() {
			@Override
			public void onReceived(boolean movie_bought, boolean permit_password_flag, long since, long till) {
				if (service_type == 6553617
						&& item.price == 0) {
					if (movie_bought) {
						Intent intent1 = new Intent(MovieShop.this, MoviePlayer.class).putExtra("title", item.name)
								.putExtra("media content code", details.media_content_code)
								.putExtra("genre mask", details.genre_mask);
						startActivityForResult(intent1, PLAY_MOVIE);
					} else {
						Storage.buyItem(item.buyUrl, new Storage.BuyListener() {
							@Override
							public void onSuccess(String buyUrl, Long since, Long till) {
								Intent intent1 = new Intent(MovieShop.this, MoviePlayer.class).putExtra("title", item.name)
										.putExtra("media content code", details.media_content_code)
										.putExtra("genre mask", details.genre_mask);
								startActivityForResult(intent1, PLAY_MOVIE);
							}

							@Override
							public void onError(String buyUrl, String errorDescription, int errorCode) {
								Toast.makeText(MovieShop.this, errorDescription, Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else if (movie_bought) {
					Intent confirm_intent = new Intent(MovieShop.this, Confirmation.class).putExtra("title", getString(R.string.movie_shop_play_already_available));
					// Stores the ownership window so the play-after-buy branch in onActivityResult
					// can pass it on.
					MovieShop.this.since = since;
					MovieShop.this.till = till;
					startActivityForResult(confirm_intent, PLAY_AFTER_BUY_CONFIRMATION);
				} else if (permit_password_flag) {
					startActivityForResult(get_financial_password_intent, GET_FINANCIAL_PASSWORD);
				} else {
					startActivityForResult(buy_confirmation_intent, BUY_CONFIRMATION);
				}
			}

			@Override
			public void onError(String error) {
				Toast.makeText(MovieShop.this, error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void onCancelClick(View view) {
		finish();
	}

	public void onTrailerClick(View view) {
		if (details == null)
			return;
		if (details.trailer_url == null) {
			Log.d(TAG, "No trailer");
			Toast.makeText(this, "Trailer is not available", Toast.LENGTH_SHORT).show();
		}
		else
			startActivity(new Intent(this, SimplePlayer.class).putExtra("stream_url", details.trailer_url));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Lets the menu open only when it has visible items.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Application sees each key first; only keys it does not consume reach normal dispatch.
		return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}
}
