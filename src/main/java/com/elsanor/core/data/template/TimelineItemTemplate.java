/*
 * Flattens timeline items into maps keyed by snake_case names. The item constructor copies the
 * fields, and toMap writes only the non-null ones. toTemplates and toList apply this over a list;
 * toList returns an empty list when given null.
 */
package com.elsanor.core.data.template;

import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimelineItemTemplate {
    private String ID;
    private String resourceType;
    private String resourceID;
    private Date updatedAt;
    private Map<String, Object> opt;

    public TimelineItemTemplate() {
        ID = null;
        resourceType = null;
        resourceID = null;
        updatedAt = null;
        opt = null;
    }

    /**
     * The item's resource must be non-null, because its ID is read here.
     */
    public TimelineItemTemplate(StorehouseSpaceTimelineItem item) {
        this.ID = item.getID();
        this.resourceType = item.getType();
        this.resourceID = item.getResource().getID();
        this.updatedAt = item.getUpdatedAt();
        this.opt = item.getOpt();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();

        if(this.ID != null) map.put("id", this.ID);
        if(this.resourceType != null) map.put("resource_type", this.resourceType);
        if(this.resourceID != null) map.put("resource_id", this.resourceID);
        // The timestamp goes out as whole seconds: getTime() is in milliseconds and long division
        // truncates, so 5,999 ms becomes 5.
        if(this.updatedAt != null) map.put("updated_at", this.updatedAt.getTime()/1000);
        if(this.opt != null) map.put("opt", this.opt);

        return map;
    }

    /**
     * Unlike toList, this reads timelineItems.size() directly, so it needs a non-null list.
     */
    public static List<TimelineItemTemplate> toTemplates(List<StorehouseSpaceTimelineItem> timelineItems) {
        List<TimelineItemTemplate> templates = new ArrayList(timelineItems.size());
        for(StorehouseSpaceTimelineItem timelineItem : timelineItems) {
            templates.add(new TimelineItemTemplate(timelineItem));
        }

        return templates;
    }

    public static List<Map<String, Object>> toList(List<StorehouseSpaceTimelineItem> timelineItems) {
        List<Map<String, Object>> list;
        if(timelineItems == null) {
            list = new ArrayList();
        } else {
            list = new ArrayList(timelineItems.size());
            for(StorehouseSpaceTimelineItem timelineItem : timelineItems) {
                list.add(new TimelineItemTemplate(timelineItem).toMap());
            }
        }

        return list;
    }
}
