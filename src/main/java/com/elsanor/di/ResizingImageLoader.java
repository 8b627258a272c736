/*
 * Fetches images over HTTP and decodes them into bitmaps synchronously, for ImageRequest keys. The
 * chain builds outward from a URL fetcher. ParallelResourceLoader spreads fetches over the
 * executors. CachingResourceLoader keeps fetched streams in the image-cache disk cache and uses a
 * search cache alongside it. ImageBitmapLoader decodes the streams using a temporary folder.
 * exists and get go through that chain, and clearCaches empties both caches.
 */
package com.elsanor.di;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.BoundedExecutor;
import llc.ufwa.concurrency.ExecutorUtils;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.CacheFactory;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.loader.AbstractResourceLoader;
import llc.ufwa.data.resource.loader.CachingResourceLoader;
import llc.ufwa.data.resource.loader.ParallelResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.exception.UnauthorizedException;
import llc.ufwa.util.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResizingImageLoader implements ResourceLoader {

	private static final Logger logger = LoggerFactory.getLogger(ResizingImageLoader.class);

	private final ResourceLoader<ImageRequest, Bitmap> loader;
	private final MutableCache<String, InputStream> imageCache;
	private final MutableCache<String, Boolean> searchCache;

	@Override
	public boolean exists(Object generatedKey) throws ConversionException {
		return isCached((ImageRequest)generatedKey);
	}

	@Override
	public Object get(Object generatedKey) throws ConversionException {
		return load((ImageRequest)generatedKey);
	}

	public ResizingImageLoader(Context applicationContext, ExecutorService fetchThreads) {
		// delete is tried before mkdirs. mkdirs returns false when the folder still exists, so
		// construction continues either way.
		File tempStorageDirectory = new File(applicationContext.getDir("cache", Context.MODE_PRIVATE), "resizing-temp-files");
		if (tempStorageDirectory.exists()) {
			tempStorageDirectory.delete();
		}
		tempStorageDirectory.mkdirs();

		// This is the size limit passed to the on-disk stream cache.
		int cacheSize = 250000000;

		imageCache = CacheFactory.createStreamCache(new File(applicationContext.getDir("cache", Context.MODE_PRIVATE), "image-cache"), cacheSize);

        AbstractResourceLoader backend = new AbstractResourceLoader() {
            @Override
            public Object get(Object generatedKey) throws ConversionException {
                // The key reaching the backend must be a String holding a full URL; any other type
                // throws ClassCastException.
                return fetch((String)generatedKey);
            }

            public InputStream fetch(String generatedKey) throws ConversionException {
                try {
                    // A malformed URL throws MalformedURLException, which is an IOException, so it
                    // surfaces as a ConversionException like any network failure.
                    URL url = new URL(generatedKey);
                    logger.info("fetching image at: " + url);
                    // The stream is opened with an empty header map.
                    return HttpUtil.openStream(url, new HashMap<>());
                } catch (IOException e) {
                    throw new ConversionException("ERROR IO: ", e);
                } catch (UnauthorizedException e) {
                    // An UnauthorizedException is wrapped the same way, so callers only ever see
                    // ConversionException.
                    throw new ConversionException("ERROR FOUR OH ONE", e);
                }
            }
        }; // url fetcher

        searchCache = CacheFactory.createStringCache(new File(applicationContext.getDir("cache", Context.MODE_PRIVATE), "image-search-cache"));

		BoundedExecutor processThreads = ExecutorUtils.createBounded(fetchThreads, fetchThreads, 15);

		// The parallel stage wraps the fetcher directly and the caching stage wraps the parallel
		// one. The value 15 bounds the process executor and 40 is passed to the parallel loader.
		ParallelResourceLoader parallelLoader = new ParallelResourceLoader<>(
				backend, processThreads, fetchThreads, 40, "internal-image-loader-parallel");
        CachingResourceLoader cacheCoreLoader = new CachingResourceLoader<>(parallelLoader, imageCache, searchCache);

		loader = new ImageBitmapLoader(applicationContext, cacheCoreLoader, tempStorageDirectory, false);
	}

	public boolean isCached(ImageRequest imageRequest) throws ConversionException {
		return loader.exists(imageRequest);
	}

	public Bitmap load(ImageRequest imageRequest) throws ConversionException {
		return loader.get(imageRequest);
	}

	public void clearCaches() {
		// Each clear has its own try, so a failure in the first still lets the second run. Errors
		// are logged and never thrown.
		try {
			imageCache.clear();
		} catch (ConversionException e) {
			logger.error("ERROR:", e);
		}
		try {
			searchCache.clear();
		} catch (ConversionException e) {
			logger.error("ERROR:", e);
		}
	}
}
