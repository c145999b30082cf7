/*
 * Hands an IBinder to RemoteProxy with the IObjectWrapper interface descriptor and the value 1.
 */
package app.binder;

import android.os.IBinder;

import app.ipc.RemoteProxy;

public final class ObjectWrapperStub extends RemoteProxy implements ObjectWrapper {
    public ObjectWrapperStub(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper", 1);
    }
}
