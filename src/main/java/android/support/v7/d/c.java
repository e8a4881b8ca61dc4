/*
 * Holds three fixed arrays of attribute ids, two of them platform attributes and the rest raw
 * numeric ids, plus eleven int constants. The constants 0 to 10 cover exactly the eleven positions
 * of array c.
 */
package android.support.v7.d;

public final class c {
    public static final int[] a = new int[]{2130837625, 2130837626, 2130837627, 2130837628, 2130837629, 2130837630};
    public static final int[] b = new int[]{2130837623, 2130837631, 2130837632};
    public static final int[] c = new int[]{android.R.attr.orientation, android.R.attr.descendantFocusability, 2130837618, 2130837619, 2130837620, 2130837621, 2130837622, 2130837649, 2130837690, 2130837702, 2130837708};
    public static final int d = 0;
    public static final int e = 1;
    public static final int f = 2;
    public static final int g = 3;
    public static final int h = 4;
    public static final int i = 5;
    public static final int j = 6;
    public static final int k = 7;
    public static final int l = 8;
    public static final int m = 9;
    public static final int n = 10;
}
