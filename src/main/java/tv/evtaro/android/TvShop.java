/*
 * Shows one store item with its price, logo and description, and lets the user buy it or disable
 * it. The item comes from Store.Catalog.selected_item, and downloadTvShopItem fetches its details,
 * which decide whether the buy or the disable button appears. Buying and disabling follow the same
 * chain: a financial password check, then either a confirmation dialog or a numpad prompt, with
 * onActivityResult reading the returned code and calling Storage. A successful buy or disable
 * refreshes the channel list and recreates the activity so the page reloads.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import tv.evtaro.client.android.R;

public class TvShop extends Activity {
  /**
   * Request codes for startActivityForResult, matched in onActivityResult. The buy and disable
   * flows each use one confirmation code and one password code.
   */
  static final int BUY_CONFIRMATION = 100, DISABLE_CONFIRMATION = 104;
  static final int GET_BUY_FINANCIAL_PASSWORD = 101, GET_DISABLE_FINANCIAL_PASSWORD = 105;
  static final int PLAY_AFTER_BUY_CONFIRMATION = 102, PLAY_MOVIE = 103;
  TextView title_view, price_view, description_view, till_view;
  ImageView logo_view;
  Storage.BuyListener buy_listener;
  Storage.DisableListener disable_listener;
  /**
   * Set once in onCreate and read by the click handlers and onActivityResult for the buy and
   * disable URLs.
   */
  Store.Item item;
  private static final String TAG = "TvShop";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.tv_shop);
    item = Store.Catalog.selected_item;
    // With no selected item the activity finishes, and the else branch keeps any views, intents or
    // listeners from being set up.
    if (item == null) {
      Log.e(TAG, "Selected item @ store's catalog is NULL"); //$NON-NLS-1$
      this.finish();
    } else {
      title_view = (TextView) this.findViewById(R.id.page_title);
      price_view = (TextView) this.findViewById(R.id.price);
      logo_view = (ImageView) this.findViewById(R.id.page_logo);
      till_view = (TextView) this.findViewById(R.id.available_till);
      
      if (item.name != null)
        title_view.setText(item.name);
      String price = item.getFullPrice();
      // A null price hides the price view. When a unit is present it follows a slash, so a price
      // "100" with unit "month" shows as "100/month".
      if (price == null)
        price_view.setVisibility(View.INVISIBLE);
      else {
        String price_unit = item.getPriceUnit(this);
        if (price_unit != null)
          price_view.setText(price + '/' + price_unit);
        else
          price_view.setText(price);
      }
      
      if (item.iconUrl != null) {
        StyleManager.setImage(item.iconUrl, logo_view, ImageView.ScaleType.CENTER);
      }

      // The confirmation and numpad intents are built once here and reused on every click.
      buy_confirmation_intent = 
          new Intent(this, Confirmation.class)
              .putExtra("title", getString(R.string.dialog_please_confirm));
      disable_confirmation_intent = 
          new Intent(this, Confirmation.class)
      		.putExtra("title", getString(R.string.dialog_please_confirm));

      get_financial_password_intent = 
          new Intent(this, Numpad.class)
              .putExtra("title", getString(R.string.launcher_settings_enter_financial_password));
      buy_listener = new Storage.BuyListener() {

        @Override
        public void onSuccess(String buyUrl, Long since, Long till) {
            Log.d(TAG,"BuyListener onSuccess");
            // After a one second delay, the channel list is downloaded again with a no-op callback
            // and the activity is recreated. This reruns onCreate and fetches the item details
            // again; the recreate does not wait for the download.
            price_view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runnable dumb_task = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    Storage.downloadTvChannels(dumb_task, CacheManager.Type.WEB);
                    recreate();
                }
            }, 1000);
          }

        @Override
        public void onError(String buyUrl, String errorDescription,int errorCode) {
          // Errors show the server's description as a short toast and leave the page unchanged.
          Toast.makeText(TvShop.this, errorDescription, Toast.LENGTH_SHORT).show();
        }
      };
      // Mirrors buy_listener, but for the disable request.
      disable_listener = new Storage.DisableListener() {
          
      @Override
          public void onSuccess(String disableUrl, Long since, Long till) {
              Log.d(TAG, "DisableListener onSuccess");
              price_view.postDelayed(new Runnable() {
                @Override
                public void run() {
                  Runnable dumb_task = new Runnable() {
                    @Override
                    public void run() {
                    }
                    };
                  Storage.downloadTvChannels(dumb_task, CacheManager.Type.WEB);
                  recreate();
                }
              }, 1000);
          }
      
          @Override
          public void onError(String disableUrl, String errorDescription, int errorCode) {
              Toast.makeText(TvShop.this, errorDescription, Toast.LENGTH_SHORT).show();
          }
       };
      View back_btn = findViewById(R.id.back_btn);
      // The back button holds focus until the details arrive and a buy or disable button takes
      // focus.
      back_btn.requestFocus();
      Store.TvDetails.downloadTvShopItem(this, item.url, new Store.TvDetails.Listener() {
        @Override
        public void onReceived(String url, Store.TvDetails item) {
          // A null result leaves only the catalog name, price and logo, and neither action button
          // is shown.
          if (item != null) {
            Log.d("alkor", "downloadTvShopItem");
            if (item.title != null) title_view.setText(item.title);
            if (item.description != null) setDescription(item.description);
            // An available_till of 0 shows the buy button. Any other value shows an availability
            // line and may show the disable button.
            if (item.available_till == 0) {
                View buy_btn = findViewById(R.id.buy);
                buy_btn.setVisibility(View.VISIBLE);
                buy_btn.requestFocus();
            } else {
                // Values above the fixed threshold show a plain "available" label instead of a
                // date.
                if (item.available_till > 1893441600L) {
                  till_view.setText(getString(R.string.tv_shop_available));
                } else {
                  // The value is in seconds. One second is subtracted before scaling to
                  // milliseconds, so a till exactly at midnight shows the previous day's date.
                  CharSequence date = DateFormat.format("dd.MM.yyyy", (item.available_till - 1) * 1000);
                  till_view.setText(getString(R.string.tv_shop_available_till) + ' ' + date);
                }
                
                // start of next month, in seconds
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long is_current_month = cal.getTimeInMillis()/1000;
                // Disable is offered only when availability runs past the start of next month. For
                // example, on the 15th the boundary is midnight on the 1st of the following month:
                // a till at exactly that instant hides the button, and any later till shows it.
                if (item.available_till > is_current_month) {
                    View disable_btn = findViewById(R.id.disable);
                    disable_btn.setVisibility(View.VISIBLE);
                    disable_btn.requestFocus();
                }
            }
          }
        }
      });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case BUY_CONFIRMATION:
      // Only result code 1 from the confirmation goes ahead; any other code drops the request.
      if (resultCode == 1)
        Storage.buyItem(item.buyUrl, buy_listener);
      break;
    case DISABLE_CONFIRMATION:
      if (resultCode == 1)
        Storage.disableItem(item.disableUrl, disable_listener);
      break;
    case GET_BUY_FINANCIAL_PASSWORD:
      // The numpad returns the typed password in the "return" extra. Once that password passes the
      // check, the item is bought straight away, without the confirmation dialog.
      if (resultCode == 1) {
        String pivate_password = data.getStringExtra("return");
        Storage.checkPassword(Storage.PasswordType.FINANCIAL, pivate_password, new Storage.CheckPasswordListener() {
          @Override
          public void onSuccess(Storage.PasswordType type, String code) {
            Storage.buyItem(item.buyUrl, buy_listener);
          }

          @Override
          public void onMismatch(Storage.PasswordType type, String code) {
            Toast.makeText(TvShop.this, R.string.launcher_settings_wrong_financial_password, Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onError(Storage.PasswordType type, String code, String description) {
            Toast.makeText(TvShop.this, description, Toast.LENGTH_SHORT).show();
          }
        });
      }
      break;
    case GET_DISABLE_FINANCIAL_PASSWORD:
      // Same as the buy branch, but it ends in disableItem.
      if (resultCode == 1) {
        String pivate_password = data.getStringExtra("return");
        Storage.checkPassword(Storage.PasswordType.FINANCIAL, pivate_password, new Storage.CheckPasswordListener() {
          @Override
          public void onSuccess(Storage.PasswordType type, String code) {
            Storage.disableItem(item.disableUrl, disable_listener);
          }

          @Override
          public void onMismatch(Storage.PasswordType type, String code) {
            Toast.makeText(TvShop.this, R.string.launcher_settings_wrong_financial_password, Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onError(Storage.PasswordType type, String code, String description) {
            Toast.makeText(TvShop.this, description, Toast.LENGTH_SHORT).show();
          }
        });
      }
      break;
    }
    
  }

  Intent buy_confirmation_intent;
                       
  public void onBuyClick(View v) {
    // The check first runs with no password. Success opens the confirmation dialog, while a
    // mismatch opens the numpad and the flow continues in onActivityResult.
    Storage.checkPassword(Storage.PasswordType.FINANCIAL, null, new Storage.CheckPasswordListener() {
      @Override
      public void onSuccess(Storage.PasswordType type, String code) {
        startActivityForResult(buy_confirmation_intent, BUY_CONFIRMATION);
      }

      @Override
      public void onMismatch(Storage.PasswordType type, String code) {
        startActivityForResult(get_financial_password_intent, GET_BUY_FINANCIAL_PASSWORD);
      }

      @Override
      public void onError(Storage.PasswordType type, String code, String description) {
        Toast.makeText(TvShop.this, description, Toast.LENGTH_SHORT).show();
      }
    });
  }
  
  Intent disable_confirmation_intent; 
  public void onDisableClick(View v) {
      // Same flow as onBuyClick, but using the disable request codes.
      Storage.checkPassword(Storage.PasswordType.FINANCIAL, null, new Storage.CheckPasswordListener() {
        @Override
        public void onSuccess(Storage.PasswordType type, String code) {
            startActivityForResult(disable_confirmation_intent, DISABLE_CONFIRMATION);
        }

        @Override
        public void onMismatch(Storage.PasswordType type, String code) {
            startActivityForResult(get_financial_password_intent, GET_DISABLE_FINANCIAL_PASSWORD);
        }

        @Override
        public void onError(Storage.PasswordType type, String code, String description) {
          Toast.makeText(TvShop.this, description, Toast.LENGTH_SHORT).show();
        }
      });
   }

  
  Intent get_financial_password_intent;

  public void onCancelClick(View v) {
    finish();
  }

  void setDescription(String description) {
    // A null or empty description leaves the web view untouched.
    if (description!=null && !description.isEmpty()) {
      final WebView description_view = (WebView)findViewById(R.id.description);
      description_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      description_view.setInitialScale(Application.getWebViewInitialScale());
      final Animation animation_on = AnimationUtils.loadAnimation(this, R.anim.info_on);
      
      description_view.setBackgroundColor(0x00000000);
      description_view.setWebViewClient(new WebViewClient() {
        // Each client has its own flag. Any load error stops the view from being made visible when
        // the page finishes.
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
            view.startAnimation(animation_on);
          }
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
          // SSL errors cancel the load instead of continuing it.
          handler.cancel();
        }
      });
      // The description is loaded as inline HTML with a UTF-8 charset. The null encoding means the
      // data is not treated as base64.
      description_view.loadData(description, "text/html; charset=UTF-8", null);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The options menu shows only when the base allows it and at least one item is visible.
    return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Application.dispatchKeyEvent gets each key first, and only keys it does not consume reach
    // the default handling.
    return Application.dispatchKeyEvent(event)? true : super.dispatchKeyEvent(event);
  }
}
