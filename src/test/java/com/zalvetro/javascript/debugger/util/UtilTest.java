/*
 * Checks that every icon named in the resource list loads by its name without the extension, in
 * either letter case, and that an unknown name throws; also checks that property names sort with
 * numbers first.
 */
package com.zalvetro.javascript.debugger.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class UtilTest {

    @Test
    public void everyListedIconLoadsByItsBaseNameAndUnknownThrows() throws Exception {
        String list = IconManager.readTextStream(getClass().getResourceAsStream("/icons/icons.txt"));
        for (String name : list.split("\n")) {
            // Drops the text from the last dot, so "x.png" becomes "x".
            String baseName = name.substring(0, name.lastIndexOf('.'));
            assertTrue(IconManager.getIcon(baseName).getIconWidth() > 0);
            assertTrue(IconManager.getIcon(baseName.toUpperCase()).getIconWidth() > 0);
        }
        try {
            IconManager.getIcon("nosuch");
            fail();
        } catch (Exception ex) {
            assertEquals("can't load icon : nosuch", ex.getMessage());
        }
    }

    @Test
    public void propNamesSortNumbersFirstInNumericOrder() {
        Object[] ids = { "b", 10, "10", "a", 2 };
        Arrays.sort(ids, PropNameComparator.Comparator);
        // Integer 10 and string "10" stay distinct, with numbers in numeric order before all
        // strings.
        assertEquals(Arrays.asList((Object) 2, 10, "10", "a", "b"), Arrays.asList(ids));
    }
}
