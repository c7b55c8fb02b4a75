// Stand-in for the Facebook SDK's ImageDownloader (com.facebook.internal): downloads the request's
// URL into a Bitmap on a background thread and answers its callback on the main looper.
package com.facebook.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

    public static void downloadAsync(final ImageRequest request) {
        if (request == null) {
            return;
        }
        // A new thread runs for each request, with no cache or shared queue, whereas the SDK
        // caches downloads and redirects and runs them on work queues, so a repeated request here
        // downloads again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    bitmap = download(request.getImageUri().toString());
                    if (bitmap == null) {
                        error = new IOException("Not an image: " + request.getImageUri());
                    }
                } catch (Exception e) {
                    error = e;
                }
                final ImageResponse response = new ImageResponse(request, error, bitmap);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.getCallback() != null) {
                            request.getCallback().onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        try {
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
