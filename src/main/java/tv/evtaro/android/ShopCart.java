/*
 * Shows the shared Store.cart as one row per item with unit price, quantity and line sum, plus a
 * formatted total, and runs checkout. The buy button opens PaymentMethod, and a returned method
 * leads to a financial password check: first with no password, then, if that reports a mismatch or
 * error, with one typed on the Numpad screen. A passed check starts Store.Order.checkOut and hides
 * the list and buttons behind a loading view. order_listener then either restores them on failure,
 * or clears the cart and opens Launcher. Row buttons remove an item and rebuild the list, or open
 * ShopItemDetails for it.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tv.evtaro.client.android.R;

public class ShopCart extends Activity {

  /**
   * Its success callback only logs, and its error callback shows the error text as a toast.
   */
  Storage.BuyListener buy_listener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.shop_cart);
    
    Log.d("TAG", "onCreate");

    title_view = (TextView) findViewById(R.id.page_title);
    logo_view = (ImageView) findViewById(R.id.page_logo);
    Intent intent = getIntent();
    title_view.setText(getString(R.string.shop_cart));
    shop_logo_url = intent.getStringExtra("logo url");
    if (shop_logo_url != null) {
      StyleManager.setImage(shop_logo_url, logo_view);
    } else {
      logo_view.setVisibility(View.VISIBLE);
    }
    total_view = (TextView) findViewById(R.id.total);
    item_layout = (LinearLayout) findViewById(R.id.item_layout);
    buy_confirmation_intent = 
        new Intent(this, Confirmation.class)
        .putExtra("title", getString(R.string.dialog_please_confirm));
    // Built once and reused each time a typed financial password is needed; the typed text comes
    // back under the "return" extra.
    get_financial_password_intent =
        new Intent(this, Numpad.class)
        .putExtra("title", getString(R.string.launcher_settings_enter_financial_password));
    buy_listener = new Storage.BuyListener() {
      
      @Override
      public void onSuccess(String buy_uri, Long since, Long till) {
        Log.d(TAG, "BuyListener onSuccess");
      }
      
      @Override
      public void onError(String buy_uri, String error_string, int error) {
        Toast.makeText(ShopCart.this, error_string, Toast.LENGTH_SHORT).show();
      }
    };
    makeItems();
  }

  public void onCancelClick(View v) {
    finish();
  }

  public void onBuyClick(View v) {
    startActivityForResult(new Intent(this, PaymentMethod.class), GET_PAYMENT_METHOD);
  }

  Intent buy_confirmation_intent;
  Intent get_financial_password_intent; 
  /**
   * Set from the PaymentMethod result and read by check_password_listener when checkout starts, so
   * it must be set before any password check passes.
   */
  String payment_method;
  
  Store.Order.Listener order_listener = new Store.Order.Listener() {
    @Override
    public void onResult(String result_uri) {
      // A null result or the strings "error" and "unknown" count as failure, and any other string
      // as success. On failure the views hidden by check_password_listener are shown again, and
      // focus returns to the buy button so the user can retry.
      if (result_uri == null || result_uri.equals("error") || result_uri.equals("unknown")) {
        Toast.makeText(ShopCart.this, 
            getString(R.string.shop_cart_msg_order_failed), 
            Toast.LENGTH_LONG).show();
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.button_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.item_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.buy_btn).requestFocus();                
        return;
      }
      Toast.makeText(ShopCart.this, 
          getString(R.string.shop_cart_msg_order_success), 
          Toast.LENGTH_LONG).show();
      // The cart is cleared only after a successful order, and this screen finishes before
      // Launcher starts.
      Store.cart.clear();
      finish();
      startActivity(new Intent(ShopCart.this, Launcher.class));
    }
  };

  Storage.CheckPasswordListener check_password_listener = new Storage.CheckPasswordListener() {
    @Override
    public void onSuccess(Storage.PasswordType password_type, String password_provided) {
      Store.Order.checkOut(ShopCart.this, payment_method, order_listener);
      findViewById(R.id.button_panel).setVisibility(View.GONE);
      findViewById(R.id.item_layout).setVisibility(View.GONE);
      findViewById(R.id.loading).setVisibility(View.VISIBLE);        
    }

    @Override
    public void onMismatch(Storage.PasswordType password_type, String password_provided) {
      Toast.makeText(ShopCart.this, 
          R.string.launcher_settings_wrong_financial_password, 
          Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(Storage.PasswordType password_type, String password_provided, String errDescription) {
      Toast.makeText(ShopCart.this, 
          errDescription, 
          Toast.LENGTH_SHORT).show();
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case GET_PAYMENT_METHOD:
        if (resultCode == Activity.RESULT_OK) {
          // A null method ends the flow without any password check.
          payment_method = data.getStringExtra("return");
          Log.d("alkor", "payment_method " + payment_method);
          if (payment_method != null)
            Storage.checkPassword(Storage.PasswordType.FINANCIAL, null, 
                new Storage.CheckPasswordListener() {
                  @Override
                  public void onSuccess(Storage.PasswordType password_type, String password_provided) {
                    check_password_listener.onSuccess(password_type, password_provided);
                  }
                  
                  @Override
                  public void onMismatch(Storage.PasswordType password_type, String password_provided) {
                    startActivityForResult(get_financial_password_intent, GET_FINANCIAL_PASSWORD);
                  }
                  
                  @Override
                  public void onError(Storage.PasswordType password_type, String password_provided, 
                      String error_string) {
                    startActivityForResult(get_financial_password_intent, GET_FINANCIAL_PASSWORD);
                  }
            });
        }
        break;

      case GET_FINANCIAL_PASSWORD:
        // The Numpad result is accepted only with result code 1; any other code drops the purchase
        // without a message.
        if (resultCode == 1) {
          String passwordString = data.getStringExtra("return");
          // A wrong typed password only shows a toast through onMismatch, and the user must press
          // buy again to retry.
          Storage.checkPassword(Storage.PasswordType.FINANCIAL, passwordString, 
              check_password_listener);
        }
        break;
    }
  }

  static final int GET_PAYMENT_METHOD = 200;
  static final int BUY_CONFIRMATION = 100;
  static final int GET_FINANCIAL_PASSWORD = 101;

  LinearLayout item_layout;
  TextView total_view;
  TextView title_view;
  ImageView logo_view;

  String shop_logo_url;

  /**
   * Rebuilds every row from Store.cart, so it runs again after each deletion. On an empty cart it
   * hides the buy button, shows the empty message, clears the total and adds no rows.
   */
  void makeItems() {

    item_layout.removeAllViews();
    if (Store.cart.isEmpty()) {
      findViewById(R.id.buy_btn).setVisibility(View.GONE);
      findViewById(R.id.empty_msg).setVisibility(View.VISIBLE);
      total_view.setText("");
      return;
    } else {
      findViewById(R.id.buy_btn).setVisibility(View.VISIBLE);
      findViewById(R.id.empty_msg).setVisibility(View.GONE);
    }
    LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    double sum = 0;
    for (Store.Item item : Store.cart) {
      View item_view = inflater.inflate(R.layout.shop_cart_item, item_layout, false);
      // The row is tagged with its item so the row buttons can reach it through their parent view.
      item_view.setTag(item);

      ((TextView) item_view.findViewById(R.id.name))     .setText(item.name);
      ((TextView) item_view.findViewById(R.id.quantity)) .setText(""+item.quantity);

      String price_string = item.getFullPrice();
      if (price_string == null) price_string = "";
      ((TextView) item_view.findViewById(R.id.price))    .setText(price_string);

      // The line sum is price times quantity; for example, 2.5 and 3 give 7.5, which is formatted
      // for the row and also added to the running total.
      String item_sum_string = Store.getFormattedSum(item.price*item.quantity, item);
      sum += item.price*item.quantity;
      if (item_sum_string == null) item_sum_string = "";
      ((TextView) item_view.findViewById(R.id.sum))      .setText(item_sum_string);

      View details_btn = item_view.findViewById(R.id.details);
      details_btn.setOnFocusChangeListener(details_focus_listener);
      details_btn.setOnClickListener(on_details_click);

      View delete_btn = item_view.findViewById(R.id.delete_btn);
      delete_btn.setOnFocusChangeListener(delete_button_focus_listener);
      delete_btn.setOnClickListener(on_delete_button_click);

      item_layout.addView(item_view);
    }
    // The empty case returned earlier, so the cart has at least one item here; the first item is
    // passed only as the formatting reference for the whole total.
    Store.Item item = Store.cart.get(0);
    total_view.setText(getString(R.string.shop_cart_total) + ": " + Store.getFormattedSum(sum, item));
  }

  /**
   * The delete button is shown while the details button has focus, and hidden again only when
   * neither the details button nor the delete button holds focus. INVISIBLE keeps its space in the
   * row.
   */
  View.OnFocusChangeListener details_focus_listener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      View delete_btn = ((View) v.getParent()).findViewById(R.id.delete_btn);
      if (hasFocus) {
        delete_btn.setVisibility(View.VISIBLE);
      } else if (!delete_btn.hasFocus()) {
        delete_btn.setVisibility(View.INVISIBLE);
      }
    }
  };

  View.OnFocusChangeListener delete_button_focus_listener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (!hasFocus) {
        View details_btn = ((View) v.getParent()).findViewById(R.id.details);
        if (!details_btn.hasFocus()) v.setVisibility(View.INVISIBLE);
      }
    }
  };

  View.OnClickListener on_delete_button_click = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The button's parent is taken to be the row view carrying the item tag, so both buttons
      // must be direct children of the row layout.
      Store.Item item = (Store.Item)((View)v.getParent()).getTag();
      Store.cart.remove(item);
      makeItems();
    }
  };

  View.OnClickListener on_details_click = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Store.Item item = (Store.Item)((View)v.getParent()).getTag();
      // ShopItemDetails reads the item from this shared field rather than from the intent, so the
      // field must be set before that activity starts.
      Store.Catalog.selected_item = item;
      startActivity(new Intent(ShopCart.this, ShopItemDetails.class)
          .putExtra("logo url", shop_logo_url));
    }
  };

  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (Application.dispatchKeyEvent(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  private final static String TAG = "ShopItemDetails";

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The options menu opens only when default preparation allows it and at least one item is
    // visible.
    return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
  }
}
