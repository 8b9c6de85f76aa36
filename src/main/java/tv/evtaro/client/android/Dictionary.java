/*
 * Central table of the integer words of the client's binary protocol: frame signatures, parameter
 * type codes, currencies, states, units, component ids, versions, event and parameter names, and
 * error codes. BinaryTransactionSerializer pulls them in by static import and writes them directly
 * as ints. toString turns a word into display text, looking it up in dictionaryMap and otherwise
 * falling back to '#' plus the number.
 */
package tv.evtaro.client.android;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract and holding only static members, so it cannot be instantiated directly and acts as a
 * namespace.
 */
public abstract class Dictionary {
	/**
	 * Each block of a frame starts with one of these signatures: DATA for a parameter, and
	 * TRANSACTION, ROUTE and EVENT for the headers the serializer writes.
	 */
	public static final int DATA_HEADER_SIGNATURE_V2 = -629538814;

	public static final int TRANSACTION_HEADER_SIGNATURE_V2 = 1923698690;
	public static final int TRANSACTION_HEADER_SIGNATURE_V1 = 0xFFFFFF00;

	public static final int ROUTE_HEADER_SIGNATURE_V2 = 545775618;

	public static final int EVENT_HEADER_SIGNATURE_V2 = -471240702;
	public static final int INITIALIZATION_SIGNATURE = 420937730;

	/**
	 * Type codes are written before each parameter value; the serializer emits INT, LONG, DOUBLE,
	 * STRING and BINARY, and the value that follows is 4, 8 or 8 bytes, or raw bytes with no
	 * length prefix for the last two.
	 */
	public static final int BINARY_TRANSPORT_TYPE_INT = 1;
	public static final int BINARY_TRANSPORT_TYPE_LONG = 2;
	public static final int BINARY_TRANSPORT_TYPE_WORD_ID = 3;
	public static final int BINARY_TRANSPORT_TYPE_DOUBLE = 4;
	public static final int BINARY_TRANSPORT_TYPE_STRING = 5;
	public static final int BINARY_TRANSPORT_TYPE_BINARY = 6;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_INT = 7;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_LONG = 8;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_DOUBLE = 9;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_WORD_ID = 10;
	public static final int BINARY_TRANSPORT_TYPE_TEMPLATE = 11;
	public static final int BINARY_TRANSPORT_TYPE_ARRAY_OF_STRING = 12;

	/**
	 * Maps protocol words to Android string resource ids for display; it is filled in the static
	 * block and afterwards only read by toString.
	 */
	private static Map <Integer, Integer> dictionaryMap = new HashMap <Integer, Integer> ();

	static {
		// STATE_ACTIVE and STATE_BLOCKED are declared further down, which works because
		// compile-time constants are inlined rather than read during class initialization.
		dictionaryMap.put (Dictionary.STATE_ACTIVE, R.string.account_active);
		dictionaryMap.put (Dictionary.STATE_BLOCKED, R.string.account_blocked);
	}

	/**
	 * Returns the localized text for a word, or '#' plus its decimal value when no mapping exists
	 * or the resource is missing: toString(context, STATE_BLOCKED) yields the account_blocked
	 * string, and toString(context, 42) yields "#42". It is a static overload taking a Context,
	 * not an override of Object.toString.
	 */
	public static String toString (Context context, int word) {
		Integer resourceId = dictionaryMap.get (word);
		if (resourceId != null) {
			try {
				return context.getString (resourceId);
			} catch (Resources.NotFoundException ex) {
				// A missing resource is not rethrown; it drops through to the '#' fallback.
				;
			}
		}
		return "#" + word;
	}

	public static final int EVENT_TVOD = 133427;
	public static final int EVENT_VOD = 133426;

	//currency

	public static final int CURRENCY_RUB = 643;
	/**
	 * Currency values here equal the ISO 4217 numeric codes for the named currencies, e.g. 643 for
	 * RUB and 978 for EUR.
	 */
	public static final int CURRENCY_USD = 840;
	public static final int CURRENCY_AZN = 944;
	public static final int CURRENCY_EUR = 978;
	public static final int CURRENCY_HRK = 191;

