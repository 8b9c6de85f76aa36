/*
 * Holds the shop's client-side state and loads its data. That state is a static cart, a catalog
 * navigation stack with a selected item, and price formatting shared by Item. Each loader
 * (catalog, movie, TV and radio details, checkout, payment methods) wraps its work in a Runnable
 * on Storage.executor, fetches off the UI thread, then posts the result to the given Activity's UI
 * thread through runOnUiThread so listeners may touch views. The catalog root, checkout and
 * payment-method requests all build their URLs from the "shop catalog url" shared preference.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evtaro.client.android.R;

public class Store {

	private static final String TAG = "Store";
	
	/**
	 * Order.checkOut turns every entry here into a uri[] and quantity parameter pair, in list
	 * order.
	 */
	public static List<Item> cart = new ArrayList<Store.Item>();

	/**
	 * One catalog entry; type says whether it is a category, a playable product, the cart or a
	 * search, and price, currency and show_cents feed getFormattedSum.
	 */
	static class Item {
		static enum Type {
			CART, CATEGORY, ITEM, MOVIE, TV, RADIO, MOVIE_NVOD, SEARCH 
		}

		Type type;
		String name;
		int position;
		String url;
		String iconUrl;
		String price_unit;
		String currency;
		double price;
		boolean searchable;
		boolean show_cents = true;
		String uri;
		long till;
		int mediaContentCode;
		String buyUrl;
		String disableUrl;
		int quantity;
		int runtime;

		String getFullPrice() {
			String result = null;
			// getFormattedSum dereferences currency, so this guard is what keeps a null currency
			// from throwing; with no currency the caller gets null instead of a price string.
			if (currency != null && !currency.equals("")) {
				result = Store.getFormattedPrice(this);
			}
			return result;
		}

		// price_unit holds a numeric unit code: per day or per month
		String getPriceUnit(Context context) {
			String result = null;
			// The code is compared as decimal text, so a null, empty or unrecognised value yields
			// null rather than a label.
			if (price_unit != null && !price_unit.equals("")) {
				if (price_unit.equals(String.valueOf(917507))) {
					result = context.getString(R.string.unit_day);
				} else if (price_unit.equals(String.valueOf(917508))) {
					result = context.getString(R.string.unit_month);
				}
			}
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			Log.d("dev", "this " + (this) + " equals " + obj);
			// An item with a uri equals any Item with the same uri, so a second copy of a product
			// matches one already in the cart; an item without a uri only equals itself.
			if (obj != null && obj instanceof Item) {
				if (uri == null) {
					result = this == obj;
				} else {
					result = uri.equals(((Item) obj).uri);
				}
			}
			return result;
		}
	}

	static class Catalog {

		interface Listener {
			void onCatalogReceived(String catalog_url, List<Item> items);
		}

		public static final String ROOT_CATALOG = "";
		/**
		 * Back-navigation history of catalog items; download clears it whenever the root catalog
		 * is requested.
		 */
		public static Stack<Item> stack = new Stack<Store.Item>();

		public static void download(final Activity activity, final String url, final Listener listener) {
			Log.d(TAG, "downloadShopCatalog " + url + " enter");
			Runnable task = new Runnable() {
				@Override
				public void run() {

					String realUrl = url;
					// Requesting ROOT_CATALOG swaps in the preference URL and resets the stack, so
					// going to the root starts navigation afresh.
					if (realUrl == ROOT_CATALOG) {
						realUrl = PreferenceManager.getDefaultSharedPreferences(activity).getString("shop catalog url", "");
						stack.clear();
					}
					Log.d(TAG, "downloadShopCatalog " + url + " downloading");
					final List<Item> shopCatalogFinal = Storage.dataSource.downloadShopCatalog(realUrl);
					Log.d(TAG, "downloadShopCatalog " + url + " download complete");

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The listener gets url as it was passed, not realUrl, so a root
							// request is reported as ROOT_CATALOG.
							listener.onCatalogReceived(url, shopCatalogFinal);
						}
					});
				}
			};
			Storage.executor.execute(task);
		}
		public static Item selected_item; 
	}

	public static class MovieDetails {

		interface Listener {
			void onReceived(String movie_url, MovieDetails details);
		}

		public String media_content_code;
		public String title;
		public String summary;
		public String slogan;
		public String director;
		public String writer;
		public String star;
		public String storyline;
		public long genre_mask;
		public float rating = 0;
		public String trailer_url;
		public String poster_url;
		public int runtime;

		public static void download(final Activity activity, final String url, final Listener listener) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						InputStream isXml = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
						final MovieDetails movie;
						// The finally closes the stream even when parsing throws; the exception
						// then reaches the outer catch.
						try {
							movie = MovieDetails.parse(url, isXml);
						} finally {
							isXml.close();
						}

						Log.d(TAG, "loaded " + url);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onReceived(url, movie);
							}
						});
					} catch (Exception e) {
						Log.d(TAG, "Can't get movie description", e);
					}
				}
			};
			Storage.executor.execute(task);
		}

		private static MovieDetails parse(String fromUrl, InputStream is) throws Exception {

			URI baseURI = new URI(fromUrl);

			MovieDetails movie = new MovieDetails();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "utf-8");

			int eventType;
			// Every start tag anywhere in the document is checked by name alone, so nesting is
			// ignored, unknown tags are skipped and a repeated tag overwrites the earlier value.
			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						if ("id".equals(tag)) {
							movie.media_content_code = xpp.nextText();
						} else if ("title".equals(tag)) {
							movie.title = xpp.nextText();
						} else if ("summary".equals(tag)) {
							movie.summary = xpp.nextText();
						} else if ("slogan".equals(tag)) {
							movie.slogan = xpp.nextText();
						} else if ("director".equals(tag)) {
							movie.director = xpp.nextText();
						} else if ("writer".equals(tag)) {
							movie.writer = xpp.nextText();
						} else if ("star".equals(tag)) {
							movie.star = xpp.nextText();
						} else if ("storyline".equals(tag)) {
							movie.storyline = xpp.nextText();
						} else if ("genre_mask".equals(tag)) {
							// An unparseable genre_mask or rating leaves the field at its default,
							// 0, and parsing goes on.
							try {
								movie.genre_mask = Long.parseLong(xpp.nextText());
							} catch (Exception e) {
							}
						} else if ("rating".equals(tag)) {
							try {
								movie.rating = Float.parseFloat(xpp.nextText());
							} catch (Exception e) {
							}
						} else if ("trailer_url".equals(tag)) {
							movie.trailer_url = baseURI.resolve(xpp.nextText()).toString();
							movie.trailer_url = movie.trailer_url.replaceFirst("https://", "http://");
						} else if ("poster_url".equals(tag)) {
							movie.poster_url = baseURI.resolve(xpp.nextText()).toString();
						}
						break;
				}
			}

			return movie;
		}
	}

	public static class TvDetails {

		interface Listener {
			void onReceived(String product_url, TvDetails details);
		}

		public String media_content_code;
		public String title;
		public String logo_url;
		public String description;
		public long available_till;

		public static void downloadTvShopItem(final Activity activity, final String url, final Listener listener) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					// Same load, close and post sequence as MovieDetails.download; on failure
					// nothing is posted.
					try {
						InputStream isXml = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
						final TvDetails item;
						try {
							item = TvDetails.parse(url, isXml);
						} finally {
							isXml.close();
						}

						Log.d(TAG, "loaded " + url);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onReceived(url, item);
							}
						});
					} catch (Exception e) {
						Log.d(TAG, "Can't get tv description", e);
					}
				}
			};
			Storage.executor.execute(task);
		}

		private static TvDetails parse(String fromUrl, InputStream is) throws Exception {

			URI baseURI = new URI(fromUrl);

			TvDetails item = new TvDetails();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "utf-8");

			int eventType;
			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						if ("id".equals(tag)) {
							item.media_content_code = xpp.nextText();
						} else if ("title".equals(tag)) {
							item.title = xpp.nextText();
						} else if ("logo_url".equals(tag)) {
							item.logo_url = baseURI.resolve(xpp.nextText()).toString();
						} else if ("description".equals(tag)) {
							item.description = xpp.nextText();
						} else if ("till".equals(tag)) {
							// A non-numeric till is not caught here, so it fails the whole parse
							// and the listener is not called.
							item.available_till = Long.parseLong(xpp.nextText());
						}
						break;
				}
			}

			return item;
		}
	}


	public static class RadioDetails {

		interface Listener {
			void onReceived(String product_url, RadioDetails details);
		}

		public String media_content_code;
		public String title;
		public String logo_url;
		public String description;
		public long available_till;

		/**
		 * Mirrors TvDetails.downloadTvShopItem step for step, only parsing into RadioDetails.
		 */
		public static void downloadRadioShopItem(final Activity activity, final String url, final Listener listener) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					try {
						InputStream isXml = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
						final RadioDetails item;
						try {
							item = RadioDetails.parse(url, isXml);
						} finally {
							isXml.close();
						}

						Log.d(TAG, "loaded " + url);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onReceived(url, item);
							}
						});
					} catch (Exception e) {
						Log.d(TAG, "Can't get radio description", e);
					}
				}
			};
			Storage.executor.execute(task);
		}

		private static RadioDetails parse(String fromUrl, InputStream is) throws Exception {

			URI baseURI = new URI(fromUrl);

			RadioDetails item = new RadioDetails();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(is, "utf-8");

			int eventType;
			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = xpp.getName();
						if ("id".equals(tag)) {
							item.media_content_code = xpp.nextText();
						} else if ("title".equals(tag)) {
							item.title = xpp.nextText();
						} else if ("logo_url".equals(tag)) {
							item.logo_url = baseURI.resolve(xpp.nextText()).toString();
						} else if ("description".equals(tag)) {
							item.description = xpp.nextText();
						} else if ("till".equals(tag)) {
							item.available_till = Long.parseLong(xpp.nextText());
						}
						break;
				}
			}

			return item;
		}
	}

	static class Order {
		static final String STATUS_UNKNOWN = "unknown";
		static final String STATUS_ERROR = "error";

		interface Listener {
			void onResult(String newOrderStatus);
		}

		/**
		 * Sends the cart as one GET request and reports the status from the reply; unlike the
		 * detail loaders, the listener is called on success and on failure.
		 */
		public static void checkOut(final Activity activity, final String payment_method, final Listener listener) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					final String status;
					String st;
					try {
						String url = PreferenceManager.getDefaultSharedPreferences(activity).getString("shop catalog url", "");
						url += "/new-order";
						url += "?payment_method=" + payment_method;
						// e.g. two cart items give payment_method=X followed by two
						// uri[]/quanity[] pairs, with parameter names exactly as written.
						for (Item item : Store.cart) {
							url += "&uri[]=" + item.uri;
							url += "&quanity[]=" + item.quantity;
						}

						if (WebPortal.shouldCheckHotelRoomStatus()) {
							// Only the guest name is URL-encoded; the payment method and item uris
							// are appended as they are.
							url += "&guest_name=" + Uri.encode(WebPortal.currentReservationName);
						}
						Log.d(TAG, "send a new order to " + url);
						InputStream isXml = CacheManager.getInputStream(url, CacheManager.Type.WEB);
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(false);
							XmlPullParser xpp = factory.newPullParser();
							xpp.setInput(isXml, "utf-8");

							// A reply with no order element reports STATUS_UNKNOWN.
							st = STATUS_UNKNOWN;

							int eventType;
							while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
									case XmlPullParser.START_TAG:
										String tag = xpp.getName();
										if ("order".equals(tag)) {
											// The last order tag wins, and a missing status
											// attribute yields null.
											st = xpp.getAttributeValue(null, "status");
										}
										break;
								}
							}

						} finally {
							isXml.close();
						}
					} catch (Exception e) {
						// Any exception, including a failed request, becomes STATUS_ERROR.
						st = STATUS_ERROR;
						Log.e(TAG, "Cant' check out new order", e);
					}
					// Copied into a final local so the UI-thread Runnable can capture it.
					status = st;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onResult(status);
						}
					});
				}
			};
			Storage.executor.execute(task);
		}
	}

	public static class PaymentMethod {
		/**
		 * Appended to the shop catalog URL preference to form the request address.
		 */
		static final String URL = "/payment-methods.xml";
		String type;
		String name;

		public PaymentMethod(String type, String name) {
			this.type = type;
			this.name = name;
		}

		/**
		 * Returns the display name, so lists that show objects through toString show the method's
		 * name.
		 */
		@Override
		public String toString() {
			return name;
		}
		
		interface Listener {
			void onReceived(List<PaymentMethod> paymentMethods);
			void onError(String error);
		}
		
		public static void download(final Activity activity, final Listener listener) {

			Runnable task = new Runnable() {
				@Override
				public void run() {
					String error;
					
					List<PaymentMethod> list = new ArrayList<PaymentMethod>();
					try {
						String url = PreferenceManager.getDefaultSharedPreferences(activity).getString("shop catalog url", "");
						url += URL;
						Log.d(TAG, "load payment methods @ " + url);
						InputStream isXml = CacheManager.getInputStream(url, CacheManager.Type.WEB);
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(false);
							XmlPullParser xpp = factory.newPullParser();
							xpp.setInput(isXml, "utf-8");

							int eventType;
							while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
									case XmlPullParser.START_TAG:
										String tag = xpp.getName();
										if ("payment_method".equals(tag)) {
											// Both attributes may be null when absent; the entry
											// is still added.
											list.add(new PaymentMethod(xpp.getAttributeValue(null, "type"), xpp.getAttributeValue(null, "name")));
										}
										break;
								}
							}
						} finally {
							isXml.close();
						}
						// Reached only after a full parse, so error stays null only on success.
						error = null;
					} catch (Exception e) {
						error = e.toString();
						Log.e(TAG, "Cant' load payment methods", e);
					}

					final String error_final = error;
					final List<PaymentMethod> list_final = list;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Exactly one callback runs; on error the partly filled list is
							// dropped.
							if (error_final == null) {
								listener.onReceived(list_final);
							} else {
								listener.onError(error_final);
							}
						}
					});
				}
			};
			Storage.executor.execute(task);
		}
	}

	static String getFormattedPrice(Item item) {
		return getFormattedSum(item.price, item);
	}

	/**
	 * Takes the amount separately so any sum can be formatted with the given item's cents and
	 * currency settings.
	 */
	static String getFormattedSum(double sum, Item item) {
		String formatted_price;
		// With show_cents false, amounts within 0.009 of a whole number drop the cents: 12.004
		// becomes "12", while 12.5 stays "12.50". String.format uses the default locale, so the
		// decimal separator may be a comma.
		if (item.show_cents || Math.abs(Math.rint(sum) - sum) > 0.009) {
			formatted_price = String.format("%.2f", sum);
		} else {
			formatted_price = String.format("%d", (int) sum);
		}

		// "$" and "€" are prefixed ("$12.50"); any other currency text follows after a space
		// ("12.50 USD").
		if (item.currency.equals("$") || item.currency.equals("€")) {
			formatted_price = item.currency + formatted_price;
		} else {
			formatted_price += " " + item.currency;
		}

		return formatted_price;
	}
}
