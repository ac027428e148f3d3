/*
 * Working replacement for the smart-image-view library's SmartImageView, written from its callers
 * in this app (not the library's code): an ImageView that loads its image from a URL off the main
 * thread through WebImage's caches.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SmartImageView extends ImageView {

    private static final ExecutorService sLoader = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SmartImageView");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The URL being loaded for this view; null once it got an image (rows are reused). */
    private String mUrl;

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the image at url: loadingResource while it loads, fallbackResource if it cannot be
     * fetched.
     */
    public void setImageUrl(final String url, final int fallbackResource, int loadingResource) {
        final WebImage image = new WebImage(url);
        Bitmap cached = image.getCachedBitmap();
        if (cached != null) {
            setImageBitmap(cached);
            return;
        }
        super.setImageResource(loadingResource);
        mUrl = url;
        final Context context = getContext().getApplicationContext();
        sLoader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = image.getBitmap(context);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped if the view was given another image meanwhile.
                        if (url.equals(mUrl)) {
                            if (bitmap != null) {
                                setImageBitmap(bitmap);
                            } else {
                                setImageResource(fallbackResource);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setImageResource(int resId) {
        mUrl = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mUrl = null;
        super.setImageBitmap(bitmap);
    }
}
