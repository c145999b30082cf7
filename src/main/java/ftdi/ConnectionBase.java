/*
 * Base for a connection that owns a BlockBuffer queue, created with 17, and a KeepAliveThread that
 * calls onTick on each pass. disconnect stops that thread by setting its stopped flag, clears the
 * queue and can drop the thread reference; exceptions inside are swallowed, so callers never see a
 * failure.
 */
package ftdi;

import android.util.Log;

import java.util.Objects;

public abstract class ConnectionBase {

    public final String tag = ConnectionBase.class.getSimpleName();
    public BlockBuffer queue = null;
    public KeepAliveThread thread = null;

    public ConnectionBase() {
        queue = new BlockBuffer(17);
    }

    public abstract void onTick();

    /**
     * connectionLost only adds the warning log, and only when namePrefix is non-null; the thread
     * is stopped either way. Without removeThread the stopped thread stays referenced, and a Java
     * Thread cannot be started again.
     */
    public final void disconnect(String namePrefix, boolean connectionLost, boolean removeThread) {
        Log.d(tag, "UTCT..." + namePrefix + ", " + connectionLost + ", " + removeThread);
        try {
            KeepAliveThread t = thread;
            if (t != null) {
                if (connectionLost) {
                    Objects.requireNonNull(t);
                    if (namePrefix != null) {
                        Log.w(t.owner.tag, "WARNING: Connection to " + namePrefix + " lost");
                    }

                    try {
                        t.stopped = true;
                    } catch (Exception ignored) {
                    }
                }

                KeepAliveThread t2 = thread;
                Objects.requireNonNull(t2);

                try {
                    t2.stopped = true;
                } catch (Exception ignored) {
                }

                queue.clear();
                if (removeThread) {
                    thread = null;
                }
            }
        } catch (Exception e) {
        }
    }

}