	//state

	public static final int STATE_CURRENT = 32768001;

	/**
	 * STATE_CURRENT above is the EVENT_STATE value the serializer sends to request the current
	 * accounting period.
	 */
	public final static int STATE_NEXT = 32768002;

	/**
	 * Only STATE_ACTIVE and STATE_BLOCKED have display strings; any other state shows as '#' and
	 * its number, e.g. "#32768031" for STATE_SUCCESS.
	 */
	public static final int STATE_ACTIVE = 32768006;

	public static final int STATE_BLOCKED = 32768018;

	public static final int STATE_SUCCESS = 32768031;

	//unit

	public static final int UNIT_DAY = 917507;

	public static final int UNIT_MONTH = 917508;

	//resource type

	public static final int RESOURCE_VOD = 720984;

	//component id

	public static final int EVENT_EVTARO_INFORMATION = 131561;

	/**
	 * Component ids fill the second int of an event header; the serializer uses SYS for connect
	 * and BUSINESS, CUSTOMER or IPTV for the other requests.
	 */
	public static final int EVENT_EVTARO_SYS = 131241;

	public static final int EVENT_EVTARO_BUSINESS = 131239;

	public static final int EVENT_EVTARO_CUSTOMER = 131560;

	public static final int EVENT_EVTARO_IPTV = 131728;

	//type

	public static final int TYPE_IPTV_TV = 6553616;

	/**
	 * TYPE_ words travel as parameter values: TYPE_IPTV_TV and TYPE_IPTV_RADIO under EVENT_TYPE,
	 * and TYPE_IPTV_VOD under EVENT_SERVICE_TYPE.
	 */
	public static final int TYPE_IPTV_RADIO = 6553741;

	public static final int TYPE_CREDIT = 6553838;

	public static final int TYPE_IPTV_VOD = 6553617;

	public static final int TYPE_IPTV_STB_CLIENT = 6553857;

	public static final int TYPE_DEBTS = 6553721;

	public static final int TYPE_PAYMENT = 6553719;

	public static final int TYPE_IPTV_NVOD = 6553695;

	public static final int TYPE_DEFAULT = 6553726;

	public static final int TYPE_TEMPLATE = 6553730;

	//event version

	public final static int EVENT_1_0 = 131246;

	/**
	 * Versions fill the third int of the event header, a slot the serializer also fills with
	 * EVENT_CURRENT, EVENT_NEXT, EVENT_MIDDLEWARE and EVENT_OTT.
	 */
	public final static int EVENT_1_BILLING = 132423;

	//event name

	public final static int EVENT_MESSAGE = 131174;

	/**
	 * EVENT_ words name both events and parameters: the serializer uses EVENT_CONNECT as an event
	 * name and EVENT_STATE, EVENT_TYPE or EVENT_ID as parameter keys.
	 */
	public final static int EVENT_NEW_GUEST = 133755;

	public final static int EVENT_CONNECT = 131252;

	public final static int EVENT_DELETED_ACTIVATED_TARIFF_PLAN = 131584;

	public final static int EVENT_ERROR_CODE = 131133;

	public final static int EVENT_SID = 132183;

	public final static int EVENT_ERROR = 131259;

	public final static int EVENT_STATE = 131218;

	public final static int EVENT_UNIT_CODE = 131758;

	public final static int EVENT_DURATION = 131924;

	public final static int EVENT_CYCLE = 132843;

	public final static int EVENT_MODIFIED_ACTIVATED_TARIFF_PLAN = 131585;

	public final static int EVENT_RESOURCE_TYPE = 131476;

	public final static int EVENT_NAME = 131179;

	public final static int EVENT_ADVERTISING = 134006;

	public final static int EVENT_PERSONAL_ACCOUNT = 131349;

	public final static int EVENT_MEDIA_CONTENT = 131941;

	public final static int EVENT_TIME = 131593;

	public final static int EVENT_TYPE = 131480;

	/**
	 * Parameter key under which the account id from return index 1 is sent to the check,
	 * settlement-account, activated-tariff-plan, payments and charges events.
	 */
	public final static int EVENT_PERSONAL_ACCOUNT_ID = 131350;

