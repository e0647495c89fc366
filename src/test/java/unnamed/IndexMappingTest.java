/*
 * Pins IndexMapping.indexMap, which sends each ordinal 0 to 8 to a branch number.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IndexMappingTest {
    @Test
    public void mapsEachOrdinalToItsBranch() {
        assertArrayEquals(new int[]{1, 2, 4, 5, 6, 7, 3, 8, 9}, IndexMapping.indexMap);
    }
}
