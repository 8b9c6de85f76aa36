/*
 * Shows a shop catalog as a grid and lets the user walk nested categories. Each opened level is
 * pushed onto the static Catalog.stack, and its URL is fetched with Catalog.download. The download
 * calls back shop_catalog_listener, which refills the adapter, applies the saved sort and restores
 * the selection. A grid click stores the item in Catalog.selected_item, then opens a category,
 * starts a search or launches another activity, while BACK pops a level and reloads the parent.
 * Search text returned by the Search activity becomes a SEARCH pseudo-category whose URL carries
 * the text as its "query" parameter.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Comparator;
import java.util.List;

import tv.evtaro.android.Store.Catalog;
import tv.evtaro.android.Store.Item;
import tv.evtaro.android.natorder.NaturalOrderComparator;
import tv.evtaro.client.android.R;

public class Shop extends Activity {
	public static final String SHOP_ITEM_LOGO_URL = "shop item logo url";
	public static final String SHOP_ITEM_MEDIA_CONTENT_CODE = "shop item media content code";
	public static final String SHOP_ITEM_NAME = "shop item name";
	public static final String SHOP_ITEM_POSTER = "shop item poster";
	public static final String SHOP_ITEM_PRICE = "shop item price";
	public static final String SHOP_ITEM_PRICE_UNIT = "shop item price_unit";
	public static final String SHOP_ITEM_URL = "shop item url";
	public static final String SHOP_ITEM_CURRENCY = "shop item currency";
	public static final String SHOP_BUY_URL = "shop buy url";

	/**
	 * Request code passed to startActivityForResult in showSearchDialog and checked again in
	 * onActivityResult.
	 */
	private static final int SEARCH_CONFIRMATION = 100;

	ArrayAdapter<Item> arrayAdapter;
	String logo_url;
	ImageView logo_view;
	GridView shop_grid;
	String page_title;
	LayoutInflater inflater;
	LinearLayout category_layout;
	Animation shop_grid_animation_on;
	Animation shop_grid_animation_off;
	View loading_view;
	View subtitle_layout;
	TextView title_view;
	View button_search;
	View button_sort;
	/**
	 * Null until the first confirmed non-empty search; it is prefilled into the Search screen only
	 * while the top level is a SEARCH result.
	 */
	String lastSearchText;
	
	/**
	 * Preference values for the sort order; only the pairs name/ascending and date/descending are
	 * acted on, and any other stored pair leaves items in downloaded order.
	 */
	private static final String SORT_FIELD_NAME = "name";
	private static final String DEFAULT_SORT_FIELD = "date";
	private static final String SORT_FIELD_DATE = "date";
	private static final String SORT_DIRECTION_ASCENDING = "ascending";
	private static final String SORT_DIRECTION_DESCENDING = "descending";
	private static final String DEFAULT_SORT_DIRECTION = "descending";

	NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();
	Comparator<Item> nameComparator = new Comparator<Item>() {
		
		@Override
		public int compare(Item lhs, Item rhs) {
			// SEARCH items go first; any other pair is ordered by naturalOrderComparator on the
			// item names.
			return lhs.type == Item.Type.SEARCH ? -1 : (rhs.type == Item.Type.SEARCH ? 1 : naturalOrderComparator.compare(lhs.name, rhs.name));
		}
	};
	Comparator<Item> dateComparator = new Comparator<Item>() {
		
		@Override
		public int compare(Item lhs, Item rhs) {
			// Higher mediaContentCode sorts first: with lhs code 7 and rhs code 3 the result is 3
			// - 7 = -4, so 7 comes before 3.
			return lhs.type == Item.Type.SEARCH ? -1 : (rhs.type == Item.Type.SEARCH ? 1 : (rhs.mediaContentCode - lhs.mediaContentCode));
		}
	};

	/**
	 * Public, with a single View parameter, which is the form a layout onClick attribute binds to.
	 */
	public void onClickSort(View view) {
		showSideMenu();
	}
	
	public void onClickSearch(View view) {
		showSearchDialog();
	}

	/**
	 * Side menu holding the sort choices; its adapter marks whichever choice is currently stored
	 * in preferences.
	 */
	SideMenu side_menu = new SideMenu() {

		@Override
		String getTitle() {
			return getString(R.string.shop_side_menu_title);
		}
		
		@Override
		ListAdapter getAdapter() {
			// Inside SideMenu, Item refers to SideMenu.Item
			return new ArrayAdapter<Item>(activity, R.layout.side_menu_item, R.id.name, menu_items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = convertView;
					if (view == null) {
						view = Shop.this.inflater.inflate(R.layout.side_menu_item, parent, false);
					}
					
					Item item = getItem(position);
					TextView text_view = (TextView)view.findViewById(R.id.name);
					text_view.setText(item.toString());
					
					// Preferences are read on every getView, so the marks follow the latest
					// choice; with nothing stored, the defaults make the date entry the marked
					// one.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Shop.this);
					String sort_field = settings.getString("shop movies sort field", DEFAULT_SORT_FIELD);
					String sort_direction = settings.getString("shop movies sort direction", DEFAULT_SORT_DIRECTION);
					
					ImageView checkbox_view = (ImageView)view.findViewById(R.id.checkbox);
					ImageView sort_view = (ImageView)view.findViewById(R.id.sort);
					
					// Entries are matched by their display text against the string resources; the
					// checkbox becomes INVISIBLE rather than GONE so unmarked rows keep its space.
					if (item.title.equals(getString(R.string.shop_side_menu_sort_name)) && sort_field.equals(SORT_FIELD_NAME) && sort_direction.equals(SORT_DIRECTION_ASCENDING)) {
						checkbox_view.setVisibility(View.VISIBLE);
						checkbox_view.getDrawable().setLevel(1);
						sort_view.setImageResource(R.drawable.menu_arrow_ascending);
						sort_view.setVisibility(View.VISIBLE);
					} else if (item.title.equals(getString(R.string.shop_side_menu_sort_date)) && sort_field.equals(SORT_FIELD_DATE) && sort_direction.equals(SORT_DIRECTION_DESCENDING)) {
						checkbox_view.setVisibility(View.VISIBLE);
						checkbox_view.getDrawable().setLevel(1);
						sort_view.setImageResource(R.drawable.menu_arrow_descending);
						sort_view.setVisibility(View.VISIBLE);
					} else {
						checkbox_view.setVisibility(View.INVISIBLE);
						sort_view.setVisibility(View.GONE);
					}
					
					return view;
				}
				
			};
		}
		
		@Override
		public int getMenuLocation() {
			return 2;
		};
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the side menu is open, MENU and BACK only close it and are consumed, so BACK does
		// not also pop a category.
		if (side_menu.isVisible()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				hideSideMenu();
				return true;
			case KeyEvent.KEYCODE_BACK:
				hideSideMenu();
				return true;
			}
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// At the root nothing is sortable, so MENU falls through to default handling.
				if (isSortableDirectory()) {
					showSideMenu();
					return true;
				}
				break;
			}
		}
		
		// A repeated BACK from a held key is ignored, so holding it pops one level only; at the
		// root BACK reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !Catalog.stack.isEmpty()) {
			closeCategory();
	        return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	boolean isSortableDirectory() {
		// True at any depth of one or more, so the root list is never sorted and never offers the
		// sort button.
		return Catalog.stack.size() >= 1;
	}

	/**
	 * Searchability comes from the flag on the top stack item; at the root it is always false.
	 */
	boolean isSearchableDirectory() {
		boolean searchable = false;
		if (!Catalog.stack.isEmpty()) {
			Item lastItem = Catalog.stack.lastElement();
			searchable = lastItem.searchable;
		}
		return searchable;
	}
	
	boolean isShowSideBar() {
		return isSortableDirectory() || isSearchableDirectory();
	}
	
	View side_bar_view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);

		side_bar_view = findViewById(R.id.side_bar);
		button_sort = side_bar_view.findViewById(R.id.button_sort);
		button_search = side_bar_view.findViewById(R.id.button_search);
		
		title_view = (TextView)findViewById(R.id.page_title);
		logo_view = (ImageView)findViewById(R.id.page_logo);
		Intent intent = getIntent();
		title_view.setText(intent.getStringExtra("title"));
		title_view.setTextSize(40);
		// Both the title and the "logo url" extra are kept; the logo URL is forwarded to the cart
		// and item detail screens.
		page_title = intent.getStringExtra("title");
		logo_url = intent.getStringExtra("logo url");
		if (logo_url != null) {
			StyleManager.setImage(logo_url, logo_view);
		} else {
			logo_view.setVisibility(View.VISIBLE);
		}

		subtitle_layout = findViewById(R.id.subtitle_layout);

		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		shop_grid_animation_on = AnimationUtils.loadAnimation(this, R.anim.shop_grid_on);
		shop_grid_animation_off = AnimationUtils.loadAnimation(this, R.anim.shop_grid_off);
		// When the fade-out ends, the grid is hidden and the loading view shown. The listener
		// reverses this once data arrives. loading_view is assigned below but is only read when
		// the animation ends, after onCreate has finished.
		shop_grid_animation_off.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				shop_grid.setVisibility(View.GONE);
				loading_view.setVisibility(View.VISIBLE);
			}
		});

		category_layout = (LinearLayout)findViewById(R.id.subtitle_stack);
		loading_view = findViewById(R.id.loading); 
		
		shop_grid = (GridView)findViewById(R.id.shop_item_grid);
		// Moving left from the grid goes to the search button in the side bar.
		shop_grid.setNextFocusLeftId(R.id.button_search);
		shop_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked item is stored statically before dispatch. For CATEGORY it is
				// cleared again in openCategory. For SEARCH it stays set, and onActivityResult
				// takes its URL at the root.
				Catalog.selected_item = (Item) parent.getItemAtPosition(position);
				
				switch (Catalog.selected_item.type) {
				case CART:
					startActivity(new Intent(Shop.this, ShopCart.class).putExtra("logo url", logo_url));
					break;
				case ITEM:
					startActivity(new Intent(Shop.this, ShopItemDetails.class).putExtra("logo url", logo_url));
					break;
				case CATEGORY:
					openCategory(Catalog.selected_item);
					break;
					
				// MOVIE and MOVIE_NVOD both open MovieShop with the same code and runtime extras
				// and differ only in the service_type value.
				case MOVIE:
					Intent intent = new Intent(Shop.this, MovieShop.class);
					intent.putExtra("service_type", 6553617);
					intent.putExtra("media_content_code", Catalog.selected_item.mediaContentCode);
					intent.putExtra("runtime", Catalog.selected_item.runtime);
					startActivity(intent);
					break;
				case TV:
					startActivity(new Intent(Shop.this, TvShop.class));
					break;
				case RADIO:
					startActivity(new Intent(Shop.this, RadioShop.class));
					break;
				case MOVIE_NVOD:
					Intent nvod_intent = new Intent(Shop.this, MovieShop.class);
					nvod_intent.putExtra("service_type", 6553695);
					nvod_intent.putExtra("media_content_code", Catalog.selected_item.mediaContentCode);
					nvod_intent.putExtra("runtime", Catalog.selected_item.runtime);
					startActivity(nvod_intent);
					break;
					
				case SEARCH:
					showSearchDialog();
					break;

				default:
				}
			}
		});
		
		// Created without a backing list; the catalog listener fills it through add().
		arrayAdapter = new ArrayAdapter<Item>(this, R.layout.shop_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				Item item = getItem(position);

				if (view == null) {
					view = inflater.inflate(R.layout.shop_item, parent, false);
				}

				TextView text_view = (TextView)view.findViewById(R.id.name);
				text_view.setText(item.name);
				
				// Price text is written only for TV and RADIO items with a full price, e.g. price
				// "5.00" with unit "month" shows "5.00/month".
				String full_price = item.getFullPrice();
				ImageView image_view = (ImageView)view.findViewById(R.id.page_logo);
				// Scale type and visibility are reset on each call because convertView may be a
				// recycled row left in another state.
				image_view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image_view.setVisibility(View.VISIBLE);
				
				switch (item.type) {

				case CATEGORY:
					// The folder icon is shown first and replaced if a remote icon URL exists;
					// without one, CENTER_INSIDE keeps the folder drawable from being scaled up.
					image_view.setImageResource(R.drawable.icon_shop_folder);
					if (item.iconUrl != null) {
						StyleManager.setImage(item.iconUrl, image_view);
					} else {
						image_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					}
					break;
					
				case MOVIE:
					image_view.setImageResource(R.drawable.icon_shop_movie);
					if (item.iconUrl != null) {
						StyleManager.setImage(item.iconUrl, image_view, ImageView.ScaleType.CENTER_INSIDE);
					}
					break;
					
				case TV:
				case RADIO:
					if (full_price != null) {
						TextView price_view = (TextView)view.findViewById(R.id.price);
						String price_unit = item.getPriceUnit(Shop.this);
						if (price_unit != null) {
							price_view.setText(full_price + "/" + price_unit);
						} else {
							price_view.setText(full_price);
						}
					}
					
					image_view.setImageResource(R.drawable.icon_shop_movie);
					if (item.iconUrl != null) {
						StyleManager.setImage(item.iconUrl, image_view);
					}
					
					if (item.till != 0) {
					}
					break;
					
				case MOVIE_NVOD:
					if (item.iconUrl != null) {
						StyleManager.setImage(item.iconUrl, image_view, ImageView.ScaleType.CENTER_INSIDE);
					}
					break;

				case SEARCH:
					image_view.setImageResource(R.drawable.icon_shop_search);
					break;
					
				default:
					image_view.setImageResource(R.drawable.icon_shop_bag);
					if (item.iconUrl != null) {
						StyleManager.setImage(item.iconUrl, image_view);
					}
					break;
				}
				
				return view;
			}
		};

		// An empty URL loads the root level; closeCategory uses the same empty URL when it pops
		// back to the root.
		Catalog.download(this, "", shop_catalog_listener);
		
		// The menu is initialised before items are added to it.
		side_menu.onCreate(this);
		side_menu.hideTopPanel = false;
		setMenuItems();
	}
	
	public void showSearchDialog() {
		try {
			Intent intent = new Intent(this, Search.class);
			// The previous search text is prefilled only when the current level is already a
			// search result.
			if (!Catalog.stack.isEmpty() && Catalog.stack.lastElement().type == Item.Type.SEARCH) { 
				intent.putExtra("search text", lastSearchText);
			}
			startActivityForResult(intent, SEARCH_CONFIRMATION);
		} catch (Exception  ex) {
			Log.d("toncha", "exception", ex);
		}
	}
	
	/**
	 * The side bar is hidden while the menu is shown and is restored by hideSideMenu.
	 */
	private void showSideMenu() {
		side_menu.showMenu();
		side_bar_view.setVisibility(View.GONE);
	}
	
	private void hideSideMenu() {
		side_menu.hideMenu();
		side_bar_view.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_FIRST_USER counts as a confirmed search; an empty text is ignored and leaves
		// the current level unchanged.
		if (requestCode == SEARCH_CONFIRMATION && resultCode == Activity.RESULT_FIRST_USER) {
			String searchText = data.getStringExtra("search text");
			if (!searchText.isEmpty()) {
				lastSearchText = searchText;
				
				// At the root, the SEARCH item chosen there names the URL.
				Item lastItem = Catalog.stack.isEmpty() ? Catalog.selected_item : Catalog.stack.lastElement();
				Uri uri = Uri.parse(lastItem.url);
				Uri.Builder uri_builder = uri.buildUpon();
				// With no "query" parameter, the text is appended. Otherwise the query is rebuilt
				// with only that value replaced and other parameters kept in order, e.g.
				// "?query=old&page=2" with "cat" becomes "?query=cat&page=2". getQueryParameter
				// keeps only the first value of a repeated name.
				if (uri.getQueryParameter("query") == null) {
					uri_builder.appendQueryParameter("query", searchText);
				} else {
					uri_builder.clearQuery();
					for (String name : uri.getQueryParameterNames()) {
						String value = uri.getQueryParameter(name);
						if (name.equals("query")) {
							value = searchText;
						}
						uri_builder.appendQueryParameter(name, value);
					}
				}
				Item search_item = new Item();
				search_item.name = getString(R.string.search);
				search_item.url = uri_builder.toString();
				search_item.type = Item.Type.SEARCH;
				// Marked searchable so the search button stays visible on the result level.
				search_item.searchable = true;

				openCategory(search_item);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// The options menu is shown only when it has at least one visible item.
		return result && menu.hasVisibleItems();
	}
	
	/**
	 * Breadcrumbs are rebuilt from scratch on every stack change; the first element uses the root
	 * layout and the others use the next layout.
	 */
	void initCategoryStack() {
		category_layout.removeAllViews();
		
		if (Catalog.stack.size() == 0) {
			subtitle_layout.setVisibility(View.GONE);
		} else {
			subtitle_layout.setVisibility(View.VISIBLE);
			
			for (Item category : Catalog.stack) {
				TextView view;
				if (category == Catalog.stack.firstElement()) {
					view = (TextView)inflater.inflate(R.layout.shop_subtitile_root, category_layout, false);
				} else {
					view = (TextView)inflater.inflate(R.layout.shop_subtitile_next, category_layout, false);
				}
				view.setText(category.name);
				category_layout.addView(view);
			}
		}
	}

	void openCategory(Item category) {
		
		// While the top level is a SEARCH, nothing is pushed and the new URL loads into that same
		// level, so repeated searches stay one level deep and a single BACK leaves them.
		if (Catalog.stack.isEmpty() || Catalog.stack.lastElement().type != Item.Type.SEARCH) {
			Catalog.stack.push(category);
			initCategoryStack();
		}
		
		shop_grid.startAnimation(shop_grid_animation_off);
		// Clearing the selection makes the listener select position 0 in the new level.
		Catalog.selected_item = null;
		Catalog.download(Shop.this, category.url, shop_catalog_listener);
	}
	
	void closeCategory() {
		// Precondition: the stack is non-empty, as onKeyDown checks, since pop on an empty Stack
		// throws. The popped item becomes the selection so its position is restored in the parent
		// grid.
		Item previous_item = Catalog.stack.pop();
		Catalog.selected_item = previous_item;
		initCategoryStack();
		
		String previuos_url = "";
		if (!Catalog.stack.isEmpty()) {
			previuos_url = Catalog.stack.lastElement().url;
		}
		
		shop_grid.startAnimation(shop_grid_animation_off);
		Catalog.download(Shop.this, previuos_url, shop_catalog_listener);
	}

	Catalog.Listener shop_catalog_listener = new Catalog.Listener() {
		
		@Override
		public void onCatalogReceived(String request_url, List<Item> catalogItems) {
			// A null list changes nothing, so the grid stays hidden with the loading view showing.
			if (catalogItems != null) {
				
				// Side bar buttons are recomputed on each load from the current stack.
				if (isShowSideBar()) {
					side_bar_view.setVisibility(View.VISIBLE);
					
					if (isSearchableDirectory()) {
						button_search.setVisibility(View.VISIBLE);
					} else {
						button_search.setVisibility(View.GONE);
					}
					
					if (isSortableDirectory()) {
						button_sort.setVisibility(View.VISIBLE);
					} else {
						button_sort.setVisibility(View.GONE);
					}
				} else {
					side_bar_view.setVisibility(View.GONE);
				}
				
				loading_view.setVisibility(View.GONE);
				shop_grid.setVisibility(View.VISIBLE);
				
				// The adapter is cleared and refilled, then set on the grid again for every level.
				arrayAdapter.clear();
				
				for (Item item : catalogItems) {
					arrayAdapter.add(item);
				}
				
				shop_grid.setAdapter(arrayAdapter);
				
				// Sorting runs before the selection is restored, so the grid position is set on
				// the sorted order.
				sortMovies();
				shop_grid.requestFocus();
				if (Catalog.selected_item != null) {
					// The selection uses the stored position field of the remembered item, not a
					// lookup of that item in the adapter.
					shop_grid.setSelection(Catalog.selected_item.position);
				} else {
					shop_grid.setSelection(0);
				}
				shop_grid.startAnimation(shop_grid_animation_on);
			}
		}
	};
	
	void sortMovies() {
		// Only the two recognised field and direction pairs sort; anything else keeps the
		// downloaded order.
		if (isSortableDirectory()) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			String sort_field = settings.getString("shop movies sort field", DEFAULT_SORT_FIELD);
			String sort_direction = settings.getString("shop movies sort direction", DEFAULT_SORT_DIRECTION);
			
			if (sort_field.equals(SORT_FIELD_NAME) && sort_direction.equals(SORT_DIRECTION_ASCENDING)) {
				arrayAdapter.sort(nameComparator);
			} else if (sort_field.equals(SORT_FIELD_DATE) && sort_direction.equals(SORT_DIRECTION_DESCENDING)) {
				arrayAdapter.sort(dateComparator);
			}
		}
	}
	
	void setMenuItems() {
		// Each entry closes the menu, saves its pair synchronously with commit and re-sorts the
		// current adapter, so the next getView of the menu marks the new choice.
		side_menu.add(
			new SideMenu.Item(getString(R.string.shop_side_menu_sort_name)) {
				@Override
				void onClick() {
					hideSideMenu();
					
					SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(Shop.this);
					setting.edit()
						.putString("shop movies sort field", "name")
						.putString("shop movies sort direction", "ascending").commit();
					sortMovies();
				}
			}
		);
		
		side_menu.add(
			new SideMenu.Item(getString(R.string.shop_side_menu_sort_date)) {
				@Override
				void onClick() {
					hideSideMenu();

					SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(Shop.this);
					setting.edit()
						.putString("shop movies sort field", "date")
						.putString("shop movies sort direction", "descending").commit();
					sortMovies();
				}
			}
		);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Application.dispatchKeyEvent is asked first; when it returns true the event is consumed
		// and normal dispatch, including onKeyDown, is skipped.
		return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}

}
