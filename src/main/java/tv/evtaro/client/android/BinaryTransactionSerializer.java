/*
 * Precomputes the client's fixed binary request frames once, in the static initializer, and
 * exposes them as public byte arrays. Single-event frames come from the two serialize overloads: a
 * transaction header, an empty route header and one event header, with the four-argument form also
 * appending typed parameters. Multi-event frames are built with Transaction, where
 * TemplateParameter links a later event's parameter to an earlier event's result. Both overloads
 * write big-endian ints, so their header bytes line up.
 */
package tv.evtaro.client.android;

import static tv.evtaro.client.android.Dictionary.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BinaryTransactionSerializer {

	private final static String TAG = "BinaryTransactionSerializer";

	public final static byte[] requiredOttTvChannelsTransaction;
	public final static byte[] requiredTvChannelsTransaction;
	public final static byte[] requiredRadioChannelsTransaction;
	public final static byte[] connectTransaction;
	public static final byte[] requiredVodFilmsTransaction;
	public static final byte[] requiredBuyableMediaContentsTransaction;
	public static final byte[] checkSettlementAccountTransaction;
	public static final byte[] requiredSettlementAccountsTransaction;
	public static final byte[] requiredAccountingPeriodsTransaction;
	public static final byte[] requiredTariffPlansTransaction;
	public static final byte[] requiredMediaGroupsTransaction;
	public static final byte[] requiredPersonalAccountsTransaction;
	public final static byte[] requiredPaymentsTransaction;
	public final static byte[] requiredChargesTransaction;

	static {

		// Parameterless events use the fixed 48-byte layout; the three arguments fill the event
		// name, component id and event version slots in that order.
		connectTransaction = serialize(EVENT_CONNECT, EVENT_EVTARO_SYS, EVENT_1_0);

		checkSettlementAccountTransaction = serialize(EVENT_CHECK_SETTLEMENT_ACCOUNT, EVENT_EVTARO_BUSINESS, EVENT_1_0);

		requiredTariffPlansTransaction = serialize(EVENT_REQUIRED_TARIFF_PLANS, EVENT_EVTARO_BUSINESS, EVENT_1_0);

		requiredSettlementAccountsTransaction = serialize(EVENT_REQUIRED_SETTLEMENT_ACCOUNTS, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0);

		requiredAccountingPeriodsTransaction = serialize(EVENT_REQUIRED_ACCOUNTING_PERIODS, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0);

		requiredMediaGroupsTransaction = serialize(EVENT_REQUIRED_MEDIA_GROUPS, EVENT_EVTARO_IPTV, EVENT_1_0);

		// template parameters take their values from the results of earlier
		// events, referenced by the return index given to addEvent
		TemplateParameter personalAccountId = new TemplateParameter(1, EVENT_PERSONAL_ACCOUNT, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0, EVENT_ID);
		TemplateParameter accountingPeriodId = new TemplateParameter(2, EVENT_ACCOUNTING_PERIOD, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0, EVENT_ID);
		// These read from the activated-tariff-plan results at indexes 3 and 4, so their version
		// slot holds EVENT_CURRENT or EVENT_NEXT to match the events at those indexes, and they
		// pass 1 as the last argument where the five-argument constructor uses 0.
		TemplateParameter currentTariffId = new TemplateParameter(3, EVENT_ACTIVATED_TARIFF_PLAN, EVENT_EVTARO_BUSINESS,
				EVENT_CURRENT, EVENT_TARIFF_PLAN_ID, 1);
		TemplateParameter nextTariffId = new TemplateParameter(4, EVENT_ACTIVATED_TARIFF_PLAN, EVENT_EVTARO_BUSINESS,
				EVENT_NEXT, EVENT_TARIFF_PLAN_ID, 1);
		// Eight events: index 1 returns the personal accounts and index 2 the current accounting
		// period; the settlement-account check and lookup use their ids, indexes 3 and 4 capture
		// the current and next activated tariff plans, and the last two events fetch the tariff
		// plans those ids point to. Events given index 0 are never referenced by a template here.
		Transaction personalAccountsTransaction = new Transaction();
		personalAccountsTransaction.addEvent(EVENT_REQUIRED_PERSONAL_ACCOUNTS, EVENT_EVTARO_CUSTOMER, EVENT_1_0, null,
				1);
		personalAccountsTransaction.addEvent(EVENT_REQUIRED_ACCOUNTING_PERIODS, EVENT_EVTARO_CUSTOMER, EVENT_1_0,
				Collections.singletonMap(EVENT_STATE, STATE_CURRENT), 2);
		personalAccountsTransaction.addEvent(EVENT_CHECK_SETTLEMENT_ACCOUNT, EVENT_EVTARO_BUSINESS, EVENT_1_0,
				Collections.singletonMap(EVENT_PERSONAL_ACCOUNT_ID, personalAccountId), 0);
		Map<Integer, Object> settlementAccountsParameters = new HashMap<>();
		settlementAccountsParameters.put(EVENT_PERSONAL_ACCOUNT_ID, personalAccountId);
		settlementAccountsParameters.put(EVENT_ACCOUNTING_PERIOD_ID, accountingPeriodId);
		personalAccountsTransaction.addEvent(EVENT_REQUIRED_SETTLEMENT_ACCOUNTS, EVENT_EVTARO_CUSTOMER, EVENT_1_0,
				settlementAccountsParameters, 0);
		personalAccountsTransaction.addEvent(EVENT_REQUIRED_ACTIVATED_TARIFF_PLANS, EVENT_EVTARO_BUSINESS,
				EVENT_CURRENT, Collections.singletonMap(EVENT_PERSONAL_ACCOUNT_ID, personalAccountId), 3);
		personalAccountsTransaction.addEvent(EVENT_REQUIRED_ACTIVATED_TARIFF_PLANS, EVENT_EVTARO_BUSINESS, EVENT_NEXT,
				Collections.singletonMap(EVENT_PERSONAL_ACCOUNT_ID, personalAccountId), 4);
		personalAccountsTransaction.addEvent(EVENT_REQUIRED_TARIFF_PLANS, EVENT_EVTARO_BUSINESS, EVENT_1_0,
				Collections.singletonMap(EVENT_ID, currentTariffId), 0);
		personalAccountsTransaction.addEvent(EVENT_REQUIRED_TARIFF_PLANS, EVENT_EVTARO_BUSINESS, EVENT_1_0,
				Collections.singletonMap(EVENT_ID, nextTariffId), 0);
		requiredPersonalAccountsTransaction = personalAccountsTransaction.toByteArray();

		// Payments reuse the first two events but read the accounting period's EVENT_SINCE field
		// rather than its id, which becomes the EVENT_SINCE parameter of the payments request.
		TemplateParameter paymentsAccountId = new TemplateParameter(1, EVENT_PERSONAL_ACCOUNT, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0, EVENT_ID);
		TemplateParameter paymentsSince = new TemplateParameter(2, EVENT_ACCOUNTING_PERIOD, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0, EVENT_SINCE);
		Transaction paymentsTransaction = new Transaction();
		paymentsTransaction.addEvent(EVENT_REQUIRED_PERSONAL_ACCOUNTS, EVENT_EVTARO_CUSTOMER, EVENT_1_0, null, 1);
		paymentsTransaction.addEvent(EVENT_REQUIRED_ACCOUNTING_PERIODS, EVENT_EVTARO_CUSTOMER, EVENT_1_0,
				Collections.singletonMap(EVENT_STATE, STATE_CURRENT), 2);
		Map<Integer, Object> paymentsParameters = new HashMap<>();
		paymentsParameters.put(EVENT_PERSONAL_ACCOUNT_ID, paymentsAccountId);
		paymentsParameters.put(EVENT_SINCE, paymentsSince);
		paymentsTransaction.addEvent(EVENT_REQUIRED_PAYMENTS, EVENT_EVTARO_BUSINESS, EVENT_1_0, paymentsParameters, 0);
		requiredPaymentsTransaction = paymentsTransaction.toByteArray();

		TemplateParameter chargesAccountId = new TemplateParameter(1, EVENT_PERSONAL_ACCOUNT, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0, EVENT_ID);
		TemplateParameter chargesSince = new TemplateParameter(2, EVENT_ACCOUNTING_PERIOD, EVENT_EVTARO_CUSTOMER,
				EVENT_1_0, EVENT_SINCE);
		// Same shape as the payments chain; only the final event name differs.
		Transaction chargesTransaction = new Transaction();
		chargesTransaction.addEvent(EVENT_REQUIRED_PERSONAL_ACCOUNTS, EVENT_EVTARO_CUSTOMER, EVENT_1_0, null, 1);
		chargesTransaction.addEvent(EVENT_REQUIRED_ACCOUNTING_PERIODS, EVENT_EVTARO_CUSTOMER, EVENT_1_0,
				Collections.singletonMap(EVENT_STATE, STATE_CURRENT), 2);
		Map<Integer, Object> chargesParameters = new HashMap<>();
		chargesParameters.put(EVENT_PERSONAL_ACCOUNT_ID, chargesAccountId);
		chargesParameters.put(EVENT_SINCE, chargesSince);
		chargesTransaction.addEvent(EVENT_REQUIRED_CHARGES, EVENT_EVTARO_BUSINESS, EVENT_1_0, chargesParameters, 0);
		requiredChargesTransaction = chargesTransaction.toByteArray();

		// Channel requests carry EVENT_MIDDLEWARE or EVENT_OTT in the version slot; the TV and
		// radio requests also send their EVENT_TYPE value as the only parameter.
		requiredTvChannelsTransaction = serialize(EVENT_UPLOADING_TV_CHANNELS, EVENT_EVTARO_IPTV, EVENT_MIDDLEWARE,
				Collections.singletonMap(EVENT_TYPE, TYPE_IPTV_TV));

		requiredRadioChannelsTransaction = serialize(EVENT_UPLOADING_RADIO_CHANNELS, EVENT_EVTARO_IPTV,
				EVENT_MIDDLEWARE, Collections.singletonMap(EVENT_TYPE, TYPE_IPTV_RADIO));

		requiredOttTvChannelsTransaction = serialize(EVENT_REQUIRED_TV_CHANNELS, EVENT_EVTARO_IPTV, EVENT_OTT);

		requiredVodFilmsTransaction = serialize(EVENT_REQUIRED_VOD_FILMS, EVENT_EVTARO_IPTV, EVENT_MIDDLEWARE);

		requiredBuyableMediaContentsTransaction = serialize(EVENT_REQUIRED_MEDIA_CONTENTS, EVENT_EVTARO_IPTV,
				EVENT_1_BILLING, Collections.singletonMap(EVENT_SERVICE_TYPE, TYPE_IPTV_VOD));
	}

	/**
	 * Fixed 48 bytes = 12 ints: transaction header 3 ints (12 bytes), route header 2 (8), event
	 * header 7 (28); 12 + 8 + 28 = 48 is also the stored transaction length, and 28 is the event
	 * length. ByteBuffer is big-endian by default. Adding a field means enlarging the array and
	 * both lengths, or putInt throws BufferOverflowException.
	 */
	public static byte[] serialize(int eventName, int componentId, int eventVersion) {
		byte[] data = new byte[4 * 12];

		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.putInt(TRANSACTION_HEADER_SIGNATURE_V2); // transaction header
													// signature
		bb.putInt(12 * 4); // transaction length
		bb.putInt(0x100); // transport protocol version

		bb.putInt(ROUTE_HEADER_SIGNATURE_V2); // route header signature
		bb.putInt(8); // route header length

		bb.putInt(EVENT_HEADER_SIGNATURE_V2); // event header signature
		bb.putInt(7 * 4); // event length
		bb.putInt(eventName); // event name
		bb.putInt(componentId); // componentId
		bb.putInt(eventVersion); // event version
		bb.putInt(0); // reserved
		bb.putInt(0); // reserved

		return data;
	}

	/**
	 * Lengths are unknown until the parameters are written, so zeros go in as placeholders, their
	 * offsets are remembered, and they are patched later with writeInt(position, value). A
	 * parameter is signature, length, name, type code and raw value; strings and byte arrays carry
	 * no length of their own, so their size follows from the parameter length. One Integer
	 * parameter: 5 ints = 20 bytes, event 28 + 20 = 48, transaction 12 + 8 + 48 = 68; a String
	 * "abc" gives 16 + 3 = 19.
	 */
	public static byte[] serialize(int eventName, int componentId, int eventVersion,
			Map<Integer, Object> parameters) {
		try {
			ByteArrayDataOutputStream output = new ByteArrayDataOutputStream();
			output.writeInt(TRANSACTION_HEADER_SIGNATURE_V2); // transaction
																// header
																// signature
			int transactionLengthPosition = output.getDataLength();
			output.writeInt(0); // transaction length
			output.writeInt(0x100); // transport protocol version

			output.writeInt(ROUTE_HEADER_SIGNATURE_V2); // route header signature
			output.writeInt(8); // route header length

			int eventStartPosition = output.getDataLength();
			output.writeInt(EVENT_HEADER_SIGNATURE_V2); // event header
														// signature
			int eventLengthPosition = output.getDataLength();
			output.writeInt(0); // event length
			output.writeInt(eventName); // event name
			output.writeInt(componentId); // componentId
			output.writeInt(eventVersion); // event version
			output.writeInt(0); // reserved
			output.writeInt(0); // reserved

			// Parameters go out in the map's iteration order, which a multi-entry HashMap does not
			// tie to insertion order.
			for (Map.Entry<Integer, Object> param : parameters.entrySet()) {
				int parameterStartPosition = output.getDataLength();
				output.writeInt(DATA_HEADER_SIGNATURE_V2); // parameter header
															// signature
				int parameterLengthPosition = output.getDataLength();
				output.writeInt(0); // parameter length
				output.writeInt(param.getKey()); // parameter name
				Object value = param.getValue();
				if (value instanceof Integer) {
					output.writeInt(BINARY_TRANSPORT_TYPE_INT);
					output.writeInt((Integer) value);
				} else if (value instanceof Long) {
					output.writeInt(BINARY_TRANSPORT_TYPE_LONG);
					output.writeLong((Long) value);
				} else if (value instanceof String) {
					output.writeInt(BINARY_TRANSPORT_TYPE_STRING);
					// "utf8" is a charset alias; an unknown name would throw
					// UnsupportedEncodingException, an IOException handled by the catch below.
					byte[] utf8 = ((String) value).getBytes("utf8");
					output.write(utf8);
				} else if (value instanceof Double) {
					output.writeInt(BINARY_TRANSPORT_TYPE_DOUBLE);
					output.writeDouble((Double) value);
				} else {
					// A null value fails every instanceof test and then throws
					// NullPointerException at getClass() instead of reaching the message.
					if (value instanceof byte[]) {
						output.writeInt(BINARY_TRANSPORT_TYPE_BINARY);
						output.write((byte[]) value);
					} else
						throw new RuntimeException("unknown parameter type " + value.getClass().getName());
				}
				// Measured from the parameter's own signature, so it includes the 8 bytes of
				// signature and length.
				output.writeInt(parameterLengthPosition, output.getDataLength() - parameterStartPosition);
			}

			// The event length includes every parameter; the transaction length is the whole size
			// because the transaction starts at offset 0.
			output.writeInt(eventLengthPosition, output.getDataLength() - eventStartPosition); // event
																								// length
			output.writeInt(transactionLengthPosition, output.getDataLength()); // transaction
																				// length

			return output.toByteArray();
		} catch (IOException ex) {
			// Rethrown unchecked; during the static initializer this would surface as
			// ExceptionInInitializerError.
			throw new RuntimeException(ex);
		}
	}

}