	public final static int EVENT_REQUIRED_ACCOUNTING_PERIODS = 131507;

	public final static int EVENT_REQUIRED_MEDIA_PROGRAMS = 132343;

	public final static int EVENT_KEY = 131709;

	public final static int EVENT_REQUIRED_VOD_FILMS = 133407;

	public final static int EVENT_BINARY_VALUE = 132418;

	public final static int EVENT_REQUIRED_TARIFF_PLANS = 131553;

	public final static int EVENT_IV = 133982;

	public final static int EVENT_CONNECTION = 131688;

	public final static int EVENT_PAYMENT_INSTANT = 131906;

	public final static int EVENT_CREDIT = 131109;

	public final static int EVENT_ERROR_DESCRIPTION = 131134;

	public final static int EVENT_REQUIRED_LOGS = 134619;

	public final static int EVENT_SYMMETRIC_KEY = 133981;

	public final static int EVENT_AMOUNT = 131078;

	public final static int EVENT_HOST = 132089;

	public final static int EVENT_HTTP_PORT = 134579;

	public final static int EVENT_LOG = 133468;

	public final static int EVENT_NEW_ACTIVATED_TARIFF_PLAN = 131583;

	public final static int EVENT_REBOOT = 133883;

	public final static int EVENT_INFO = 131539;

	public final static int EVENT_MEDIA_PROGRAM = 132339;

	public final static int EVENT_REQUIRED_MEDIA_CONTENTS = 131921;

	public final static int EVENT_REQUIRED_MEDIA_GROUPS = 132069;

	public final static int EVENT_SETTLEMENT_ACCOUNT = 131214;

	public final static int EVENT_RUNTIME = 133897;

	public final static int EVENT_PORT = 131625;

	public final static int EVENT_CHECK_SETTLEMENT_ACCOUNT = 133317;

	public final static int EVENT_REQUIRED_CHARGES = 131755;

	public final static int EVENT_RADIO_CHANNEL = 133415;

	public final static int EVENT_GROUP_CODE = 132074;

	public final static int EVENT_MEDIA_GROUPS = 132073;

	public final static int EVENT_CUSTOMER_ID = 131112;

	public final static int EVENT_TIMEOUT = 133553;

	public final static int EVENT_REQUIRED_STAFF = 131318;

	public final static int EVENT_SERVICE_TYPE = 131213;

	public final static int EVENT_UPLOADING_TV_CHANNELS = 133390;

	public final static int EVENT_NEW_SESSION_TICKET = 134494;

	public final static int EVENT_ONSET_BALANCE = 131501;

	public final static int EVENT_REQUIRED_SYMMETRIC_KEYS = 133980;

	public final static int EVENT_SETTLEMENT_ACCOUNT_KIND = 131359;

	public final static int EVENT_DEBIT = 131500;

	public final static int EVENT_OTT = 134500;

	public final static int EVENT_REQUIRED_PERSONAL_ACCOUNTS = 131352;

	public final static int EVENT_REQUIRED_ACTIVATED_TARIFF_PLANS = 131586;

	public final static int EVENT_REQUIRED_MESSAGES = 131313;

	public final static int EVENT_REQUIRED_PAYMENTS = 131314;

	public final static int EVENT_REQUIRED_SETTLEMENT_ACCOUNTS = 131367;

	public final static int EVENT_REQUIRED_MEDIA_STREAM_CONTENTS = 132112;

	public final static int EVENT_MEDIA_GROUP_MASK = 132080;

	public final static int EVENT_MANAGEMENT = 133712;

	public final static int EVENT_VOD_FILM = 133408;

	public final static int EVENT_MIDDLEWARE = 133386;

	public final static int EVENT_ACTIVATED_TARIFF_PLAN = 131582;

	public final static int EVENT_CHARGE = 131754;

	public final static int EVENT_BROADCAST_SCHEDULE = 132839;

	public final static int EVENT_ACCOUNTING_PERIOD = 131462;

	public final static int EVENT_COST = 131105;

	public final static int EVENT_SHOWS = 133864;

