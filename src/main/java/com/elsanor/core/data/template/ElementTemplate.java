/*
 * Flattens one story element into a map for export. An instance is built either from a
 * StorehouseContent plus zoom and focal point, or from a whole StorehouseElement, which also
 * supplies grid size and layout type. The content's type string picks which of the image, video or
 * text templates gets set. toMap writes that media's map under the matching key, adds zoom and
 * focal point only for images, and adds the grid size and layout type.
 */
package com.elsanor.core.data.template;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import java.util.HashMap;
import java.util.Map;

public class ElementTemplate {

	/**
	 * These defaults stay when the element is built from bare content: a 2 by 2 grid with "block"
	 * layout.
	 */
	private Size gridSize = new Size(2.0, 2.0);
	private String layoutType = "block";

    private String mediaType = null;
    private String contentID = null;

	// Zoom and focal point of the element; exported with image content.
	private double zoom = 1;
	private Point focalPoint = new Point(0.5, 0.5);

    // Only the template matching mediaType is set
    private ImageTemplate image = null;
	private VideoTemplate video = null;
    private TextTemplate text = null;

	public ElementTemplate() {}

	/**
	 * Throws NullPointerException when content or its type is null, since a switch on a null
	 * String does. An unknown type leaves all three media templates null.
	 */
	public ElementTemplate(StorehouseContent content, double zoom, Point focalPoint) {
		this();
		this.contentID = content.getID();
		this.mediaType = content.getType();
		this.zoom = zoom;
		this.focalPoint = focalPoint;

		switch (this.mediaType) {
			case "image":
				this.image = new ImageTemplate(content);
				break;
			case "video":
				this.video = new VideoTemplate(content);
				break;
			case "text":
				this.text = new TextTemplate(content);
				break;
			default:
				break;
		}
	}

    /**
     * The delegated constructor runs first, so the layout type and grid size set here overwrite
     * the defaults.
     */
    public ElementTemplate(StorehouseElement element) {
        this(element.getContent(), element.getZoom(), element.getFocalPoint());

		this.layoutType = element.getLayoutType();
		this.gridSize = element.getGridSize();
    }

	/**
	 * Needs mediaType to be non-null and, for "text", "image" or "video", the matching template to
	 * be set; otherwise the switch or the inner toMap call throws. The focal point goes in as the
	 * Point object, while the grid size is split into width and height.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> m = new HashMap<>();

		Map<String, Object> contentMap = new HashMap<>();
			contentMap.put("type", this.mediaType);
			contentMap.put("id", this.contentID);

			switch(this.mediaType) {
				case "text":
					contentMap.put("text", this.text.toMap());
					break;
				case "image":
					Map<String, Object> imageMap = this.image.toMap();
					imageMap.put("zoom", this.zoom);
					imageMap.put("focalpoint", this.focalPoint);
					contentMap.put("image", imageMap);
					break;
				case "video":
					contentMap.put("video", this.video.toMap());
					break;
				default:
					break;
			}

		m.put("content", contentMap);

		Map<String, Object> gridSizeMap = new HashMap<>();
			gridSizeMap.put("width", this.gridSize.getWidth());
			gridSizeMap.put("height", this.gridSize.getHeight());
		m.put("grid_size", gridSizeMap);

		m.put("layout_type", this.layoutType);

		return m;
	}

	public Size getGridSize() {
		return gridSize;
	}

	public void setGridSize(Size gridSize) {
		this.gridSize = gridSize;
	}

	public String getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getContentID() {
		return contentID;
	}

	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

	public ImageTemplate getImage() {
		return image;
	}

	public void setImage(ImageTemplate image) {
		this.image = image;
	}

	public VideoTemplate getVideo() {
		return video;
	}

	public void setVideo(VideoTemplate video) {
		this.video = video;
	}

	public TextTemplate getText() {
		return text;
	}

	public void setText(TextTemplate text) {
		this.text = text;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public Point getFocalPoint() {
		return focalPoint;
	}

	public void setFocalPoint(Point focalPoint) {
		this.focalPoint = focalPoint;
	}

}
