/*
 * Checks that TextChonker.chonk cuts a string into consecutive runs wherever the set of covering
 * modifiers changes, with each run carrying exactly the modifiers that cover it.
 */
package com.elsanor.core.data;

import static org.junit.Assert.assertEquals;

import com.elsanor.core.data.TextChonker.TextChonk;
import com.elsanor.core.data.bean.StorehouseTextModifier;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TextChonkerTest {

    @Test
    public void splitsTextIntoRunsThatShareModifiers() {
        // The expected runs show that both offsets are inclusive: bold (1,2) covers b and c, link
        // (2,4) covers c, d and e, and f at index 5 has no modifier.
        StorehouseTextModifier bold = new StorehouseTextModifier(Collections.singletonList("bold"), 1, 2, null);
        StorehouseTextModifier link = new StorehouseTextModifier(Collections.singletonList("link"), 2, 4, null);

        List<TextChonk> runs = TextChonker.chonk("abcdef", Arrays.asList(bold, link));

        // There are five runs because the covering set changes at indices 1, 2, 3 and 5, giving a
        // | b | c | de | f; d and e merge because link alone covers both.
        assertEquals(5, runs.size());
        assertEquals("a", runs.get(0).getChonk());
        assertEquals(Collections.emptySet(), runs.get(0).getRelaventTextModifiers());
        assertEquals("b", runs.get(1).getChonk());
        assertEquals(Collections.singleton(bold), runs.get(1).getRelaventTextModifiers());
        assertEquals("c", runs.get(2).getChonk());
        // Index 2 lies inside both ranges, so c carries both bold and link.
        assertEquals(2, runs.get(2).getRelaventTextModifiers().size());
        assertEquals("de", runs.get(3).getChonk());
        assertEquals(Collections.singleton(link), runs.get(3).getRelaventTextModifiers());
        assertEquals("f", runs.get(4).getChonk());
        assertEquals(Collections.emptySet(), runs.get(4).getRelaventTextModifiers());
    }
}
