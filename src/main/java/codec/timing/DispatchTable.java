/*
 * Fills, once at class load, a lookup from protobuf MethodToInvoke ordinals to small case numbers
 * 1 to 7 that a switch can branch on.
 */
package codec.timing;

import com.google.protobuf.GeneratedMessageLite.MethodToInvoke;

/**
 * The switch map of TimingRecord.dynamicMethod: maps each MethodToInvoke's ordinal to its case
 * number (new instance, new builder, message info, default instance, parser, get/set memoized
 * initialization).
 */
public final class DispatchTable {
    /**
     * Sized to every enum constant, so any constant not assigned below keeps 0 and matches no
     * case.
     */
    public static final int[] methodOrdinals = new int[MethodToInvoke.values().length];

    static {
        methodOrdinals[MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
        methodOrdinals[MethodToInvoke.NEW_BUILDER.ordinal()] = 2;
        methodOrdinals[MethodToInvoke.BUILD_MESSAGE_INFO.ordinal()] = 3;
        methodOrdinals[MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 4;
        methodOrdinals[MethodToInvoke.GET_PARSER.ordinal()] = 5;
        methodOrdinals[MethodToInvoke.GET_MEMOIZED_IS_INITIALIZED.ordinal()] = 6;
        methodOrdinals[MethodToInvoke.SET_MEMOIZED_IS_INITIALIZED.ordinal()] = 7;
    }
}
