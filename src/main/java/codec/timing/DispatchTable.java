package codec.timing;

/**
 * Maps dynamicMethod's argument (1-based: new instance, new builder, schema, default instance,
 * parser, get/set memoized initialization) to the case numbers of dynamicMethod's switch.
 */
public final class DispatchTable {
    public static final int NEW_BUILDER = 2;
    public static final int[] methodOrdinals = {1, 2, 3, 4, 5, 6, 7};
}
