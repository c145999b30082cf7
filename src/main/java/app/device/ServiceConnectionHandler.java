/*
 * Receives bind callbacks for a service: on connect it casts the binder to ServiceBinder, which
 * throws for any other binder type, and requires it and host to be non-null; disconnect does
 * nothing.
 */
package app.device;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Objects;

public final class ServiceConnectionHandler implements ServiceConnection {

    public final LicensedActivity host;

    public ServiceConnectionHandler(LicensedActivity host) {
        this.host = host;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binderService = (ServiceBinder) service;
        Objects.requireNonNull(binderService);
        Objects.requireNonNull(host);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
