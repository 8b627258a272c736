/*
 * Builds the app's shared media and API services once in the constructor and hands them out
 * through the MediaServices getters. Image requests flow from a resizing stream loader through a
 * three-attempt retry wrapper into two caching loaders that share one memory cache. Videos go
 * through an on-disk stream cache identified by URL, and precached streams back a fallback bitmap
 * loader. Construction order matters: the session store exists before the API proxy that takes it,
 * and the shake presenter, which receives this object, is built last.
 */
package com.elsanor.di;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.elsanor.activities.LoadingIndicatorController;
import com.elsanor.activities.SessionStore;
import com.elsanor.activities.photopicker.FileCache;
import com.elsanor.activities.shake.ShakePresenter;
import com.elsanor.core.api.AuthenticatedStoreHouseAPI;
import com.elsanor.core.api.StoreHouseAPI;
import com.elsanor.core.data.bean.StorehouseVideo;
import com.elsanor.services.CountingExecutor;
import com.elsanor.services.IOService;
import com.elsanor.services.ReferenceCounter;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.SizeCalculator;
import llc.ufwa.data.resource.Codec;
import llc.ufwa.data.resource.cache.CacheFactory;
import llc.ufwa.data.resource.cache.ConvertingCache;
import llc.ufwa.data.resource.cache.MemoryCache;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.cache.NamedCache;
import llc.ufwa.data.resource.cache.SynchronizedCache;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.data.resource.loader.CachedLoader;
import llc.ufwa.data.resource.loader.RetryingLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMediaServices implements MediaServices
{
    private static final Logger logger = LoggerFactory.getLogger(DefaultMediaServices.class);
    private final ImageLoader imageLoader;
    private final UrlImageLoader thumbnailLoader;
    private final PrecacheFallbackLoader bitmapCacheLoader;
    private final VideoLoader videoLoader;
    private final ExecutorService executor;
    private final GeneralCache serializableCache;
    private final ReferenceCounter ioServiceController;
    private final CountingExecutor uploadQueue;
    private final FileCache photoPicker;
    private final ShakePresenter activityHelper;
    private final SessionStore sessionManager;
    private String apiUrl;
    private final int apiTimeout;
    private StoreHouseAPI api;
    private final LoadingIndicatorController taskRunner;
    private final ResizingImageLoader streamLoader;
    private final MutableCache<String, InputStream> precacheStore;

    public enum Environment {
            PROD,
            DEV
    }

    @Override
    public CountingExecutor getUploadQueue() {
        return uploadQueue;
    }

    @Override
    public FileCache getPhotoPicker() {
        return photoPicker;
    }

    @Override
    public ShakePresenter getActivityHelper() {
        return activityHelper;
    }

    public DefaultMediaServices(final Context context, final ExecutorService executor, Environment environment)
    {
        this.executor = executor;
        // Starts IOService when the counter is acquired and stops it on release; in this class
        // only the upload queue is given this counter.
        this.ioServiceController = new ReferenceCounter(new ReferenceCounter.CounterListener() {
            @Override
            public void onAcquire() {
                context.startService(new Intent(context, IOService.class));
            }

            @Override
            public void onRelease() {
                context.stopService(new Intent(context, IOService.class));
            }
        });

        // One synchronized memory cache, capped at 30000000 as measured by SizeCalculator, is
        // passed to both the thumbnail loader and the full image loader below.
        NamedCache memoryCache =
                new NamedCache<>(new SynchronizedCache<>(new MemoryCache<>(new SizeCalculator(), 30000000)), "memory-cache");

        streamLoader = new ResizingImageLoader(context, executor);
        // A failed load is tried again up to 3 times, and the callback only logs each retry. Both
        // the zoomed thumbnail path and the full image loader read through this wrapper.
        ResourceLoader<ImageRequest, Bitmap> retryLoader = new RetryingLoader<>(streamLoader, new Callback<Void, ImageRequest>() {
            @Override
            public Void call(ImageRequest imageRequest) {
                logger.error("FAILED TO LOAD IMAGE, attempting retry " + imageRequest.getUrl());
                return null;
            }
        }, 3);

        VideoStreamLoader videoStreamLoader = new VideoStreamLoader(context);
        // Disk stream cache in the app's private cache directory, limited to 250000000. The codec
        // turns each video into its URL string via getUrl, so stored data is identified by the
        // video's URL.
        ConvertingCache videoCache = new ConvertingCache<>(CacheFactory.createStreamCache(new File(context.getDir("cache", 0), "video-cache"), 250000000),
                new Codec<StorehouseVideo, String>() {
                    @Override
                    public StorehouseVideo restore(String s) throws ConversionException {
                        return fromString(s);
                    }

                    @Override
                    public String convert(StorehouseVideo storehouseVideo) throws ConversionException {
                        return toUrl(storehouseVideo);
                    }

                    public String toUrl(StorehouseVideo storehouseVideo) throws ConversionException {
                        return storehouseVideo.getUrl();
                    }

                    public StorehouseVideo fromString(String s) throws ConversionException {
                        //this should never be called
                        throw new RuntimeException("this should never happen");
                    }
                });
        // Combines the video stream loader with the disk cache and a plain memory cache;
        // VideoLoader adds parallel loading on top.
        CachedLoader<StorehouseVideo, InputStream> videoLoaderSource = new CachedLoader<>(videoStreamLoader,
                videoCache, new MemoryCache<StorehouseVideo, InputStream>());

        videoLoader = new VideoLoader(context, executor, videoLoaderSource);
        ZoomedImageLoader zoomedLoader = new ZoomedImageLoader(retryLoader);
        thumbnailLoader = new UrlImageLoader(context, executor, memoryCache, zoomedLoader);
        imageLoader = new ImageLoader(context, executor, memoryCache, retryLoader);
        // The precache loader's cache is kept as precacheStore, so streams given to precache
        // become visible to it, and bitmapCacheLoader pairs it with imageLoader as a fallback.
        PrecacheImageLoader precacheImageLoader = new PrecacheImageLoader(context, executor);
        precacheStore = precacheImageLoader.getImageCache();
        bitmapCacheLoader = new PrecacheFallbackLoader(imageLoader, precacheImageLoader);

        serializableCache = new GeneralCache(context, executor);
        sessionManager = new SessionStore(executor, serializableCache);

        // Picks the base API URL from the environment; a null environment throws
        // NullPointerException at this switch.
        switch(environment) {
            case DEV:
                apiUrl = "https://edge-api2.mediaservice.example";
                break;
            case PROD:
                apiUrl = "https://api2.mediaservice.example";
            break;
            default:
                apiUrl = "https://edge-api2.mediaservice.example";
                break;
        }

        apiUrl = System.getProperty("elsanor.api.url", apiUrl); // points the app at a local backend
        apiTimeout = 333;

        // The proxy takes the session store, so sessionManager must be assigned first. apiUrl and
        // apiTimeout stay in fields so recreateApi can build an identical proxy.
        api = (StoreHouseAPI) AuthenticatedStoreHouseAPI.proxy(apiUrl, sessionManager, apiTimeout);
        taskRunner = new LoadingIndicatorController(executor);
        uploadQueue = new CountingExecutor(executor, ioServiceController);
        photoPicker = new FileCache(context);

        // Built last because it receives this object, so any getter it calls during construction
        // returns an already assigned field.
        activityHelper = new ShakePresenter(context, executor, this);
    }

    @Override
    public AsyncResourceLoader<ImageRequest, Bitmap> getImageLoader() {
        return imageLoader;
    }

    @Override
    public AsyncResourceLoader<ImageRequest, Bitmap> getBitmapCacheLoader() {
        return bitmapCacheLoader;
    }

    @Override
    public AsyncResourceLoader<ZoomRequest, Bitmap> getThumbnailLoader() {
        return thumbnailLoader;
    }

    @Override
    public AsyncResourceLoader<StorehouseVideo, InputStream> getVideoLoader() {
        return videoLoader;
    }

    @Override
    public MutableCache<String, Serializable> getSerializableCache() {
        return serializableCache;
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public StoreHouseAPI getApi() {
        return api;
    }

    @Override
    public LoadingIndicatorController getTaskRunner() {
        return taskRunner;
    }

    @Override
    public AuthenticatedStoreHouseAPI.SessionPersistanceRetriever getSessionRetriever() {
        // Same SessionStore object that getSessionManager returns, typed as the API's session
        // retriever.
        return sessionManager;
    }

    @Override
    public SessionStore getSessionManager() {
        return sessionManager;
    }

    @Override
    public void clearCaches() {
        // Clears the resizing loader, both caches of the full image loader, then the precache
        // store; a ConversionException from the precache store is logged, not rethrown. The
        // thumbnail and video loaders are not called here.
        streamLoader.clearCaches();
        imageLoader.clearCaches();
        try {
            precacheStore.clear();
        } catch (ConversionException e) {
            logger.error("ERROR:", e);
        }
    }

    @Override
    public void precache(String key, InputStream stream) throws ConversionException {
        // The stream goes into the precache loader's cache, where bitmapCacheLoader can fall back
        // to it; a ConversionException from the store reaches the caller.
        logger.debug("precaching " + key);
        precacheStore.put(key, stream);
    }

    @Override
    public void recreateApi() {
        // Builds a fresh proxy with the same URL, session store and timeout; callers that kept an
        // earlier getApi result still hold the old proxy.
        api = (StoreHouseAPI) AuthenticatedStoreHouseAPI.proxy(apiUrl, sessionManager, apiTimeout);
    }
}
