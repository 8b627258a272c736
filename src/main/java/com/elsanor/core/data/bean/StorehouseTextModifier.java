/*
 * Serializable span of styling from rangeStart to rangeEnd, with a list of style names and an
 * optional map of links. The fields are public and final, so getters and direct field reads give
 * the same values.
 */
package com.elsanor.core.data.bean;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StorehouseTextModifier implements Serializable {
    public final        List<String>            styleList;
    public final        int                     rangeStart;
    public final        int                     rangeEnd;
    public final        Map<String, String>     links;

    public StorehouseTextModifier(List<String> styleList, int rangeStart, int rangeEnd, Map<String, String> links) {
        // A null style list becomes the immutable empty list, so getStyleList never returns null.
        // The links map gets no such default and may stay null.
        this.styleList  = styleList != null ? styleList : Collections.<String>emptyList();
        this.rangeStart = rangeStart;
        this.rangeEnd   = rangeEnd;
        this.links      = links;
    }

    public List<String> getStyleList() {
        return styleList;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public Map<String, String> getLinks() {
        return links;
    }
}
