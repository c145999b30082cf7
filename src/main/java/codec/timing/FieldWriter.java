/*
 * Abstract strategy for storing or clearing a long field at a raw offset in an object, exposed
 * through two shared instances.
 */
package codec.timing;

public abstract class FieldWriter {

    public abstract void writeLongField(Object obj, Object value, long offset);

    public abstract void clearLongField(Object obj, long offset);

    public static final FieldWriter unsafeWriter = new UnsafeWriter();
    
    public static final FieldWriter safeWriter = new SafeWriter();
}
