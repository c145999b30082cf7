package app.connect;

import android.os.Bundle;

/**
 * Callbacks for connection state changes.
 */
public interface ConnectionCallbacks {

   /**
    * Called when connected.
    */
   void onConnected(Bundle connectionHint);

   /**
    * Called when the connection is suspended, with the cause.
    */
   void onConnectionSuspended(int cause);
}
