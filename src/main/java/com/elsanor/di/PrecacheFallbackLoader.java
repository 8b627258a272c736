/*
 * Races a precache lookup against the primary loader for the same image request. The precache
 * request starts first. Its bitmap is passed on only if it is present and only while the primary
 * loader has not yet answered, whereas the primary result is always passed on. A caller may
 * therefore see the callback twice: first a quick precached image, then the primary one. exists
 * and get consult only the primary loader.
 */
package com.elsanor.di;

import android.graphics.Bitmap;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.result.ResourceResult;
import llc.ufwa.data.resource.provider.ValueProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrecacheFallbackLoader implements AsyncResourceLoader {

	private static final Logger logger = LoggerFactory.getLogger(PrecacheFallbackLoader.class);

	private final AsyncResourceLoader<ImageRequest, Bitmap> primaryLoader;
	private final AsyncResourceLoader<ImageRequest, Bitmap> precacheLoader;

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

	public PrecacheFallbackLoader(AsyncResourceLoader<ImageRequest, Bitmap> primaryLoader, AsyncResourceLoader<ImageRequest, Bitmap> precacheLoader) {
		this.precacheLoader = precacheLoader;
		this.primaryLoader = primaryLoader;
	}

	public LoadHandle loadAsync(final Callback<Object, ResourceResult<Bitmap>> callback, final ImageRequest imageRequest) throws ConversionException {
		// Tracks whether the primary loader has already answered
		final ValueProvider<Boolean> stack = new ValueProvider<>();
		stack.push(false);

		// The primary answer is marked under the lock before it is delivered, so the check in
		// precacheHandler cannot interleave with it.
		Callback<Object, ResourceResult<Bitmap>> handler = new Callback<Object, ResourceResult<Bitmap>>() {
			@Override
			public Object call(ResourceResult<Bitmap> result) {
				synchronized (stack) {
					stack.push(true);
					return callback.call(result);
				}
			}
		};

		// Only delivers the precached image while the primary loader has not answered yet
		Callback<Object, ResourceResult<Bitmap>> precacheHandler = new Callback<Object, ResourceResult<Bitmap>>() {
			@Override
			public Object call(ResourceResult<Bitmap> result) {
				if (result.getValue() != null) {
					synchronized (stack) {
						// Holding the same lock across the check and the call means a precached
						// image is never delivered once the primary result has started delivering.
						if (!stack.provide()) {
                            return callback.call(result);
                        }
					}
				}
				return null;
			}
		};
		logger.debug("asking precached for " + imageRequest.getBaseUrl());
		// The handle returned here is dropped; only the primary load's handle goes back to the
		// caller, so the caller holds no handle to the precache load.
		precacheLoader.loadAsync(precacheHandler, imageRequest);

		return primaryLoader.loadAsync(handler, imageRequest);
	}

	public boolean isCached(ImageRequest imageRequest) throws ConversionException {
		return primaryLoader.exists(imageRequest);
	}

	public Bitmap load(ImageRequest imageRequest) throws ConversionException {
		return primaryLoader.get(imageRequest);
	}
}
