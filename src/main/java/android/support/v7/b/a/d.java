/*
 * Appends one element to an array that holds currentSize used slots. The array is returned as is
 * when a slot is free, otherwise it is copied into a larger array. When the array is full, a size
 * of 4 or less grows to 8 and larger sizes double, so 10 becomes 20.
 */
package android.support.v7.b.a;

import java.lang.reflect.Array;

final class d {
    private d() {
    }

    // New capacity when an append no longer fits
    private static int newCapacity(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }

    public static int[] a(int[] array, int currentSize, int element) {
        int[] newArray;
        assert currentSize <= array.length;
        // currentSize must not exceed array.length. Callers must keep the returned array, because
        // it may be a new one.
        if (currentSize + 1 > array.length) {
            newArray = new int[newCapacity(currentSize)];
            System.arraycopy(array, 0, newArray, 0, currentSize);
        } else {
            newArray = array;
        }
        newArray[currentSize] = element;
        return newArray;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] a(T[] array, int currentSize, T element) {
        T[] newArray;
        assert currentSize <= array.length;
        if (currentSize + 1 > array.length) {
            // The new array is built by reflection with the old array's runtime component type, so
            // its element type matches the old array rather than being Object[].
            newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), newCapacity(currentSize));
            System.arraycopy(array, 0, newArray, 0, currentSize);
        } else {
            newArray = array;
        }
        newArray[currentSize] = element;
        return newArray;
    }
}
