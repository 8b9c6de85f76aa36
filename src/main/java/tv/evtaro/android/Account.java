/*
 * Shows the subscriber's personal account, the latest payments and charges, and lets the user pick
 * the next tariff plan or activate a prepaid card. refreshAccountInfo shows a loading view,
 * downloads the account data and, in its callback, fills the fields and rebuilds both tables. The
 * tariff plan list comes from a separate download and is kept in tariff_plans for the chooser and
 * for resolving its result. Prepaid activation is a chain of three Numpad screens (series, number,
 * PIN). Each onActivityResult step stores its parsed value in a field and starts the next screen.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tv.evtaro.client.android.R;

public class Account extends Activity {
	TextView account_state_view;
	TextView card_number_view;
	TextView account_balance_view;
	TextView account_credit_view;
	TextView current_tariff_view;
	TextView current_tariff_plan_till_view;
	TextView next_tariff_view;
	LinearLayout payment_table;
	LinearLayout charge_table;
	View account_layout;
	View tariff_plan_panel;
	View report_layout;
	View loading_layout;
	TextView title_view;
	ImageView logo_view;
	SimpleDateFormat date_format;
	List<Storage.TariffPlan> tariff_plans;
	/**
	 * Id of the plan already chosen as next, copied from the account info; onChangeClick uses it
	 * to preselect that plan in the chooser.
	 */
	long next_tatiff_plan_id;

	static final int REQUEST_TARIFF_PLAN_CHOOSER = 200;
	static final int REQUEST_PREPAID_CARD_SERIES = 300;
	static final int REQUEST_PREPAID_CARD_NUMBER = 301;
	static final int REQUEST_PREPAID_CARD_CODE = 302;

	/**
	 * These three values persist between separate onActivityResult calls, so the series and number
	 * entered earlier are still set when the PIN arrives.
	 */
	long prepaid_card_series;
	long prepaid_card_number;
	long prepaid_card_code;

	/**
	 * Passed to the PIN Numpad as its "max length" extra.
	 */
	static final int PREPAID_CARD_PIN_LENGTH = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);

		date_format = new SimpleDateFormat(
				getString(R.string.date_time_format_short));

		title_view = (TextView) findViewById(R.id.page_title);
		logo_view = (ImageView) findViewById(R.id.page_logo);

		Intent intent = getIntent();
		title_view.setText(intent.getStringExtra("title"));
		String logo_url = intent.getStringExtra("logo url");
		// With a URL the logo is loaded through StyleManager; without one the view is only made
		// visible.
		if (logo_url != null)
			StyleManager.setImage(logo_url, logo_view);
		else
			logo_view.setVisibility(View.VISIBLE);

		account_layout = findViewById(R.id.account_layout);
		payment_table = (LinearLayout) findViewById(R.id.payment_table);
		charge_table = (LinearLayout) findViewById(R.id.charge_table);
		tariff_plan_panel = findViewById(R.id.tariff_plan_panel);
		report_layout = findViewById(R.id.report_layout);

		card_number_view = (TextView) findViewById(R.id.access_card_value);
		account_state_view = (TextView) findViewById(R.id.access_card_state);
		account_balance_view = (TextView) findViewById(R.id.balance_value);
		account_credit_view = (TextView) findViewById(R.id.credit_value);

		current_tariff_view = (TextView) findViewById(R.id.current_tariff_plan);
		current_tariff_plan_till_view = (TextView)findViewById(R.id.current_tariff_plan_till);
		next_tariff_view = (TextView) findViewById(R.id.next_tariff_plan);

		loading_layout = findViewById(R.id.loading);

		// The account download starts before the tariff plan download below, but their callbacks
		// may arrive in either order.
		refreshAccountInfo();

		boolean prepaid_cards_available = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"prepaid cards available", false);
		// The pay button is hidden unless the "prepaid cards available" preference is true; the
		// default is false.
		findViewById(R.id.pay).setVisibility(
				prepaid_cards_available ? View.VISIBLE : View.INVISIBLE);

		Storage
				.downloadTariffPlansList(new Storage.DataListener<List<Storage.TariffPlan>>() {
					public void onReceived(List<Storage.TariffPlan> data) {
						tariff_plans = data;
						// The change button is made visible here only once a non-empty list has
						// arrived, so onChangeClick normally runs with tariff_plans set.
						if (tariff_plans != null && tariff_plans.size() > 0) {
							findViewById(R.id.change).setVisibility(
									View.VISIBLE);
							// Focus moves to the change button only when the pay button is not
							// visible, so a visible pay button keeps first focus.
							if (findViewById(R.id.pay).getVisibility() != View.VISIBLE)
								findViewById(R.id.change).requestFocus();
						}
					}
				});
	}

	void refreshAccountInfo() {
		// The loading view stays up until the download callback hides it and reveals the account
		// panels.
		loading_layout.setVisibility(View.VISIBLE);
		Storage
				.downloadPersonalAccountInfo(new Storage.PersonalAccountInfoListener() {
					public void onReceived(Storage.PersonalAccountInfo info,
							List<Storage.Charge> charges,
							List<Storage.Payment> payments) {
						loading_layout.setVisibility(View.GONE);
						account_layout.setVisibility(View.VISIBLE);
						tariff_plan_panel.setVisibility(View.VISIBLE);
						report_layout.setVisibility(View.VISIBLE);
						setAccountInfo(info);
						makePaymentTable(payments);
						makeChargeTable(charges);
						// Focus goes to the pay button after every refresh, including the
						// refreshes after a plan change or a card activation.
						findViewById(R.id.pay).requestFocus();
					}
				});
	}

	void setAccountInfo(Storage.PersonalAccountInfo info) {
		next_tatiff_plan_id = info.next_tariff_plan_id;
		card_number_view.setText(Long.toString(info.access_card_number));
		account_state_view.setText("" + info.state);
		account_balance_view.setText(info.balance);
		account_credit_view.setText(info.credit);
		current_tariff_view
				.setText(info.current_tariff_plan == null ? ""
						: info.current_tariff_plan);
		// current_tariff_plan_till is multiplied by 1000 and then formatted as a millisecond time,
		// so it is read as seconds. A zero, or a product above Long.MAX_VALUE-1000, hides the
		// line. For example, 86400 becomes 86,400,000 ms and is shown through the
		// account_tariff_plan_till string.
		if (info.current_tariff_plan_till*1000 > Long.MAX_VALUE-1000 || info.current_tariff_plan_till == 0) {
			current_tariff_plan_till_view.setVisibility(View.GONE);
		}
		else {
			current_tariff_plan_till_view.setText(getString(R.string.account_tariff_plan_till, date_format.format(info.current_tariff_plan_till*1000)));
			current_tariff_plan_till_view.setVisibility(View.VISIBLE);
		}
		next_tariff_view
				.setText(info.next_tariff_plan == null ? ""
						: info.next_tariff_plan);
	}

	void makePaymentTable(List<Storage.Payment> payments) {
		LayoutInflater inflater = getLayoutInflater();
		View table_row;
		table_row = inflater.inflate(R.layout.account_payment_table_header,
				payment_table, false);
		((TextView) table_row.findViewById(R.id.date)).setText(getString(R.string.account_date));
		((TextView) table_row.findViewById(R.id.date)).setGravity(Gravity.LEFT);
		((TextView) table_row.findViewById(R.id.cost)).setText(getString(R.string.account_amount));
		((TextView) table_row.findViewById(R.id.cost)).setGravity(Gravity.LEFT);
		// The table is cleared first, so each refresh replaces the rows instead of adding to them.
		payment_table.removeAllViews();
		payment_table.addView(table_row);

		Iterator<Storage.Payment> iter = payments.iterator();
		// The loop always adds exactly seven rows. Payments after the seventh are not shown, and
		// missing ones leave blank rows. For example, three payments give the header, three filled
		// rows and four empty rows, which is eight children.
		for (int i = 0; i < 7; ++i) {
			table_row = inflater
					.inflate(R.layout.account_payment_table_row, payment_table,
							false);
			if (iter.hasNext()) {
				Storage.Payment item = iter.next();
				((TextView) table_row.findViewById(R.id.date))
						.setText(date_format.format(item.date));
				((TextView) table_row.findViewById(R.id.cost))
						.setText(item.amount);
			}
			payment_table.addView(table_row);
		}
	}

	void makeChargeTable(List<Storage.Charge> charges) {
		LayoutInflater inflater = getLayoutInflater();
		View table_row = inflater.inflate(
				R.layout.account_charge_table_header, charge_table, false);
		((TextView) table_row.findViewById(R.id.date)).setText(getString(R.string.account_date));
		((TextView) table_row.findViewById(R.id.date)).setGravity(Gravity.LEFT);
		((TextView) table_row.findViewById(R.id.info)).setText(getString(R.string.account_item));
		((TextView) table_row.findViewById(R.id.info)).setGravity(Gravity.LEFT);
		((TextView) table_row.findViewById(R.id.cost)).setText(getString(R.string.account_amount));
		((TextView) table_row.findViewById(R.id.cost)).setGravity(Gravity.LEFT);
		// Like the payment table, the charge table is cleared before it is rebuilt.
		charge_table.removeAllViews();
		charge_table.addView(table_row);

		Iterator<Storage.Charge> iter = charges.iterator();
		// The table has a fixed height of seven rows: extra charges are dropped and unused rows
		// stay blank.
		for (int i = 0; i < 7; ++i) {
			table_row = inflater
					.inflate(R.layout.account_charge_table_row, charge_table,
							false);
			if (iter.hasNext()) {
				Storage.Charge item = iter.next();
				((TextView) table_row.findViewById(R.id.date))
						.setText(date_format.format(item.date));
				((TextView) table_row.findViewById(R.id.info))
						.setText(item.description);
				((TextView) table_row.findViewById(R.id.cost))
						.setText(item.cost);
			}
			charge_table.addView(table_row);
		}
	}

	public void onChangeClick(View view) {
		// selected stays -1 when no plan id matches the stored next plan id. If several plans
		// match, the last one wins. For example, with ids 5, 9, 12 and a next plan id of 9,
		// selected is 1.
		int selected = -1;
		// Names are added in the same order as tariff_plans, so the index the chooser returns can
		// index tariff_plans directly.
		ArrayList<String> tariff_plan_names = new ArrayList<String>();
		for (Storage.TariffPlan tp : tariff_plans) {
			if (tp.id == next_tatiff_plan_id)
				selected = tariff_plan_names.size();
			tariff_plan_names.add(tp.name);
		}
		startActivityForResult(
				new Intent(this, TariffPlanChooser.class).putStringArrayListExtra(
						"tariff plan list", tariff_plan_names).putExtra(
						"selected position", selected),
				REQUEST_TARIFF_PLAN_CHOOSER);
	}

	public void onPayClick(View view) {
		String title = getString(R.string.account_enter_prepaid_series);
		// This starts the prepaid chain; the series result is handled under
		// REQUEST_PREPAID_CARD_SERIES.
		startActivityForResult(new Intent(this, Numpad.class).putExtra(
				"title", title), REQUEST_PREPAID_CARD_SERIES);
	}

	@Override
	protected void onActivityResult(final int request, int result,
			final Intent intent) {
		// Every result is logged with its request and result codes, whichever branch handles it.
		Log.e("result", "request " + request + " result " + result); 
		switch (request) {
		case REQUEST_TARIFF_PLAN_CHOOSER:
			if (result == RESULT_OK) {
				// The returned position defaults to 0 and is used as an index into tariff_plans.
				// The list must be the same one the chooser's names were built from.
				int index = intent.getIntExtra("return", 0);
				Storage.setNextTariffPlan(tariff_plans.get(index).id, new Storage.CompletionListener() {
					public void onSuccess() {
						Toast.makeText(Account.this, getString(R.string.account_next_tariff_plan_changed), Toast.LENGTH_LONG).show();
						// A refresh after success shows the newly chosen next plan.
						refreshAccountInfo();
					}
					public void onError(String message) {
						Toast.makeText(Account.this, message, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		case REQUEST_PREPAID_CARD_SERIES:
			// A cancelled Numpad may return no intent; the null check keeps getStringExtra from
			// being called on null.
			String series_string = intent != null ? intent
					.getStringExtra("return") : "";
			// Numpad reports a confirmed entry with result code 1
			if (result == 1 && intent != null) {
				try {
					prepaid_card_series = Long.parseLong(series_string);
				} catch (NumberFormatException e) {
					Toast.makeText(Account.this,
							getString(R.string.account_prepaid_code_incorrect_format),
							Toast.LENGTH_LONG).show();
					// This break leaves the switch, so an unparsable series ends the chain and no
					// number screen opens.
					break;
				}
				String title = String.format(
						getString(R.string.account_enter_prepaid_number),
						prepaid_card_series);
				// request + 1 is 301, which is REQUEST_PREPAID_CARD_NUMBER, so the next result
				// comes back to the case below.
				startActivityForResult(new Intent(Account.this, Numpad.class)
						.putExtra("title", title), request + 1);
			}
			break;
		case REQUEST_PREPAID_CARD_NUMBER:
			String number_string = intent != null ? intent
					.getStringExtra("return") : ""; 
			if (result == 1 && intent != null) {
				try {
					prepaid_card_number = Long.parseLong(number_string);
				} catch (NumberFormatException e) {
					Toast.makeText(Account.this,
							getString(R.string.account_prepaid_code_incorrect_format),
							Toast.LENGTH_LONG).show();
					// An unparsable number also ends the chain before the PIN screen is shown.
					break;
				}
				String title = getString(R.string.account_enter_prepaid_pin);
				// Only the PIN screen gets a length limit of PREPAID_CARD_PIN_LENGTH digits.
				startActivityForResult(new Intent(Account.this, Numpad.class)
						.putExtra("title", title).putExtra("max length",
								PREPAID_CARD_PIN_LENGTH), REQUEST_PREPAID_CARD_CODE);
			}
			break;
		case REQUEST_PREPAID_CARD_CODE:
			String code_string = intent != null ? intent
					.getStringExtra("return") : ""; 
			if (result == 1 && intent != null) {
				try {
					prepaid_card_code = Long.parseLong(code_string);
				} catch (NumberFormatException e) {
					Toast.makeText(Account.this,
							getString(R.string.account_prepaid_code_incorrect_format),
							Toast.LENGTH_LONG).show();
					// An unparsable PIN ends the chain without calling activatePrepaidCard.
					break;
				}
				// The series and number used here come from the two earlier steps of this chain
				// and are kept in fields.
				Storage.activatePrepaidCard(prepaid_card_series,
						prepaid_card_number, prepaid_card_code, new Storage.CompletionListener() {
							public void onSuccess() {
								Toast.makeText(Account.this, getString(R.string.account_prepaid_code_activated), Toast.LENGTH_LONG).show();
								// A refresh after success shows the new balance and the updated
								// tables.
								refreshAccountInfo();
							}
							public void onError(String message) {
								Toast.makeText(Account.this, message, Toast.LENGTH_LONG).show();
							}
						});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is shown only when the superclass allows it and the menu has at least one
		// visible item.
		return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Application.dispatchKeyEvent gets each key first; when it returns true the event is
		// consumed and normal dispatch is skipped.
		return Application.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
	}
}
