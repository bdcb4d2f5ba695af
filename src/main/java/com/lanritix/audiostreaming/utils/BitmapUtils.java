/*
 * Fetches an image over HTTP and decodes it into a Bitmap. This runs either on the calling thread
 * or inside an AsyncTask whose background step downloads its first string parameter. An
 * IOException yields getDefaultBitmap, which is null, and BitmapFactory also returns null for data
 * it cannot decode, so callers must handle null.
 */
package com.lanritix.audiostreaming.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {
    public static AsyncTask<String, Integer, Bitmap> getBitmapAsync() {
        return new AsyncTask<String, Integer, Bitmap>(){
            @Override
            protected Bitmap doInBackground(String... params) {
                return getBitmapFromUrl(params[0]);
            }
        };
    }

    public static Bitmap getBitmapFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection =
                    (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.setDoInput(true);
            connection.connect();
            // The stream closes here, and the finally block then disconnects on success and
            // failure alike.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch(IOException e) {
            return getDefaultBitmap();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static Bitmap getDefaultBitmap(){
        return null;
    }
}
