package app.cache.config.collection;

import java.util.Arrays;

/**
 * Map from int keys to values kept in two sorted arrays; a slot holding DELETED counts as empty.
 * Readers may search keys[0..size) directly.
 */
public class IntSparseArray<E> {
    public static final Object DELETED = new Object();

    public int[] keys = new int[8];
    public Object[] values = new Object[8];
    public int size;

    /**
     * Index of key in keys[from..to), or the bitwise complement of where it would be inserted.
     */
    public static int binarySearch(int[] keys, int from, int to, int key) {
        return Arrays.binarySearch(keys, from, to, key);
    }

    public void put(int key, E value) {
        int index = binarySearch(keys, 0, size, key);
        if (index >= 0) {
            values[index] = value;
            return;
        }
        index = ~index;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, index, keys, index + 1, size - index);
        System.arraycopy(values, index, values, index + 1, size - index);
        keys[index] = key;
        values[index] = value;
        size++;
    }
}
