/*
 * Loads bitmaps only from images already placed in a private on-disk precache. Its backend reports
 * that nothing exists and returns null, so CachingResourceLoader can serve only entries in the
 * image-precache-cache stream cache, which it tracks together with a search cache.
 * ImageBitmapLoader turns the cached streams into bitmaps using a temporary folder.
 * ParallelResourceLoader runs those loads on the given executor and on a bounded one built from
 * it. getImageCache hands out the stream cache so that other code can fill it.
 */
package com.elsanor.di;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.BoundedExecutor;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorUtils;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.CacheFactory;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.loader.CachingResourceLoader;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.loader.ParallelResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;
import llc.ufwa.data.resource.result.ResourceResult;

public class PrecacheImageLoader implements AsyncResourceLoader {

	private final AsyncResourceLoader<ImageRequest, Bitmap> loader;
	private final MutableCache<String, InputStream> imageCache;
	private final MutableCache<String, Boolean> searchCache;

	@Override
	public LoadHandle loadAsync(Callback callback, Object generatedKey) throws ConversionException {
		return loadAsync(callback, (ImageRequest)generatedKey);
	}

	@Override
	public boolean exists(Object generatedKey) throws ConversionException {
		return isCached((ImageRequest)generatedKey);
	}

	@Override
	public Object get(Object generatedKey) throws ConversionException {
		return load((ImageRequest)generatedKey);
	}

	public PrecacheImageLoader(Context applicationContext, ExecutorService fetchThreads) {
		// delete is tried before mkdirs. mkdirs just returns false when the folder still exists,
		// so construction goes on either way.
		File tempStorageDirectory = new File(applicationContext.getDir("cache", Context.MODE_PRIVATE), "precached-temp-files");
		if (tempStorageDirectory.exists()) {
			tempStorageDirectory.delete();
		}
		tempStorageDirectory.mkdirs();

		// This is the size limit passed to the precache stream cache.
		int cacheSize = 250000000;

		final MutableCache<String, InputStream> _imageCache = CacheFactory.createStreamCache(new File(applicationContext.getDir("cache", Context.MODE_PRIVATE), "image-precache-cache"), cacheSize);
		this.imageCache = _imageCache;

		this.searchCache = CacheFactory.createStringCache(new File(applicationContext.getDir("cache", Context.MODE_PRIVATE), "image-precache-search-cache"));

		// fetchThreads serves as both executors behind the bounded one, with 15 as its bound.
		BoundedExecutor processThreads = ExecutorUtils.createBounded(fetchThreads, fetchThreads, 15);

		// Backend that never finds anything: only what is already cached can be loaded
		final ResourceLoader memoryCache = new ResourceLoader() {
			@Override
			public boolean exists(Object key) throws ConversionException {
				return containsKey((String)key);
			}

			@Override
			public Object get(Object key) throws ConversionException {
				return readStream((String)key);
			}

			public boolean containsKey(String s) throws ConversionException {
				return false;
			}

			public InputStream readStream(String s) throws ConversionException {
				return null;
			}
		};
		// Because the backend never finds anything, a cache miss yields no stream instead of a
		// fetch.
		CachingResourceLoader cacheCoreLoader = new CachingResourceLoader<>(memoryCache, _imageCache, searchCache);
		ImageBitmapLoader bitmapLoader = new ImageBitmapLoader(applicationContext, cacheCoreLoader, tempStorageDirectory, true);
		// This uses the same executors and the same 40 as the resizing loader's parallel stage,
		// but here it wraps the bitmap stage rather than the fetch stage.
		loader = new ParallelResourceLoader<>(bitmapLoader, processThreads, fetchThreads, 40, "internal-precache-image-loader-parallel");
	}

	public boolean isCached(ImageRequest request) throws ConversionException {
		return loader.exists(request);
	}

	public Bitmap load(ImageRequest request) throws ConversionException {
		return loader.get(request);
	}

	public MutableCache<String, InputStream> getImageCache() {
		return imageCache;
	}

	public LoadHandle loadAsync(Callback<Object, ResourceResult<Bitmap>> callback, ImageRequest imageRequest) throws ConversionException {
		return loader.loadAsync(callback, imageRequest);
	}
}
