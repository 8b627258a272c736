package com.elsanor.di;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorFactory;
import llc.ufwa.concurrency.LimitedExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.MemoryCache;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.cache.SynchronizedCache;
import llc.ufwa.data.resource.loader.AsyncCache;
import llc.ufwa.data.resource.loader.Cache;
import llc.ufwa.data.resource.loader.CachingLoader;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.loader.ResourceResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous bitmap loader. Results are held in the given cache plus a temporary memory cache
 * that belongs to this instance.
 */
public class ImageLoader implements AsyncCache<ImageRequest, Bitmap> {
    private static final Logger logger = LoggerFactory.getLogger(ImageLoader.class);
    private final CachingLoader<ImageRequest, Bitmap> cachingLoader;

    public ImageLoader(Context context, ExecutorService mainExecutor,
                       MutableCache<ImageRequest, Bitmap> lruCache,
                       Cache<ImageRequest, Bitmap> source) {
        // Each instance creates its own fixed pool of 10 threads, and nothing here shuts it down.
        LimitedExecutor executor =
                ExecutorFactory.create(Executors.newFixedThreadPool(10), mainExecutor, 15);

        MemoryCache<ImageRequest, Bitmap> temporaryCache = new MemoryCache<>();
        // lruCache is wrapped in SynchronizedCache here even when the caller has already wrapped
        // it.
        this.cachingLoader = new CachingLoader<>(source, executor, mainExecutor, mainExecutor, 20, "UrlImageLoader", new SynchronizedCache<>(lruCache), new SynchronizedCache<ImageRequest, Bitmap>(temporaryCache));
    }

    @Override
    public LoadHandle load(Callback<Object, ResourceResult<Bitmap>> callback, ImageRequest key) throws ConversionException {
        return cachingLoader.load(callback, key);
    }

    @Override
    public boolean contains(ImageRequest key) throws ConversionException {
        return cachingLoader.contains(key);
    }

    /**
     * A failure clearing one cache is logged and does not stop the other from being cleared.
     */
    public void clearCaches() {
        try {
            cachingLoader.getCache().clear();
        } catch (ConversionException e) {
            logger.error("ERROR ", e);
        }

        try {
            cachingLoader.getSecondaryCache().clear();
        } catch (ConversionException e) {
            logger.error("ERROR ", e);
        }
    }

    @Override
    public Bitmap get(ImageRequest key) throws ConversionException {
        return cachingLoader.get(key);
    }
}
