/*
 * Expects d.a, given a full four-int array, to return an eight-slot copy with 5 appended, to
 * return the same array when there is room, and to pad a String copy with null.
 */
package android.support.v7.b.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class dTest {
    @Test
    public void appendGrowsAFullArrayAndKeepsOneWithRoom() {
        int[] full = {1, 2, 3, 4};
        int[] grown = d.a(full, 4, 5);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 0, 0, 0}, grown);
        assertSame(grown, d.a(grown, 5, 6));
        String[] names = d.a(new String[] {"a"}, 1, "b");
        assertArrayEquals(new String[] {"a", "b", null, null, null, null, null, null}, names);
    }
}
