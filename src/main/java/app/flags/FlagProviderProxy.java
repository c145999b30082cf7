package app.flags;

import android.os.IBinder;
import android.os.IInterface;

/**
 * FlagProviderProxy is the proxy class for the IFlagProvider service.
 */
public final class FlagProviderProxy implements FlagProvider, IInterface {
    /**
     * The binder this proxy wraps; asBinder returns this same object.
     */
    public final IBinder binder;

    public FlagProviderProxy(final IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
