// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.ipc;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to a given looper.
 */
public class MessageHandler extends Handler {
   public MessageHandler(Looper looper) {
      super(looper);
   }
}
