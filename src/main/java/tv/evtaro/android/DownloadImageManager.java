/*
 * Loads images for ImageViews in the background and keeps each one as a file. addTask tags the
 * view with its cache file path and queues a DownloadTask. One worker thread, started when the
 * class is loaded, takes tasks in order, downloads the image unless its cache file already exists,
 * and decodes it. The bitmap is then posted to the view, which shows it only if its tag still
 * names that cache file, so a view reused for another image keeps the newer one.
 */
package tv.evtaro.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Класс асинхронно загружает изображения и кэширует их в файлы */
public class DownloadImageManager {

    static final String  LOG_TAG = "DownloadImageManager";
    /**
     * Unbounded queue shared by addTask callers and the worker; add does not consult
     * DownloadTask.equals, so a repeated file is queued again and then found in the cache.
     */
    private static BlockingQueue<DownloadTask> queue = new LinkedBlockingQueue<DownloadTask>();

    static String cache_dir = null;
    static MessageDigest digester = null;

    public static synchronized void addTask(String url, String cache_file, ImageView imageView) {
        final DownloadTask task = new DownloadTask(url, cache_file, imageView);
        // The tag marks the most recent request for this view; the worker checks it before setting
        // the bitmap.
        imageView.setTag(cache_file);
        queue.add(task);
    }

    static {
        // A single thread, so downloads run one at a time in the order they were added.
        new Thread( new Runnable() {
        @Override
        public void run() {
          try {
              while (true) {
                  final DownloadTask task = queue.take();
                  try {

                      // Download bitmap to cache file if needed
                      if(!new File(task.cache_file).exists()) {
                          HttpURLConnection conn= (HttpURLConnection) new URL(task.url).openConnection();
                          InputStream is = null;
                          FileOutputStream outstream = null;
                          boolean done = false;
                          try {
                              conn.connect();
                              is = conn.getInputStream();
                              Log.d(LOG_TAG, "Save file " + task.cache_file);
                              outstream = new FileOutputStream(task.cache_file);
                              byte[] buffer = new byte[1024];
                              int len;
                              while ((len = is.read(buffer)) != -1) {
                                  outstream.write(buffer, 0, len);
                              }
                              outstream.flush();
                              outstream.close();
                              is.close();
                              // done is set only after everything is written and closed, so the
                              // cleanup below runs only on failure.
                              done = true;
                          } finally {
                              if (!done) {
                                  if (outstream != null) {
                                      try { outstream.close(); } catch (IOException ignored) { }
                                  }
                                  if (is != null) {
                                      try { is.close(); } catch (IOException ignored) { }
                                  }
                                  conn.disconnect();
                                  // Deleting the partial file stops a later task from treating it
                                  // as a complete cached image.
                                  new File(task.cache_file).delete();
                              }
                          }
                      } else {
                          Log.d(LOG_TAG, String.format(Locale.ROOT,
                              "Cache file %s already exists. Skip download. Update view image",
                              task.cache_file));
                      }


                      // The image is decoded from the file whether it was just downloaded or
                      // already cached.
                      FileInputStream fis = new FileInputStream(task.cache_file);
                      final Bitmap bitmap;
                      try {
                          bitmap = BitmapFactory.decodeStream(fis);
                      } finally {
                          fis.close();
                      }

                      // We should pass this image to main thread because ImageView can be modified ONLY in MAIN thread ( android rule )
                      task.imageView.post(new Runnable() {
                          public void run() {
                                // Если к нам прилетела картинка а текущий тэг в imageView другой,
                                // то на ImageView отображаем другую картинку
                              if (!task.cache_file.equals(task.imageView.getTag())) {
                                  Log.d(LOG_TAG, "ImageView't tag wrong - skip bit map setting");
                                  return;
                              }
                              RecyclableBitmapDrawable.setImage(task.imageView, bitmap);
                          }
                      });

                  } catch (FileNotFoundException e) {
                      // A failed task is logged and skipped; the loop goes on with the next one
                      // and the view keeps its current image.
                      Log.d(LOG_TAG, e.toString());
                  } catch (IOException e) {
                      Log.d(LOG_TAG, "exception", e);
                  }

              } //while (true)
          } catch (InterruptedException e) {
              // Interruption ends the worker, after which queued tasks are no longer processed.
              e.printStackTrace();
          }
        } //run()
    }).start();
    }
}
