/*
 * Downloads an image from a URL into a cache file on a background thread, decodes that file into a
 * bitmap and sets it on the ImageView given at construction. The whole response is written to disk
 * before decoding, and the file is left in place after the task ends. Any I/O failure leaves the
 * bitmap null, and then nothing is set on the view.
 */
package tv.evtaro.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Integer, Bitmap> {
	private ImageView imageView;
	
	public ImageDownloader(ImageView view)
	{
	  imageView = view;
	}

    /**
     * Runs on the UI thread after doInBackground returns.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
          if(bitmap != null)
            RecyclableBitmapDrawable.setImage(imageView, bitmap);
    }

	/**
	 * Expects params[0] as the URL and params[1] as the cache file path; with fewer than two
	 * params the task throws before any download starts.
	 */
	@Override
	protected Bitmap doInBackground(String... params) 
	{
	  Bitmap bitmap = null;
	  String cache_file = params[1];

	  try
      {
        HttpURLConnection conn = (HttpURLConnection)new URL(params[0]).openConnection();
        try
        {
          conn.connect();
          InputStream is = conn.getInputStream();
          try
          {
        
            Log.d("alkor", "Save file " + cache_file);
            FileOutputStream  out = new FileOutputStream(cache_file);
            try
            {
              byte[] buf = new byte[1024];
              int len;
              while((len = is.read(buf)) != -1)
              {
                out.write(buf, 0, len);
              }
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
          finally
          {
            is.close();
          }
        }
        finally
        {
          // Each resource is closed in its own finally, in the order file output, input stream,
          // connection, so a failed read or write still releases the connection.
          conn.disconnect();
        }
        
        FileInputStream fis = new FileInputStream(cache_file);
        try
        {
          // decodeStream returns null for data it cannot decode, and onPostExecute then skips it.
          bitmap = BitmapFactory.decodeStream(fis);
        }
        finally
        {
          fis.close();
        }
        
      }
      catch(FileNotFoundException ex) 
      {
        // A 404 response surfaces here as FileNotFoundException from getInputStream, as does a
        // cache path that cannot be opened for writing.
        Log.d("ImageDownloader", ex.toString());
      }
      catch(IOException e) 
      {
        e.printStackTrace();
      }            
	    
      return bitmap;
	}

}
