/*
 * Produces edited copies of a text content item. Each method casts the content's media to
 * StorehouseText and builds a new text object with one field replaced and the other five carried
 * over. It then wraps that object in a new StorehouseContent that keeps the ID, UUID, type and
 * creation time, and passes the current time as the last date.
 */
package com.elsanor.core.data.bean.editor;

import com.elsanor.core.data.bean.StorehouseContent;
import com.elsanor.core.data.bean.StorehouseText;

import java.util.Date;

public class StorehouseContentEditor {

    public static StorehouseContent editTextContent(StorehouseContent content, String text) {
        // The cast throws ClassCastException when the media is not a StorehouseText, so callers
        // must pass only text content.
        StorehouseText t = (StorehouseText) content.getMedia();
        StorehouseText m = new StorehouseText(t.getID(), text, t.getTextStyle(), t.getAlignment(), t.getModifiers(), t.getRichText());
        return new StorehouseContent(content.getID(), content.getUuid(), content.getType(), m, content.getCreatedAt(), new Date());
    }

    public static StorehouseContent editTextStyleContent(StorehouseContent content, String textStyle) {
        StorehouseText t = (StorehouseText) content.getMedia();
        StorehouseText m = new StorehouseText(t.getID(), t.getPlainText(), textStyle, t.getAlignment(), t.getModifiers(), t.getRichText());
        return new StorehouseContent(content.getID(), content.getUuid(), content.getType(), m, content.getCreatedAt(), new Date());
    }

    public static StorehouseContent editTextAlignmentContent(StorehouseContent content, String alignment) {
        StorehouseText t = (StorehouseText) content.getMedia();
        StorehouseText m = new StorehouseText(t.getID(), t.getPlainText(), t.getTextStyle(), alignment, t.getModifiers(), t.getRichText());
        return new StorehouseContent(content.getID(), content.getUuid(), content.getType(), m, content.getCreatedAt(), new Date());
    }
}
