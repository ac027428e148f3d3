/*
 * Working replacement for the smart-image-view library's WebImage, written from its callers in
 * this app (not the library's code): the bitmap at a URL, kept in a memory cache and in a disk
 * cache under the app's cache folder.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class WebImage {
    private static final String TAG = "WebImage";
    private static final int TIMEOUT = 10000;

    /** Bitmaps by URL, sized in KiB, up to an eighth of the heap. */
    private static final LruCache<String, Bitmap> sMemoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024 + 1;
                }
            };
    private static File sDiskCache;

    private final String mUrl;

    public WebImage(String url) {
        mUrl = url;
    }

    /**
     * The bitmap from the caches, else fetched (blocking: call it off the main thread).
     * Null when it cannot be fetched or decoded.
     */
    public Bitmap getBitmap(Context context) {
        Bitmap bitmap = getCachedBitmap();
        if (bitmap != null) {
            return bitmap;
        }
        File file = cacheFile(diskCache(context), mUrl);
        try {
            if (!file.exists()) {
                download(file);
            }
            bitmap = BitmapFactory.decodeFile(file.getPath());
        } catch (IOException e) {
            Log.w(TAG, "Cannot fetch " + mUrl + ": " + e);
        }
        if (bitmap != null) {
            sMemoryCache.put(mUrl, bitmap);
        } else {
            file.delete();
        }
        return bitmap;
    }

    /** The bitmap if the memory cache has it, else null. */
    Bitmap getCachedBitmap() {
        return sMemoryCache.get(mUrl);
    }

    /** Drops the image at url from both caches, so the next load fetches it again. */
    public static void removeFromCache(String url) {
        sMemoryCache.remove(url);
        File dir = sDiskCache;
        if (dir != null) {
            cacheFile(dir, url).delete();
        }
    }

    private void download(File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Written aside first, so no reader sees a part of the file.
        File part = File.createTempFile("part", null, file.getParentFile());
        try {
            FileUtils.copyInputStreamToFile(connection.getInputStream(), part);
            part.renameTo(file);
        } finally {
            connection.disconnect();
            part.delete();
        }
    }

    private static synchronized File diskCache(Context context) {
        if (sDiskCache == null) {
            sDiskCache = new File(context.getCacheDir(), "web_images");
            sDiskCache.mkdirs();
        }
        return sDiskCache;
    }

    private static File cacheFile(File dir, String url) {
        return new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }
}
