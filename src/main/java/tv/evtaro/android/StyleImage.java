/*
 * A style entry holding an image URL from the "url" attribute, resolved against the style
 * document's base URI; makeInstance returns null when the attribute is absent.
 */
package tv.evtaro.android;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;

class StyleImage implements StyleItem {
	String url;

	StyleImage(String url) {
		this.url = url;
	}

	public static StyleImage makeInstance(XmlPullParser xpp, URI base_url) {
		String url = xpp.getAttributeValue("", "url");
		if (url == null) {
			return null;
		} else {
			url = base_url.resolve(url).toString();
		}
		return new StyleImage(url);
	}
}
