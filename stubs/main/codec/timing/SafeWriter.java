// STAND-IN: protobuf-javalite keeps its list field schemas package-private; this holds only what FieldWriter needs.
package codec.timing;

/**
 * The FieldWriter variant for lite messages; no list field exists here.
 */
public final class SafeWriter extends FieldWriter {
    @Override
    public final void writeLongField(Object obj, Object value, long offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clearLongField(Object obj, long offset) {
        throw new UnsupportedOperationException();
    }
}
