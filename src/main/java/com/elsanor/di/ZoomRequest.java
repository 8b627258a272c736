/*
 * An immutable, serializable description of a zoomed image: the image, the size to load it at, the
 * size of the view, the zoom factor and the focal point. Serializing it succeeds only if Size,
 * StorehouseImage and Point are serializable too.
 */
package com.elsanor.di;

import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import java.io.Serializable;

public class ZoomRequest implements Serializable {

	private final Size loadSize;
	private final Size viewSize;
	private final StorehouseImage image;
	private final double zoom;
	private final Point focalPoint;

	/**
	 * The arguments come view size first and load size second, the reverse of the field order;
	 * swapping them would load the image at the view size.
	 */
	public ZoomRequest(Size viewSize, Size loadSize, StorehouseImage image, double zoom, Point focalPoint) {
		this.viewSize = viewSize;
		this.loadSize = loadSize;
		this.image = image;
		this.zoom = zoom;
		this.focalPoint = focalPoint;
	}

	public Size getLoadSize() {
		return loadSize;
	}

	public Size getViewSize() {
		return viewSize;
	}

	public StorehouseImage getImage() {
		return image;
	}

	public double getZoom() {
		return zoom;
	}

	public Point getFocalPoint() {
		return focalPoint;
	}
}
