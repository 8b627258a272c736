/*
 * Splits an ordered list of elements into layout groups in one front-to-back pass. A "block"
 * element forms its own single-cell group six columns wide. A "grid" element pulls in the whole
 * unbroken run of grid elements around it, and that run is packed into one shared ExpansiveGrid
 * that gives each element a row and column. The groups come back in a GroupingResult, and each
 * Placement ties an element to its position.
 */
package com.elsanor.activities.story;

import com.elsanor.core.data.ExpansiveGrid;
import com.elsanor.core.data.GridFiller;
import com.elsanor.core.data.bean.StorehouseElement;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.util.StopWatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridGrouper {
    private static final Logger logger =
            LoggerFactory.getLogger(GridGrouper.class);

    /**
     * Consumes the passed list: elements are removed as they are grouped, so it is empty on
     * return. A null or empty list gives an empty result. A null layout type is logged and
     * skipped, and any type other than block or grid throws.
     */
    public GroupingResult group(List<StorehouseElement> elems){
        StopWatch groupTimer = new StopWatch();
        groupTimer.start();

        List<ElementGroup> groups = new ArrayList<ElementGroup>();

        if(elems != null && elems.size() > 0) {
            // This copy keeps the original order, so a run can still be located after earlier
            // elements have been removed from elems.
            List<StorehouseElement> totalElements =
                new ArrayList<StorehouseElement>(elems);
            while(true) {
                logger.debug("elems size " + elems.size());
                if(elems.size() == 0)
                    break;

                StorehouseElement elem = elems.remove(0);
                String type = elem.getLayoutType();
                if(type == null) {
                    logger.debug("null layoutType");
                } else if(type.equalsIgnoreCase("block")) {
                    List<Placement> placements = new ArrayList<Placement>();
                    placements.add(new Placement(0,0,elem));

                    groups.add(new ElementGroup(placements, 6));
                } else if(type.equalsIgnoreCase("grid")) {
                    List<StorehouseElement> run = collectGridRun(elem,
                                                                 totalElements);
                    logger.debug("group around " + run.size());

                    //remove the group from the list so that we can continue
                    //to iterate
                    elems.removeAll(run);

                    // The grid is at least six columns wide and widens to the widest element in
                    // the run, with widths cut to int. For run widths 2, 8 and 3 the grid gets 8
                    // columns.
                    int maxWidth = 6;
                    for(StorehouseElement groupElem : run) {
                        if(maxWidth < groupElem.getGridSize().getWidth())
                            maxWidth = (int) groupElem.getGridSize().getWidth();
                    }
                    logger.debug("max width " + maxWidth);
                    ExpansiveGrid grid = new ExpansiveGrid(maxWidth);
                    List<Placement> placements = new ArrayList<Placement>();
                    // The same grid instance goes to GridFiller.fillGrid for each element of the
                    // run, in run order. The row and column it returns become that element's
                    // placement.
                    for(StorehouseElement groupElement : run) {
                        GridFiller.GridCoordinates coords = GridFiller.fillGrid(
                            grid,
                            (int) groupElement.getGridSize().getHeight(),
                            (int) groupElement.getGridSize().getWidth()
                        );

                        placements.add(
                            new Placement(
                                coords.getRowIndex(),
                                coords.getColIndex(),
                                groupElement
                            )
                        );
                    }

                    groups.add(new ElementGroup(placements, maxWidth));
                } else {
                    throw new RuntimeException("invalid layout type");
                }
            }
        }

        logger.debug("grid grouping took " + groupTimer.getTime());
        return new GroupingResult(groups);
    }

    /**
     * Finds around in the full list, walks back while elements are grid to find where the run
     * starts, then walks forward collecting grid elements until the first non-grid one. A null
     * layout type also ends a run. With [block, A, B, block, C], where A, B and C are grid,
     * around=B walks back to index 1 and returns [A, B]. An element not in the list gives an empty
     * run.
     */
    private List<StorehouseElement> collectGridRun(StorehouseElement around,
                                                   List<StorehouseElement> elements) {
        logger.debug("getting grouping around " + around.getLayoutType());
        List<StorehouseElement> run = new ArrayList<StorehouseElement>();
        int index = elements.indexOf(around);
        if(index >= 0) {
            //first we iterate backwards to make sure that we don't cut off the
            //beginning of a run
            int start = index;
            while(true) {
                if(!"grid".equalsIgnoreCase(elements.get(index).getLayoutType())) {
                    logger.debug("item not a grid item " + index);
                    break;
                }
                start = index;
                if(index == 0)
                    break;
                index--;
            }

            //now we go forward
            for(int i = start; i < elements.size(); i++) {
                StorehouseElement elem = elements.get(i);
                // The match here is case-insensitive, like the type check in group.
                if("grid".equalsIgnoreCase(elem.getLayoutType())) {
                    run.add(elem);
                }else {
                    break;
                }
            }

        }

        logger.debug("got grouping around " + run.size());

        return run;
    }

    /**
     * Wraps the finished groups in the order they were found. getGroups returns the held list
     * itself, not a copy.
     */
    public static class GroupingResult {
        private final List<ElementGroup> groups;

        public GroupingResult(List<ElementGroup> groups) {
            this.groups = new ArrayList<ElementGroup>(groups);
        }

        public List<ElementGroup> getGroups() {
            return groups;
        }
    }

    /**
     * Row and column of one element inside its group's grid. The element can be swapped so that
     * ElementGroup.replaceElement can update it in place.
     */
    public static class Placement {
        private final int rowIndex;
        private final int colIndex;

        private StorehouseElement element;

        public Placement(int rowIndex, int colIndex, StorehouseElement element) {
            this.rowIndex = rowIndex;
            this.colIndex = colIndex;
            this.element = element;
        }

        public int getColIndex() {
            return colIndex;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public StorehouseElement getElement() {
            return element;
        }

        public void setElement(StorehouseElement element){
            this.element = element;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj)
                return true;

            if(!(obj instanceof Placement))
                return false;

            Placement p1 = (Placement) obj;

            return this.getColIndex() == p1.getColIndex() &&
                   this.getRowIndex() == p1.getRowIndex() &&
                   (this.getElement() != null ?
                    this.getElement().equals(p1.getElement()) :
                    p1.getElement() == null);
        }

        /**
         * Combines the column, the row and the element's hash, the same fields that equals
         * compares.
         */
        @Override
        public int hashCode() {
            int hash = getColIndex();
            hash = hash * 31 + getRowIndex();
            hash = hash * 31 + (getElement() != null ?
                                getElement().hashCode() :
                                0);

            return hash;
        }
    }
}
