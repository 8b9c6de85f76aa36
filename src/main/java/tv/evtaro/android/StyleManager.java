/*
 * Loads a per-activity style sheet from an XML file whose URL is kept in the default shared
 * preferences, and applies it to views. init parses the cached XML into the shared style map. That
 * map is keyed by an activity's simple class name, and each inner map ties a view tag to a
 * StyleItem built by one of the style classes. The stylize methods look an activity up in that
 * map, find its views by tag, and set backgrounds, images or text colors. Image items go through
 * setImage, which reads from the cache and falls back to a background download, and reloadStyle
 * refetches the file from the web and then calls init again.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evtaro.android.CacheManager.Type;

public class StyleManager {
	final static String TAG = "StyleManager";
	final static String STILE_FILE = "style.xml"; 
	/**
	 * Shared between init, which may run on a reload thread, and the stylize methods on the UI
	 * thread. An activity's entry is replaced whole when its element ends, and activities absent
	 * from a newer file keep their earlier styles because the map is never cleared.
	 */
	static Map<String, Map<String, StyleItem>> style = Collections.synchronizedMap(new HashMap<String, Map<String, StyleItem>>());
	
	/**
	 * Synchronized on the class, so a reload and a first load never parse at the same time.
	 * Without a stored URL nothing is read. Any read, URI or parse error is logged, and entries
	 * stored before the failure stay in the map.
	 */
	public synchronized static void init(Context context) {
		InputStream stream = null;
		try {
			String style_url = PreferenceManager.getDefaultSharedPreferences(context).getString("style url", null);
			if (style_url != null) {
				URI style_uri = new URI(style_url);
				// Reads the copy at the fixed style file path in the cache directory, which is the
				// same path reloadStyle downloads to.
				stream = CacheManager.getInputStream(style_url, Type.CACHE, CacheManager.cache_dir + STILE_FILE); 
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput( stream , null );
				Map<String, StyleItem> stl = null;
				while (true)
					switch (xpp.next()) {
					case XmlPullParser.END_DOCUMENT:
						stream.close();
						return;
					case XmlPullParser.START_TAG:
						// Depth 1 is the root element, depth 2 names an activity and depth 3 names
						// a view tag inside it; deeper elements are skipped.
						switch (xpp.getDepth()) {
						case 2: // an activity element starts a new style map
							stl = new HashMap<String, StyleItem>();
						// Case 2 falls through, so an activity element that itself carries a type
						// attribute is also stored in its own new map under the activity's name.
						case 3:
							String activity_name = xpp.getName();
							if (activity_name != null) {
								// The type attribute is read with an empty namespace; an element
								// with no type, or with a value other than the four below, adds
								// nothing.
								String type = xpp.getAttributeValue("", "type");
								if (type != null) {
									if (type.equals("image"))
										stl.put(activity_name, StyleImage.makeInstance(xpp, style_uri));
									else if (type.equals("gradient"))
										stl.put(activity_name, StyleGradient.makeInstance(xpp));
									else if (type.equals("selector"))
										stl.put(activity_name, StyleSelector.makeInstance(xpp));
									else if (type.equals("font"))
										stl.put(activity_name, StyleFont.makeInstance(xpp));
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						// Stores the map built since the matching start tag under the activity
						// name. For example, a MainActivity element with two typed children yields
						// style["MainActivity"] holding two items.
						if (xpp.getDepth() == 2 && xpp.getName() != null)
							style.put(xpp.getName(), stl);
						break;
					}
			} else 	
				Log.d(TAG, "Style URL is not set");
		} catch (IOException e) {
			Log.d(TAG, "Failed to load a style XML " + e, e);
		} catch (XmlPullParserException e) {
			Log.d(TAG, "Failed to parse a style XML " + e, e);
		} catch (URISyntaxException e) {
			Log.d(TAG, "Failed to parse a style XML " + e, e);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Failed to parse a style XML " + e, e);
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					Log.d(TAG, "Failed to close a style XML " + e, e);
				}
		}
	}

	public static void setBackground(String url, View view) {
		setImage(url, view, true, null);
	}

	public static void setImage(String url, ImageView view, ScaleType scale_type) {
		setImage(url, view, false, scale_type);
	}
	
	public static void setImage(String url, ImageView view) {
		setImage(url, view, false, null);
	}
	
	private static Drawable makeDrawable(InputStream stream) {
        final Bitmap bitmap = BitmapFactory.decodeStream(stream);
        
        Drawable drawable  = new BitmapDrawable(bitmap);
        
		return drawable; 
	}
	
	/**
	 * Shared worker for the three public entry points. When isBackground is false, or scale_type
	 * is non-null, the view must be an ImageView or the cast throws. A null url does nothing. If
	 * reading from the cache throws IOException, the image is fetched on a low-priority thread and
	 * applied later, so the view may change after this method returns.
	 */
	private static void setImage(final String url, final View view, final boolean isBackground, final ScaleType scale_type) {
		if (url != null)
			try {
				CacheManager.getCacheFile(url);
	             	InputStream cache = CacheManager.getInputStream(url, Type.CACHE); 
	             	Drawable drawable = makeDrawable(cache);
	             	cache.close();
	             	if (isBackground)
	             		view.setBackgroundDrawable(drawable);
	             	else
	             		((ImageView) view).setImageDrawable(drawable);
	             	if (scale_type != null)
	             		((ImageView) view).setScaleType(scale_type);
			} catch (IOException e) {
				// not cached yet: download in the background, then apply on the UI thread
				Thread th = new Thread() {
	                 public void run() {
	   				try {
	   					// Type.WEB is used only to download, and its stream is closed at once. The
	   					// posted task then reads the image back through the cache on the UI
	   					// thread, since Android views may only be touched there.
	   					InputStream is = CacheManager.getInputStream(url, Type.WEB);
	   		             if (is != null) {
	   		            	 is.close();
	   		            	 Storage.ui_thread_handler.post(new Runnable() {
	   		                     public void run() {
	   		                          try {
	   		                               	InputStream cache = CacheManager.getInputStream(url, Type.CACHE); 
	   		                               	Drawable drawable = makeDrawable(cache);
	   		                               	cache.close();
	   		   		             		if (isBackground)
	   		   		             			view.setBackgroundDrawable(drawable);
	   		   		             		else
	   		   		             			((ImageView) view).setImageDrawable(drawable);
	   		                            	if (scale_type != null)
	   		   		             			((ImageView) view).setScaleType(scale_type);
	   		                          } catch (IOException e) {
	   		                        	Log.d(TAG, "exception", e);
	   		                          } 
	   		                     }
	   		                });
	   		        }
	   				} catch (IOException e) {
	   					Log.d(TAG, "Can't download url " + url, e);
	   				}
	                 }};
	                 long time = System.nanoTime();
	                 th.setPriority(Thread.MIN_PRIORITY);
	                 th.start();
	                 time = System.nanoTime() - time;
			}
	}
	
	/**
	 * Downloads the style file to the path init reads, then calls init on that same new thread so
	 * the parsed styles replace the old ones. Any stylize call made before that finishes still
	 * sees the previous map.
	 */
	public static void reloadStyle(final Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context).
				getString("style url", null);
		if (url == null)
			Log.d(TAG, "failed to load new style: the URL is not set");
		else {
			Log.d("alkor", "load new style w URL " + url);
			final String style_url = url;
			new Thread(new Runnable() {
				public void run() {
					try {
						InputStream is = CacheManager.getInputStream(style_url, Type.WEB, CacheManager.cache_dir + STILE_FILE);
						if (is != null)
							is.close();
						init(context);
					} catch (IOException e) {
						Log.e(TAG, "filed to load new style " + e);
					}
				}
			}).start();
		}
	}
		
	/**
	 * Views are found by tag anywhere under the window's decor view. A tag with no matching view
	 * yields null, which stylize skips.
	 */
	public static void stylize(Activity activity) {
		String name = activity.getClass().getSimpleName();  
		Map<String, StyleItem> activity_style = style.get(name);
		if (activity_style != null) {
			Log.d(TAG, "stylize the activity " + name);
			for (Entry<String, StyleItem> entry : activity_style.entrySet()) {
				View view = activity.getWindow().getDecorView().findViewWithTag(entry.getKey());
				stylize(entry.getValue(), view);
			}
		}
	}
	
	// stylize exact Component of an Activity
	public static void stylize(Activity activity, String tag, View view) {
		Map<String, StyleItem> component_style = style.get(activity.getClass().getSimpleName());
		if (component_style != null)
			stylize(component_style.get(tag), view);
	}
	
	/**
	 * A null style or view does nothing. Gradient items are Drawables themselves and are set
	 * directly, while selector items build a new StateListDrawable on each call. Font items only
	 * affect TextViews and set just the text color.
	 */
	public static void stylize(StyleItem style, View view) {
		if (view != null) {
			if (style instanceof StyleImage) {
				String url = ((StyleImage) style).url;
				setBackground(url, view);
			}
			else if (style instanceof StyleGradient) {
				view.setBackgroundDrawable((StyleGradient) style);
			}
			else if (style instanceof StyleSelector) {
				view.setBackgroundDrawable(((StyleSelector) style).getDrawable());
			}
			else if (style instanceof StyleFont && (view instanceof TextView)) {
				((TextView) view).setTextColor(((StyleFont) style).color);
				Log.d("alkor", "style instanceof StyleFont and set color " + ((StyleFont) style).color);
			}
		}
	}
	
	/**
	 * Sends a HEAD request and returns true for any status except 304; any exception gives false.
	 * setFollowRedirects is a static setting, so turning it off here applies to every later
	 * HttpURLConnection in the process.
	 */
	public static boolean isChanged(String url) {
		boolean res = false;

		try {
		        HttpURLConnection.setFollowRedirects(false);

		        HttpURLConnection con =  (HttpURLConnection) new URL(url).openConnection();
		        con.setRequestMethod("HEAD");

		       return (con.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED);
		} catch (Exception e) {
		        e.printStackTrace();
		}

		return res;
	}

}
