package app.flags;

/**
 * SharedRegistry holds the registry that registered objects add themselves to.
 */
public final class SharedRegistry {
    public static SharedRegistry instance;

    public final FlagRegistry registry = new FlagRegistry();

    static {
        final SharedRegistry created = new SharedRegistry();
        // Publishing under the class lock pairs with the locked read in RegisteredObject.
        synchronized (SharedRegistry.class) {
            SharedRegistry.instance = created;
        }
    }
}
