/*
 * Holds one laid-out group: a private list of cell placements and the column count of its grid.
 * Callers get copied lists, but the placements inside are shared, so replaceElement changes what
 * earlier getCells results point to.
 */
package com.elsanor.activities.story;

import com.elsanor.core.data.bean.StorehouseElement;

import java.util.ArrayList;
import java.util.List;

public class ElementGroup {
    private final List<GridGrouper.Placement> cells;
    private final int columns;

    public ElementGroup(List<GridGrouper.Placement> cells, int columns) {
        if(cells == null)
            throw new NullPointerException("NULL GROUPING");

        this.columns = columns;
        // Copying keeps later changes to the caller's list out of the group.
        this.cells = new ArrayList<GridGrouper.Placement>(cells);
    }

    public List<GridGrouper.Placement> getCells() {
        return new ArrayList<GridGrouper.Placement>(cells);
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Replaces the element of the first cell whose element ID matches the given ID, ignoring case.
     * Later matches are left as they are, and when nothing matches nothing changes.
     */
    public void replaceElement(StorehouseElement element){
        for(GridGrouper.Placement cell : this.cells){
            if(cell.getElement().getID().equalsIgnoreCase(element.getID())){
                cell.setElement(element);
                return;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(!(obj instanceof ElementGroup))
            return false;

        ElementGroup group = (ElementGroup) obj;

        return this.getColumns() == group.getColumns() &&
                (this.getCells() != null ?
                 this.getCells().equals(group.getCells()) :
                 group.getCells() == null);
    }

    @Override
    public int hashCode() {
        return this.getColumns() * 31; //we ignore the cells
    }
}
