/*
 * Supplies one shared protobuf enum verifier that accepts every int, so no value is ever rejected
 * as unknown.
 */
package codec.timing;

import com.google.protobuf.Internal;

/**
 * The enum verifier of TimingRecord's int field. The enum's values are not in the sources, so
 * every number is accepted.
 */
public final class ValueVerifier implements Internal.EnumVerifier {
    public static final ValueVerifier INSTANCE = new ValueVerifier();

    @Override
    public boolean isInRange(int number) {
        return true;
    }
}
