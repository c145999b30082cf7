/*
 * Converts a one-based attribute type number into a zero-based category.
 */
package attr;

/**
 * A StyleAttribute's type (1 int ... 8 reference) as a 0-based category.
 */
public final class AttrType {
    public static int category(int type) {
        return type - 1;
    }
}
