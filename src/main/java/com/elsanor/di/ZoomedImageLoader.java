/*
 * Produces zoomed bitmaps for ZoomRequest keys by loading the source image through another loader
 * and then zooming it. Both exists and get build the same SizedImageRequest from the load size and
 * image URL, so exists asks about the very source entry that get would load. The zoomed result
 * itself is not cached in this class.
 */
package com.elsanor.di;

import android.graphics.Bitmap;

import com.elsanor.core.util.Point;
import com.elsanor.view.ImageUtils;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.loader.AbstractResourceLoader;
import llc.ufwa.data.resource.loader.ResourceLoader;

public class ZoomedImageLoader extends AbstractResourceLoader {

	private final ResourceLoader<ImageRequest, Bitmap> sourceLoader;

	public ZoomedImageLoader(ResourceLoader<ImageRequest, Bitmap> sourceLoader) {
		this.sourceLoader = sourceLoader;
	}

	@Override
	public boolean exists(Object generatedKey) throws ConversionException {
		return isCached((ZoomRequest)generatedKey);
	}

	@Override
	public Object get(Object generatedKey) throws ConversionException {
		return load((ZoomRequest)generatedKey);
	}

	public boolean isCached(ZoomRequest request) throws ConversionException {
		// Fractional sizes are truncated to int; for example, a load width of 1023.7 becomes 1023.
		return sourceLoader.exists(new SizedImageRequest((int)request.getLoadSize().getWidth(), (int)request.getLoadSize().getHeight(), request.getImage().getUrl(), false));
	}

	public Bitmap load(ZoomRequest request) throws ConversionException {
		Bitmap original = sourceLoader.get(new SizedImageRequest((int)request.getLoadSize().getWidth(), (int)request.getLoadSize().getHeight(), request.getImage().getUrl(), false));

		// A missing source yields null rather than an exception.
		if (original == null) {
			return null;
		} else {
			// The pivot is computed from the focal point, zoom, load size and view size.
			// zoomBitmap then receives it along with the zoom and the view size, and the bitmap it
			// returns is the result.
			Point pivot = ImageUtils.computeZoomOrigin(request.getFocalPoint(), request.getZoom(), request.getLoadSize(), request.getViewSize());
			return ImageUtils.zoomBitmap((float)pivot.getX(), (float)pivot.getY(), (float)request.getZoom(), (int)request.getViewSize().getWidth(), (int)request.getViewSize().getHeight(), original);
		}
	}
}
