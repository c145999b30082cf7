/*
 * Client side of the flag provider binder interface: each method builds a request parcel with
 * request, appends its arguments and sends it through call under its own transaction code, from 1
 * for init up to 5 for string flags. call recycles the request parcel itself and hands back the
 * reply, which each method reads once and then recycles.
 */
package app.flags;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * FlagProviderProxy is the proxy class for the IFlagProvider service.
 */
public final class FlagProviderProxy implements FlagProvider, IInterface {
    public final IBinder binder;

    public FlagProviderProxy(final IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    /**
     * Sends data under code and returns the reply; the caller recycles it.
     */
    public final Parcel call(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes the transaction synchronous, so the reply is filled when transact
            // returns; readException rethrows an exception the remote side wrote into the reply.
            binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            // The reply is recycled here because the caller never receives it on this path.
            reply.recycle();
            throw new RuntimeException(e);
        } finally {
            data.recycle();
        }
        return reply;
    }

    public final Parcel request(String key) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.flags.IFlagProvider");
        // init passes null, so its request carries only the interface token before the callback
        // binder.
        if (key != null)
            data.writeString(key);
        return data;
    }

    @Override
    public final void init(app.binder.ObjectWrapper callback) {
        Parcel data = request(null);
        data.writeStrongBinder(callback == null ? null : callback.asBinder());
        call(1, data).recycle();
    }

    @Override
    public final boolean getBooleanFlagValue(String key, boolean defaultValue, int spaceId) {
        Parcel data = request(key);
        // The boolean travels as an int, 1 or 0, and the reply's int is read back as true for any
        // nonzero value.
        data.writeInt(defaultValue ? 1 : 0);
        data.writeInt(spaceId);
        Parcel reply = call(2, data);
        boolean value = reply.readInt() != 0;
        reply.recycle();
        return value;
    }

    @Override
    public final int getIntFlagValue(String key, int defaultValue, int spaceId) {
        Parcel data = request(key);
        data.writeInt(defaultValue);
        data.writeInt(spaceId);
        Parcel reply = call(3, data);
        int value = reply.readInt();
        reply.recycle();
        return value;
    }

    @Override
    public final long getLongFlagValue(String key, long defaultValue, int spaceId) {
        Parcel data = request(key);
        data.writeLong(defaultValue);
        data.writeInt(spaceId);
        Parcel reply = call(4, data);
        long value = reply.readLong();
        reply.recycle();
        return value;
    }

    @Override
    public final String getStringFlagValue(String key, String defaultValue, int spaceId) {
        Parcel data = request(key);
        data.writeString(defaultValue);
        data.writeInt(spaceId);
        Parcel reply = call(5, data);
        String value = reply.readString();
        reply.recycle();
        return value;
    }
}
