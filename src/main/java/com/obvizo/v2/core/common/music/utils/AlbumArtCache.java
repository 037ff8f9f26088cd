/*
 * Caches album art by URL: the first request queues a download and decode on one background
 * thread, and later requests return the bitmap once it is done.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Album art by URL (http(s) or file), each image loaded once off the main thread.
 */
public class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final Map<String, Future<Bitmap>> mImages = new ConcurrentHashMap<>();
    /**
     * With a single thread, loads run in order, so a URL that never answers holds back every later
     * one.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    /**
     * Returns the cached image, or null while it is still loading or when it cannot be loaded.
     * The first call for a URL starts loading it.
     */
    public Bitmap getBigImage(String url) {
        // The Future is stored even when loading fails, so each URL is fetched at most once and a
        // failure keeps returning null.
        Future<Bitmap> image = mImages.computeIfAbsent(url, key -> mExecutor.submit(() -> {
            try (InputStream in = new URL(key).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }));
        try {
            return image.isDone() ? image.get() : null;
        } catch (InterruptedException | ExecutionException ex) {
            return null;
        }
    }
}
