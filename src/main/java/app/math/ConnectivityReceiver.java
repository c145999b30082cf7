/*
 * On each connectivity broadcast, runs and removes the callbacks queued for the current state, as
 * reported by PrefStore.isNetworkConnected. It then unregisters itself when both queues are empty.
 */
package app.math;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public final class ConnectivityReceiver extends BroadcastReceiver
{

    public ConnectivityReceiver()
    {
    }

    public final void onReceive(Context context, Intent intent)
    {
        try
        {
            // Each callback is dropped from its queue once it has run
            if (app.prefs.PrefStore.isNetworkConnected())
            {
                // The loop walks a copy, so removing from the live list is safe. Callbacks added
                // while it runs wait for the next broadcast. If a callback throws, the loop stops,
                // and that callback and the later ones stay queued.
                for (Runnable runnable : new ArrayList<Runnable>(ConnectivityCallbacks.pendingConnected))
                {
                    runnable.run();
                    ConnectivityCallbacks.pendingConnected.remove(runnable);
                }
            } else
            {
                for (Runnable runnable : new ArrayList<Runnable>(ConnectivityCallbacks.pendingDisconnected))
                {
                    runnable.run();
                    ConnectivityCallbacks.pendingDisconnected.remove(runnable);
                }
            }
        }
        catch (Exception exception) { }
        try
        {
            // Stop listening once nothing is waiting any more
            int size = ConnectivityCallbacks.pendingConnected.size();
            if (ConnectivityCallbacks.pendingDisconnected.size() + size == 0)
            {
                // Clearing registered lets the next addCallback register a fresh receiver.
                context.unregisterReceiver(this);
                ConnectivityCallbacks.registered = false;
            }
        }
        catch (Exception exception) { }
    }
}
