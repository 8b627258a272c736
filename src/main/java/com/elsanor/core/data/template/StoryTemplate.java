/*
 * Collects a story's title, subtitle, server IDs and an ordered list of element templates for
 * export. Every constructor puts the cover first in elements, built from the cover content with
 * the story-level zoom and focal point, and adds the other elements after it in order. toMap
 * relies on that order: it takes the first entry out as "cover_media" and exports the rest under
 * "elements".
 */
package com.elsanor.core.data.template;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.data.bean.StorehouseStory;
import com.elsanor.core.util.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryTemplate {

	/************************** Server provided attributes *************************/
	private String remoteID;
	/**
	 * Both remote fields keep Java's default null in the constructors that take a title and
	 * subtitle, so toMap leaves out "id" and "uuid" for those templates.
	 */
	private String remoteUUID;

	/************************** High level attributes for export **********************/
	private String localID;
	private String title;
	private String subtitle;

	// Zoom and focal point of the cover media
	private double zoom;
	/**
	 * Only handed to the cover ElementTemplate; toMap does not write these two fields itself.
	 */
	private Point focalPoint;

	/************************** Story attributes *************************/
	private List<ElementTemplate> elements;

	public StoryTemplate() {
		this.remoteID = null;
		this.remoteUUID = null;

		this.localID = null;
		this.title = null;
		this.subtitle = null;

		this.zoom = 1;
		this.focalPoint = new Point(0.5, 0.5);

		this.elements = new ArrayList<>();
	}

    /**
     * The story's zoom and focal point go to the cover element, while each other element keeps its
     * own zoom, focal point, grid size and layout type.
     */
    public StoryTemplate(StorehouseStory story) {
        this.remoteID = story.getID();
        this.remoteUUID = story.getUuid();

        this.localID = null;
        this.title = story.getTitle();
        this.subtitle = story.getSubtitle();

        this.zoom = story.getZoom();
        this.focalPoint = story.getFocalPoint();

		this.elements = new ArrayList<>();
		// The cover media is kept as the first element
		ElementTemplate coverElement = new ElementTemplate(story.getCoverMedia(), zoom, focalPoint);
		this.elements.add(coverElement);

		for (StorehouseElement el : story.getElements()) {
			ElementTemplate template = new ElementTemplate(el);
			this.elements.add(template);
		}
    }

	/**
	 * Each selected StorehouseElement is converted to a new ElementTemplate; the cover is wrapped
	 * with the given zoom and focal point.
	 */
	public StoryTemplate(String title, String subtitle, StorehouseContent cover, double zoom, Point focalPoint, List<StorehouseElement> selectedElements) {
		this.title = title;
		this.subtitle = subtitle;

		this.zoom = zoom;
		this.focalPoint = focalPoint;

        this.elements = new ArrayList<>();
        this.elements.add(new ElementTemplate(cover, zoom, focalPoint));

		for (StorehouseElement se : selectedElements) {
			ElementTemplate elt = new ElementTemplate(se);
			this.elements.add(elt);
		}
	}

	/**
	 * Adds the given template objects themselves after the cover, so later changes to them also
	 * change what this template exports.
	 */
	public StoryTemplate(String title, String subtitle, List<ElementTemplate> selectedElements, StorehouseContent cover, double zoom, Point focalPoint) {
		this.title = title;
		this.subtitle = subtitle;

		this.zoom = zoom;
		this.focalPoint = focalPoint;

		this.elements = new ArrayList<>();
		this.elements.add(new ElementTemplate(cover, zoom, focalPoint));

		this.elements.addAll(selectedElements);
	}

    /**
     * Works on a copy of the list, so removing the cover leaves this.elements intact and toMap can
     * be called again. For example, [cover, a, b] gives "cover_media" from cover and an "elements"
     * list of two maps. An empty list gives an empty "elements" and no "cover_media".
     */
    public Map<String,Object> toMap() {
        Map<String,Object> data = new HashMap<>();
        if (this.remoteID != null)
        	data.put("id", this.remoteID);
        if (this.title != null)
        	data.put("title", this.title);
        if (this.subtitle != null)
        	data.put("subtitle", this.subtitle);
        if (this.remoteUUID != null)
        	data.put("uuid", this.remoteUUID);

		List<Map<String,Object>> elementTemplates = new ArrayList<>();
			// The list is put into the map before it is filled; the map holds the same reference,
			// so the later additions appear in the output.
			data.put("elements", elementTemplates);

		List<ElementTemplate> templates = new ArrayList<>(this.elements);
		if (!templates.isEmpty()) { // The first element is exported as the cover media
			ElementTemplate coverTemplate = templates.remove(0);
			Map<String, Object> coverMap = new HashMap<>();
				coverMap.put("type", coverTemplate.getMediaType());
				coverMap.put("id", coverTemplate.getContentID());
				// Same media handling as ElementTemplate.toMap, but the cover map has no grid size
				// or layout type; a null media type throws here.
				switch(coverTemplate.getMediaType()) {
					case "text":
						coverMap.put("text", coverTemplate.getText().toMap());
						break;
					case "image":
						Map<String, Object> imageMap = coverTemplate.getImage().toMap();
						imageMap.put("zoom", coverTemplate.getZoom());
						imageMap.put("focalpoint", coverTemplate.getFocalPoint());
						coverMap.put("image", imageMap);
						break;
					case "video":
						coverMap.put("video", coverTemplate.getVideo().toMap());
						break;
					default:
						break;
				}

			data.put("cover_media", coverMap);

			for (ElementTemplate et : templates) {
				elementTemplates.add(et.toMap());
			}
		}
        return data;
    }

	public String getRemoteID() {
        return remoteID;
    }

    public void setRemoteID(String remoteID) {
        this.remoteID = remoteID;
    }

    public String getRemoteUUID() {
        return remoteUUID;
    }

    public void setRemoteUUID(String remoteUUID) {
        this.remoteUUID = remoteUUID;
    }

	public String getLocalID() {
		return localID;
	}

	public void setLocalID(String localID) {
		this.localID = localID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public List<ElementTemplate> getElements() {
		return elements;
	}

	/**
	 * The first entry of the new list is what toMap exports as the cover.
	 */
	public void setElements(List<ElementTemplate> elements) {
		this.elements = elements;
	}
}
