/*
 * Holds int keys and their values in parallel arrays, with size counting the used slots.
 */
package collection;

/**
 * An int-keyed map kept in two parallel arrays (SparseArrayCompat's fields).
 */
public final class IntKeyMap {
    public int[] keys = new int[10];
    public Object[] values = new Object[10];
    public int size = 0;
}
