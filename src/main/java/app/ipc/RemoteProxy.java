package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder proxies: writes the interface token into request
 * Parcels and transacts them with the remote Binder.
 */
public abstract class RemoteProxy implements IInterface {

    // Remote Binder reference
    public final IBinder remote;
    // Interface descriptor written as the interface token
    public final String descriptor;
    // Variant index passed by the subclass
    public final int version;

    /**
     * Constructor with specific version.
     * @param remote Remote Binder to transact with
     * @param descriptor Interface descriptor
     * @param version Variant index
     */
    public RemoteProxy(IBinder remote, String descriptor, int version) {
        this.version = version;
        this.remote = remote;
        this.descriptor = descriptor;
    }

    /**
     * Obtain a Parcel and write its interface token.
     * @return A new Parcel with an interface token.
     */
    public final Parcel newParcel() {
        // The caller owns the returned Parcel. Passing it to one of the transact methods recycles
        // it; otherwise the caller must recycle it.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Obtain a request Parcel and write its interface token.
     * @return A new Parcel with an interface token.
     */
    public final Parcel newRequestParcel() {
        // Every variant writes the same interface token, so the variant index has no effect on the
        // Parcel produced here.
        switch (version) {
            case 1: {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                return data;
            }
            default: {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                return data;
            }
        }
    }

    /**
     * Get the Binder associated with this IInterface
     * @return The underlying Binder object
     */
    @Override
    public final IBinder asBinder() {
        // Every variant returns the same remote Binder, whatever the variant index.
        switch (version) {
            case 0: {
                return remote;
            }
            case 1: {
                return remote;
            }
            case 2: {
                return remote;
            }
            default: {
                return remote;
            }
        }
    }

    /**
     * Transact an RPC call with an associated request message in a Parcel and
     * check the reply for an exception. Both Parcels are recycled.
     * @param code Transaction code
     * @param data Request Parcel
     * @throws RemoteException
     */
    public final void transactVoid(int code, Parcel data) throws RemoteException {
        // The reply is read only for a remote exception. Both Parcels are recycled in finally,
        // even when transact or readException throws.
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes this a two-way call that blocks until the remote side replies.
            remote.transact(code, data, reply, 0);
            // readException rethrows an exception the remote side wrote into the reply, so it must
            // run before any result is read.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Transact an RPC call with an associated request message in a Parcel and
     * receive an associated reply in another Parcel.
     * @param code Transaction code
     * @param data Request Parcel, recycled by this call
     * @return The reply Parcel
     * @throws RemoteException
     */
    public final Parcel transactWithReply(int code, Parcel data) throws RemoteException {
        // On success the caller owns the returned reply and must recycle it. The request Parcel is
        // recycled in every case.
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException ex) {
            reply.recycle();
            throw ex;
        } finally {
            data.recycle();
        }
    }

    /**
     * Transact an RPC call with an associated request message in a Parcel and
     * receive an associated reply in another Parcel.
     * @param code Transaction code
     * @param data Request Parcel, recycled by this call
     * @return The reply Parcel
     * @throws RemoteException
     */
    public final Parcel transactForReply(int code, Parcel data) throws RemoteException {
        // This behaves the same as transactWithReply: the caller must recycle the returned reply.
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException ex) {
            reply.recycle();
            throw ex;
        } finally {
            data.recycle();
        }
    }
}
