package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for Binder stubs. The variant index chooses which handler receives incoming call
 * transactions.
 */
public abstract class RemoteStub extends Binder implements IInterface {

    public final int version;

    /**
     * Constructs a new RemoteStub object with the given Binder interface descriptor.
     * @param descriptor Interface descriptor
     * @param apiVer Variant index selecting which handler serves incoming transactions
     */
    public RemoteStub(String descriptor, int apiVer) {
        super();
        version = apiVer;
        // Registers this object under the descriptor. getInterfaceDescriptor then returns the same
        // descriptor that enforceInterface checks incoming tokens against.
        attachInterface(this, descriptor);
    }

    /**
     * Handles a transaction when the variant index is 0.
     * @param code The action to take.
     * @param data Parcel containing the message sent with the transaction.
     * @param reply Parcel where an outgoing reply can be placed.
     * @return <code>true</code> if the call was handled successfully.
     */
    public abstract boolean handleTransaction(int code, Parcel data, Parcel reply);

    /**
     * Handles a transaction for all other variant indices; to be overridden
     * as needed in implementing classes.
     * @param code The action to take.
     * @param data Parcel containing the message sent with the transaction.
     * @param reply Parcel where an outgoing reply can be placed.
     * @return <code>true</code> if the call was handled successfully.
     */
    public boolean handleDefaultTransaction(int code, Parcel data, Parcel reply) {
        // Returning false reports the code as unhandled to the Binder caller.
        return false;
    }

    /**
     * Cast this Binder object into an {@link IBinder} interface.
     * @return The IBinder interface of this class.
     */
    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Dispatches a received transaction to the handler for this variant.
     * Codes above {@link IBinder#LAST_CALL_TRANSACTION} are first offered to
     * {@link Binder}; all others must carry this interface's token.
     */
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (version) {
            case 0: {
                // Codes above LAST_CALL_TRANSACTION are offered to Binder first. If Binder
                // declines, the code falls through to the handler without a token check.
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    // enforceInterface throws SecurityException when the token does not match.
                    // Otherwise it consumes the token, so the handler reads its arguments from
                    // just after it.
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return this.handleTransaction(code, data, reply);
            }
            case 1: {
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // Only variant 0 reaches handleTransaction. Variant 1 and every other value go to
                // handleDefaultTransaction.
                return this.handleDefaultTransaction(code, data, reply);
            }
            default: {
                if (code > IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(code, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return this.handleDefaultTransaction(code, data, reply);
            }
        }
    }
}
