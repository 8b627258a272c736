/*
 * Filters a timeline into its stories once, at creation. create builds a StoryList, whose
 * constructor walks the timeline's items in order and adds every resource that is a
 * StorehouseStory to its own list. Later changes to the timeline's items are not seen, while
 * isHasMoreItems still reads the timeline it holds.
 */
package com.elsanor.activities.spaces.timeline;

import com.elsanor.core.data.bean.StorehouseModel;
import com.elsanor.core.data.bean.StorehouseSpaceTimeline;
import com.elsanor.core.data.bean.StorehouseSpaceTimelineItem;
import com.elsanor.core.data.bean.StorehouseStory;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a StorehouseSpaceTimeline and provides access by position to the stories among its items.
 */
public abstract class TimelineStories {

    public static TimelineStories create(StorehouseSpaceTimeline timeline) {
        return new StoryList(timeline) ;
    }

    /**
     * Private, so only the nested StoryList can extend it.
     */
    private TimelineStories() {
    }

    public abstract StorehouseStory getStory(int position) ;

    public abstract int getItemCount() ;

    public abstract boolean isHasMoreItems() ;

    private static class StoryList extends TimelineStories {
        private StorehouseSpaceTimeline timeline = null ;
        private List<StorehouseStory> stories = new ArrayList<>() ;


        private StoryList(StorehouseSpaceTimeline timeline) {
            this.timeline = timeline ;
            initialize() ;
        }

        @Override
        public int getItemCount() {
            return stories.size() ;
        }

        @Override
        public StorehouseStory getStory(int position){
            // Positions count stories only: items [story, other resource, story] give a count of
            // 2, and position 1 is the third item. Out-of-range positions throw from
            // ArrayList.get.
            return stories.get(position) ;
        }

        @Override
        public boolean isHasMoreItems() {
            // A null timeline yields no stories and false here.
            return timeline == null ? false : timeline.isHasMoreItems() ;
        }

        private void initialize() {
            if(timeline != null) {
                loadStories() ;
            }
        }

        private void loadStories() {
            List<StorehouseSpaceTimelineItem> items = timeline.getItems() ;
            if(items != null && !items.isEmpty()) {
                StorehouseModel model ;
                for(StorehouseSpaceTimelineItem item : items) {
                    model = item.getResource() ;
                    if(model instanceof StorehouseStory) {
                        stories.add((StorehouseStory)model) ;
                    }
                }
            }
        }
    }
}
