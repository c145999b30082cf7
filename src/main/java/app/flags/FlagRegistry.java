/*
 * Holds one public, growable list that any code may add objects to.
 */
package app.flags;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The collection registered objects add themselves to.
 */
public final class FlagRegistry {
    public final Collection<Object> objects = new ArrayList<Object>();
}
