/*
 * An immutable pair of doubles for width and height, built directly or read from a JSON object
 * with width and height keys. A null object, or a missing or null key, gives 0 x 0 instead of a
 * partial value. Equality and hashing both work on the exact bit patterns of the two doubles, so
 * equal sizes always hash alike.
 */
package com.elsanor.core.util;

import java.io.Serializable;

import org.json.JSONObject;

public class Size implements Serializable {
    private final double width;
    private final double height;

    public Size(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public Size(JSONObject jsonObject) {
        if (jsonObject == null) {
            width = 0;
            height = 0;
        } else if (jsonObject.isNull("width") | jsonObject.isNull("height")) {
            width = 0;
            height = 0;
        } else {
            width = jsonObject.getDouble("width");
            height = jsonObject.getDouble("height");
        }
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Size)) {
            return false;
        }

        Size size = (Size) o;

        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // matches hashCode, which uses doubleToLongBits.
        if (Double.compare(size.getWidth(), getWidth()) != 0) {
            return false;
        }
        if (Double.compare(size.getHeight(), getHeight()) != 0) {
            return false;
        }

        return true;
    }

    @Override public int hashCode() {
        long temp;
        int result;
        temp = Double.doubleToLongBits(getWidth());
        // Folds the 64-bit pattern into an int by XORing its high and low halves, then combines
        // width and height with the factor 31.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(getHeight());
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
