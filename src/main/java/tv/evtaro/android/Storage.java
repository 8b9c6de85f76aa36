/*
 * Central static gateway between the app and its middleware. It holds shared state that init sets
 * up: the context, a UI-thread handler, the active DataSource, the middleware URLs and in-memory
 * caches. Most operations run as tasks on a four-thread executor and report back by posting
 * listener callbacks to the UI handler. Most remote calls go through rpcCall, which issues an
 * HTTPS GET to the middleware host, adds the current language, optionally attaches a client
 * certificate, and fills a reply object by reflection through parseXmlRpc using cached FieldDef
 * metadata. Channel, radio and user-setting downloads are stamped with elapsed realtime in
 * entityUpdateTime and reused until a per-entity refresh timeout passes. Provider settings come
 * from an XML file read with XPath, are stored in default shared preferences, and decide which
 * DataSource implementation is used.
 */
package tv.evtaro.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evtaro.android.natorder.NaturalOrderComparator;
import tv.evtaro.client.android.Dictionary;
import tv.evtaro.client.android.R;

public class Storage {

    private static final String TAG = "Storage";

    /**
     * Key under which every downloaded TV channel list is stored in tvChannelsByGroup; both
     * download paths put the full list under this single group.
     */
    public static final String GROUP_ALL_CHANNELS         = "ALL";
    public static final String DEFAULT_TV_CHANNELS_URL    = "http://channel-list-server.example/downloadChannelList.php?type=tv";
    public static final String DEFAULT_RADIO_STATIONS_URL = "http://channel-list-server.example/downloadChannelList.php?type=radio";
    public static final String DEFAULT_UPDATE_URL         = "";

    public static boolean UNSTABLE_FEATURES = true; // application supports unstable features

    /**
     * Preference key names for the default SharedPreferences, written by setActivatedIptvProvider
     * and read by init, the download methods and getEntityRefreshTimeout. Several stored strings
     * differ from their constant names, so change the string values only together with stored
     * data, or saved settings stop being found.
     */
    public static class Keys {
        public static final String RESERVATION_ID                    = "reservation_id";
        public static final String STYLE_URL                         = "style url";
        public static final String FINANCIAL_PASSWORD                = "financial password";
        public static final String ADULT_PASSWORD                    = "adult password";
        public static final String SUBTITLE_LANGUAGE                 = "subtitle language";
        public static final String GUEST_LOCALE                      = "guestLocale";
        public static final String APPLICATION_LOCALE                = "applicationLocale";
        public static final String LANGUAGE                          = "language";
        public static final String RADIO_STATIONS_URL                = "radio stations url";
        public static final String TV_CHANNELS_URL                   = "tv channels url";
        public static final String TV_CHANNEL_CODE                   = "tv channel code";
        public static final String INFO_CHANNEL_URL                  = "info channel url";
        public static final String BLOCKED_SAVE_TIME                 = "blocked save time";
        public static final String LAST_TV_CHANNEL_CODE              = "last tv channel code";
        public static final String HOME_PAGE_URL                     = "home page url";
        public static final String SHOP_CATALOG_URL                  = "shop catalog url";
        public static final String MIDDLEWARE_URL                    = "middleware url";
        public static final String MEDIA_CATALOG_URL                 = "media catalog url";
        public static final String MENU_URL                          = "menu url";
        public static final String HOTEL_PORTAL_URL                  = "hotel portal url";
        public static final String CHECK_HOTEL_ROOM_STATUS           = "check hotel room status";
        public static final String PREPAID_CARDS_AVAILABLE           = "prepaid cards available";
        public static final String APPLICATIONS_URL                  = "applications url";
        public static final String PROVIDER_ID                       = "provider id";
        public static final String SERVICE_TYPE                      = "provider type";
        public static final String ACTIVATION_URL                    = "activation url";
        public static final String SERVICE_PASSWORD                  = "service password";
        public static final String UPDATE_URL                        = "update url";
        public static final String UPDATE_FLAGS                      = "update flags";
        /**
         * The two refresh timeouts are stored as whole seconds; getEntityRefreshTimeout multiplies
         * them by 1000, and 0 means "use the built-in default".
         */
        public static final String TV_CHANNELS_REFRESH_TIMEOUT       = "tv_channels_refresh_timeout";
        public static final String RADIO_STATIONS_REFRESH_TIMEOUT    = "radio_stations_refresh_timeout";
        public static final String PLAYBACK_IDLE_TIME_LIMIT          = "playback idle time limit";
        public static final String PLAYBACK_PLAYING_TIME_LIMIT       = "playback playing time limit";
        public static final String DEFAULT_CHANNEL_URL               = "default channel url";
        public static final String ASPECT_RATIO                      = "aspect ratio";
        public static final String ASPECT_RATIO_MODE                 = "aspect ratio mode";
        public static final String ASPECT_RATIO_MOVIE                = "aspect ratio movie";
        public static final String ASPECT_RATIO_MODE_MOVIE           = "aspect ratio mode movie";
        public static final String START_LAUNCHER_MODE               = "start launcher mode";
        public static final String LAUNCHER_BACKGROUND_URL           = "launcher background url";
        public static final String ENABLE_WIFI_AP_ON_STARTUP         = "enable_wifi_ap_on_startup";
        public static final String SHOW_RADIO                        = "show radio";
        public static final String SHOW_APPS                         = "show apps";
        public static final String CUSTOM_BLOCKED_FORECAST_MESSAGE   = "custom blocked forecast message";
        public static final String CUSTOM_TARIFF_PLAN_EXPIRES_MESSAGE = "custom tariff plan expires message";
        /**
         * The stored key text is a whole phrase unrelated to the constant name; keep it exactly as
         * is so values saved under it keep being read.
         */
        public static final String IGNORE_ACTIVATION                 = "use STB's MAC as login and password";
        public static final String ACTIVATE_WITH_LOGIN_PASSWORD      = "activate with login password";
        public static final String ALLOW_SEEKING_AFTER               = "allow_seeking_after";
        public static final String SHOP_MOVIES_SORT_FIELD            = "shop movies sort field";
        public static final String SHOP_MOVIES_SORT_DIRECTION        = "shop movies sort direction";
        public static final String VOD_TYPE                          = "hls vod";
    }

    /**
     * TV channel whose stream address is obtained through a ticket rather than carried in url.
     * downloadTvChannelsNew builds these from channels with FLAG_OTT set, and requestTicket caches
     * the ticket on the instance; each instance starts with its own Ticket in NO_TICKET state.
     */
    public static class OttTvChannel extends TvChannel {
        Ticket ticket = new Ticket();

