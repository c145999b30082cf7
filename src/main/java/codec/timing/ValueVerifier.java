package codec.timing;

/**
 * Accepts an enum field's number when it is a known value.
 */
public final class ValueVerifier {
    public static final ValueVerifier INSTANCE = new ValueVerifier();
}
