/*
 * Immutable width and height pair with value equality, a hash mixing both fields, and "WxH" text
 * such as "640x480".
 */
package geometry;

/**
 * Holds the width and height of an object.
 */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (obj instanceof Size) {
            Size other = (Size) obj;
            return this.width == other.width && this.height == other.height;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        // The hash swaps width's 16-bit halves before XOR with height, so 1x2 and 2x1 hash
        // differently: 65536 ^ 2 = 65538 versus 131072 ^ 1 = 131073.
        return height ^ (width >>> 16 | width << 16);
    }

    public final String toString() {
        return width + "x" + height;
    }
}
