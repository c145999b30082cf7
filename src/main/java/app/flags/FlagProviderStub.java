/*
 * Base for the service-side implementation, plus the factory that turns a binder into a
 * FlagProvider.
 */
package app.flags;

import android.os.IBinder;
import android.os.IInterface;

/**
 * FlagProviderStub is the binder-side base of FlagProvider; asInterface turns a binder into a FlagProvider.
 */
public abstract class FlagProviderStub extends app.ipc.RemoteStub implements FlagProvider {
    public FlagProviderStub() {
        super("com.google.android.gms.flags.IFlagProvider", 0);
    }

    public static FlagProvider asInterface(final IBinder service) {
        if (service == null) {
            return null;
        }
        // A binder from the same process answers with its local object, which is returned as is;
        // any other binder gets a FlagProviderProxy that forwards calls.
        final IInterface queryLocalInterface = service.queryLocalInterface("com.google.android.gms.flags.IFlagProvider");
        if (queryLocalInterface instanceof FlagProvider) {
            return (FlagProvider) queryLocalInterface;
        }
        return new FlagProviderProxy(service);
    }
}
