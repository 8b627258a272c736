package com.elsanor.core.data.bean;

import com.elsanor.core.util.Size;

import java.io.Serializable;

/**
 * One named rendition of a media item: where it is and how big it is.
 */
public class StorehouseMediaRepresentation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;
    private final Size size;

    public StorehouseMediaRepresentation(String url, Size size) {
        this.url = url;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public Size getSize() {
        return size;
    }
}
