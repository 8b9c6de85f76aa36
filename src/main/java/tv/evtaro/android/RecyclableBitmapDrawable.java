/*
 * BitmapDrawable subclass that marks bitmaps this code is allowed to recycle. Each static setter
 * first recycles the view's current drawable if it is a RecyclableBitmapDrawable, then installs
 * the new image. Other drawable types are left untouched. A wrapped bitmap therefore must not be
 * displayed anywhere else, because replacing the image in this view recycles it.
 */
package tv.evtaro.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class RecyclableBitmapDrawable extends BitmapDrawable {
    static final String TAG = "evtaro.RecyclableBitmapDrawable";

    /**
     * Only RecyclableBitmapDrawable instances are recycled; null and other drawables are ignored.
     */
    public static void recycleDrawable(Drawable d) {
        if (d instanceof RecyclableBitmapDrawable) {
            Bitmap b = ((RecyclableBitmapDrawable)d).getBitmap();
            if (b != null) {
                b.recycle();
            }
        }
    }

    public static void setImage(ImageView view, Bitmap bmp) {
        // Wraps the bitmap with the view's resources so it is recycled the next time this view's
        // image is replaced through these helpers.
        RecyclableBitmapDrawable.setImage(view, new RecyclableBitmapDrawable(view.getResources(), bmp));
    }

    public static void setImageResource(ImageView view, int resId) {
        recycleDrawable(view.getDrawable());
        view.setImageResource(resId);
    }

    public static void setImage(ImageView view, Drawable drawable) {
        recycleDrawable(view.getDrawable());
        view.setImageDrawable(drawable);
    }

    public RecyclableBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
