package com.elsanor.activities.story;

import static org.junit.Assert.assertEquals;

import com.elsanor.core.data.bean.StorehouseElement;
import com.elsanor.core.util.Point;
import com.elsanor.core.util.Size;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules by which a story's elements become the rows the story screen shows. */
public class GridGrouperTest {

    private static StorehouseElement element(String id, String layout, int width, int height) {
        return new StorehouseElement(id, new Size(width, height), layout, null, 1, new Point(0.5, 0.5), null, null);
    }

    private static String cells(ElementGroup group) {
        StringBuilder out = new StringBuilder(group.getColumns() + ":");
        for (GridGrouper.Placement p : group.getCells()) {
            out.append(' ').append(p.getElement().getID()).append('@').append(p.getRowIndex()).append(',').append(p.getColIndex());
        }
        return out.toString();
    }

    /** A block is a row of its own; a run of grid elements shares one, packed into six columns or the widest. */
    @Test
    public void blocksStandAloneAndGridRunsShareARow() {
        List<StorehouseElement> elements = new ArrayList<>(List.of(element("a", "block", 6, 2),
                element("b", "grid", 3, 2), element("c", "grid", 3, 2), element("d", "grid", 6, 2),
                element("e", "block", 6, 2), element("f", "grid", 8, 2)));
        List<ElementGroup> groups = new GridGrouper().group(elements).getGroups();
        assertEquals(4, groups.size());
        assertEquals("6: a@0,0", cells(groups.get(0)));
        assertEquals("6: b@0,0 c@0,3 d@2,0", cells(groups.get(1)));
        assertEquals("6: e@0,0", cells(groups.get(2)));
        assertEquals("8: f@0,0", cells(groups.get(3)));
        // The layout type is matched whatever its case.
        assertEquals("6: g@0,0", cells(new GridGrouper().group(new ArrayList<>(List.of(element("g", "Grid", 3, 2)))).getGroups().get(0)));
    }

    /** An element without a layout type is left out, and replacing an element keeps its cell. */
    @Test
    public void dropsUntypedAndReplacesInPlace() {
        List<StorehouseElement> elements = new ArrayList<>(List.of(element("a", null, 6, 2), element("b", "grid", 3, 2)));
        List<ElementGroup> groups = new GridGrouper().group(elements).getGroups();
        assertEquals(1, groups.size());
        groups.get(0).replaceElement(element("B", "grid", 3, 4));
        assertEquals(4.0, groups.get(0).getCells().get(0).getElement().getGridSize().getHeight(), 0);
        assertEquals("6: B@0,0", cells(groups.get(0)));
    }
}
