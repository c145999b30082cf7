package app.binder;

import android.os.IInterface;

/**
 * The object-wrapper interface (IObjectWrapper) handed to a flag provider's init.
 */
public interface ObjectWrapper extends IInterface {
}