	public final static int EVENT_UPLOADING_RADIO_CHANNELS = 133417;

	public final static int EVENT_DESCRIPTION = 131116;

	public final static int EVENT_INSTANT = 132056;

	public final static int EVENT_STATUS = 131366;

	public final static int EVENT_SETTLEMENT_ACCOUNT_TYPE = 131358;

	public final static int EVENT_TARIFF_PLAN_ID = 131225;

	public final static int EVENT_TARIFF_PLAN = 131324;

	public final static int EVENT_TARIFFING_INSTANT = 132500;

	public final static int EVENT_IP = 131703;

	public final static int EVENT_REQUIRED_BROADCAST_SCHEDULES = 132838;

	/**
	 * EVENT_CURRENT and EVENT_NEXT sit in the version slot of the activated-tariff-plan requests
	 * and of their matching TemplateParameters.
	 */
	public final static int EVENT_CURRENT = 131461;

	public final static int EVENT_NEXT = 131463;

	public final static int EVENT_SUMMARY = 131943;

	public final static int EVENT_GENRE_MASK = 131942;

	public final static int EVENT_CURRENCY_CODE = 131412;

	public final static int EVENT_ISO_CURRENCY_CODE = 131512;

	public final static int EVENT_BROADCAST_SCHEDULE_ID = 133206;

	public final static int EVENT_OWNER = 131655;

	/**
	 * Serves both as the payments and charges parameter key and as the accounting-period field its
	 * value is taken from.
	 */
	public final static int EVENT_SINCE = 131401;

	public final static int EVENT_ACCOUNTING_PERIOD_ID = 131499;

	public final static int EVENT_CONTENT_WATCHING_DATUM = 134431;

	public final static int EVENT_NEW_SESSION = 132119;

	public final static int EVENT_SESSION = 132123;

	public final static int EVENT_SESSION_TICKET = 132421;

	public final static int EVENT_LANGUAGE = 131944;

	public final static int EVENT_MEDIA_PROGRAM_CODE = 132340;

	public final static int EVENT_NEW_MEDIA_CONTENT_ORDER = 132132;

	public final static int EVENT_MEDIA_CONTENT_ORDER = 132131;

	public final static int EVENT_PLAY = 133601;

	public final static int EVENT_REQUIRED_TV_CHANNELS = 133319;

	public final static int EVENT_TILL = 131402;

	public final static int EVENT_STB = 133321;

	/**
	 * Serves as the result field read for account and period ids, and as the key for a tariff plan
	 * lookup by id.
	 */
	public final static int EVENT_ID = 131152;

	public final static int EVENT_MAC = 131607;

	public final static int EVENT_MARK = 131173;

	public final static int EVENT_NUMBER = 131184;

	public final static int EVENT_PAYMENT = 131293;

	public final static int EVENT_PROCESSING = 131297;

	public final static int EVENT_TITLE = 131447;

	public final static int EVENT_URL = 131907;

	public final static int EVENT_QUANTITY = 131422;

	public final static int EVENT_START = 134156;

	public final static int EVENT_BODY = 131448;

	public final static int EVENT_LOAN = 133946;

	public final static int EVENT_MODIFIED_CONNECTION = 131276;

	public final static int EVENT_TV_CHANNEL = 133320;

	public final static int EVENT_BALANCE = 131080;

	public final static int EVENT_MEDIA_CONTENT_CODE = 131923;

	public final static int EVENT_MEDIA_STREAM_CONTENT = 131970;

	public final static int EVENT_MEDIA_STREAM_IP = 132153;

	public final static int EVENT_MEDIA_STREAM_PORT = 133865;

	public final static int EVENT_KIND = 132272;

	//errors

	public static final int ERROR_PERSONAL_ACCOUNT_IS_BLOCKED = 262240;

	/**
	 * Error words are plain ints too; none has a dictionaryMap entry, so toString shows them as
	 * '#' plus the number.
	 */
	public static final int ERROR_NOT_FOUND = 262209;

	public static final int ERROR_LIMIT = 262263;

	public static final int ERROR_NOT_ENOUGH_FUNDS = 262188;

}
