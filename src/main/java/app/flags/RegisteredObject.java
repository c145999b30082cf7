package app.flags;

import java.util.Collection;

/**
 * Base for objects that add themselves to the shared registry when constructed.
 */
public abstract class RegisteredObject {
    public final Object flag;

    public RegisteredObject() {
        this.flag = Boolean.TRUE;
        SharedRegistry instance;
        // The singleton is read under the class lock, the same lock the static initializer
        // publishes it under.
        synchronized (SharedRegistry.class) {
            instance = SharedRegistry.instance;
        }
        ((Collection) instance.registry.objects).add(this);
    }
}
