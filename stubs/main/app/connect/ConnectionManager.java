// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.connect;

import android.os.Handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a ClientConnection per ClientKey and the handler their work runs on.
 */
public final class ConnectionManager {
   public final Handler handler;
   public final Map connections = new ConcurrentHashMap();

   public ConnectionManager(Handler handler) {
      this.handler = handler;
   }
}
