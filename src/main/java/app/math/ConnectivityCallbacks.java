/*
 * Keeps runnables waiting for a connectivity change. addCallback ignores null and duplicates,
 * queues the runnable in pendingConnected and registers one ConnectivityReceiver on first use. The
 * receiver clears registered once both queues are empty.
 */
package app.math;

import android.content.IntentFilter;

import com.pelsavik.android.mcmlibs.general.MyApplication;

import java.util.ArrayList;

public abstract class ConnectivityCallbacks
{

    public static void addCallback(Runnable runnable)
    {
        if (runnable == null) {
            return;
        }
        if (!pendingConnected.contains(runnable)) {
            pendingConnected.add(runnable);
        }
        // The registered flag keeps a second receiver from being registered while one is still
        // listening.
        if (!registered) {
            MyApplication.getAppContext().registerReceiver(new ConnectivityReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            registered = true;
        }
    }
    public static final ArrayList pendingConnected = new ArrayList();
    public static final ArrayList pendingDisconnected = new ArrayList();
    public static boolean registered = false;

}
