/*
 * Supplies the app's TV channel lists, radio channel lists and shop catalog by fetching XML over
 * HTTP and parsing it with XmlPullParser. TV channels are saved to a cache file named from a
 * digest of the channels URL, then parsed back from that file. The shop and radio XML are read
 * through CacheManager.getLocalizedInputStream. Shared state comes from Storage.context, the
 * default shared preferences, Storage.middlewareUrl and WebPortal.hotel_options. Ticket, DRM and
 * NVOD methods make no requests and return empty results or new empty objects.
 */
package tv.evtaro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DefaultDataSource
    implements Storage.DataSource
{
    private static final String TAG = "DefaultDataSource";

    /**
     * The class keeps no state besides a constant tag, so there is nothing to release.
     */
    @Override
    public void onDestroy()
    {
    }

    @Override
    public void checkPersistentConnection()
    {
    }

    /**
     * Fetches the channel list and writes it to the cache file, then delegates parsing to
     * getCachedTvChannels, which derives the same path from the same preference. If the URL is
     * unset or the connection fails, it returns an empty list rather than any earlier cache.
     */
    @Override
    public List<Storage.TvChannel> downloadTvChannels()
    {
        Context context = Storage.context;
        SharedPreferences shared_prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

        // Collections.emptyList is immutable, so callers must not add to a list returned on an
        // early exit.
        List<Storage.TvChannel> cached_channels = Collections.emptyList();

        // The default applies only when the key is absent; a stored empty string takes the early
        // return below.
        String channels_url = shared_prefs.getString("tv channels url",
            "http://media-server.example/downloadChannelList.php?type=tv"
        );
        if (channels_url == null || "".equals(channels_url)) {
            Log.w(TAG, "tv channels url is not set");
            return cached_channels;
        }

        String cache_dir = context.getCacheDir().getAbsolutePath() + "/";
        // The file name depends only on the URL, so getCachedTvChannels finds this same file and a
        // changed URL gets a separate cache file.
        String cacheFilePath = cache_dir + CacheManager.getMD5Digest(channels_url);

        InputStream tv_list_stream = null;
        try {
            URL url = new URL(channels_url);
            URLConnection con = url.openConnection();
            // Ten seconds to connect; the read timeout is set before getInputStream, where reading
            // begins.
            con.setConnectTimeout(10000);
            con.connect();
            con.setReadTimeout(10000);

            tv_list_stream = con.getInputStream();
        } catch (IOException e) {
            // The failure is only printed; the null stream left behind is handled below.
            e.printStackTrace();
        }
        if (tv_list_stream == null) {
            Log.w(TAG, "tv channels url is incorrect");
        } else {
            CacheManager.cacheStream(tv_list_stream, cacheFilePath);
            // Parsing always reads from the cache file, never from the network stream.
            cached_channels = getCachedTvChannels();
        }
        return cached_channels;
    }

    /**
     * Reads the cached channel XML without any network access, expecting channel elements whose
     * name, address and iconUrl children fill the channel fields. It returns an empty list when no
     * cache file exists yet.
     */
    public List<Storage.TvChannel> getCachedTvChannels() {
        Context context = Storage.context;
        SharedPreferences shared_prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

        List<Storage.TvChannel> cached_channels = Collections.emptyList();

        String channels_url = shared_prefs.getString("tv channels url",
            "http://media-server.example/downloadChannelList.php?type=tv"
        );
        if (channels_url == null || "".equals(channels_url)) {
            Log.w(TAG, "tv channels url is not set");
            return cached_channels;
        }

        String cache_dir = context.getCacheDir().getAbsolutePath() + "/";
        String cacheFilePath = cache_dir + CacheManager.getMD5Digest(channels_url);

        InputStream tv_list_stream = null;
        try {
            tv_list_stream = new FileInputStream(cacheFilePath);
        } catch (FileNotFoundException e) {
            // No cache file means no earlier successful download for this URL.
            return cached_channels;
        }

        ArrayList<Storage.TvChannel> tv_channel_list = new ArrayList<Storage.TvChannel>();
        // Assigned before parsing so that a parse failure still returns the channels added up to
        // that point.
        cached_channels = tv_channel_list;

        long T0 = System.nanoTime();
        try
        {
            XmlPullParserFactory pullParserFactory =
                XmlPullParserFactory.newInstance();
            // With namespaces enabled, getName returns the local name, so prefixed tags still
            // match the plain names below.
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();

            // A null encoding lets the parser detect the document's encoding itself.
            parser.setInput(tv_list_stream, null);

            Storage.TvChannel channel = null;
            int eventType = -1;
            int i = 0;
            tv_channel_list.clear();

            // Walk through the channel entries
            parse_loop:
            while (true) {
                parser.next();
                eventType = parser.getEventType();
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equals("channel")) {
                        channel = new Storage.TvChannel();
                        // i counts loop iterations, not channels, so codes are unique within one
                        // parse but not consecutive; a channel start tag reached on the fifth
                        // iteration gets "code:4".
                        channel.media_content_code = "code:" + i;
                    } else if (tag.equals("type")) {
                        // The type text is read and discarded; nextText also moves the parser past
                        // the element's end tag.
                        parser.nextText();
                    } else if (tag.equals("id")) {
                    } else if (tag.equals("name")) {
                        // Child tags met before the first channel element have no channel to fill
                        // and are skipped.
                        if (channel != null) {
                            channel.name = parser.nextText();
                        }
                    } else if (tag.equals("address")) {
                        if (channel != null) {
                            channel.url = parser.nextText();
                        }
                    } else if (tag.equals("iconUrl")) {
                        if (channel != null) {
                            channel.logo_url = parser.nextText();
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String end_tag = parser.getName();
                    if (end_tag.equals("channel")) {
                        // A channel joins the list only when its end tag is reached.
                        tv_channel_list.add(channel);
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    break parse_loop;

                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.TEXT:
                default:
                    break;
                }
                i++;
            }
        }
        catch (Exception e)
        {
            // Any parser or I/O error ends the walk; the channels collected so far are returned.
            Log.d("DefaultDataSource", "failed to parse channel movie_list", e);
        }
        finally {
            // Closes the cache file on success and failure alike.
            try {tv_list_stream.close();} catch (Exception e) {}
        }
        long T1 = System.nanoTime();
        Log.d("DefaultDataSource",
            String.format(Locale.ROOT,
            "tv-channel-movie_list.xml parsed in %.3f s (%d channels)",
            (T1 - T0) / 1e9, tv_channel_list.size()
        ));
        return cached_channels;

    }


    @Override
    public List<Storage.TvChannel> downloadOttTvChannels()
    {
        // OTT channels are not provided by this source.
        List<Storage.TvChannel> tv_channels = Collections.emptyList();
        return tv_channels;
    }

    /**
     * Returns the parsed catalog, or null if building the URL, opening or reading the stream fails
     * before parsing.
     */
    @Override
    public List<Store.Item> downloadShopCatalog(String url)
    {
        List<Store.Item> items = null;
        try {
            // Adds the options parameter to any existing query; a URL ending in "?a=1" becomes
            // "?a=1&options=" followed by the value.
            URI base_url = new URI(Uri.parse(url).buildUpon()
                .appendQueryParameter("options", "" + WebPortal.hotel_options)
                .toString());

            InputStream is = CacheManager.getLocalizedInputStream(
                base_url.toString(), CacheManager.Type.WEB);
            // The whole response is buffered in memory in 1024-byte chunks before parsing.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int nread = 0;
            try {
                while ((nread = is.read(buf)) != -1) {
                    baos.write(buf, 0, nread);
                }
                // The parser gets an in-memory copy, so the source stream can be closed in the
                // finally block whatever the parse does.
                items = parseShopXml(base_url, new ByteArrayInputStream(baos.toByteArray()));
            } finally {
                try {is.close();} catch (Exception e) {}
            }
        } catch (Exception e) {
            // parseShopXml catches its own errors, so reaching here means the fetch or the URL
            // failed and items stays null.
            Log.d(TAG, "failed to load shop xml", e);
        }
        return items;
    }


    @Override
    public Storage.Ticket getVodTicket(String url, long since, long till, int ticket_type)
        throws BinaryTransportDataSource.NbsErrorException, BinaryTransportDataSource.NetworkException
    {
        // No request is made; the caller receives a new Ticket with its default field values.
        return new Storage.Ticket();
    }

    @Override
    public Storage.Ticket getOttTicket(String media_content_code)
    {
        return new Storage.Ticket();
    }



    /**
     * Chooses the radio list URL, fetches it and parses it; any IOException yields an empty list.
     */
    @Override
    public List<Storage.RadioChannel> downloadRadioChannels(String radio_url)
    {
        String url = null;
        SharedPreferences shared_prefs =
            PreferenceManager.getDefaultSharedPreferences(Storage.context);
        // Without a middleware URL the preference URL is used; otherwise the URL is built from the
        // middleware host.
        if (Storage.middlewareUrl == null || Storage.middlewareUrl.toString().isEmpty()) {
	    url = shared_prefs.getString("radio stations url",
        		"http://media-server.example/downloadChannelList.php?type=radio"
	        );
            if (url == null || "".equals(url)) {
                Log.w(TAG, "radio stations url is not set");
                return Collections.emptyList();
            }
        } else {
            url = "http://" + Storage.middlewareUrl.getHost()
                + "/android/radio/" + radio_url;
            String provider_id = shared_prefs.getString("provider id", null);
            String mode;
            // Only the exact value "local provider" selects local mode; any other value, or a
            // missing preference, gives internet.
            if ("local provider".equals(provider_id)) {
                mode = "local";
            } else {
                mode = "internet";
            }
            url += "?mode=" + mode;
        }
        List<Storage.RadioChannel> radio_channels;
        try {
            InputStream radio_xml = CacheManager.getLocalizedInputStream(url, CacheManager.Type.WEB);
            try {
                // The final URL is also the base for resolving relative icon addresses.
                radio_channels = parseRadioXml(URI.create(url), radio_xml);
            } finally {
                try {radio_xml.close();} catch (Exception e) {}
            }
        } catch (IOException e) {
            // Errors from opening or reading the stream give an empty, immutable list.
            radio_channels = Collections.emptyList();
        }
        return radio_channels;
    }

    @Override
    public boolean getTvChannelDRMKeys(Storage.TvChannel channel)
    {
	Log.w(TAG, "getTvChannelSymmetricKeys is not implemented");
	// The channel is left unchanged and false reports that no keys were obtained.
	return false;
    }

    @Override
    public Storage.DRMSymmetricKey[] getMovieDRMKeys()
    {
        Log.w(TAG, "getMovieDRMKeys is not implemented");
        // An empty array, not null, so callers can loop over it without a check.
        Storage.DRMSymmetricKey[] result = {};
        return result;
    }

    @Override
    public List<Storage.BroadcastSchedule> getNVODSeances(int mediaContentCode, long since, long till)
    {
        Log.w(TAG, "getNVODSeances is not implemented");
        // No seances are available from this source; the empty list is immutable.
        return Collections.emptyList();
    }

    @Override
    public Storage.MediaStreamContent getNVODMulticastAddress(long broadcastScheduleId, long since)
    {
        Log.w(TAG, "getNVODMulticastIP is not implemented");
        // Returns a new object holding the class's default values.
        return new Storage.MediaStreamContent();
    }

    /** parse the xml document describing catalog.
     *
     */
    private static List<Store.Item> parseShopXml(URI base_url, InputStream is)
    {
        // Turns each start tag other than the catalog root into one Store.Item whose fields come
        // from the tag's attributes. Relative URLs are resolved against base_url, and an error
        // stops parsing and returns the items built so far.
        long T0 = System.nanoTime();
        List<Store.Item> shop_catalog = new ArrayList<Store.Item>();
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            // Namespace processing is off, so getName returns the tag exactly as written, prefix
            // included.
            pullParserFactory.setNamespaceAware(false);
            XmlPullParser parser = pullParserFactory.newPullParser();

            parser.setInput(is, null);

            int event_type;
            int i = 0;
            parse_loop:
            while (true) {
                parser.next();
                event_type = parser.getEventType();
                switch (event_type) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equals("catalog")) {
                        // root element
                    } else {
                        // Every non-root start tag becomes an item, nested ones included; children
                        // are not read as fields.
                        Store.Item item = new Store.Item();
                        // The tag picks the enum constant by upper case, so "movie" looks up
                        // MOVIE; a tag with no matching constant throws and ends parsing.
                        item.type = Store.Item.Type.valueOf(tag.toUpperCase(Locale.ENGLISH));
                        item.name = parser.getAttributeValue(null, "name");
                        item.uri = parser.getAttributeValue(null, "uri");

                        String searchable_string = parser.getAttributeValue(null, "searchable");
                        if (searchable_string != null) {
                            item.searchable = Boolean.parseBoolean(searchable_string);
                        }

                        item.iconUrl = parser.getAttributeValue(null, "icon");
                        // An empty icon attribute counts as no icon rather than resolving to the
                        // base URL.
                        if ("".equals(item.iconUrl)) {
                            item.iconUrl = null;
                        }
                        if (item.iconUrl != null) {
                            // Resolution replaces the last path segment and drops the base query:
                            // base ".../shop/catalog?options=3" with "img/a.png" gives
                            // ".../shop/img/a.png".
                            item.iconUrl = base_url.resolve(item.iconUrl).toString();
                        }
                        item.url = parser.getAttributeValue(null, "url");
                        if (item.url != null) {
                            item.url = base_url.resolve(item.url).toString();
                        }
                        item.buyUrl = parser.getAttributeValue(null, "buy-url");
                        if (item.buyUrl != null) {
                            item.buyUrl = base_url.resolve(item.buyUrl).toString();
                        }
                        item.disableUrl = parser.getAttributeValue(null, "disable-url");
                        if (item.disableUrl != null) {
                            item.disableUrl = base_url.resolve(item.disableUrl).toString();
                        }

                        String valid_till_string = parser.getAttributeValue(null, "till");
                        if (valid_till_string != null) {
                            // A value that is not a whole number throws NumberFormatException and
                            // ends parsing for the rest of the catalog.
                            item.till = Long.parseLong(valid_till_string);
                        }

                        // Pricing info.
                        String price_string = parser.getAttributeValue(null, "price");
                        if (price_string != null) {
                            item.price = Double.parseDouble(price_string);
                        }

                        item.currency   = parser.getAttributeValue(null, "currency");
                        item.price_unit = parser.getAttributeValue(null, "price-unit");
                        if (item.price_unit == null) {
                            // price_unit is never null, so callers can append it to text directly.
                            item.price_unit = "";
                        }

                        String show_cents_string = parser.getAttributeValue(null, "show-cents");
                        // Only "true", in any letter case, sets show_cents; a missing or other
                        // value clears it.
                        if (show_cents_string != null && show_cents_string.equalsIgnoreCase("true")) {
                            item.show_cents = true;
                        } else {
                            item.show_cents = false;
                        }

                        String mcc_string = parser.getAttributeValue(null, "media-content-code");
                        if (mcc_string != null) {
                            item.mediaContentCode = Integer.parseInt(mcc_string);
                        }

                        // keep original order
                        item.position = shop_catalog.size();

                        String runtime_string = parser.getAttributeValue(null, "runtime");
                        if (runtime_string != null) {
                            item.runtime = Integer.parseInt(runtime_string);
                        }

                        shop_catalog.add(item);
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    break parse_loop;

                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.END_TAG:
                case XmlPullParser.TEXT:
                default:
                    break;
                }
                i++;
            }

        } catch(Exception e) {
            // Items added before the error stay in the returned list.
            Log.d(TAG, "failed to parse shop xml", e);
        }
        long T1 = System.nanoTime();
        Log.d(TAG,
            String.format(Locale.ROOT,
            "shop xml parsed in %.3f s (%d items)",
            (T1 - T0) / 1e9, shop_catalog.size()
        ));
        return shop_catalog;
    }

    /** parse the xml document describing radio channels.
     *
     */
    private static List<Storage.RadioChannel> parseRadioXml(URI base_url, InputStream is)
    {
        // Builds one RadioChannel per channel element from its name, address and iconUrl children,
        // resolving the icon against base_url. A parse error ends the walk and keeps the stations
        // collected so far.
        long T0 = System.nanoTime();
        List<Storage.RadioChannel> radio_list = new ArrayList<Storage.RadioChannel>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Without namespace processing, a prefixed tag will not match the plain names below.
            factory.setNamespaceAware(false);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(is, null);

            int event_type;
            Storage.RadioChannel station = null;
            int i = 0;
            parse_loop:
            while (true) {
                parser.next();
                event_type = parser.getEventType();
                switch (event_type) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();

                    if (tag.equals("channel")) {
                        // A new station is started at each channel tag and added to the list at
                        // its end tag.
                        station = new Storage.RadioChannel();
                    } else if (tag.equals("name")) {
                        if (station != null) {
                            station.name = parser.nextText();
                        }
                    } else if (tag.equals("address")) {
                        if (station != null) {
                            station.url = parser.nextText();
                        }
                    } else if (tag.equals("iconUrl")) {
                        if (station != null) {
                            station.logo_url = parser.nextText();
                            // An empty icon is stored as null rather than resolved to the base URL
                            // itself.
                            if ("".equals(station.logo_url)) {
                                station.logo_url = null;
                            }
                            if (station.logo_url != null) {
                                // A relative icon path is resolved against the list URL, so
                                // "logo.png" lands beside the list file.
                                station.logo_url = base_url.resolve(station.logo_url).toString();
                            }
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    String end_tag = parser.getName();
                    if (end_tag.equals("channel")) {
                        radio_list.add(station);
                    }
                    break;

                case XmlPullParser.END_DOCUMENT:
                    break parse_loop;

                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.TEXT:
                default:
                    break;
                }
                i++;
            }

        } catch(Exception e) {
            // Stations added before the failure remain in the returned list.
            Log.d(TAG, "failed to parse radio channels xml", e);
        }
        long T1 = System.nanoTime();
        Log.d(TAG, String.format(Locale.ROOT,
            "radio channels xml parsed in %.3f s (%d items)",
            (T1 - T0) / 1e9, radio_list.size()
        ));
        return radio_list;
    }
}
