/*
 * Queues a popup saying there are no movies. Its action closes both the popup's host activity and
 * the calling activity, then opens the shop screen with the menu item's logo URL, title and
 * options.
 */
package tv.evtaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.evtaro.client.android.R;

public class LocalUtils {

    public static void addNavigationMessageToShopOnEmptyMoviesSetToQueue(final Storage.LauncherMenuItem shopItem, final Activity activity) {
        PopupMessage.addMessage(activity, new Message() {
            {
                this.body = activity.getString(R.string.movies_no_movies);
                // show_instant_ms is stamped with the current time when the message is created.
                show_instant_ms = System.currentTimeMillis();
            }

            @Override
            public String getActionName(Context context) {
                return activity.getString(R.string.movies_go_to_shop);
            }

            @Override
            public void performAction(Activity context) {
                // context hosts the popup and activity is the caller; both finish before the shop
                // activity is started from activity.
                context.finish();
                activity.finish();
                activity.startActivity(new Intent(activity.getBaseContext(), Shop.class)
                        .putExtra("logo url", shopItem.logoURL)
                        .putExtra("title", shopItem.title)
                        .putExtra("options", shopItem.options)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));

            }
        });
    }

}
