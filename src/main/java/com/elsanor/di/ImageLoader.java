/*
 * Wraps a source image loader in a caching parallel loader and exposes it as an
 * AsyncResourceLoader. Loads run on a dedicated pool of 10 threads bounded through ExecutorUtils.
 * Results pass through a cache supplied by the caller and a private temporary memory cache, both
 * of which clearCaches empties.
 */
package com.elsanor.di;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorUtils;
import llc.ufwa.concurrency.BoundedExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.MemoryCache;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.cache.SynchronizedCache;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.data.resource.loader.CachingParallelResourceLoader;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.result.ResourceResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLoader implements AsyncResourceLoader<ImageRequest, Bitmap> {
    private static final Logger logger = LoggerFactory.getLogger(ImageLoader.class);
    private final CachingParallelResourceLoader<ImageRequest, Bitmap> cachingLoader;

    public ImageLoader(Context context, ExecutorService mainExecutor,
                       MutableCache<ImageRequest, Bitmap> lruCache,
                       ResourceLoader<ImageRequest, Bitmap> source) {
        // Fixed pool of 10 worker threads, combined by ExecutorUtils.createBounded with the main
        // executor and a bound of 15.
        BoundedExecutor executor =
                ExecutorUtils.createBounded(Executors.newFixedThreadPool(10), mainExecutor, 15);

        MemoryCache<ImageRequest, Bitmap> temporaryCache = new MemoryCache<>();
        // The caller's cache is wrapped in SynchronizedCache because both the worker threads and
        // the main executor reach it; DefaultMediaServices passes the same cache object to the
        // thumbnail loader as well.
        this.cachingLoader = new CachingParallelResourceLoader<>(source, executor, mainExecutor, mainExecutor, 20, "UrlImageLoader", new SynchronizedCache<>(lruCache), new SynchronizedCache<ImageRequest, Bitmap>(temporaryCache));
    }

    @Override
    public LoadHandle loadAsync(Callback<Object, ResourceResult<Bitmap>> callback, ImageRequest key) throws ConversionException {
        return cachingLoader.loadAsync(callback, key);
    }

    @Override
    public boolean exists(ImageRequest key) throws ConversionException {
        return cachingLoader.exists(key);
    }

    public void clearCaches() {
        // Each cache is cleared in its own try block, so a ConversionException from the first does
        // not stop the second from being cleared.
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
        // Synchronous get through the same caching loader that loadAsync uses.
        return cachingLoader.get(key);
    }
}
