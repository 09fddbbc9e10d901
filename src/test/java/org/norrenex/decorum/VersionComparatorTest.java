/*
 * Checks that VersionComparator compares dot-separated parts as numbers, with missing trailing
 * parts counting as equal to zero.
 */
package org.norrenex.decorum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionComparatorTest {
    @Test
    public void comparesDotSeparatedPartsAsNumbers() {
        VersionComparator comparator = new VersionComparator();
        assertTrue(comparator.compare("1.10", "1.9") > 0);
        assertEquals(0, comparator.compare("1", "1.0"));
        assertTrue(comparator.compare("1.0.1", "1") > 0);
        assertTrue(comparator.compare("1", "1.0.1") < 0);
        // The expected equality shows that letters inside a part do not split it, since 2rc1
        // compares the same as 21.
        assertEquals(0, comparator.compare("2rc1", "21"));
    }
}
