/*
 * Loads bitmaps keyed by ZoomRequest through a CachingParallelResourceLoader built over a backend
 * the caller supplies. The caller's bitmap cache is wrapped in SynchronizedCache and handed to
 * that loader, and a fresh MemoryCache, also wrapped, fills its other cache slot. All methods
 * forward to that loader; the untyped ones cast the key first.
 */
package com.elsanor.di;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.ufwa.concurrency.BoundedExecutor;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorUtils;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.MemoryCache;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.cache.SynchronizedCache;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.loader.CachingParallelResourceLoader;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.data.resource.result.ResourceResult;

public class UrlImageLoader implements AsyncResourceLoader {

	private final CachingParallelResourceLoader<ZoomRequest, Bitmap> loader;

	@Override
	public LoadHandle loadAsync(Callback callback, Object generatedKey) throws ConversionException {
		// Keys must be ZoomRequest instances; any other type throws ClassCastException here.
		return loadAsync(callback, (ZoomRequest)generatedKey);
	}

	@Override
	public boolean exists(Object generatedKey) throws ConversionException {
		return isCached((ZoomRequest)generatedKey);
	}

	@Override
	public Object get(Object generatedKey) throws ConversionException {
		return load((ZoomRequest)generatedKey);
	}

	public UrlImageLoader(Context applicationContext, ExecutorService fetchThreads, MutableCache<ZoomRequest, Bitmap> bitmapCache,
	                      ResourceLoader<ZoomRequest, Bitmap> backend) {
		// Each instance creates its own pool of three threads for processing, which is bounded
		// together with fetchThreads at 15.
		BoundedExecutor processThreads = ExecutorUtils.createBounded(Executors.newFixedThreadPool(3), fetchThreads, 15);

		MemoryCache<ZoomRequest, Bitmap> emptyCache = new MemoryCache<>();

		// fetchThreads is passed twice, and 20 goes to the loader together with the name it is
		// given.
		loader = new CachingParallelResourceLoader<>(backend, processThreads, fetchThreads, fetchThreads, 20, "UrlImageLoader", new SynchronizedCache<>(bitmapCache), new SynchronizedCache<>(emptyCache));
	}

	public LoadHandle loadAsync(Callback<Object, ResourceResult<Bitmap>> callback, ZoomRequest urlImageRequest) throws ConversionException {
		return loader.loadAsync(callback, urlImageRequest);
	}

	public boolean isCached(ZoomRequest urlImageRequest) throws ConversionException {
		return loader.exists(urlImageRequest);
	}

	public Bitmap load(ZoomRequest urlImageRequest) throws ConversionException {
		return loader.get(urlImageRequest);
	}
}
