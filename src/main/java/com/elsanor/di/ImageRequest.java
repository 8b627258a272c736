/*
 * Immutable description of an image load, used as a loader and cache key: URL, target width and
 * height, and whether to round the result. equals and hashCode go through getUrl, so a subclass
 * that overrides getUrl, such as SizedImageRequest, also changes which requests count as equal.
 */
package com.elsanor.di;

import java.io.Serializable;

public class ImageRequest implements Serializable{
    private final int width;
    private final int height;
    private final boolean rounded;

    private final String url;

    public ImageRequest(int width, int height, String url, boolean rounded) {
        this.rounded = rounded;
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public boolean isRounded() {
        return rounded;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Always the URL given to the constructor, even when a subclass overrides getUrl;
     * ImageBitmapLoader reads local file paths from it.
     */
    public String getBaseUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) result = true;
        else if (!(o instanceof ImageRequest)) result = false;
        else {
            ImageRequest other = (ImageRequest) o;
            if (this.getWidth() != other.getWidth() || this.getHeight() != other.getHeight() || this.isRounded() != other.isRounded())
                result = false;
            else {
                result = this.getUrl().equals(other.getUrl());
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal requests get equal hashes.
        int result = this.getUrl().hashCode();
        result = 31 * result + this.getWidth();
        result = 31 * result + this.getHeight();
        result = 31 * result + (this.isRounded() ? 1 : 0);
        return result;
    }
}
