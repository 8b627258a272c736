/*
 * Holds an image reference for export, filled from a StorehouseImage either directly or through a
 * content item. The defaults are zero size, a centred focal point and zoom 1. toMap exports only
 * the remote ID.
 */
package com.elsanor.core.data.template;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseImage;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import java.util.HashMap;
import java.util.Map;

public class ImageTemplate {

	private String remoteID;
	private String remoteURL;

	private String localFilename;

	private Size size;

	private Point focalPoint;
	private Double zoom;

	public ImageTemplate() {
		this.remoteID = null;
		this.remoteURL = null;
		this.localFilename = null;
		this.size = new Size(0.0, 0.0);
		this.focalPoint = new Point(0.5, 0.5);
		this.zoom = 1.0;
	}

	/**
	 * When the media is not a StorehouseImage, the object keeps the defaults from the no-argument
	 * constructor, including a null remote ID, so toMap returns an empty map.
	 */
	public ImageTemplate(StorehouseContent content) {
		this();
		if (content.getMedia() instanceof StorehouseImage) {
			StorehouseImage im = (StorehouseImage) content.getMedia();

			this.remoteID = im.getID();
			this.remoteURL = im.getUrl();
			this.size = im.getSize();
			this.localFilename = null;
		}
	}

	public ImageTemplate(StorehouseImage image) {
		this();
		this.remoteID = image.getID();
		this.remoteURL = image.getUrl();
		this.localFilename = null;
		this.size = image.getSize();
	}

	/**
	 * The URL, size, zoom and focal point are not written here; ElementTemplate and StoryTemplate
	 * put their own zoom and focal point into the returned map. A null or empty ID gives an empty
	 * map.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> data = new HashMap<>();
		if (this.remoteID != null && !this.remoteID.isEmpty())
			data.put("id", this.remoteID);
		return data;
	}

	public String getRemoteID() {
		return remoteID;
	}

	public void setRemoteID(String remoteID) {
		this.remoteID = remoteID;
	}

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(String remoteURL) {
		this.remoteURL = remoteURL;
	}

	public String getLocalFilename() {
		return localFilename;
	}

	public void setLocalFilename(String localFilename) {
		this.localFilename = localFilename;
	}

	public Size getSize() {
		return size;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public Point getFocalPoint() {
		return focalPoint;
	}

	public void setFocalPoint(Point focalPoint) {
		this.focalPoint = focalPoint;
	}

	public Double getZoom() {
		return zoom;
	}

	public void setZoom(Double zoom) {
		this.zoom = zoom;
	}
}
