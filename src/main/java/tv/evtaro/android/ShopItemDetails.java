/*
 * Shows one item taken from Store.Catalog.selected_item, with its name, price, poster, a web
 * description and a quantity stepper whose sum updates on every change. If an equal item is
 * already in Store.cart, the cart's own instance is edited, starting from its stored quantity, and
 * the buy button reads as apply. Buy writes the quantity into the item. It adds a new item only
 * when the quantity is above zero, or removes a carted one set to zero, then opens ShopCart and
 * closes this screen.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import tv.evtaro.client.android.R;

public class ShopItemDetails extends Activity {

  TextView title_view;
  TextView price_view;
  ImageView poster_view;
  TextView quantity_view;
  TextView sum_view;

  String shop_logo_url;
  Store.Item item;
  int quantity = 1;
  int index_at_cart = -1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.shop_item_details);

    Intent i = getIntent();
    shop_logo_url = i.getStringExtra("logo url");
    item = Store.Catalog.selected_item;
    // With no selected item the screen closes before any view is filled in.
    if (item == null) {
      Log.e("ShopItemDetails", "Selected item @ store's catalog is NULL");
      finish();
      return;
    }

    // indexOf matches by equals, so the carted object may differ from the catalog one; it replaces
    // it here so edits land on the cart entry.
    index_at_cart = Store.cart.indexOf(item);
    if (index_at_cart != -1) {
      item = Store.cart.get(index_at_cart);
      quantity = item.quantity;
      findViewById(R.id.in_the_cart).setVisibility(View.VISIBLE);
      ((Button) findViewById(R.id.buy_btn)).setText(getString(R.string.button_apply));
    }
    loadDescription(item.url);

    title_view = (TextView) findViewById(R.id.page_title);
    price_view = (TextView) findViewById(R.id.price);
    poster_view = (ImageView) findViewById(R.id.poster);
    quantity_view = (TextView) findViewById(R.id.quantity);
    sum_view = (TextView) findViewById(R.id.sum);

    if (item.name != null)      title_view.setText(item.name);
    String price_string = item.getFullPrice();
    if (price_string == null) price_view.setVisibility(View.INVISIBLE);
    else price_view.setText(price_string);
    if (item.iconUrl != null) StyleManager.setImage(item.iconUrl, poster_view, ImageView.ScaleType.FIT_CENTER);

    quantity_view.setText(""+quantity);
    showSum();
    findViewById(R.id.buy_btn).requestFocus();
  }

  void showSum() {
    // Uses the stepper quantity, not item.quantity, which is written only on buy. A null from the
    // formatter leaves the sum blank.
    String sum = Store.getFormattedSum(item.price*quantity, item);
    if (sum != null)
      sum_view.setText(getString(R.string.shop_sum)+": "+sum);
    else
      sum_view.setText("");
  }

  public void OnClickIncrease(View v) {
    quantity++;
    // The quantity stays within 0 to 99; increase at 99 gives 100, which is clamped back to 99.
    if (quantity > 99) quantity = 99;
    quantity_view.setText(""+quantity);
    showSum();
  }

  public void OnClickDecrease(View v) {
    quantity--;
    if (quantity < 0) quantity = 0;
    quantity_view.setText(""+quantity);
    showSum();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  public void onBuyClick(View v) { 
    // The quantity is written even when nothing is added, so a new item left at 0 stays out of the
    // cart with quantity 0. A carted item with a nonzero quantity is updated in place.
    item.quantity = quantity;
    if (index_at_cart == -1 && quantity > 0)
      Store.cart.add(item);
    if (index_at_cart != -1 && quantity == 0)
      Store.cart.remove(item);
    startActivity(new Intent(this, ShopCart.class).putExtra("logo url", shop_logo_url));
    finish();
  }

  public void onCancelClick(View v) {
    finish();
  }

  void loadDescription(String url) {
    if (url == null || url.isEmpty()) return;
    WebView wv = (WebView) findViewById(R.id.description);
    wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    wv.setInitialScale(Application.getWebViewInitialScale());
    final Animation side_menu_on = AnimationUtils.loadAnimation(this, R.anim.info_on);
    // The current language is added as a lang query parameter, and the same value is set as a lang
    // cookie. If parsing fails, the address is used unchanged.
    try {
      Uri uri = Uri.parse(url).buildUpon()
          .appendQueryParameter("lang", Application.getCurrentLanguage())
          .build();
      url = uri.toString();
    } catch (Exception e) {};
    CookieSyncManager.createInstance(getApplicationContext());
    CookieManager.getInstance().setCookie(url, 
        "lang=" + Application.getCurrentLanguage());
    wv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    wv.setWebViewClient(new WebViewClient() {
      // Set by load or SSL errors, so that onPageFinished reveals and animates the view only after
      // an error-free load.
      boolean received_error = false;
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        received_error = true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        view.setFocusable(false);
        if (!received_error) {
          view.setFocusable(false);
          view.setVisibility(View.VISIBLE);
          view.startAnimation(side_menu_on);
        }
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        received_error = true;
        // Cancelling the handler refuses the page whose certificate check failed.
        handler.cancel();
      };
    });
    wv.loadUrl(url);
  }


  private static final String TAG = "ShopItemDetails";
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (Application.dispatchKeyEvent(event)) return true;
    return super.dispatchKeyEvent(event);
  }
}
