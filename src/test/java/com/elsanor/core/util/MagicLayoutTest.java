package com.elsanor.core.util;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * MagicLayout's rules: text takes a 6x2 block and splits the media runs around it, video only
 * goes into video cells, and the fragment is drawn at random weighted by how well the items'
 * aspect ratios fit the cells.
 */
public class MagicLayoutTest {

    private static final MagicLayout.InputItem SQUARE = new MagicLayout.InputItem("image", new Size(100, 100));

    private static String describe(List<MagicLayout.ElementAttribute> layout) {
        StringBuilder s = new StringBuilder();
        for (MagicLayout.ElementAttribute a : layout) {
            s.append(a.getLayoutType()).append((int) a.getGridSize().getWidth()).append('x').append((int) a.getGridSize().getHeight()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void textTakesABlockAndSplitsTheMediaAroundIt() {
        MagicLayout.InputItem text = new MagicLayout.InputItem("text", new Size(1, 1));
        assertEquals("grid6x6 block6x2 grid6x6",
                describe(MagicLayout.elementAttributes(List.of(SQUARE, text, SQUARE), MagicLayout.Variety.defaultVariety)));
    }

    @Test
    public void videosGoOnlyIntoVideoCells() {
        MagicLayout.InputItem video = new MagicLayout.InputItem("video", new Size(100, 100));
        for (int i = 0; i < 20; i++) {
            assertEquals("grid6x6 grid6x6", describe(MagicLayout.elementAttributes(List.of(video, video), MagicLayout.Variety.defaultVariety)));
        }
    }

    @Test
    public void fragmentsAreDrawnAtRandomAmongThoseThatFit() {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            seen.add(describe(MagicLayout.elementAttributes(List.of(SQUARE, SQUARE), MagicLayout.Variety.defaultVariety)));
        }
        // Two squares fit two 3x3 cells or one full-width cell each; cells of another shape score 0.
        assertEquals(Set.of("grid3x3 grid3x3", "grid6x6 grid6x6"), seen);
    }
}
