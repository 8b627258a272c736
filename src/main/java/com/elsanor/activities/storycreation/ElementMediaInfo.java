/*
 * Immutable, serializable bundle of a storehouse element, the ElementGroup holding it, a list
 * position, a media file and that file's MIME type. All five values are set once in the
 * constructor and read through getters.
 */
package com.elsanor.activities.storycreation;

import com.elsanor.activities.story.ElementGroup;
import com.elsanor.core.data.bean.StorehouseElement;

import java.io.File;
import java.io.Serializable;

/**
 * Serializing an instance also writes element and story, so it only succeeds if their runtime
 * classes are serializable too.
 */
class ElementMediaInfo implements Serializable {
    private final String mimeType;
    private final File file;
    private final StorehouseElement element;
    private final ElementGroup story;
    private final int position;

    public ElementMediaInfo(StorehouseElement element, ElementGroup story, int position, File file, String mimeType) {
        this.mimeType = mimeType;
        this.file = file;
        this.element = element;
        this.story = story;
        this.position = position;
    }

    public String getMimeType() {
        return mimeType;
    }

    public File getFile() {
        return file;
    }

    public StorehouseElement getElement() {
        return element;
    }

    public ElementGroup getStory() {
        return story;
    }

    /**
     * Returns the position given to the constructor; callers read it under the adapter-position
     * name.
     */
    public int getAdapterPosition() {
        return position;
    }
}