        OttTvChannel() {
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Radio counterpart of OttTvChannel, created by downloadRadioChannelsNew for FLAG_OTT stations
     * and served by the OttRadioChannel overload of requestTicket.
     */
    public static class OttRadioChannel extends RadioChannel {
        Ticket ticket = new Ticket();

        OttRadioChannel() {
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Result of a ticket request: playback url, media content code, DRM keys and a status. The
     * requestTicket methods set status to VALID_TICKET when url is non-null and to NO_TICKET
     * otherwise, so url presence is what decides whether a ticket is usable.
     */
    public static class Ticket {
        public String url;
        public String media_content_code = "";
        long since;

        public DRMSymmetricKey current_drm_key;
        public DRMSymmetricKey next_drm_key;

        /**
         * NO_TICKET is the initial state, WAITING_TICKET marks a request in flight and
         * VALID_TICKET a received url. requestTicket short-circuits only on VALID_TICKET, so a
         * channel still WAITING_TICKET starts another fetch if asked again.
         */
        enum Status {
            NO_TICKET,
            WAITING_TICKET,
            VALID_TICKET,
        }

        public Status status = Status.NO_TICKET;
    }

    /**
     * VOD item filled by parseXmlRpc from the get-vod-contents reply; public field names must
     * match the reply's element names exactly. downloadAvailableMovies rewrites poster_url to an
     * absolute URL after parsing.
     */
    public static class Movie {
        public String media_content_code;
        public int    service_type;
        public String title;
        public int    runtime;
        public long   genre_mask;
        public long   since;
        public long   till;
        public String poster_url;
    }

    /**
     * Outcomes of a VOD or TVoD ticket request: a ticket, a transport failure, or a server error
     * code; each Storage method reports exactly one of them per call, on the UI thread.
     */
    static interface VodTicketListener {
        public void onTicketReceived(Ticket ticket);
        public void onNetworkError();
        public void onTicketError(int errorCode);
    }

    /**
     * One entry of the get-new-messages reply, filled by downloadNewMessages.
     */
    public static class Message {
        public String message;
    }

    /**
     * Subtitle track from get-subtitles: url and language code come from the server, and
     * downloadSubtitles derives the Locale from language. toString shows the language name in that
     * language itself, for example "Deutsch" for a Locale built from "de", and falls back to
     * Object.toString before a locale is set.
     */
    public static class Subtitle {
        public String url;
        public String language;

        /**
         * Private, so parseXmlRpc never sees it: the parser only looks at public fields returned
         * by getFields.
         */
        private Locale locale;

        public void      setLocale(Locale locale) {
            this.locale = locale;
        }
        public Locale    getLocale() {
            return locale;
        }

        @Override
        public String toString() {
            return locale != null ? locale.getDisplayLanguage(locale) : super.toString();
        }
    }

    /**
     * Item of the get-tariff-plans reply; toString prints name under the label "title".
     */
    static class TariffPlan {
        public long   id;
        public String name;

        @Override
        public String toString() {
            return "TariffPlan{" +
                    "id=" + id +
                    ", title='" + name + '\'' +
                    '}';
        }
    }

    /**
     * One launcher menu entry parsed by downloadLauncherMenu. index is the entry's position among
     * the items kept after filtering, and name and title may later be replaced by the localization
     * pass.
     */
    static class LauncherMenuItem {
        Intent intent = null;
        int  index;
        String id;
        String name;
        String title;
        /**
         * Null when the activity class named in the menu XML cannot be loaded; the item is still
         * kept.
         */
        Class activity;
        String application;
        String iconURL;
        String logoURL;
        String options;
        String data;

        LauncherMenuItem(int index, String id, String name, String title, Class activity, String application,
                String iconURL, String logoURL, String options, String data)
        {
            this.index = index;
            this.id = id;
            this.name = name;
            // A missing title falls back to name, so title is null only when both attributes are
            // missing.
            this.title = title == null? name: title;
            this.activity = activity;
            this.application = application;
            this.iconURL = iconURL;
            this.logoURL = logoURL;
            this.options = options;
            this.data = data;
        }
    }

    /**
     * Name/value pair from get-customer-settings; downloadUserSettings copies each pair into the
     * static userSettings map.
     */
    public static class UserSetting {
        public String name;
        public String value;
    }

    /**
     * EPG entry parsed from get-epg. since is a Date, so the parser treats its text as Unix
     * seconds and multiplies by 1000. The fixed serialVersionUID keeps serialized instances
     * readable across compatible changes to the class.
     */
    public static class TvProgram implements Serializable {
        private static final long serialVersionUID = 5759423650211738031L;

        public String    media_content_code;
        public Date      since;
        public int       duration;
        public String    title;
        public String    info;
        public boolean   isFake;

        /**
         * Concatenates the code with Date.toString, for example "101" and a Date give "101"
         * followed by the formatted date. That text depends on the default time zone, and a null
         * since yields "101null".
         */
        public String getId() {
            return media_content_code + since;
        }
    }

    /**
     * Concrete map type used as the value type of epgCache; keys are media content codes and each
     * list keeps the server's order.
     */
    public static class TvProgramMap extends HashMap<String, List<TvProgram>> {}

    /**
     * Broadcast action and extra names used by checkAdvertisingMessages when it forwards a
     * non-empty message.
     */
    class Advertising {
        public static final String ACTION = "tv.evtaro.android.ADVERTISING";
        public static final String MESSAGE = "MESSAGE";
        public static final String DURATION = "DURATION";
    }

    interface PersonalAccountInfoListener {
        void onReceived(PersonalAccountInfo personalAccountInfo, List<Charge> charges, List<Payment> payments);
    }

    /**
     * Charges and payments arrive as list elements inside the get-personal-account-info reply;
     * date is parsed from Unix seconds.
     */
    public static class Charge {
        public String description;
        public String cost;
        public Date   date;
    }

    public static class Payment {
        public String description;
        public String amount;
        public Date   date;
    }

    /**
     * Base of the local Reply class in downloadPersonalAccountInfo. getFields also returns
     * inherited public fields, so these fields are filled by the same parse that fills the reply's
     * lists.
     */
    static class PersonalAccountInfo {
        public long   id;
        public long   access_card_number;
        public String balance;

        /**
         * Arrives as an integer word id; the parser replaces it with the text from
         * Dictionary.toString for the current context.
         */
        @DictionaryWord
        public String state;

        public String credit;
        public long   current_tariff_plan_id;
        public String current_tariff_plan;
        public long   current_tariff_plan_till;
        public long   next_tariff_plan_id;
        public String next_tariff_plan;
    }

    /**
     * NETWORK_ERROR covers any failure while loading or parsing the config except a missing file;
     * NO_SUCH_PROVIDER covers a missing file or a config without an id.
     */
    static interface IptvProviderListener {
        enum ErrorCode {
            NETWORK_ERROR,
            NO_SUCH_PROVIDER
        }

        void onProviderReceived(String providerId, IptvProvider provider);
        void onError(String providerId, ErrorCode code);
    }

    /**
     * Provider configuration built by parseIptvProviders and persisted by
     * setActivatedIptvProvider. The URI fields are never null after parsing, because missing
     * elements become empty URIs.
     */
    public static class IptvProvider {
        /**
         * Special provider ids: getIptvProvider loads a different config source for NO_PROVIDER
         * and LOCAL_PROVIDER, the channel downloads pick "local" mode for LOCAL_PROVIDER, and the
         * launcher menu filter applies only under NO_PROVIDER.
         */
        public static final String NO_PROVIDER          = "no provider";
        public static final String INTERNET_PROVIDER    = "internet provider";
        public static final String LOCAL_PROVIDER       = "local provider";

        public String  id;
        public String  name;
        public String  logoUrl;
        public URI     activationUrl;
        public URI     middlewareUrl;
        public URI     mediaCatalogUrl;
        public URI     homePageUrl;
        public URI     shopCatalogUrl;
        public URI     menuUrl;
        public String  hotelPortalUrl;
        public boolean checkHotelRoomStatus;
        public boolean prepaidCardsAvailable;
        public String  applications_url;
        public String  styleUrl;
        public String  update_url;
        public long    update_flags;
        public String  service_password;
        public int     playback_idle_time_limit;
        public int     playback_playing_time_limit;
        public int     tv_channels_refresh_timeout;
        public int     radio_stations_refresh_timeout;
        public String  default_channel_url;
        public String  startLauncherMode;
        public URI     launcherBackgroundUrl;
        public String  custom_blocked_forecast_message;
        public String  custom_tariff_plan_expires_message;
        public int     allow_seeking_after;
        /**
         * Stays 0 when the config has no valid value; it is not saved to preferences but passed
         * straight to setStandbyTimeout.
         */
        public int     standby_timeout = 0;
        public boolean activateWithLoginPassword;
        public boolean ignoreActivation;
        public boolean vod_type;
    }

    /**
     * Symmetric content key with its validity window. In XML replies the key element is Base64
     * text that the parser decodes into bytes.
     */
    public static class DRMSymmetricKey implements Serializable {

        private static final long serialVersionUID = 3427166361196824109L;

        public long   since;
        public long   till;
        public byte[] key;
    }

    static interface BlockedForecastListener {
        public void onReceived(BlockedForecast blockedForecast);
        public void onError(String errorMessage);
    }

    /**
     * Reply of get-blocked-forecast; a non-zero error_code makes getBlockedForecast pass
     * error_description to onError instead of delivering the forecast.
     */
    static class BlockedForecast {
        public long   personal_account_id;
        public long   active;
        public long   blocked;
        public double cost;
        public String error_description;
        public int    error_code;

        @Override
        public String toString() {
            return "personal_account_id=" + personal_account_id + ", active=" +
                   active + ", blocked=" + blocked + ", cost=" + cost;
        }
    }

    /**
     * Receives the same OttTvChannel instance that was passed to requestTicket, with its ticket
     * field updated.
     */
    static interface OttTvTicketListener {
        void onTicketReceived(OttTvChannel channel);
    }

    /**
     * Receives a fresh Ticket whose status reflects whether a url was obtained.
     */
    static interface TicketListener {
        public void onTicketReceived(Ticket channel);
    }

    /**
     * Radio station as sent by the server or by the default data source. service_flags is tested
     * against TvChannel.Service.FLAG_OTT to decide whether an OttRadioChannel is built instead.
     */
    public static class RadioChannel {
        public String  media_content_code;
        public int     service_flags;
        public String  name;
        public String  url;
        public String  logo_url;
        public long    media_group_mask;

        public RadioChannel() {
        }

        /**
         * Convenience constructor for stations not built by the parser; media_content_code and
         * service_flags stay at their defaults.
         */
        public RadioChannel(String name, String url, String logoUrl) {
            this.name     = name;
            this.url      = url;
            this.logo_url = logoUrl;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Receives the same OttRadioChannel passed to requestTicket, with its ticket updated.
     */
    static interface OttRadioTicketListener {
        void onTicketReceived(OttRadioChannel channel);
    }

    public static class TvChannel {
        /**
         * Bit values combined in service_flags, for example 5 means FLAG_TV plus FLAG_OTT. Only
         * FLAG_OTT is tested in this class.
         */
        public static class Service {
            static public int FLAG_TV    = 1;
            static public int FLAG_TVoD  = 2;
            static public int FLAG_OTT   = 4;
        }

        public String               media_content_code;
        public long                 media_group_mask;
        public long                 genre_mask;
        public int                  service_flags;
        public String               url;
        public String               name;
        public String               logo_url;
        public int                  number;
        @IPv4Field
        public int                  ip;
        public int                  port;
        public DRMSymmetricKey      next_drm_key;
        public DRMSymmetricKey      current_drm_key;
        public String               media_groups;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Exactly one of the two methods is called per downloadLauncherMenu run, on the UI thread;
     * onError receives a localized message.
     */
    static interface LauncherMenuListener {
        void onMenuReceived(List<LauncherMenuItem> menu);
        void onError(String errorMessage);
    }

    /**
     * Called on an executor thread, not on the UI thread; see getApplications.
     */
    static interface AppFolderListener {
        void onFolderReceived(List<App> folder);
    }

    /**
     * Callbacks carry back the password type and plain password given to setPassword so one
     * listener can serve several requests.
     */
    static interface SetPasswordListener {
        void onSuccess(PasswordType passwordType, String password);
        void onError(PasswordType passwordType, String password, String errorMessage);
    }

    /**
     * onMismatch means the server answered with a non-zero error_code; onError means the request
     * itself failed.
     */
    static interface CheckPasswordListener {
        void onSuccess(PasswordType passwordType, String password);
        void onMismatch(PasswordType passwordType, String password);
        void onError(PasswordType passwordType, String password, String errorMessage);
    }

    /**
     * The lower-cased enum name becomes part of the RPC path, so ADULT selects
     * check-adult-password and set-adult-password; renaming a constant changes the endpoint.
     */
    static enum PasswordType {
        ADULT,
        FINANCIAL
    }

    public enum ServiceType {
        CATCHUP
    }

    /**
     * onReceive repeats the request arguments so answers can be matched to the record that was
     * asked about.
     */
    static interface CheckTvodRecordListener {
        public void onReceive(String mediaContentCode, long since, long till, boolean haveRecord);
        public void onError(String errorMessage);
    }

    /**
     * Called only when the data source reports that keys were received; nothing is called on
     * failure.
     */
    static interface TvChannelDRMKeysListener {
        public void onReceived(TvChannel tvChannel);

    }

    /**
     * Receives a list that may be empty or, on the default data-source path, null.
     */
    interface RadioChannelsListener {
        public void onChannelsReceived(List<RadioChannel> channels);
    }

    static interface NVODMulticastAddressListener {
        void onReceived(MediaStreamContent mediaContentCode);

    }

    static interface NVODSeancesListener {
        void onReceived(List<BroadcastSchedule> infos);
    }

    /**
     * Called only with a non-empty key array.
     */
    static interface MovieDRMKeysListener {
        void onReceived(DRMSymmetricKey[] drmDescriptions);
    }

    /**
     * onSuccess carries the password and the decoded keystore bytes from the activation reply.
     */
    public interface ActivateUserListener {
        void onSuccess(String password, byte[] keystore);
        void onError(String errorMessage);
    }

    /**
     * onError always receives a localized text, never a raw server message.
     */
    interface CompletionListener {
        void onSuccess();
        void onError(String errorMessage);
    }

    /**
     * Generic single-result callback invoked on the UI thread; several Storage methods never call
     * it when their request fails.
     */
    public interface DataListener<T> {
        public void onReceived(T data);
    }

    public interface CustomerInfoListener {
        void onReceived(CustomerInfo customerInfo);
    }

    /**
     * since and till are null when the server reply omits them.
     */
    interface DisableListener {
        public void onSuccess(String url, Long since, Long till);
        public void onError(String url, String reason, int errorCode);
    }

    interface BuyListener {
        public void onSuccess(String url, Long since, Long till);
        public void onError(String url, String reason, int errorCode);
    }

    public static class CustomerInfo {
        public long   personal_account_id;
        public String login;
        public String fio;
    }

    /**
     * movieBought and requiredFinancialPassword are the reply's integer flags turned into booleans
     * by comparing with zero.
     */
    static interface CheckMovieBoughtListener {
        public void onReceived(boolean movieBought, boolean requiredFinancialPassword, long since, long till);
        public void onError(String errorMessage);
    }

    /**
     * Keys of entityUpdateTime; each entity has its own refresh timeout in
     * getEntityRefreshTimeout.
     */
    enum Entity {
        TV_CHANNELS,
        OTT_TV_CHANNELS,
        RADIO_STATIONS,
        USER_SETTINGS
    }

    /**
     * Multicast address returned for a near-video-on-demand showing, ip as a big-endian int.
     */
    public static class MediaStreamContent {
        int media_stream_ip;
        int media_stream_port;
    }

    /**
     * Repeating broadcast schedule for near-video-on-demand content; the data source fills it.
     */
    public static class BroadcastSchedule {
        public long id;
        public int  media_content_code;
        public long since;
        public long cycle;
        public int  shows;
    }

    /**
     * A single showing within a BroadcastSchedule, with its own start and end.
     */
    public static class Seance {
        BroadcastSchedule broadcastSchedule;
        long since;
        long till;
    }

    /**
     * Returns the reuse window of a cached entity in milliseconds. A positive stored value is
     * taken as seconds, for example 120 gives 120000 ms; zero, negative or missing values fall
     * back to 5 minutes for radio and 60 minutes for everything else. USER_SETTINGS has no
     * preference key, so it always gets 60 minutes. Needs context, so init must have run.
     */
    private static long getEntityRefreshTimeout(Entity entity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        int timeout = 0;

        switch (entity) {
        case TV_CHANNELS:
        case OTT_TV_CHANNELS:
            timeout = sharedPreferences.getInt(Keys.TV_CHANNELS_REFRESH_TIMEOUT, 0);
            break;
        case RADIO_STATIONS:
            timeout = sharedPreferences.getInt(Keys.RADIO_STATIONS_REFRESH_TIMEOUT, 0);
            break;
        default:
            break;
        }
        if (timeout > 0) {
            // Multiplying by a long literal keeps large second counts from overflowing int
            // arithmetic.
            return timeout * 1000L;
        }
        if (entity == Entity.RADIO_STATIONS) {
            return 5 * 60 * 1000; // 5 minutes
        }
        return 60 * 60 * 1000; // 60 minutes
    }

    /**
     * Elapsed-realtime timestamp of the last download per entity; a missing entry means never
     * downloaded, which forces a download. Synchronized because executor threads write it while
     * other threads read it.
     */
    private static Map<Entity, Long> entityUpdateTime = Collections.synchronizedMap(new HashMap<Entity, Long>());

    /**
     * Last radio list handed out; returned as-is on cache hits, so it can be null or empty if that
     * is what the last download produced.
     */
    private static List<RadioChannel>     cachedRadioChannels = null;

    /**
     * Replaced by a newly built map on each download rather than mutated in place, so a reader
     * holding the old map keeps a consistent snapshot.
     */
    public static Map<String, List<TvChannel>> tvChannelsByGroup = new HashMap<String, List<TvChannel>>();

    /**
     * Replaced on the UI thread by downloadAvailableMovies; an empty immutable list until the
     * first successful download.
     */
    public static List<Movie> availableMovies = Collections.emptyList();

    /**
     * Plain HashMap; downloadUserSettings writes it on the UI thread and clearMemoryCache empties
     * it.
     */
    public static Map<String, String> userSettings = new HashMap<String, String>();

    /**
     * EPG results keyed by the request URL built in downloadEPG; the default LruCache size counts
     * entries, so the ten most recently used requests are kept.
     */
    static LruCache<String, TvProgramMap> epgCache = new LruCache<String, Storage.TvProgramMap>(10); // 10 last requests

    /**
     * Per-class FieldDef maps shared by both parsers so reflection runs once per reply class. The
     * IdentityHashMap compares class-name keys by reference, so a cache hit needs getName to
     * return the same String instance.
     */
    private static Map<String, Map<String, FieldDef>> classFields = Collections.synchronizedMap(new IdentityHashMap<String, Map<String, FieldDef>>(128));

    /**
     * Numbers each rpcCall so its start and completion log lines can be paired.
     */
    static private AtomicInteger rpcCallCounter = new AtomicInteger();

    /**
     * Set by init and replaced by setActivatedIptvProvider; many methods read it when their task
     * runs, not when they are called.
     */
    public static DataSource dataSource;

    /**
     * Most RPC methods use only its host. If it is null, their tasks throw inside the worker and
     * take their catch branch.
     */
    public static URI middlewareUrl;
    public static URI mediaCatalogUrl;
    public static String access_card_number;

    /**
     * At most four tasks run at once; the queue is unbounded, so tasks wait rather than being
     * rejected, and tasks may complete in any order.
     */
    public static Executor executor = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Created in init with the calling thread's looper; every posted callback runs on that thread,
     * so init must be called on the main thread.
     */
    public static Handler ui_thread_handler;

    /**
     * Application context set by init; needed for preferences, resources and files.
     */
    public static Context context;

    /**
     * Describes how one public reply field is filled: the parse kind comes from the declared Java
     * type and annotations, and itemClass gives the class to instantiate for lists and nested
     * objects.
     */
    static class FieldDef {
        enum Type {
            INT,
            LONG,
            DOUBLE,
            STRING,
            DATE,
            LIST,
            OBJECT,
            DICTIONARY_WORD,
            IPV4_FIELD,
            BASE64
        };

        Field field;
        Type type;
        Class itemClass;

        FieldDef(Field field) {
            this.field = field;

            Class<?> fieldClass = field.getType();
            // Checks run in order: byte[] becomes BASE64, int becomes IPV4_FIELD or INT depending
            // on the annotation, String becomes DICTIONARY_WORD or STRING, then long, double and
            // Date map directly.
            if (fieldClass == byte[].class) {
                type = Type.BASE64;
            }
            else if (fieldClass == int.class) {
                if (field.isAnnotationPresent(IPv4Field.class)) {
                    type = Type.IPV4_FIELD;
                }
                else {
                    type = Type.INT;
                }
            }
            else if (fieldClass == long.class) {
                type = Type.LONG;
            }
            else if (fieldClass == double.class) {
                type = Type.DOUBLE;
            }
            else if (fieldClass == String.class) {
                if (field.isAnnotationPresent(DictionaryWord.class)) {
                    type = Type.DICTIONARY_WORD;
                }
                else {
                    type = Type.STRING;
                }
            }
            else if (fieldClass == Date.class) {
                type = Type.DATE;
            }
            else if (fieldClass.isAssignableFrom(ArrayList.class)) {
                type = Type.LIST;
                // get item type
                ParameterizedType pt = (ParameterizedType) field.getGenericType();
                itemClass = (Class)pt.getActualTypeArguments()[0];
            }
            else {
                // Any other declared type is treated as a nested element whose children are parsed
                // recursively into a new instance of the field's own class.
                type = Type.OBJECT;
                itemClass = fieldClass;
            }
        }
    };

    /**
     * Transport behind channel lists, tickets and DRM keys. Storage calls these methods from
     * executor threads and posts results to the UI thread itself.
     */
    public static interface DataSource {
        public void checkPersistentConnection();
        public DRMSymmetricKey[] getMovieDRMKeys();
        public boolean getTvChannelDRMKeys(TvChannel tvChannel);
        public List<TvChannel> downloadTvChannels();
        public List<Store.Item> downloadShopCatalog(String url);
        public List<RadioChannel> downloadRadioChannels(String url);
        public List<BroadcastSchedule> getNVODSeances(int mediaContentCode, long since, long till);
        public MediaStreamContent getNVODMulticastAddress(long broadcastScheduleId, long since);
        public List<TvChannel> downloadOttTvChannels();
        /**
         * The two checked exceptions are mapped by Storage.getVodTicket to onTicketError and
         * onNetworkError respectively.
         */
        public Ticket getVodTicket(String url, long since, long till, int ticketType) throws BinaryTransportDataSource.NbsErrorException, BinaryTransportDataSource.NetworkException;
        public Ticket getOttTicket(String mediaContentCode);
        /**
         * Called on the executor by setActivatedIptvProvider when the source is replaced.
         */
        public void onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////

    public static String getMacAddress() {
        // Returns the eth0 hardware address as upper-case hex pairs joined by colons, for example
        // bytes 0x00 0x1A 0xAB give "00:1A:AB". %02X on a Byte prints it unsigned, so 0xAB is
        // "AB". Returns an empty string when the interface is missing or its lookup throws.
        String mac = "";
        NetworkInterface eth0;

        try {
            eth0 = NetworkInterface.getByName("eth0");
        } catch (SocketException e) {
            Log.e(TAG, "Can't get eth0 interface", e);
            return "";
        }
        if (eth0 == null) {
            Log.e(TAG, "Can't get eth0 interface (null)");
            return "";
        }
        try {
            // Each byte is followed by a colon; the trailing one is cut off below.
            for (byte b : eth0.getHardwareAddress()) {
                mac += String.format(java.util.Locale.ROOT, "%02X:", b);
            }
            // trim dangling ':'
            mac = mac.substring(0, mac.length()-1);
        } catch (SocketException e) {
            Log.e("XXX", "Can't get eth0 MAC address", e);
        }
        return mac;
    }

    /**
     * Call this method early (first activity onCreate for example) and before
     * all other Storage methods.
     * @param context global application context
     */
    public static void init(Context context) {
        // Stored first because everything below and almost every other method depends on it.
        Storage.context = context;
        ui_thread_handler = new Handler();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // A missing preference gives new URI(""), a valid empty URI, not null; the data source
            // choice below tests for that empty string.
            middlewareUrl = new URI(pref.getString("middleware url", ""));
            mediaCatalogUrl = new URI(pref.getString("media catalog url", ""));
        }
        catch (URISyntaxException e) {
            Log.d(TAG, "incorrect urls system url in preferences", e);
            middlewareUrl = null;
            mediaCatalogUrl = null;
        }

        // disable HTTP keep-alive on old Android versions
        if (Build.VERSION.SDK_INT < 14) {
            System.setProperty("http.keepAlive", "false");
        }

        // A configured middleware URL selects the binary transport; other methods test dataSource
        // with instanceof to pick their code path.
        if ((middlewareUrl != null && !middlewareUrl.toString().isEmpty())) {
            dataSource = new BinaryTransportDataSource();
        }
        else {
            dataSource = new DefaultDataSource();
        }

        // Runs dataSource.checkPersistentConnection on the executor, so the data source must
        // already be set.
        checkPersistentConnection();
    }

    /**
     * Remove all keys, settings, system urls, channels and TV programs info and return
     * application to initial state.
     */
    public static void deactivate() {
        // remove all keys and settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // clear plus commit writes synchronously, so the preferences are empty before the key
        // files are deleted and the caches are dropped.
        sharedPreferences.edit().clear().commit();
        // remove private and public keys
        context.deleteFile("certificate.der");
        context.deleteFile("private_key.der");

        clearMemoryCache(); // remove channels and settings from memory caches
    }

    /**
     * Drop all downloaded tv channels list, movies list, settings.
     */
    public static void clearMemoryCache() {
        // A new map rather than clear keeps snapshots held by readers unchanged.
        tvChannelsByGroup = new HashMap<String, List<TvChannel>>();
        availableMovies = Collections.emptyList();
        // Dropping the timestamps forces the next download of every entity to go to the network;
        // cachedRadioChannels is left as is but is no longer served.
        entityUpdateTime.clear();
        userSettings.clear();
    }

    /**
     * Set system property timeout - how long system waits until automatic power-down.
     */
    public static void setStandbyTimeout(int standby_timeout) {
        // Asks an external system-property setter service, addressed by explicit class name, to
        // set the standby property; the value is sent as decimal text, so 0 is sent when the
        // provider gave none.
        Log.d(TAG, "set standby timeout to " + standby_timeout);
        final Intent intent = new Intent();
        intent.setClassName("com.smart.systempropsetter", "com.smart.systempropsetter.SetProp");
        intent.putExtra("propName", "persist.sys.standby.timeout");
        intent.putExtra("propValue", standby_timeout + "");
        context.startService(intent);
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection. default_value is returned
     * only when loading or invoking that method throws; otherwise the platform's own answer is
     * returned as is.
     */
    public static String getSystemProperty(String key, String default_value) {
        String value;
        try {
            Class SystemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", new Class[] { String.class });
            value = (String) get.invoke(null, key);
        }
        catch (Exception e) {
            Log.e(TAG, "failed to get system property " + key, e);
            value = default_value;
        }
        return value;
    }

    /**
     * "???" is returned when the property lookup throws.
     */
    public static String getFirmwareVersion() {
        return getSystemProperty("ro.fwversion", "???");
    }

    /**
     * Reads versionName of this package; "???" if the lookup throws.
     */
    public static String getApplicationVersion() {
        String result;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pinfo.versionName;
        }
        catch (Exception e) {
            Log.e(TAG, "failed to get application version: package title not found.");
            result = "???";
        }
        return result;
    }

    /**
     * Runs rpcCall on the calling thread, so it must be called off the main thread. A non-empty
     * message is broadcast from the UI thread with its duration; empty replies and failures send
     * nothing.
     */
    public static void checkAdvertisingMessages() {
        String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-advertising-messages", Storage.middlewareUrl.getHost());
        url = String.format(java.util.Locale.ROOT, "%s?media_content_code=%s", url, 0);
        // Local reply types are filled by public field name, so each field must match an element
        // of the server reply.
        final class Reply {
            public String message;
            public int    duration;
        }
        final Reply reply = new Reply();
        try {
            rpcCall(url, reply);
            ui_thread_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (reply.message != null && !reply.message.isEmpty()) {
                        context.sendBroadcast(new Intent(Advertising.ACTION).putExtra(Advertising.MESSAGE, reply.message).putExtra(Advertising.DURATION, reply.duration));
                    }
                }
            });
        }
        catch (Exception e) {
            Log.w(TAG, "Can't get advertising messages", e);
        }
    }

    /**
     * Fire-and-forget: the task does nothing unless the data source in place when it runs is a
     * BinaryTransportDataSource.
     */
    public static void sendRemoteCommandStatus(final Map<Integer, Object> parameters) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (dataSource instanceof BinaryTransportDataSource) {
                    ((BinaryTransportDataSource)dataSource).sendRemoteCommandStatus(parameters);
                }
            }
        };
        executor.execute(task);
    }

