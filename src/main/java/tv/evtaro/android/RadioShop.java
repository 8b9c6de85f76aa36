/*
 * Shows the details of the radio package in Store.Catalog.selected_item and lets the user buy or
 * cancel it. onCreate fills the title, price and icon, prepares the dialog intents and server
 * listeners, then downloads details that decide whether the buy button, the availability text or
 * the disable button appear. Buy and disable follow the same path: a financial-password check with
 * no code, then either the Confirmation dialog or the Numpad password entry, with the outcome
 * routed back through onActivityResult by request code. After a server success the activity waits
 * one second, reloads the radio channel list from the web for RadioPlayer.group and recreates
 * itself to show the new state.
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
import java.util.List;

import tv.evtaro.client.android.R;

public class RadioShop extends Activity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
     * dialog returned.
     */
    final static int BUY_CONFIRMATION = 100;
    final static int GET_BUY_FINANCIAL_PASSWORD = 101;
    final static int PLAY_AFTER_BUY_CONFIRMATION = 102;
    final static int PLAY_MOVIE = 103;
    final static int DISABLE_CONFIRMATION       = 104;
    final static int GET_DISABLE_FINANCIAL_PASSWORD  = 105;

    /**
     * Taken from the static Store.Catalog.selected_item, which must be set before this activity
     * starts; onCreate finishes at once if it is null.
     */
    Store.Item item;
    private static final String TAG = "RadioShop";

    TextView title_view, price_view;
    ImageView logo_view;
    TextView description_view;
    TextView till_view;
    Intent buy_confirmation_intent, get_financial_password_intent;
    Storage.BuyListener buy_listener;
    Intent disable_confirmation_intent;
    Storage.DisableListener disable_listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_shop);

        item = Store.Catalog.selected_item;
        if (item == null) {
            Log.e(TAG, "Selected item @ store's catalog is NULL");
            finish();
            return;
        }

        title_view = (TextView) findViewById(R.id.page_title);
        price_view = (TextView) findViewById(R.id.price);
        logo_view = (ImageView) findViewById(R.id.page_logo);
        till_view = (TextView) findViewById(R.id.available_till);

        if (item.name != null)
            title_view.setText(item.name);

        // A null price hides the price field but keeps its space (INVISIBLE); otherwise the text
        // is "price/unit", or just the price when there is no unit.
        String price = item.getFullPrice();
        if (price == null) {
            price_view.setVisibility(View.INVISIBLE);
        } else {
            String priceUnit = item.getPriceUnit(this);
            if (priceUnit != null) {
                price_view.setText(price + "/" + priceUnit);
            } else {
                price_view.setText(price);
            }
        }

        if (item.iconUrl != null)
            StyleManager.setImage(item.iconUrl, logo_view, ImageView.ScaleType.CENTER);

        // Built once and reused; the Numpad intent serves both buy and disable, and only the
        // request code tells the two flows apart.
        buy_confirmation_intent = new Intent(this, Confirmation.class).
                putExtra("title", getString(R.string.dialog_please_confirm));
        disable_confirmation_intent = new Intent(this, Confirmation.class).
                putExtra("title", getString(R.string.dialog_please_confirm));
        get_financial_password_intent = new Intent(this, Numpad.class).
                putExtra("title", getString(R.string.launcher_settings_enter_financial_password));

        // On success the refresh is delayed 1000 ms on the UI thread via price_view, then the
        // channel list is fetched from the web and the activity recreated, which reruns onCreate
        // and downloads fresh details.
        buy_listener = new Storage.BuyListener() {
            @Override
            public void onSuccess(String buyUrl, Long since, Long till) {
                Log.d(TAG, "BuyListener onSuccess");
                price_view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The empty listener means only the download's side effect is wanted here,
                        // not the channel list itself.
                        final Storage.RadioChannelsListener listener = new Storage.RadioChannelsListener() {
                            @Override
                            public void onChannelsReceived(List<Storage.RadioChannel> list) {
                            }
                        };
                        Storage.downloadRadioChannels(RadioPlayer.group, listener, CacheManager.Type.WEB);
                        recreate();
                    }
                }, 1000);
            }
            @Override
            public void onError(String buyUrl, String errorDescription, int errorCode) {
                // Shows the server's error text; the screen is left unchanged.
                Toast.makeText(RadioShop.this, errorDescription, Toast.LENGTH_SHORT).show();
            }
        };
        // Mirrors buy_listener for cancelling a package: the same delayed reload and recreate on
        // success, and a toast on error.
        disable_listener = new Storage.DisableListener() {
            @Override
            public void onSuccess(String disableUrl, Long since, Long till) {
                Log.d(TAG, "DisableListener onSuccess");
                price_view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Storage.RadioChannelsListener listener = new Storage.RadioChannelsListener() {
                            @Override
                            public void onChannelsReceived(List<Storage.RadioChannel> list) {
                            }
                        };
                        Storage.downloadRadioChannels(RadioPlayer.group, listener, CacheManager.Type.WEB);
                        recreate();
                    }
                }, 1000);
            }
            @Override
            public void onError(String disableUrl, String errorDescription, int errorCode) {
                Toast.makeText(RadioShop.this, errorDescription, Toast.LENGTH_SHORT).show();
            }
        };

        // Default focus is on the back button; the details callback may later move it to buy or
        // disable.
        findViewById(R.id.back_btn).requestFocus();

        Store.RadioDetails.downloadRadioShopItem(this, item.url, new Store.RadioDetails.Listener() {
            // DETAILS CALLBACK
            @Override
            public void onReceived(String url, Store.RadioDetails item) {
                // With no details the screen keeps only the catalog title, price and icon.
                if (item == null)
                    return;
                Log.d("jdoe", "downloadRadioShopItem");
                if (item.title != null)
                    title_view.setText(item.title);
                if (item.description != null)
                    setDescription(item.description);
                // available_till is in seconds (it is multiplied by 1000 below). Zero means the
                // package is not owned, so the buy button is shown. Above the fixed threshold only
                // a plain "available" text is shown. Otherwise the end date is shown.
                if (item.available_till == 0) {
                    View buy_btn = findViewById(R.id.buy);
                    buy_btn.setVisibility(View.VISIBLE);
                    buy_btn.requestFocus();
                } else if (item.available_till > 1893441600) {
                    till_view.setText(getString(R.string.tv_shop_available));
                } else
                {
                    // One second is subtracted before formatting, so an end value that is exactly
                    // the first second of a day (local time) displays as the previous day's date.
                    CharSequence date = android.text.format.DateFormat.format("dd.MM.yyyy", (long)(item.available_till-1) * 1000);
                    till_view.setText(getString(R.string.tv_shop_available_till)+" "+date);
                }

                // Computes the first instant of next month in local time: add one month, then set
                // the day to 1 and zero the time. Example: any moment in March gives April 1,
                // 00:00:00.000, which is then divided by 1000 to compare with available_till in
                // seconds.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, 1);
                cal.set(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long startNextMonth = cal.getTimeInMillis()/1000;

                // Disable is offered only when the package is paid past the start of next month.
                // This runs after the buy-button branch, so it takes focus when shown; with
                // available_till 0 it never applies.
                if (item.available_till > startNextMonth) {
                    View disable_btn = findViewById(R.id.disable);
                    disable_btn.setVisibility(View.VISIBLE);
                    disable_btn.requestFocus();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only resultCode 1 proceeds; any other result, including a cancelled dialog, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BUY_CONFIRMATION:
                if (resultCode == 1) {
                    Storage.buyItem(item.buyUrl, buy_listener);
                }
                break;
            case GET_BUY_FINANCIAL_PASSWORD:
                if (resultCode == 1) {
                    // The Numpad returns the typed code in the "return" extra. It is verified
                    // before buying, and this path buys without showing the Confirmation dialog.
                    String code = data.getStringExtra("return");
                    Storage.checkPassword(Storage.PasswordType.FINANCIAL, code, new Storage.CheckPasswordListener() {
                        @Override
                        public void onSuccess(final Storage.PasswordType type, final String password) {
                            Storage.buyItem(item.buyUrl, buy_listener);
                        }
                        @Override
                        public void onMismatch(Storage.PasswordType type, String password) {
                            Toast.makeText(RadioShop.this, R.string.launcher_settings_wrong_financial_password, Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onError(Storage.PasswordType type, String password, String description) {
                            Toast.makeText(RadioShop.this, description, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            case DISABLE_CONFIRMATION:
                if (resultCode == 1)
                    Storage.disableItem(item.disableUrl, disable_listener);
                break;
            case GET_DISABLE_FINANCIAL_PASSWORD:
                if (resultCode == 1) {
                    // Same as the buy password path, but a verified code calls disableItem
                    // directly.
                    String code = data.getStringExtra("return");
                    Storage.checkPassword(Storage.PasswordType.FINANCIAL, code, new Storage.CheckPasswordListener() {
                        @Override
                        public void onSuccess(final Storage.PasswordType type, final String password) {
                            Storage.disableItem(item.disableUrl, disable_listener);
                        }
                        @Override
                        public void onMismatch(Storage.PasswordType type, String password) {
                            Toast.makeText(RadioShop.this, R.string.launcher_settings_wrong_financial_password, Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onError(Storage.PasswordType type, String password, String description) {
                            Toast.makeText(RadioShop.this, description, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * First checks the financial password with a null code. Success goes straight to the
     * Confirmation dialog; a mismatch opens the Numpad, whose result comes back as
     * GET_BUY_FINANCIAL_PASSWORD.
     */
    public void onBuyClick(View v) {
        Storage.checkPassword(Storage.PasswordType.FINANCIAL, null, new Storage.CheckPasswordListener() {
            @Override
            public void onSuccess(Storage.PasswordType type, String password) {
                startActivityForResult(buy_confirmation_intent, BUY_CONFIRMATION);
            }
            @Override
            public void onMismatch(Storage.PasswordType type, String password) {
                startActivityForResult(get_financial_password_intent, GET_BUY_FINANCIAL_PASSWORD);
            }
            @Override
            public void onError(Storage.PasswordType type, String password, String description) {
                Toast.makeText(RadioShop.this, description, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same flow as onBuyClick, using the DISABLE_CONFIRMATION and GET_DISABLE_FINANCIAL_PASSWORD
     * request codes.
     */
    public void onDisableClick(View v) {
        Storage.checkPassword(Storage.PasswordType.FINANCIAL, null, new Storage.CheckPasswordListener() {
            @Override
            public void onSuccess(Storage.PasswordType type, String password) {
                startActivityForResult(disable_confirmation_intent, DISABLE_CONFIRMATION);
            }
            @Override
            public void onMismatch(Storage.PasswordType type, String password) {
                startActivityForResult(get_financial_password_intent, GET_DISABLE_FINANCIAL_PASSWORD);
            }
            @Override
            public void onError(Storage.PasswordType type, String password, String description) {
                Toast.makeText(RadioShop.this, description, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onCancelClick(View v) {
        finish();
    }


    /**
     * Loads the HTML description into the WebView, which appears and fades in with info_on only if
     * loading finished without a reported error. It is drawn on a software layer with a
     * transparent background and takes no focus, so key navigation stays on the buttons.
     */
    void setDescription(String description) {
        if ((description == null) || description.isEmpty())
            return;
        WebView description_view = (WebView) findViewById(R.id.description);
        description_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        description_view.setInitialScale(Application.getWebViewInitialScale());
        final Animation animation_on = AnimationUtils.loadAnimation(this, R.anim.info_on);
        description_view.setBackgroundColor(0x00000000);
        description_view.setWebViewClient(new WebViewClient() {
            // Per-client flag set by onReceivedError and read in onPageFinished to decide whether
            // to reveal the view.
            boolean received_error = false;
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                received_error = true;
            }
            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                view.setFocusable(false);
                if (!received_error) {
                    view.setFocusable(false);
                    view.setVisibility(View.VISIBLE);
                    view.startAnimation(animation_on);
                }
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels that load instead of proceeding.
                handler.cancel();
            }
        });
        // The charset is given inside the MIME type so the HTML is read as UTF-8; the encoding
        // argument is left null.
        description_view.loadData(description, "text/html; charset=UTF-8", null);
    }

    @Override
    public boolean onPrepareOptionsMenu (android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu) && menu.hasVisibleItems();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (Application.dispatchKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

}
