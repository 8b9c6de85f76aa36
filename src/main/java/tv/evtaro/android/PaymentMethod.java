/*
 * Lets the user pick a payment method and returns its type to the caller in the "return" extra. It
 * downloads the methods while showing a loading view. With no methods it shows a failure Toast and
 * cancels; with exactly one it returns that one without showing the list; with more it fills the
 * list and waits for a tap. Key events go to Application.dispatchKeyEvent first.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.evtaro.client.android.R;

public class PaymentMethod extends Activity {
	private static final String TAG = "PaymentMethod";

	public static final String KEY_RETURN ="return";

	View loading_view;
	ListView list_view;
	ArrayAdapter<Store.PaymentMethod> method_adapter;
	/**
	 * Backs the adapter, so it is changed in place and followed by notifyDataSetChanged.
	 */
	List<Store.PaymentMethod> method_list = new ArrayList<Store.PaymentMethod>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_method);

		loading_view = findViewById(R.id.loading);
		list_view = (ListView)findViewById(R.id.list);

		// Each row is a side_menu_item, with the item's toString() shown in R.id.name.
		method_adapter = new ArrayAdapter<Store.PaymentMethod>(
			this, R.layout.side_menu_item, R.id.name, method_list);

		list_view.setAdapter(method_adapter);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Store.PaymentMethod method = method_adapter.getItem(position);
				setResult(RESULT_OK, new Intent().putExtra(KEY_RETURN, method.type));
				finish();
			}
		});

		loading_view.setVisibility(View.VISIBLE);
		Store.PaymentMethod.download(this, new Store.PaymentMethod.Listener() {
			@Override
			public void onReceived(List<Store.PaymentMethod> data) {
                switch (data.size()) {
                    case 0:
                        // The message passed here is ignored; onError always shows the generic
                        // order-failed string.
                        onError("No payment methods");
                        break;
                    case 1:
                        setResult(RESULT_OK, new Intent().putExtra(KEY_RETURN, data.get(0).type));
                        finish();
                        break;
                    default:
                        method_list.clear();
                        method_list.addAll(data);
                        method_adapter.notifyDataSetChanged();
                        loading_view.setVisibility(View.GONE);
                }
			}

			@Override
			public void onError(String data) {
				Toast.makeText(PaymentMethod.this, getString(R.string.shop_cart_msg_order_failed), Toast.LENGTH_LONG).show();
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is shown only when the base class allows it and it has at least one visible
		// item.
		return (super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems());
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// Application gets the key first, and a key it consumes never reaches the activity.
		if (Application.dispatchKeyEvent(keyEvent)) {
			return true;
		}
		return super.dispatchKeyEvent(keyEvent);
	}
}