    public static void sendContentWatchingStatistics(final Map<Integer, Object> parameters) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (dataSource instanceof BinaryTransportDataSource) {
                    ((BinaryTransportDataSource)dataSource).sendContentWatchingStatistics(parameters);
                }
            }
        };
        executor.execute(task);
    }
    
    public static void sendRemoteLog(final Map<Integer, Object> parameters) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (dataSource instanceof BinaryTransportDataSource) {
                    ((BinaryTransportDataSource)dataSource).sendRemoteLog(parameters);
                }
            }
        };
        executor.execute(task);
    }    

    /**
     * Reads dataSource when the task runs, so it acts on whichever source is current at that
     * moment.
     */
    public static void checkPersistentConnection() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                dataSource.checkPersistentConnection();
            }
        };
        executor.execute(task);
    }

    /**
     * Queries whether a recording exists for the given range; a non-zero have_record counts as
     * true. Any exception, including a missing middleware URL, reports the localized network
     * error.
     */
    public static void checkTvodRecord(final String media_content_code, final long since, final long till, final CheckTvodRecordListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/check-tvod-record", Storage.middlewareUrl.getHost());
                    url = String.format(java.util.Locale.ROOT, "%s?media_content_code=%s&since=%d&till=%d", url, media_content_code, since, till);
                    final class Reply {
                        public int    have_record;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceive(media_content_code, since, till, reply.have_record != 0);
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "checkTvodRecord exception", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(context.getString(R.string.network_error));
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Returns the MD5 of the password bytes in the platform default charset as lower-case hex, or
     * an empty string for null or empty input. The width is twice the digest length, 32 for MD5,
     * so "%032x" restores leading zeros that BigInteger drops; for example "abc" gives
     * 900150983cd24fb0d6963f7d28e17f72.
     */
    private static String getPasswordHash(String password) {
        String hash = "";

        if (password != null && !"".equals(password))
            try {
                MessageDigest m = MessageDigest.getInstance("MD5");
                byte[] digest = m.digest(password.getBytes());
                BigInteger bi = new BigInteger(1, digest);
                hash = String.format(java.util.Locale.ROOT, "%0" + (digest.length << 1) + "x", bi);
            }
            catch (NoSuchAlgorithmException e) {
                Log.wtf(TAG, "No MD5 digest", e);
            }

        return hash;
    }

    /**
     * Sends the hashed password for the chosen type. error_code 0 means success and any other
     * value a mismatch; any exception becomes onError with the network error text.
     */
    public static void checkPassword(final PasswordType passwordType, final String password, final CheckPasswordListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/check-%s-password", Storage.middlewareUrl.getHost(), passwordType.toString().toLowerCase());
                    // An empty or null password is sent as an empty hash value rather than being
                    // refused locally.
                    url = String.format(java.util.Locale.ROOT, "%s?password=%s", url, getPasswordHash(password));
                    final class Reply {
                        public int error_code;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reply.error_code == 0) {
                                listener.onSuccess(passwordType, password);
                            }
                            else {
                                listener.onMismatch(passwordType, password);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "checkPassword exception", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(passwordType, password, context.getString(R.string.network_error));
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Same request shape as checkPassword but to the set endpoint. listener may be null; a
     * non-zero error_code is reported through onError with the generic network error text.
     */
    public static void setPassword(final PasswordType passwordType, final String password, final SetPasswordListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/set-%s-password", Storage.middlewareUrl.getHost(), passwordType.toString().toLowerCase());
                    url = String.format(java.util.Locale.ROOT, "%s?password=%s", url, getPasswordHash(password));
                    final class Reply {
                        public int error_code;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    if (listener != null) {
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (reply.error_code == 0) {
                                    listener.onSuccess(passwordType, password);
                                }
                                else {
                                    listener.onError(passwordType, password, context.getString(R.string.network_error));
                                }
                            }
                        });
                    }
                }
                catch (Exception e) {
                    Log.w(TAG, "setPassword exception", e);
                    if (listener != null) {
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(passwordType, password, context.getString(R.string.network_error));
                            }
                        });
                    }
                }
            }
        };
        executor.execute(task);
    }

    /**
     * The data source fills the keys into the given channel object; the listener is called on the
     * UI thread only when it returns true, and nothing is reported otherwise.
     */
    public static void getTvChannelDRMKeys(final TvChannel tvChannel, final TvChannelDRMKeysListener listener) {
        Log.e(TAG, "getTvChannelSymmetricKeys " + tvChannel + ": start");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean drmInfoReceived = dataSource.getTvChannelDRMKeys(tvChannel);
                Log.e(TAG, "getTvChannelSymmetricKeys " + tvChannel + ": keys received " + drmInfoReceived);
                if (drmInfoReceived) {
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(tvChannel);
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Delivers keys only when the data source returns a non-empty array; an empty result produces
     * no callback.
     */
    public static void getMovieDRMKeys(final MovieDRMKeysListener listener) {
        Log.e(TAG, "getMovieSymmetricKeys : start");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final DRMSymmetricKey[] drmInfo = dataSource.getMovieDRMKeys();
                boolean drmInfoReceived = drmInfo.length > 0;
                Log.e(TAG, "getMovieSymmetricKeys : keys received " + drmInfoReceived);
                if (drmInfoReceived) {
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(drmInfo);
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Defaults to CACHE_OR_WEB, which serves the cached list while it is still fresh.
     */
    public static void downloadRadioChannels(final String url, final RadioChannelsListener listener) {
        downloadRadioChannels(url, listener, CacheManager.Type.CACHE_OR_WEB);
    }

    /**
     * With the binary transport the request goes through downloadRadioChannelsNew. Otherwise a
     * fresh cache is handed to the listener synchronously on the caller's thread, while a download
     * reports later through ui_thread_handler. WEB always downloads.
     */
    public static void downloadRadioChannels(final String url, final RadioChannelsListener listener, final CacheManager.Type cacheType) {
        if (dataSource instanceof BinaryTransportDataSource) {
            downloadRadioChannelsNew(listener, Entity.RADIO_STATIONS, cacheType);
            return;
        }

        // Long.MIN_VALUE plus any timeout stays hugely negative, so "never downloaded" always
        // fails the freshness test.
        long lastUpdate = Long.MIN_VALUE;
        if (entityUpdateTime.containsKey(Entity.RADIO_STATIONS)) {
            lastUpdate = entityUpdateTime.get(Entity.RADIO_STATIONS);
        }
        // Example with the 5-minute default: last update at 1,000,000 ms and now 1,200,000 ms
        // gives 1,200,000 < 1,300,000, so the cache is used; at 1,400,000 ms a download starts.
        if (cacheType != CacheManager.Type.WEB && SystemClock.elapsedRealtime() < lastUpdate + getEntityRefreshTimeout(Entity.RADIO_STATIONS)) {
            listener.onChannelsReceived(cachedRadioChannels);
        }
        else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    final List<RadioChannel> radioChannels = dataSource.downloadRadioChannels(url);
                    // The cache takes whatever came back, even null or empty, but only a non-empty
                    // list starts a new freshness window, so an empty result is retried on the
                    // next call.
                    cachedRadioChannels = radioChannels;
                    if (radioChannels != null && !radioChannels.isEmpty()) {
                        entityUpdateTime.put(Entity.RADIO_STATIONS, SystemClock.elapsedRealtime());
                    }
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannelsReceived(radioChannels);
                        }
                    });
                }
            };

            executor.execute(task);
        }
    }

    /**
     * Loads the provider config chosen by providerId and parses it. A missing file or a config
     * without an id yields NO_SUCH_PROVIDER, any other failure NETWORK_ERROR, both on the UI
     * thread.
     */
    public static void getIptvProvider(final String providerId, final IptvProviderListener listener) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                IptvProvider provider = null;

                try {
                    String url;

                    // NO_PROVIDER reads a bundled asset, LOCAL_PROVIDER a fixed local middleware
                    // address, and any other id a per-id XML file from a provider registry.
                    if (IptvProvider.NO_PROVIDER.equals(providerId)) {
                        url = "asset://iptv-provider.xml";
                    }
                    else if (IptvProvider.LOCAL_PROVIDER.equals(providerId)) {
                        url = "http://middleware-host.example/android/iptv-provider.xml";
                    }
                    else {
                        url = "http://provider-registry.example/iptv-providers/" + providerId + ".xml";
                    }
                    Log.d(TAG, "Loading IPTV Provider config @ " + url);

                    InputStream is;
                    // Asset URLs go through CacheManager because URLConnection cannot open them.
                    if (CacheManager.isAssetsUrl(url)) {
                        is = CacheManager.getInputStream(url, CacheManager.Type.WEB);
                    }
                    else {
                        URLConnection con = new URL(url).openConnection();
                        is = con.getInputStream();
                    }
                    // The stream is closed even when parsing throws; the exception still reaches
                    // the outer catch.
                    try {
                        provider = parseIptvProviders(is, providerId);
                    }
                    finally {
                        is.close();
                    }
                }
                catch (FileNotFoundException ignored) {
                    // missing config is reported as NO_SUCH_PROVIDER below
                }
                catch (Exception e) {
                    // Parse errors, bad URIs and I/O failures all end here and are reported as
                    // NETWORK_ERROR.
                    Log.d(TAG, "failed to parse iptv providers config, cause - " + e);
                    ui_thread_handler.post(new Runnable() {
                        public void run() {
                            listener.onError(providerId, IptvProviderListener.ErrorCode.NETWORK_ERROR);
                        }
                    });
                    return;
                }
                final IptvProvider receivedProvider = provider;
                ui_thread_handler.post(new Runnable() {
                    public void run() {
                        // provider stays null after FileNotFoundException or when the config has
                        // no id, and both cases become NO_SUCH_PROVIDER.
                        if (receivedProvider != null)
                            listener.onProviderReceived(providerId, receivedProvider);
                        else
                            listener.onError(providerId, IptvProviderListener.ErrorCode.NO_SUCH_PROVIDER);
                    }
                });
            }
        };
        executor.execute(task);
    }

    /**
     * Builds an IptvProvider from the config XML, or returns null when the id element is empty or
     * missing. Each '//' XPath finds the first matching element anywhere in the document. Missing
     * string elements become empty strings, and therefore empty URIs; malformed URI text throws
     * and fails the whole parse.
     */
    private static IptvProvider parseIptvProviders(InputStream isXml, String provider_id) throws Exception {
        DocumentBuilderFactory f          = null;
        DocumentBuilder        builder    = null;
        Document               doc        = null;
        XPathFactory           factory    = null;
        XPath                  xpath      = null;
        IptvProvider           provider   = null;

        f = DocumentBuilderFactory.newInstance();
        f.setValidating(false);
        // reject DOCTYPE declarations and do not expand entities
        try {
            // Rejects DOCTYPE declarations where the parser supports this feature; parsers without
            // it are logged and parsing continues.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (Exception e) {
            Log.d(TAG, "parser does not support disallow-doctype-decl");
        }
        // Entity references are left unexpanded, in addition to the DOCTYPE rule above.
        f.setExpandEntityReferences(false);
        builder = f.newDocumentBuilder();
        doc = builder.parse(isXml);

        factory = XPathFactory.newInstance();
        xpath = factory.newXPath();

        // STRING evaluation yields an empty string for a missing element, which the check below
        // treats as "no provider".
        Object id = xpath.compile("//id/text()").evaluate(doc, XPathConstants.STRING);

        Log.d(TAG, "parseIptvProviders " + id);

        if (id instanceof String && !"".equals(id)) {

            provider = new IptvProvider();
            // The id is taken from the caller's argument, not from the file's id element.
            provider.id = provider_id;
            provider.name = (String) xpath.compile("//name/text()")
                          .evaluate(doc, XPathConstants.STRING);
            // NODE evaluation gives null for a missing element, so logoUrl and styleUrl stay null
            // instead of becoming empty strings.
            Node node = (Node) xpath.compile("//logo_url/text()")
                          .evaluate(doc, XPathConstants.NODE);
            provider.logoUrl = node == null ? null : node.getTextContent();
            // URI.create throws IllegalArgumentException for malformed text, which aborts the
            // parse and reaches the caller's generic catch.
            provider.activationUrl = URI.create((String) xpath.compile("//activation_url/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.middlewareUrl = URI.create((String) xpath.compile("//middleware_url/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.mediaCatalogUrl = URI.create((String) xpath.compile("//media_catalog_url/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.shopCatalogUrl = URI.create((String) xpath.compile("//shop_catalog_url/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.homePageUrl = URI.create((String) xpath.compile("//home_page_url/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.menuUrl = URI.create((String) xpath.compile("//menu_url/text()")
                          .evaluate(doc, XPathConstants.STRING));
            node = (Node) xpath.compile("//style_url/text()")
                          .evaluate(doc, XPathConstants.NODE);
            provider.styleUrl = node == null ? null : node.getTextContent();
            provider.applications_url = (String) xpath.compile("//applications_url/text()")
                          .evaluate(doc, XPathConstants.STRING);
            provider.hotelPortalUrl = (String) xpath.compile("//hotel_portal_url/text()")
                          .evaluate(doc, XPathConstants.STRING);
            // Boolean flags are true only for the exact text "1"; "true" or "yes" count as false.
            provider.checkHotelRoomStatus = "1".equals((String) xpath.compile("//check_hotel_room_status/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.prepaidCardsAvailable = "1".equals((String) xpath
                          .compile("//prepaid_cards_available/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.update_url = (String) xpath.compile("//update_url/text()")
                          .evaluate(doc, XPathConstants.STRING);
            provider.service_password = (String) xpath.compile("//personnel_password/text()")
                          .evaluate(doc, XPathConstants.STRING);
            provider.default_channel_url = (String) xpath.compile("//default_channel_url/text()")
                          .evaluate(doc, XPathConstants.STRING);
            provider.startLauncherMode = (String) xpath.compile("//start_launcher_mode/text()")
                          .evaluate(doc, XPathConstants.STRING);
            // The background URL text passes through Utils.escape, whose result is stored as a
            // URI.
            provider.launcherBackgroundUrl = Utils.escape((String) xpath.compile("//launcher_background_url/text()")
                          .evaluate(doc, XPathConstants.STRING));
            provider.custom_blocked_forecast_message = (String) xpath.compile("//custom_blocked_forecast_message/text()")
                          .evaluate(doc, XPathConstants.STRING);
            provider.custom_tariff_plan_expires_message = (String) xpath.compile("//custom_tariff_plan_expires_message/text()")
                          .evaluate(doc, XPathConstants.STRING);
            // Each numeric field is parsed on its own; a missing or malformed value leaves that
            // field at its default and does not affect the others.
            try {
                provider.playback_idle_time_limit = Integer.parseInt((String) xpath.compile("//playback_idle_time_limit/text()")
                            .evaluate(doc, XPathConstants.STRING));
            }
            catch (Exception e) {
            }
            try {
                provider.playback_playing_time_limit = Integer.parseInt((String) xpath.compile("//playback_playing_time_limit/text()")
                            .evaluate(doc, XPathConstants.STRING));
            }
            catch (Exception e) {
            }
            try {
                // Parsed with parseInt although the field is long, so values outside the int range
                // leave update_flags at 0.
                provider.update_flags = Integer.parseInt((String) xpath.compile("//update_flags/text()")
                              .evaluate(doc, XPathConstants.STRING));
            }
            catch (Exception e) {
            }
            try {
                provider.tv_channels_refresh_timeout = Integer.parseInt((String) xpath.compile("//tv_channels_refresh_timeout/text()")
                              .evaluate(doc, XPathConstants.STRING));
            }
            catch (Exception e) {
            }
            try {
                provider.radio_stations_refresh_timeout = Integer.parseInt((String) xpath.compile("//radio_stations_refresh_timeout/text()")
                              .evaluate(doc, XPathConstants.STRING));
            }
            catch (Exception e) {
            }
            try {
                provider.standby_timeout = Integer.parseInt((String) xpath.compile("//standby_timeout/text()")
                              .evaluate(doc, XPathConstants.STRING));
            }
            catch (Exception e) {
            }
            try {
                provider.allow_seeking_after = Integer.parseInt((String) xpath.compile("//allow_seeking_after/text()")
                              .evaluate(doc, XPathConstants.STRING));
            }
            catch (Exception e) {
            }
            // equals accepts any Object, so no cast is needed on the evaluation result.
            provider.activateWithLoginPassword = "1".equals(xpath.compile("//activate_with_login_password/text()").evaluate(doc, XPathConstants.STRING));
            provider.ignoreActivation = "1".equals(xpath.compile("//ignore_activation/text()").evaluate(doc, XPathConstants.STRING));
            provider.vod_type = "1".equals(xpath.compile("//vod_type/text()").evaluate(doc, XPathConstants.STRING));
        }

        return provider;
    }

    /**
     * Makes the given provider current. The static URLs are updated, the data source is rebuilt
     * only when the middleware URL differs from the stored one, every provider setting is
     * committed to preferences, and then reconnection, hotel-status refresh and the standby
     * timeout follow. Expects a provider built by parseIptvProviders, whose URI fields are
     * non-null.
     */
    public static void setActivatedIptvProvider(IptvProvider iptvProvider) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Updated before the comparison below, so the comparison is between the new URL and the
        // previously stored preference.
        middlewareUrl = iptvProvider.middlewareUrl;
        mediaCatalogUrl = iptvProvider.mediaCatalogUrl;
        String mwUrlInPrefrs = sharedPreferences.getString(Keys.MIDDLEWARE_URL, "");
        // Example: a stored URL text equal to the new URL's text keeps the current data source;
        // any difference, or a null URL, replaces it.
        if ( mwUrlInPrefrs== null || middlewareUrl == null
            || ! mwUrlInPrefrs.equals(""+middlewareUrl)) {
            if (dataSource != null) {
                // The old source is captured in a local so the task destroys that instance even
                // though dataSource is reassigned right after.
                final DataSource ds = dataSource;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        ds.onDestroy();
                    }
                };
                executor.execute(task);
            }
            // Same selection rule as init: a non-empty middleware URL means the binary transport.
            if ((middlewareUrl != null && !middlewareUrl.toString().isEmpty())) {
                dataSource = new BinaryTransportDataSource();
            }
            else {
                dataSource = new DefaultDataSource();
            }
        }

        // commit writes synchronously on the caller's thread, so later readers such as the channel
        // downloads see the new provider id and URLs.
        sharedPreferences.edit()
                .putString(Keys.PROVIDER_ID, iptvProvider.id)
                .putString(Keys.ACTIVATION_URL, iptvProvider.activationUrl.toString())
                .putString(Keys.MIDDLEWARE_URL, iptvProvider.middlewareUrl.toString())
                .putString(Keys.MEDIA_CATALOG_URL, iptvProvider.mediaCatalogUrl.toString())
                .putString(Keys.HOME_PAGE_URL, iptvProvider.homePageUrl.toString())
                .putString(Keys.MENU_URL, iptvProvider.menuUrl.toString())
                .putString(Keys.SHOP_CATALOG_URL, iptvProvider.shopCatalogUrl.toString())
                .putString(Keys.STYLE_URL, iptvProvider.styleUrl)
                .putString(Keys.APPLICATIONS_URL, iptvProvider.applications_url)
                .putString(Keys.HOTEL_PORTAL_URL, iptvProvider.hotelPortalUrl)
                .putBoolean(Keys.CHECK_HOTEL_ROOM_STATUS, iptvProvider.checkHotelRoomStatus)
                .putBoolean(Keys.PREPAID_CARDS_AVAILABLE, iptvProvider.prepaidCardsAvailable)
                .putInt(Keys.TV_CHANNELS_REFRESH_TIMEOUT, iptvProvider.tv_channels_refresh_timeout)
                .putInt(Keys.RADIO_STATIONS_REFRESH_TIMEOUT, iptvProvider.radio_stations_refresh_timeout)
                .putString(Keys.UPDATE_URL, iptvProvider.update_url)
                .putLong(Keys.UPDATE_FLAGS, iptvProvider.update_flags)
                .putString(Keys.SERVICE_PASSWORD, iptvProvider.service_password)
                .putInt(Keys.PLAYBACK_IDLE_TIME_LIMIT, iptvProvider.playback_idle_time_limit)
                .putInt(Keys.PLAYBACK_PLAYING_TIME_LIMIT, iptvProvider.playback_playing_time_limit)
                .putString(Keys.DEFAULT_CHANNEL_URL, iptvProvider.default_channel_url)
                .putString(Keys.START_LAUNCHER_MODE, iptvProvider.startLauncherMode)
                .putString(Keys.LAUNCHER_BACKGROUND_URL, iptvProvider.launcherBackgroundUrl.toString())
                .putString(Keys.CUSTOM_BLOCKED_FORECAST_MESSAGE, iptvProvider.custom_blocked_forecast_message)
                .putString(Keys.CUSTOM_TARIFF_PLAN_EXPIRES_MESSAGE, iptvProvider.custom_tariff_plan_expires_message)
                .putInt(Keys.ALLOW_SEEKING_AFTER, iptvProvider.allow_seeking_after)
                .putBoolean(Keys.ACTIVATE_WITH_LOGIN_PASSWORD, iptvProvider.activateWithLoginPassword)
                .putBoolean(Keys.IGNORE_ACTIVATION, iptvProvider.ignoreActivation)
                .putBoolean(Keys.VOD_TYPE, iptvProvider.vod_type)
                .commit();

        Log.d(TAG, "setActivatedIptvProvider done (iptv provider id=" + iptvProvider.id + ")");
        // Runs after the preferences are committed so the connection check works with the new
        // configuration.
        checkPersistentConnection();
        WebPortal.refreshHotelStatus();
        // Sent even when the config had no standby value, in which case 0 is sent.
        setStandbyTimeout(iptvProvider.standby_timeout);
    }

    /**
     * Reads an application folder XML and collects one App per "application" element with its
     * package attribute. Parse or download errors are logged and the entries read so far are still
     * delivered.
     */
    public static void getApplications(final String applications_url, final AppFolderListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<App> folderList = new ArrayList<App>();
                InputStream isXml = null;

                try {
                    isXml = CacheManager.getInputStream(applications_url, CacheManager.Type.WEB);
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(false);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(isXml, "utf-8");

                    // Only start tags named "application" are used; nesting is ignored, so such
                    // elements are picked up at any depth.
                    for (int current = parser.next(); current != XmlPullParser.END_DOCUMENT; current = parser.next()) {
                        switch (current) {
                            case XmlPullParser.START_TAG:
                                String tag = parser.getName();
                                if ("application".equals(tag)) {
                                    App app = new App(parser.getAttributeValue(null, "package"));
                                    String secured = parser.getAttributeValue(null, "secured");
                                    // secured is true only for the exact texts "true" or "1"; a
                                    // missing attribute means false.
                                    app.secured = secured != null && (secured.equals("true") || secured.equals("1"));
                                    folderList.add(app);
                                }
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Cant'load appfolder", e);
                }
                finally {
                    closeQuietly(isXml);
                }
                // Unlike most methods here, the listener runs directly on the executor thread
                // rather than being posted to ui_thread_handler.
                listener.onFolderReceived(folderList);
            }
        };
        executor.execute(task);
    }

    /**
     * Downloads and parses the launcher menu from the stored menu URL, applies an optional
     * localization file, and reports the items or an error on the UI thread. A malformed menu from
     * cache triggers one retry straight from the web.
     */
    public static void downloadLauncherMenu(final LauncherMenuListener listener,
                                            final CacheManager.Type download_type) {

        // Created on the caller's thread, filled by the worker and read by the posted callback;
        // the post makes the worker's writes visible to the UI thread.
        final List<LauncherMenuItem> launcherItems = new ArrayList<LauncherMenuItem>();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                InputStream menu_stream = null;

                try {

                    // A missing menu URL throws a generic exception, so the list is cleared and
                    // the listener gets onError.
                    String menu_url = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(Keys.MENU_URL, null);
                    if (menu_url == null) {
                        Log.d(TAG, "menu url is not set");
                        throw new Exception("Failed to load menu");
                    }
                    URI menu_uri = new URI(menu_url);

                    XmlPullParserFactory factory;
                    // Localized variant of the stream chosen by CacheManager; null is treated as a
                    // load failure.
                    InputStream launcher_item_stream = CacheManager.getLocalizedInputStream(
                                menu_url, download_type);
                    if (launcher_item_stream == null) {
                        throw new Exception("Failed to load menu");
                    }
                    menu_stream = launcher_item_stream;

                    factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(false);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(launcher_item_stream, "utf-8");
                    // Moves to the root element so the locale-url attribute can be read from it.
                    parser.nextTag();

                    // A relative locale-url is resolved against the menu URL, as are icon and logo
                    // paths below.
                    String locale_url = parser.getAttributeValue("", "locale-url");
                    if(locale_url != null) {
                        locale_url = menu_uri.resolve(locale_url).toString();
                    }

                    // position counts only items actually added, so indices stay contiguous after
                    // filtering.
                    for (int current = parser.next(), position = 0; current != XmlPullParser.END_DOCUMENT; current = parser.next()) {
                        if (current == XmlPullParser.START_TAG) {
                            if (!parser.getName().equals("launcher-item")) continue;

                            String id = parser.getAttributeValue("", "id");
                            String name = parser.getAttributeValue("", "name");
                            String title = parser.getAttributeValue("", "title");
                            String activityName = parser.getAttributeValue("", "activity");
                            String application = parser.getAttributeValue("", "application");

                            // Entries naming the OTT player class are redirected to the regular TV
                            // player class.
                            if ("tv.evtaro.android.OttTvPlayer".equals(activityName)) {
                                activityName = "tv.evtaro.android.TvPlayer";
                            }
                            // A class that cannot be loaded leaves activity null; the item is
                            // still added.
                            Class activity = null;
                            try {
                                activity = Class.forName(activityName);
                            } catch (Exception e) {
                            }
                            String icon_url = parser.getAttributeValue("", "icon-url");
                            if (icon_url != null) {
                                // Spaces are escaped before resolving because URI.resolve rejects
                                // raw spaces, for example "icons/tv guide.png" becomes
                                // ".../icons/tv%20guide.png".
                                icon_url = menu_uri.resolve(icon_url.replaceAll(" ", "%20")).toString();
                            }
                            String logo_url = parser.getAttributeValue("", "logo-url");
                            if (logo_url != null) {
                                logo_url = menu_uri.resolve(logo_url.replaceAll(" ", "%20")).toString();
                            }
                            String options = parser.getAttributeValue("", "options");
                            String data = parser.getAttributeValue("", "data");

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                            String provider_id = preferences.getString(Keys.PROVIDER_ID, null);

                            // Item filtering applies only under NO_PROVIDER, where preferences can
                            // hide the radio and apps entries; both are shown by default.
                            if(IptvProvider.NO_PROVIDER.equals(provider_id)) {
                                boolean showMenuRadio = preferences.getBoolean(Keys.SHOW_RADIO, true);
                                boolean showMenuApps  = preferences.getBoolean(Keys.SHOW_APPS, true);

                                // && binds tighter than ||, so this skips "radio" when radio is
                                // hidden or "apps" when apps are hidden.
                                if(!showMenuRadio && id.equals("radio") || !showMenuApps && id.equals("apps")) continue;
                            }
                            launcherItems.add(new LauncherMenuItem(position++, id, name,
                                    title, activity, application, icon_url, logo_url, options, data));
                        }
                    }

                    // load locale properties
                    if(locale_url != null) {
                        // Localization pass: inside the locale element whose language attribute
                        // equals the current language, each string child with a matching id
                        // overrides that item's name and title.
                        InputStream locale_input_stream = null;
                        try {
                            String currentLang = Application.getCurrentLanguage();

                            locale_input_stream = CacheManager.getLocalizedInputStream(
                                                locale_url, download_type);
                            if (locale_input_stream == null) {
                                throw new Exception();
                            }

                            // Index by id so localized strings can be matched to items; with
                            // duplicate ids the later item wins.
                            Map<String, LauncherMenuItem> itemsMap = new HashMap<String, LauncherMenuItem>();

                            for (LauncherMenuItem i : launcherItems) {
                                itemsMap.put(i.id, i);
                            }

                            factory = XmlPullParserFactory.newInstance();
                            factory.setNamespaceAware(false);
                            parser = factory.newPullParser();
                            parser.setInput(locale_input_stream, "utf-8");
                            parser.nextTag();

                            for (int current = parser.next(); current != XmlPullParser.END_DOCUMENT; current = parser.next()) {
                                if (current == XmlPullParser.START_TAG) {
                                    // Elements other than the matching locale are skipped whole by
                                    // the depth counter below.
                                    if (parser.getName().equals("locale") && currentLang.equals( parser.getAttributeValue("", "language"))) {

                                        // Expects a flat run of string elements directly inside
                                        // the locale element; any other shape makes require throw,
                                        // and the inner catch keeps the names applied so far.
                                        current = parser.nextTag();

                                        while (current == XmlPullParser.START_TAG) {
                                            parser.require(XmlPullParser.START_TAG, "", "string");

                                            String id = parser.getAttributeValue("", "id");
                                            String name = parser.getAttributeValue("", "name");
                                            String title = parser.getAttributeValue("", "title");
                                            LauncherMenuItem item = itemsMap.get(id);
                                            // A localized entry without a name is ignored; a
                                            // missing title falls back to the localized name.
                                            if (item != null && name != null) {
                                                item.name = name;
                                                item.title = title == null ? name : title;
                                            }
                                            // Steps past the element's text to its end tag, which
                                            // require then checks.
                                            current = parser.nextTag(); //skip text
                                            parser.require(XmlPullParser.END_TAG, "", "string");
                                            current = parser.nextTag();
                                        }
                                        continue;
                                    } else {
                                        // Depth starts at 1 because the element's start tag was
                                        // already read; the loop stops on its matching end tag or
                                        // end of document.
                                        int lev = 1;
                                        while (lev > 0) {
                                            current = parser.next();
                                            if (current == XmlPullParser.END_DOCUMENT) break;
                                            if (current == XmlPullParser.END_TAG) lev--;
                                            if (current == XmlPullParser.START_TAG) lev++;
                                        }
                                    }
                                }
                            }
                        }
                        catch (FileNotFoundException e) {
                        }
                        catch (Exception e) {
                            // Any localization failure is logged only; the menu itself is still
                            // delivered with its original names.
                            Log.w(TAG, "Can't load menu localization", e);
                        }
                        finally {
                            closeQuietly(locale_input_stream);
                        }
                    }
                }
                catch (XmlPullParserException e) {
                    // A malformed menu clears the list, logs up to 16384 characters of the raw
                    // file for diagnosis, and then retries from the web.
                    Log.e(TAG, "failed to parse launcher menu("+download_type+"), cause - " + e, e);
                    launcherItems.clear();

                    try {
                        String menu_url = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(Keys.MENU_URL, null);
                        if (menu_url != null) {
                            InputStream launcher_item_stream = CacheManager.getLocalizedInputStream(
                                    menu_url, download_type);
                            if (launcher_item_stream != null) {
                                // Reads the content as latin1 only for logging, so any byte
                                // sequence can be shown.
                                char[] buf = new char[16384];
                                int count;
                                BufferedReader reader = new BufferedReader(new InputStreamReader(launcher_item_stream, "latin1"));
                                count = reader.read(buf);
                                Log.e(TAG, "Menu file content(" + menu_url + "): " + new String(buf, 0, count));
                                launcher_item_stream.close();
                            }
                        }
                    }
                    catch (Exception debugException) {
                        Log.e(TAG, "Can't gather debug info", debugException);
                    }

                    // The retry uses WEB, so a second parse failure does not recurse again. The
                    // return skips this run's callback because the retry posts its own.
                    if (download_type != CacheManager.Type.WEB) {
                        downloadLauncherMenu(listener, CacheManager.Type.WEB);
                        return;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "failed to parse launcher menu, cause - " + e, e);
                    launcherItems.clear();
                }
                finally {
                    closeQuietly(menu_stream);
                }
                // An empty item list, whether from failure or from filtering, is reported as the
                // network-unavailable error.
                if (listener != null) {
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (launcherItems.size() == 0) {
                                listener.onError(context.getString(R.string.network_unavailable));
                            }
                            else {
                                listener.onMenuReceived(launcherItems);
                            }
                        }
                    });
                }
            }

        }; executor.execute(task);
    }

    /**
     * Binary-transport channel download. Freshness is checked on the caller's thread, where done
     * runs synchronously on a hit, and again in the worker, where done is posted, because another
     * queued task may have refreshed the list meanwhile. The outcome is seen through
     * tvChannelsByGroup, since done gets no arguments and the return value is always false.
     */
    private static boolean downloadTvChannelsNew(final Runnable done, final Entity entity, final CacheManager.Type cacheType) {
        long lastUpdate = Long.MIN_VALUE;
        if (entityUpdateTime.containsKey(entity)) {
            lastUpdate = entityUpdateTime.get(entity);
        }

        if (cacheType != CacheManager.Type.WEB && SystemClock.elapsedRealtime() < lastUpdate + getEntityRefreshTimeout(entity)) {
            done.run();
        }
        else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    long lastUpdate = Long.MIN_VALUE;
                    if (entityUpdateTime.containsKey(entity)) {
                        lastUpdate = entityUpdateTime.get(entity);
                    }
                    if (cacheType != CacheManager.Type.WEB && SystemClock.elapsedRealtime() < lastUpdate + getEntityRefreshTimeout(entity)) {
                        ui_thread_handler.post(done);
                        return;
                    }

                    try {
                        Log.d(TAG, "Trying to download TV channels list");

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String provider_id = preferences.getString(Keys.PROVIDER_ID, null);
                        final String mode;
                        // The LOCAL_PROVIDER id selects "local" mode in the request; every other
                        // id, including none, selects "internet".
                        if(IptvProvider.LOCAL_PROVIDER.equals(provider_id)) {
                            mode = "local";
                        }
                        else {
                            mode = "internet";
                        }

                        String type;
                        // OTT_TV_CHANNELS requests only unicast channels, TV_CHANNELS requests
                        // all.
                        if (entity == Entity.OTT_TV_CHANNELS) {
                            type = "unicast";
                        }
                        else {
                            type = "all";
                        }

                        // WebPortal.hotel_options is sent as a decimal number in the options
                        // parameter.
                        String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-tv-contents?type=%s&mode=%s&options=%d", Storage.middlewareUrl.getHost(), type, mode, WebPortal.hotel_options);
                        URI baseURI = URI.create(url);

                        List<TvChannel> channels;
                        // For TV_CHANNELS, entries with FLAG_OTT are copied into OttTvChannel
                        // objects so they can hold a ticket. url, ip and port are not copied,
                        // leaving url null for the ticket flow.
                        if (entity == Entity.TV_CHANNELS) {
                            final class Reply {
                                public List<TvChannel> channels;
                            }
                            Reply reply = new Reply();
                            rpcCall(url, reply);

                            channels = new ArrayList<TvChannel>();
                            // A reply without a channels element leaves the list null, which
                            // throws here; the catch keeps the previous map and timestamp.
                            for (TvChannel c : reply.channels) {
                                if ((c.service_flags & TvChannel.Service.FLAG_OTT) == 0) {
                                    // regular TV channel
                                    channels.add(c);
                                }
                                else {
                                    OttTvChannel ott = new OttTvChannel();

                                    ott.media_content_code = c.media_content_code;
                                    ott.name = c.name;
                                    ott.media_group_mask = c.media_group_mask;
                                    ott.genre_mask = c.genre_mask;
                                    ott.logo_url = c.logo_url;
                                    ott.number = c.number;
                                    ott.service_flags = c.service_flags;

                                    ott.current_drm_key = c.current_drm_key;
                                    ott.next_drm_key = c.next_drm_key;
                                    ott.media_groups = c.media_groups;

                                    channels.add(ott);
                                }
                            }
                        } else {
                            final class Reply {
                                public List<OttTvChannel> channels;
                            }
                            Reply reply = new Reply();
                            rpcCall(url, reply);

                            // The OTT reply list is viewed as a List<TvChannel> through a raw
                            // cast; the elements are already OttTvChannel instances.
                            channels = (List<TvChannel>) (List) reply.channels;
                        }

                        for (TvChannel channel: channels) {
                            if (channel.logo_url != null) {
                                channel.logo_url = baseURI.resolve(channel.logo_url).toString();
                            }
                            if (channel.url == null && channel.ip != 0) {
                                channel.url = String.format(java.util.Locale.ROOT, "udp://%s:%d", ipv4_toString(channel.ip), channel.port);
                            }
                        }

                        // Both TV_CHANNELS and OTT_TV_CHANNELS publish to the same static field
                        // under GROUP_ALL_CHANNELS, replacing whatever the other wrote.
                        Map<String, List<TvChannel>> tvChannelsByGroup = new HashMap<String, List<TvChannel>>();
                        tvChannelsByGroup.put(GROUP_ALL_CHANNELS, channels);

                        Storage.tvChannelsByGroup = tvChannelsByGroup;

                        // Only a non-empty list starts a freshness window, so an empty answer is
                        // retried on the next call.
                        if (!channels.isEmpty()) {
                            entityUpdateTime.put(entity, SystemClock.elapsedRealtime());
                        }

                        Log.d(TAG, "TV channels list downloaded from server (size=" + channels.size() + ")");
                    }
                    catch (Exception e) {
                        Log.d(TAG, "Can't get tv channels", e);
                    }

                    // Posted after success and after failure alike.
                    ui_thread_handler.post(done);
                }
            };
            executor.execute(task);
        }
        return false;
    }

    /**
     * Binary-transport radio download with the same cache rule as the TV variant. A cache hit
     * calls the listener synchronously; a download posts the new list, or an empty list on
     * failure, and a failure leaves cachedRadioChannels unchanged.
     */
    private static void downloadRadioChannelsNew(final RadioChannelsListener listener, final Entity entity, final CacheManager.Type cacheType) {
        long lastUpdate = Long.MIN_VALUE;
        if (entityUpdateTime.containsKey(entity)) {
            lastUpdate = entityUpdateTime.get(entity);
        }

        // Returns cachedRadioChannels as it stands.
        if (cacheType != CacheManager.Type.WEB && SystemClock.elapsedRealtime() < lastUpdate + getEntityRefreshTimeout(entity)) {
            listener.onChannelsReceived(cachedRadioChannels);
        }
        else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "Trying to download radio channels list");

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String provider_id = preferences.getString(Keys.PROVIDER_ID, null);
                        String mode;
                        if(IptvProvider.LOCAL_PROVIDER.equals(provider_id)) {
                            mode = "local";
                        }
                        else {
                            mode = "internet";
                        }

                        String type;
                        if (entity == Entity.RADIO_STATIONS) {
                            type = "all";
                        }
                        else {
                            type = "unicast";
                        }

                        String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-radio-contents?type=%s&mode=%s&options=%d", Storage.middlewareUrl.getHost(), type, mode, WebPortal.hotel_options);
                        URI baseURI = URI.create(url);

                        List<RadioChannel> channels;
                        // For RADIO_STATIONS, OTT-flagged stations are copied into OttRadioChannel
                        // objects; other stations pass through unchanged.
                        if (entity == Entity.RADIO_STATIONS) {
                            final class Reply {
                                public List<RadioChannel> channels;
                            }
                            Reply reply = new Reply();
                            rpcCall(url, reply);

                            channels = new ArrayList<RadioChannel>();
                            for (RadioChannel c : reply.channels) {
                                if ((c.service_flags & TvChannel.Service.FLAG_OTT) == 0) {
                                    // regular radio channel
                                    channels.add(c);
                                }
                                else {
                                    OttRadioChannel ott = new OttRadioChannel();

                                    ott.media_content_code = c.media_content_code;
                                    ott.name = c.name;
                                    ott.media_group_mask = c.media_group_mask;
                                    ott.logo_url = c.logo_url;
                                    ott.service_flags = c.service_flags;
                                    // url is set to an empty string instead of staying null;
                                    // playback readiness is tracked by the ticket.
                                    ott.url = "";

                                    channels.add(ott);
                                }
                            }
                        } else {
                            // Reached only for entities other than RADIO_STATIONS; the reply list
                            // is viewed as a radio list through a raw cast.
                            final class Reply {
                                public List<OttTvChannel> channels;
                            }
                            Reply reply = new Reply();
                            rpcCall(url, reply);

                            channels = (List<RadioChannel>) (List) reply.channels;
                        }

                        for (RadioChannel channel: channels) {
                            if (channel.logo_url != null) {
                                channel.logo_url = baseURI.resolve(channel.logo_url).toString();
                            }
                        }

                        // The cache is updated before the listener is posted, so a call arriving
                        // in between already sees the new list.
                        cachedRadioChannels = channels;

                        if (!channels.isEmpty()) {
                            entityUpdateTime.put(entity, SystemClock.elapsedRealtime());
                        }
                        Log.d(TAG, "radio channels list downloaded from server (size=" + channels.size() + ")");
                        final List<RadioChannel> channels_copy = channels;
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onChannelsReceived(channels_copy);
                            }
                        });
                    }
                    catch (Exception e) {
                        // Failures deliver an empty list rather than null, and the timestamp is
                        // not updated.
                        Log.d(TAG, "Can't get radio channels", e);
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onChannelsReceived(Collections.<RadioChannel>emptyList());
                            }
                        });
                    }
                }
            }; executor.execute(task);
        }
    }

    /**
     * Defaults to CACHE_OR_WEB.
     */
    public static boolean downloadTvChannels(final Runnable done) {
        return downloadTvChannels(done, CacheManager.Type.CACHE_OR_WEB);
    }

    /**
     * Fills tvChannelsByGroup and then runs done. With the binary transport it delegates to
     * downloadTvChannelsNew; otherwise it uses the default data source, sorting the list in
     * natural order. Every path returns false.
     */
    public static boolean downloadTvChannels(final Runnable done, final CacheManager.Type cacheType) {

        // The transport is chosen from the current dataSource at call time.
        if (dataSource instanceof BinaryTransportDataSource) {
            return downloadTvChannelsNew(done, Entity.TV_CHANNELS, cacheType);
        }

        long lastUpdate = Long.MIN_VALUE;
        if (entityUpdateTime.containsKey(Entity.TV_CHANNELS)) {
            lastUpdate = entityUpdateTime.get(Entity.TV_CHANNELS);
        }

        // On a cache hit done runs synchronously on the caller's thread instead of being posted.
        if (cacheType != CacheManager.Type.WEB && SystemClock.elapsedRealtime() < lastUpdate + getEntityRefreshTimeout(Entity.TV_CHANNELS)) {
            done.run();
            return false;
        }
        else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    long lastUpdate = Long.MIN_VALUE;
                    if (entityUpdateTime.containsKey(Entity.TV_CHANNELS)) {
                        lastUpdate = entityUpdateTime.get(Entity.TV_CHANNELS);
                    }

                    // Rechecked in the worker because another queued download may have refreshed
                    // the list in the meantime.
                    if (cacheType != CacheManager.Type.WEB && SystemClock.elapsedRealtime() < lastUpdate + getEntityRefreshTimeout(Entity.TV_CHANNELS)) {
                        ui_thread_handler.post(done);
                        return;
                    }

                    // A null result leaves the previous map and timestamp untouched, but done is
                    // still posted.
                    List<TvChannel> channels = dataSource.downloadTvChannels();
                    if (channels != null) {
                        // NaturalOrderComparator is applied to the channel objects themselves.
                        Collections.sort(channels, new NaturalOrderComparator());
                        Map<String, List<TvChannel>> tvChannelsByGroup = new HashMap<String, List<TvChannel>>();
                        tvChannelsByGroup.put(GROUP_ALL_CHANNELS, channels);

                        Storage.tvChannelsByGroup = tvChannelsByGroup;

                        if (!channels.isEmpty()) {
                            entityUpdateTime.put(Entity.TV_CHANNELS, SystemClock.elapsedRealtime());
                        }

                    }
                    ui_thread_handler.post(done);
                }
            };

            executor.execute(task);
        }
        return false;
    }

    /**
     * Downloads customer settings and merges them into userSettings on the UI thread before done
     * runs. Keys missing from the reply keep their old values. The context parameter is not used;
     * the static one is.
     */
    public static void downloadUserSettings(final Context context, final Runnable done, final CacheManager.Type cacheType) {
        long lastUpdate = Long.MIN_VALUE;
        if (entityUpdateTime.containsKey(Entity.USER_SETTINGS)) {
            lastUpdate = entityUpdateTime.get(Entity.USER_SETTINGS);
        }

        // USER_SETTINGS always uses the 60-minute default window; on a hit done runs
        // synchronously.
        if (cacheType != CacheManager.Type.WEB && SystemClock.elapsedRealtime() < lastUpdate + getEntityRefreshTimeout(Entity.USER_SETTINGS)) {
            done.run();
        }
        else {
            Runnable task = new Runnable() {

                public void run() {
                    try {
                        String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-customer-settings", Storage.middlewareUrl.getHost());

                        final class Reply {
                            public List<UserSetting> settings;
                        }

                        final Reply reply = new Reply();
                        rpcCall(url, reply);

                        // The merge and done run together on the UI thread, so done sees the new
                        // values.
                        ui_thread_handler.post(new Runnable() {
                            public void run() {
                                for (UserSetting userSetting : reply.settings) {
                                    userSettings.put(userSetting.name, userSetting.value);
                                }
                                done.run();
                            }
                        });

                        // Written on the worker right after the UI task is queued, not after the
                        // merge runs.
                        entityUpdateTime.put(Entity.USER_SETTINGS, SystemClock.elapsedRealtime());

                    }
                    catch (Exception e) {
                        Log.w(TAG, "downloadSettings exception", e);
                        // Failures only run done; the map keeps its previous contents.
                        ui_thread_handler.post(done);
                    }
                }
            };
            executor.execute(task);
        }
    }

    /**
     * Replaces availableMovies with the server's VOD list and then runs done. There is no caching,
     * and on failure the previous list stays and done still runs. The return value is always
     * false.
     */
    public static boolean downloadAvailableMovies(final Context context, final Runnable done) {
        Runnable task = new Runnable() {

            public void run() {
                try {
                    // Relative poster paths are resolved against this request URL.
                    String url = String.format(java.util.Locale.ROOT,"https://%s/android/rpc/get-vod-contents?options=%d", Storage.middlewareUrl.getHost(), WebPortal.hotel_options);
                    URI baseURI = URI.create(url);

                    final class Reply {
                        public List<Movie> movies;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    for (Movie m: reply.movies) {
                        if (m.poster_url != null) {
                            m.poster_url = baseURI.resolve(m.poster_url).toString();
                        }
                    }

                    // Assigned on the UI thread so readers on that thread never see a list still
                    // being rewritten.
                    ui_thread_handler.post(new Runnable() {
                        public void run() {
                            Storage.availableMovies = reply.movies;
                            done.run();
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "downloadAvailableMovies exception", e);
                    ui_thread_handler.post(done);
                }
            }

        }; executor.execute(task);
        return false;
    }

    /**
     * Forwards whatever the data source returns, possibly null, on the UI thread; no error
     * callback exists.
     */
    public static void getNVODSeances(final int mediaContentCode, final long since, final long till, final NVODSeancesListener listener) {
        Log.e(TAG, "getNVODSeances");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final List<BroadcastSchedule> broadcastSchedules = dataSource.getNVODSeances(mediaContentCode, since, till);
                ui_thread_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(broadcastSchedules);
                    }
                });
            }
        };
        executor.execute(task);
    }

    /**
     * Same pattern as getNVODSeances: the data source result is posted unchanged.
     */
    public static void getNVODMulticastAddress(final long broadcastScheduleId, final long since, final NVODMulticastAddressListener listener) {
        Log.e(TAG, "getNVODMulticastAddress");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final MediaStreamContent multicastAddress = dataSource.getNVODMulticastAddress(broadcastScheduleId, since);
                ui_thread_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceived(multicastAddress);
                    }
                });
            }
        };
        executor.execute(task);
    }

    /**
     * Asks the data source for a VOD ticket. A null result is replaced by an empty Ticket (url
     * null, status NO_TICKET); typed failures map to onTicketError or onNetworkError.
     */
    public static void getVodTicket(final String url, final long since, final long till, final int ticket_type, final VodTicketListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    final Ticket ticket = dataSource.getVodTicket(url, since, till, ticket_type);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTicketReceived((ticket != null) ? ticket : new Ticket());
                        }
                    });
                } catch (final BinaryTransportDataSource.NbsErrorException ex) {
                    // The server error code is taken from the exception and passed to the listener
                    // on the UI thread.
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTicketError(ex.getErrorCode());
                        }
                    });
                } catch (final BinaryTransportDataSource.NetworkException e) {
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNetworkError();
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    public static void getTVodTicket(final String mediaContentCode, final String since, final String duration, final VodTicketListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-tvod-ticket", Storage.middlewareUrl.getHost());
                    url = String.format(java.util.Locale.ROOT, "%s?media_content_code=%s&since=%s&duration=%s", url, mediaContentCode, since, duration);
                    final class Reply {
                        public int    error_code;
                        public String link;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reply.error_code == 0) {
                                Ticket ticket = new Ticket();
                                ticket.url = URI.create("http://" + Storage.middlewareUrl.getHost()).resolve(reply.link).toString();
                                listener.onTicketReceived(ticket);
                            }
                            else {
                                listener.onTicketError(reply.error_code);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "getTVodTicket exception", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNetworkError();
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Returns before the request finishes, so the result is always null and the ticket arrives
     * through the listener. done is posted after the listener callback on the same handler and
     * therefore runs after it; on an exception only done runs.
     */
    public static Ticket getTvTicket(final Runnable done, final String mediaContentCode, final VodTicketListener listener) {
        // This local is shadowed by the one inside the task; the value returned at the end is this
        // null.
        final Ticket ret = null;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-cdn-ticket", Storage.middlewareUrl.getHost());
                    url = String.format(java.util.Locale.ROOT, "%s?media_content_code=%s", url, mediaContentCode);
                    final class Reply {
                        public int    error_code;
                        public String url;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);

                    if (reply.error_code == 0) {
                        final Ticket ret = new Ticket();
                        ret.url = URI.create("http://" + Storage.middlewareUrl.getHost()).resolve(reply.url).toString();
                        Log.d(TAG, "getTvTicket exception url = " + ret.url);
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTicketReceived(ret);
                            }
                        });
                    }
                    else {
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTicketError(reply.error_code);
                            }
                        });
                    }

                }
                catch (Exception e) {
                    Log.w(TAG, "getTvTicket exception", e);
                }
                // Posted in every outcome, including exceptions, so callers can rely on done for
                // cleanup.
                ui_thread_handler.post(done);
            }
        };

        executor.execute(task);

        // Always null; see the method comment.
        return ret;
    }

    /**
     * Same flow as getTVodTicket but for a whole VOD item identified by its content code.
     */
    public static void getVodTicket(final String mediaContentCode, final VodTicketListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-vod-ticket", Storage.middlewareUrl.getHost());
                    url = String.format(java.util.Locale.ROOT, "%s?media_content_code=%s", url, mediaContentCode);
                    final class Reply {
                        public int    error_code;
                        public String link;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reply.error_code == 0) {
                                Ticket ticket = new Ticket();
                                ticket.url = URI.create("http://" + Storage.middlewareUrl.getHost()).resolve(reply.link).toString();
                                listener.onTicketReceived(ticket);
                            }
                            else {
                                listener.onTicketError(reply.error_code);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "getVodTicket exception", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNetworkError();
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Reuses a VALID_TICKET synchronously on the caller's thread; otherwise it marks the channel
     * WAITING_TICKET and fetches a new ticket through the data source. The ticket is replaced on
     * the UI thread before the listener runs, so the listener always sees the new status.
     */
    public static void requestTicket(final OttTvChannel channel, final OttTvTicketListener listener) {
        if (channel.ticket.status == Ticket.Status.VALID_TICKET) {
            listener.onTicketReceived(channel);
        }
        else {
            // Set on the caller's thread so code inspecting the channel can see that a request is
            // in flight.
            channel.ticket.status = Ticket.Status.WAITING_TICKET;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    final Ticket ticket = dataSource.getOttTicket(channel.media_content_code);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null ticket becomes an empty one, which the next line marks
                            // NO_TICKET.
                            channel.ticket = (ticket != null) ? ticket : new Ticket();
                            channel.ticket.status = (channel.ticket.url == null) ? Ticket.Status.NO_TICKET : Ticket.Status.VALID_TICKET;
                            listener.onTicketReceived(channel);
                        }
                    });
                }
            };
            executor.execute(task);
        }
    }

    /**
     * Fetches a new ticket on every call; nothing is cached because no channel object is involved.
     */
    public static void requestTicket(final String media_content_code, final TicketListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final Ticket ticket = dataSource.getOttTicket(media_content_code);
                ui_thread_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Ticket channelTicket = (ticket != null) ? ticket : new Ticket();
                        channelTicket.status = (channelTicket.url == null) ? Ticket.Status.NO_TICKET : Ticket.Status.VALID_TICKET;
                        listener.onTicketReceived(channelTicket);
                    }
                });
            }
        };
        executor.execute(task);
    }

    /**
     * Radio version of the channel ticket flow, with the same status rules.
     */
    public static void requestTicket(final OttRadioChannel channel, final OttRadioTicketListener listener) {
        if (channel.ticket.status == Ticket.Status.VALID_TICKET) {
            listener.onTicketReceived(channel);
        }
        else {
            channel.ticket.status = Ticket.Status.WAITING_TICKET;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    final Ticket ticket = dataSource.getOttTicket(channel.media_content_code);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            channel.ticket = (ticket != null) ? ticket : new Ticket();
                            channel.ticket.status = (channel.ticket.url == null) ? Ticket.Status.NO_TICKET : Ticket.Status.VALID_TICKET;
                            listener.onTicketReceived(channel);
                        }
                    });
                }
            };
            executor.execute(task);
        }
    }

    /**
     * Calls a purchase URL directly, attaching the client certificate for HTTPS, and reads a JSON
     * reply. An "error" object produces onError; otherwise the optional since and till values go
     * to onSuccess. Any other exception becomes onError with "Unknown error" and code 0.
     */
    public static void buyItem(final String buyUrl, final BuyListener listener) {
        Log.d(TAG, "buyItem " + buyUrl);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "buyItem opening connection");
                URLConnection con = null;
                try {
                    con = new URL(buyUrl).openConnection();
                    // Plain HTTP URLs are requested without a certificate; for HTTPS a certificate
                    // failure ends the purchase before any request is read.
                    if (con instanceof HttpsURLConnection) {
                        try {
                            BinaryTransport.setClientCertificate((HttpsURLConnection) con);
                        }
                        catch (Exception e) {
                            Log.w(TAG, "buyItem can't get client certificate");
                            ui_thread_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(buyUrl, "Authorisation failed", 0);
                                }
                            });
                            return;
                        }
                    }
                    // Lines are concatenated without separators, which JSON parsing does not need.
                    InputStream in = con.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
                    StringBuilder jsonChunks = new StringBuilder();
                    for (;;) {
                        String line = reader.readLine();
                        if (line == null)
                            break;
                        jsonChunks.append(line);
                    }

                    in.close();
                    Log.d(TAG, "buyItem got response: " + jsonChunks.toString());

                    JSONObject json = new JSONObject(jsonChunks.toString());
                    // isNull is true both when "error" is absent and when it is JSON null, so
                    // either counts as success.
                    if (!json.isNull("error")) {
                        final String errorMessage = json.getJSONObject("error").getString("message");
                        final int errorCode = json.getJSONObject("error").getInt("code");
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Two server error codes are shown with localized resource texts;
                                // any other code passes the server's own message through.
                                if (errorCode == 262188) {
                                    listener.onError(buyUrl, context.getString(R.string.error_failed_funds_enough), errorCode);
                                }
                                else if (errorCode == 262240) {
                                    listener.onError(buyUrl, context.getString(R.string.error_personal_account_blocked), errorCode);
                                }
                                else {
                                    listener.onError(buyUrl, errorMessage, errorCode);
                                }
                            }
                        });
                        return;
                    }
                    // Boxed Long so a missing value reaches the listener as null rather than 0.
                    Long since = null;
                    Long till = null;

                    if (json.has("since")) {
                        since = json.getLong("since");
                    }

                    if (json.has("till")) {
                        till = json.getLong("till");
                    }

                    final Long finalSince = since;
                    final Long finalTill = till;
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(buyUrl, finalSince, finalTill);
                        }
                    });
                }
                catch (final Exception e) {
                    Log.w(TAG, "buyItem", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(buyUrl, "Unknown error", 0);
                        }
                    });
                }
                finally {
                    // Runs on every path, including the early certificate-failure return.
                    if (con instanceof HttpURLConnection) {
                        ((HttpURLConnection) con).disconnect();
                    }
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Same request and reply handling as buyItem, but every server error message is passed through
     * unchanged.
     */
    public static void disableItem(final String disableUrl, final DisableListener listener) {
        Log.d(TAG, "disableItem " + disableUrl);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "disableItem opening connection");
                URLConnection con = null;
                try {
                    con = new URL(disableUrl).openConnection();
                    if (con instanceof HttpsURLConnection) {
                        try {
                            BinaryTransport.setClientCertificate((HttpsURLConnection) con);
                        }
                        catch (Exception e) {
                            Log.w(TAG, "disableItem can't get client certificate");
                            ui_thread_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(disableUrl, "Authorisation failed", 0);
                                }
                            });
                            return;
                        }
                    }
                    InputStream in = con.getInputStream();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
                    StringBuilder jsonChunks = new StringBuilder();
                    for (;;) {
                        String line = reader.readLine();
                        if (line == null)
                            break;
                        jsonChunks.append(line);
                    }

                    in.close();
                    Log.d(TAG, "disableItem got response: " + jsonChunks.toString());

                    JSONObject json = new JSONObject(jsonChunks.toString());
                    // Absent or JSON-null "error" counts as success, as in buyItem.
                    if (!json.isNull("error")) {
                        final String errorMessage = json.getJSONObject("error").getString("message");
                        final int errorCode = json.getJSONObject("error").getInt("code");
                        ui_thread_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(disableUrl, errorMessage, errorCode);
                            }
                        });
                        return;
                    }
                    Long since = null;
                    Long till = null;

                    if (json.has("since")) {
                        since = json.getLong("since");
                    }

                    if (json.has("till")) {
                        till = json.getLong("till");
                    }

                    final Long finalSince = since;
                    final Long finalTill = till;
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(disableUrl, finalSince, finalTill);
                        }
                    });
                }
                catch (final Exception e) {
                    Log.w(TAG, "disableItem", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(disableUrl, "Unknown error", 0);
                        }
                    });
                }
                finally {
                    if (con instanceof HttpURLConnection) {
                        ((HttpURLConnection) con).disconnect();
                    }
                }
            }
        };
        executor.execute(task);
    }

    /**
     * The local Reply extends PersonalAccountInfo, so one parse fills the account fields and the
     * charge and payment lists, and the reply object itself is handed over as the account info.
     */
    public static void downloadPersonalAccountInfo(final PersonalAccountInfoListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-personal-account-info", Storage.middlewareUrl.getHost());

                    final class Reply extends PersonalAccountInfo {
                        public List<Charge>  charges;
                        public List<Payment> payments;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(reply, reply.charges, reply.payments);
                        }
                    });
                }
                catch (Exception e) {
                    // Failures are only logged; the listener is not called.
                    Log.w(TAG, "downloadPersonalAccountInfo exception", e);
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Fills CustomerInfo directly from the reply; failures are logged and produce no callback.
     */
    public static void downloadCustomerInfo(final CustomerInfoListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-customer-info", Storage.middlewareUrl.getHost());

                    final CustomerInfo reply = new CustomerInfo();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(reply);
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "downloadCustomerInfo exception", e);
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Delivers the forecast when error_code is 0, otherwise its error_description; an exception
     * reports the localized network error.
     */
    public static void getBlockedForecast(final BlockedForecastListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-blocked-forecast", Storage.middlewareUrl.getHost());
                    final BlockedForecast reply = new BlockedForecast();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reply.error_code == 0) {
                                listener.onReceived(reply);
                            }
                            else {
                                Log.e(TAG, "getBlockedForecast error_description: " + reply.error_description);
                                listener.onError(reply.error_description);
                            }
                        }
                    });
                }
                catch (final Exception e) {
                    Log.e(TAG, "getBlockedForecast exception", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(context.getString(R.string.network_error));
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Delivers the tariff plan list, possibly null if the reply has no list element; failures are
     * only logged.
     */
    public static void downloadTariffPlansList(final DataListener<List<TariffPlan>> listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-tariff-plans", Storage.middlewareUrl.getHost());
                    final class Reply {
                        public List<Storage.TariffPlan> tariff_plans;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(reply.tariff_plans);
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "downloadPersonalAccountInfo exception", e);
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Activates with login and password against a fixed middleware host instead of middlewareUrl.
     * Both values are URL-encoded, and the call is made without a client certificate. The keystore
     * arrives as Base64 text decoded into bytes by the parser; rpcCall masks the password in its
     * logs.
     */
    public static void activateUser(final String username, final String password, final ActivateUserListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://middleware-host.example/android/rpc/activate-user");
                    url = String.format(java.util.Locale.ROOT, "%s?username=%s&password=%s", url, Uri.encode(username), Uri.encode(password));
                    final class Reply {
                        public int    error_code;
                        public String password;
                        public byte[] keystore;
                    }
                    final Reply reply = new Reply();
                    // false skips the client certificate for this call.
                    rpcCall(url, reply, false);

                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "[ADDITION] activateUser ui_thread_handler.post reply.error_code="+reply.error_code);
                            if (reply.error_code == 0) {
                                listener.onSuccess(reply.password, reply.keystore);
                            }
                            else {
                                // One specific server code selects the incorrect-credentials text;
                                // every other non-zero code shows the network error text.
                                final String error = context.getString((reply.error_code == 262209) ? R.string.username_or_password_incorrect : R.string.network_error);
                                listener.onError(error);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "activateUser exception", e);
                    final String error = context.getString(R.string.network_error);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Registers the device by its eth0 MAC address against the fixed host; an empty MAC is still
     * sent when the interface cannot be read. Result handling matches the login/password variant.
     */
    public static void activateUser(final ActivateUserListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String mac = getMacAddress();

                    String url = String.format(java.util.Locale.ROOT, "https://middleware-host.example/android/rpc/register-user");
                    url = String.format(java.util.Locale.ROOT, "%s?mac=%s", url, Uri.encode(mac));
                    final class Reply {
                        public int    error_code;
                        public String password;
                        public byte[] keystore;
                    }

                    final Reply reply = new Reply();
                    rpcCall(url, reply, false);

                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "[ADDITION] activateUser ui_thread_handler.post reply.error_code="+reply.error_code);
                            if (reply.error_code == 0) {
                                listener.onSuccess(reply.password, reply.keystore);
                            }
                            else {
                                final String error = context.getString((reply.error_code == 262209) ? R.string.username_or_password_incorrect : R.string.network_error);
                                listener.onError(error);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "activateUser exception", e);
                    final String error = context.getString(R.string.network_error);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Sends the card's series, number and PIN as decimal numbers. One specific error code selects
     * the invalid-code text, any other the network error text.
     */
    public static void activatePrepaidCard(final long series, final long number, final long pin, final CompletionListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/activate-prepaid-card", Storage.middlewareUrl.getHost());
                    url = String.format(java.util.Locale.ROOT, "%s?series_number=%d&card_number=%d&pin=%d", url, series, number, pin);
                    final class Reply {
                        public int error_code;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reply.error_code == 0) {
                                listener.onSuccess();
                            }
                            else {
                                final String error = context.getString((reply.error_code == 262209) ? R.string.account_prepaid_code_is_not_valid : R.string.network_error);
                                listener.onError(error);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "activatePrepaidCard exception", e);
                    final String error = context.getString(R.string.network_error);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Any non-zero error_code or exception is reported with the generic network error text.
     */
    public static void setNextTariffPlan(final long id, final CompletionListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/set-next-tariff-plan", Storage.middlewareUrl.getHost());
                    url = String.format(java.util.Locale.ROOT, "%s?id=%d", url, id);
                    final class Reply {
                        public int error_code;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reply.error_code == 0) {
                                listener.onSuccess();
                            }
                            else {
                                final String error = context.getString(R.string.network_error);
                                listener.onError(error);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "activatePrepaidCard exception", e);
                    final String error = context.getString(R.string.network_error);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Name and value are URL-encoded; any non-zero error_code is reported with the generic network
     * error text.
     */
    public static void setUserSetting(final String name, final String value, final CompletionListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/set-customer-setting", Storage.middlewareUrl.getHost());
                    url = String.format(java.util.Locale.ROOT, "%s?name=%s&value=%s", url, Uri.encode(name), Uri.encode(value));
                    final class Reply {
                        public int error_code;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reply.error_code == 0) {
                                listener.onSuccess();
                            }
                            else {
                                final String error = context.getString(R.string.network_error);
                                listener.onError(error);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "setUserSetting exception", e);
                    final String error = context.getString(R.string.network_error);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error);
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }

    public static void downloadSubtitles(final int mediaContentCode, final DataListener<List<Subtitle>> listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-subtitles?media_content_code=%d", Storage.middlewareUrl.getHost(), mediaContentCode);
                    final class Reply {
                        public List<Subtitle> subtitles;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);

                    Log.d(TAG, "downloadSubtitles rpcCall subtitles count " + reply.subtitles.size());

                    for (Subtitle subtitle: reply.subtitles) {
                        subtitle.url = URI.create("http://" + Storage.middlewareUrl.getHost()).resolve(subtitle.url).toString();
                        subtitle.setLocale(new Locale(subtitle.language));
                    }
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(reply.subtitles);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "downloadSubtitles exception", e);
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Synchronous: the request runs on the caller's thread, so this must not be called on the main
     * thread. Any failure returns an empty list instead of throwing.
     */
    public static List<Message> downloadNewMessages() {
        List<Message> result;
        try {
            String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-new-messages", Storage.middlewareUrl.getHost());

            final class Reply {
                public List<Message> messages;
            }

            final Reply reply = new Reply();
            rpcCall(url, reply);
            Log.d(TAG, "downloadNewMessages rpcCall messages count " + reply.messages.size());
            result = reply.messages;
        } catch (Exception e) {
            Log.w(TAG, "downloadNewMessages exception", e);
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Fetches programmes for a time range and optional channel codes, groups them by content code
     * and caches the grouping by request URL. Failures are only logged and produce no callback.
     */
    public static void downloadEPG(final Date since, final Date till, final List<String> media_content_codes, final DataListener<Map<String, List<TvProgram>>> listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/get-epg", Storage.middlewareUrl.getHost());
                    // Dates go out as Unix seconds, for example 1,700,000,000,000 ms becomes
                    // since=1700000000.
                    url = String.format(java.util.Locale.ROOT, "%s?since=%d&till=%d", url, since.getTime() / 1000, till.getTime() / 1000);
                    // Each code adds its own mcc[] parameter; codes are inserted without URL
                    // encoding.
                    if (media_content_codes != null && !media_content_codes.isEmpty()) {
                        for (String mcc: media_content_codes) {
                            url =  String.format(java.util.Locale.ROOT, "%s&mcc[]=%s", url, mcc);
                        }
                    }

                    // The cache key is the URL built here, before rpcCall adds the lang parameter,
                    // so cached entries are shared across languages.
                    TvProgramMap programsByMediaContent = epgCache.get(url);
                    if (programsByMediaContent == null) {
                        final class Reply {
                            public List<TvProgram> programs;
                        }

                        final Reply reply = new Reply();
                        rpcCall(url, reply);

                        Log.d(TAG, "downloadEPG rpcCall programs count " + reply.programs.size());

                        // Programmes keep the reply's order inside each code's list; a code
                        // without programmes has no entry.
                        programsByMediaContent = new TvProgramMap();
                        for (TvProgram program : reply.programs) {
                            List<TvProgram> programs = programsByMediaContent.get(program.media_content_code);
                            if (programs == null) {
                                programs = new ArrayList<Storage.TvProgram>();
                                programsByMediaContent.put(program.media_content_code, programs);
                            }
                            programs.add(program);
                        }
                        epgCache.put(url, programsByMediaContent);
                    }

                    final TvProgramMap programsByMediaContentResult = programsByMediaContent;

                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(programsByMediaContentResult);
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "downloadEPG exception", e);
                }
            }
        };
        executor.execute(task);
    }

    /**
     * Reports purchase state and whether a financial password is required; the integer flags
     * become booleans by comparing with zero, and exceptions report the localized network error.
     */
    public static void checkMovieBought(final String media_content_code, final int serviceType, final CheckMovieBoughtListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    String url = String.format(java.util.Locale.ROOT, "https://%s/android/rpc/is-movie-bought?media_content_code=%s&service_type=%s", Storage.middlewareUrl.getHost(), media_content_code, serviceType);
                    final class Reply {
                        public int  movie_bought;
                        public int  is_required_financial_password;
                        public long since;
                        public long till;
                    }
                    final Reply reply = new Reply();
                    rpcCall(url, reply);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(reply.movie_bought != 0, reply.is_required_financial_password != 0, reply.since, reply.till);
                        }
                    });
                }
                catch (Exception e) {
                    Log.w(TAG, "checkMovieBought exception", e);
                    ui_thread_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(context.getString(R.string.network_error));
                        }
                    });
                }
            }
        };
        executor.execute(task);
    }
    
    /**
     * Fills obj from a JSON object by public field name, using the same FieldDef cache as the XML
     * parser. JSON null values are consumed and leave the field unchanged. Dates are Unix seconds,
     * and list items are parsed recursively into new instances of the item class.
     */
    private static void parseJsonRpc(JsonReader reader, Object obj) throws Exception {
        Class objectClass = obj.getClass();
        String className = objectClass.getName();

        // FieldDef maps are built once per reply class and shared with parseXmlRpc.
        Map<String, FieldDef> fields = classFields.get(className);
        if (fields == null) {

            fields = new HashMap<String, FieldDef>(128);

            for (Field f: objectClass.getFields()) {
                fields.put(f.getName(), new FieldDef(f));
            }
            classFields.put(className, fields);
        }

        reader.beginObject();

        // Reads name/value pairs until the end of the current object.
        while (reader.peek() == JsonToken.NAME) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            FieldDef field = fields.get(name);
            if (field == null)
                continue;
            switch (field.type) {
                case INT:
                    field.field.set(obj, reader.nextInt());
                    break;
                case LONG:
                    field.field.set(obj, reader.nextLong());
                    break;
                case DOUBLE:
                    field.field.set(obj, reader.nextDouble());
                    break;
                case STRING:
                    field.field.set(obj, reader.nextString());
                    break;
                // Unix seconds become a Date, for example 60 becomes Date(60000).
                case DATE: {
                    long time = reader.nextLong();
                    field.field.set(obj, new Date(time*1000L));
                }
                    break;
                // The new list is attached to the field before it is filled, so items parsed so
                // far remain on the object if parsing throws.
                case LIST: {
                    ArrayList list = new ArrayList();
                    field.field.set(obj, list);
                    reader.beginArray();
                    while (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        Object item = field.itemClass.newInstance();
                        parseJsonRpc(reader, item);
                        list.add(item);
                    }
                    reader.endArray();
                }
                    break;
                // Integer ids become dictionary text, as in the XML parser.
                case DICTIONARY_WORD: {
                    int word_id = reader.nextInt();
                    field.field.set(obj, Dictionary.toString(context, word_id));
                }
                    break;
                default:
                    break;
            }
        }

        reader.endObject();
    }

    /**
     * Parses a decimal long with an optional leading '-'. Digits are accumulated as a negative
     * number so Long.MIN_VALUE can be parsed. Example "-42": result goes -4, then -40, then -42,
     * and is returned as is; "42" builds -42 and returns 42. Null, empty, "-", "+5" and "4a" throw
     * NumberFormatException.
     */
    public static long longValueOf(String s) {
        long result = 0;
        int i = 0;
        boolean negative = false;

        if (s != null && s.length() != 0) {
            int len = s.length();
            char ch = s.charAt(0);
            boolean valid = true;
            // Only '-' followed by a digit is accepted as a non-digit start.
            if (ch < '0' || ch > '9') {
                // only a leading '-' followed by a digit is accepted
                negative = ch == '-';
                if (!negative || ++i == len) {
                    valid = false;
                }
                else {
                    ch = s.charAt(i);
                    if (ch < '0' || ch > '9') {
                        valid = false;
                    }
                }
            }
            if (valid) {
                // accumulate negatively
                while (true) {
                    // Subtracting the digit keeps the running value negative.
                    result += (long) ('0' - ch);
                    if (++i == len) {
                        return negative ? result : -result;
                    }
                    ch = s.charAt(i);
                    if (ch < '0' || ch > '9') {
                        throw new NumberFormatException(s);
                    }
                    // Multiplying after checking that another digit follows means the final digit
                    // is never multiplied.
                    result *= 10L;
                }
            }
        }
        throw new NumberFormatException(s);
    }

    /**
     * Fills obj from the child elements of the element the parser is on, matching element names to
     * public field names. It returns when it reaches that element's end tag. For example,
     * positioned on a root start tag, <error_code>0</error_code><link>/x</link> sets error_code to
     * 0 and link to "/x".
     */
    private static void parseXmlRpc(XmlPullParser parser, Object obj) throws Exception {
        Class objectClass = obj.getClass();
        String className = objectClass.getName();

        Map<String, FieldDef> fields = classFields.get(className);
        if (fields == null) {

            fields = new HashMap<String, FieldDef>(128);


            for (Field f: objectClass.getFields()) {
                fields.put(f.getName(), new FieldDef(f));
            }
            classFields.put(className, fields);

        }

        // nextTag skips whitespace and stops at the enclosing end tag, which ends the loop;
        // non-whitespace text between elements makes it throw.
        for (int current = parser.nextTag(); current == XmlPullParser.START_TAG; current = parser.nextTag()) {
            String name = parser.getName();

            // Element names are looked up exactly, so a reply field must use the server's element
            // name as its Java name.
            FieldDef field = fields.get(name);
            if (field == null) {
                // skip subtree
                int lvl = 1;
                // Unknown elements are skipped whole; depth starts at 1 because their start tag
                // was already read.
                while (lvl > 0) {
                    current = parser.next();
                    if (current == XmlPullParser.END_DOCUMENT)
                        break;
                    if (current == XmlPullParser.END_TAG)
                        lvl--;
                    if (current == XmlPullParser.START_TAG)
                        lvl++;
                }
                continue;
            }

            // For the text-valued kinds nextText leaves the parser on the element's end tag, ready
            // for the next nextTag.
            switch (field.type) {
                case INT:
                    field.field.set(obj, Integer.parseInt(parser.nextText()));
                    break;
                case LONG:
                    field.field.set(obj, Long.parseLong(parser.nextText()));
                    break;
                case DOUBLE:
                    field.field.set(obj, Double.parseDouble(parser.nextText()));
                    break;
                case STRING:
                    field.field.set(obj, parser.nextText());
                    break;
                // Unix seconds become a Date, for example "60" becomes Date(60000).
                case DATE: {
                    long time = Long.parseLong(parser.nextText());
                    field.field.set(obj, new Date(time*1000L));
                }
                    break;
                // Every child element of the list element becomes one item, whatever its tag name;
                // each item is parsed by a recursive call that returns on that item's end tag.
                case LIST: {
                    ArrayList list = new ArrayList();
                    field.field.set(obj, list);
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        Object item = field.itemClass.newInstance();
                        parseXmlRpc(parser, item);
                        list.add(item);
                    }
                }
                    break;
                // A nested element is parsed into a new instance of the field's class and assigned
                // after its children are read.
                case OBJECT: {
                    Object item = field.itemClass.newInstance();
                    parseXmlRpc(parser, item);
                    field.field.set(obj, item);
                }
                    break;

                // The element holds an integer id that Dictionary.toString turns into text for the
                // current context.
                case DICTIONARY_WORD: {
                    int word_id = Integer.parseInt(parser.nextText());
                    field.field.set(obj, Dictionary.toString(context, word_id));
                }
                    break;
                // Dotted text becomes a big-endian int through string_toIpv4.
                case IPV4_FIELD: {
                    String ipStr = parser.nextText();
                    int intIPv4 = string_toIpv4(ipStr);
                    field.field.set(obj, intIPv4);
                } break;
                // Base64.DEFAULT accepts line breaks inside the encoded text.
                case BASE64:
                    field.field.set(obj, Base64.decode(parser.nextText(), Base64.DEFAULT));
                    break;
                // Other kinds are skipped like unknown elements so parsing can continue.
                default:
                    // skip subtree
                    int lvl = 1;
                    while (lvl > 0) {
                        current = parser.next();
                        if (current == XmlPullParser.END_DOCUMENT)
                            break;
                        if (current == XmlPullParser.END_TAG)
                            lvl--;
                        if (current == XmlPullParser.START_TAG)
                            lvl++;
                    }
                    break;
            }
        }
    }

    /**
     * Default form: attaches the client certificate when the URL is HTTPS.
     */
    private static void rpcCall(String url, Object reply) throws Exception {
        rpcCall(url, reply, true);
    }

    /**
     * Performs one RPC: adds the current language as a query parameter and a cookie, optionally
     * attaches the client certificate, reads the whole body, and parses it as XML into reply
     * through parseXmlRpc. HTTP and parse errors propagate to the caller. Logging masks
     * credentials and shows timings plus the first and last 100 characters of the reply.
     */
    private static void rpcCall(String url, Object reply, boolean useClientCertificate) throws Exception {
        // Counter value shared by the start and completion log lines of this call.
        int callNum = rpcCallCounter.incrementAndGet();
        // mask credentials before logging
        Log.d(TAG, "Starting http request #" + callNum + " " + url.replaceAll("password=[^&]*", "password=***"));
        long t0RealTime = SystemClock.elapsedRealtime();
        long t0CpuTime  = SystemClock.currentThreadTimeMillis();

        try {
            // If rebuilding the URL fails, the original URL is used without the language
            // parameter.
            url = Uri.parse(url).buildUpon().appendQueryParameter("lang", Application.getCurrentLanguage()).toString();
        } catch (Exception e) {
            // ignore
        }

        // The cast means only http and https URLs can be used here.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("Cookie", "lang=" + Application.getCurrentLanguage());

        // A required certificate that cannot be attached fails the call with an IOException before
        // anything is sent.
        if (con instanceof HttpsURLConnection) {
            if (useClientCertificate) {
                try {
                    BinaryTransport.setClientCertificate((HttpsURLConnection) con);
                } catch (Exception e) {
                    Log.w(TAG, "rpcCall can't get client certificate");
                    throw new IOException("can't get client certificate");
                }
            }
        }
        
        // The body is read line by line and concatenated without separators, so line breaks are
        // dropped before parsing.
        StringBuilder sb = new StringBuilder();
        InputStream in = null;
        try {
            in = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
            for (;;) {
                String line  =reader.readLine();
                if (line == null)
                    break;
                sb.append(line);
            }
        }
        finally {
            // Runs even when reading throws, so the connection is always released.
            closeQuietly(in);
            con.disconnect();
        }
        long t1RealTime = SystemClock.elapsedRealtime();
        long t1CpuTime  = SystemClock.currentThreadTimeMillis();

        String result = sb.toString();

        // Parsing is timed separately from download so the log can show both.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);

        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(result));
        // Moves to the root element; its children are the reply fields.
        parser.nextTag();
        parseXmlRpc(parser, reply);
        long t2RealTime = SystemClock.elapsedRealtime();
        long t2CpuTime  = SystemClock.currentThreadTimeMillis();

        // mask credentials before logging
        String loggedResult = result.replaceAll("<(password|keystore)>[^<]*</(password|keystore)>", "<$1>***</$1>");
        // Logs real and thread-CPU seconds for download and parse. The start and end excerpts
        // overlap when the reply is under 200 characters.
        Log.d(TAG, String.format(java.util.Locale.ROOT, "Http request #" + callNum + " completed: connect/read %.3f, %.3f(cpu) parse %.3f, %.3f(cpu). Response length %d: %s",
                (t1RealTime - t0RealTime)/1000.0,
                (t1CpuTime  - t0CpuTime)/1000.0,
                (t2RealTime - t1RealTime)/1000.0,
                (t2CpuTime  - t1CpuTime)/1000.0,
                result.length(),
                loggedResult.substring(0, Math.min(loggedResult.length(), 100)) + " ... " + loggedResult.substring(Math.max(0, loggedResult.length()-100))));
    }

    /**
     * Closes the stream if present and only logs a close failure, so it is usable in finally
     * blocks without hiding the original exception.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    public static String ipv4_toString(int integer_value) {
        String str = Long.toString((0xFF000000L & integer_value) >> 24L);
        str += "." + Long.toString((0xFF0000L & integer_value) >> 16L);
        str += "." + Long.toString((0xFF00L & integer_value) >> 8L);
        str += "." + Long.toString(0xFFL & integer_value);
        return str;
    }

    public static int string_toIpv4(String ipStr) {
        String[] data = ipStr.split("\\.");
        int res =  (Integer.parseInt(data[0]) << 24) + (Integer.parseInt(data[1]) << 16) +
                   (Integer.parseInt(data[2]) << 8) + (Integer.parseInt(data[3]));
        return res;
    }

    /**
     * The "\A" delimiter makes the whole stream a single token, read in the platform default
     * charset; an empty stream returns "".
     */
    public static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Runtime retention is required because FieldDef checks the annotation through reflection; it
     * marks String fields carrying an integer dictionary id.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface DictionaryWord {}

    /**
     * Marks int fields whose XML text is a dotted IPv4 address; runtime retention lets FieldDef
     * detect it.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface IPv4Field {}
}
