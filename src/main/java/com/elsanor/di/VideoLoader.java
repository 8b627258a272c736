/*
 * Loads video streams asynchronously. A caching parallel loader runs the given source on a pool of
 * 3 threads bounded through ExecutorUtils and keeps results in a private temporary memory cache.
 * In DefaultMediaServices the source is a CachedLoader that already holds the disk cache, so this
 * layer adds parallel loading on top of that source.
 */
package com.elsanor.di;

import android.content.Context;

import com.elsanor.core.data.bean.StorehouseVideo;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorUtils;
import llc.ufwa.concurrency.BoundedExecutor;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.MemoryCache;
import llc.ufwa.data.resource.cache.NullCache;
import llc.ufwa.data.resource.cache.SynchronizedCache;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.data.resource.loader.CachingParallelResourceLoader;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.result.ResourceResult;

public class VideoLoader implements AsyncResourceLoader<StorehouseVideo, InputStream> {
    private final CachingParallelResourceLoader<StorehouseVideo, InputStream> cachingLoader;

    public VideoLoader(Context context, ExecutorService mainExecutor,
                       ResourceLoader<StorehouseVideo, InputStream> source) {
        BoundedExecutor executor =
                ExecutorUtils.createBounded(Executors.newFixedThreadPool(3), mainExecutor, 3);

        MemoryCache<StorehouseVideo, InputStream> temporaryCache = new MemoryCache<>();
        // The primary cache slot gets a NullCache rather than a shared cache as in ImageLoader,
        // and the temporary cache is a private MemoryCache; both are wrapped in SynchronizedCache.
        this.cachingLoader = new CachingParallelResourceLoader<>(source, executor, mainExecutor, mainExecutor, 20, "UrlImageLoader", new SynchronizedCache<StorehouseVideo, InputStream>(new NullCache<StorehouseVideo, InputStream>()), new SynchronizedCache<StorehouseVideo, InputStream>(temporaryCache));
    }

    @Override
    public LoadHandle loadAsync(Callback<Object, ResourceResult<InputStream>> callback, StorehouseVideo key) throws ConversionException {
        return cachingLoader.loadAsync(callback, key);
    }

    @Override
    public boolean exists(StorehouseVideo key) throws ConversionException {
        return cachingLoader.exists(key);
    }

    @Override
    public InputStream get(StorehouseVideo key) throws ConversionException {
        // Synchronous get through the same caching loader that loadAsync uses.
        return cachingLoader.get(key);
    }
}
