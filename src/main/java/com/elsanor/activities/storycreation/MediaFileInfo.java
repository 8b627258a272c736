/*
 * Serializable holder exposing a MIME type and a file through getters.
 */
package com.elsanor.activities.storycreation;

import java.io.File;
import java.io.Serializable;

class MediaFileInfo implements Serializable {
    public String getMimeType() {
        return mimeType;
    }

    public File getFile() {
        return file;
    }

    private String mimeType;
    private File file;
}
