/*
 * Holds the shared map that passes view models between activities, with weak references and a
 * counter for new keys.
 */
package app.registry;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Hands a view model to another activity: the caller stores it under a fresh key "K<n>" and puts
 * the key in the intent; the started activity takes it out again.
 */
public final class ViewModelRegistry {
	public static ViewModelRegistry instance;

	public final HashMap<String, WeakReference<Object>> entries = new HashMap<>();
	public int keyCounter = 0;
}
