package app.connect;

import java.util.Set;

import app.api.SignInLock;
import app.common.ConnectionError;
import app.signin.SignInClient;
import app.signin.SignInConnection;
import app.signin.SignInListener;
import app.util.AppUtils;

/**
 * A {@link SignInListener} that reports sign-in failures of a client to its {@link ConnectionManager}.
 */
public final class SignInCallbacks implements SignInListener {
   public final SignInLock lock;
   public final ClientKey key;

   public SignInConnection connectionResult = null;

   public Set pendingScopes = null;

   public boolean connecting = false;

   public final ConnectionManager manager;

   /**
    * @param manager {@link ConnectionManager} that owns the client.
    * @param lock {@link SignInLock} of the client.
    * @param key {@link ClientKey} identifying the client.
    */
   public SignInCallbacks(ConnectionManager manager, SignInLock lock, ClientKey key) {
      this.manager = manager;
      this.lock = lock;
      this.key = key;
   }

   /**
    * The failure is only queued on the manager's handler, never handled on the calling thread.
    */
   @Override
   public final void onConnectionFailed(ConnectionError connectionResult) {
      // Handle the failure on the manager's handler.
      manager.handler.post(new SignInFailureTask(this, connectionResult, 0));
   }

   /**
    * Reports a sign-in failure to the {@link ClientConnection} registered for {@link #key}, if any.
    * @param connectionResult the reason of the sign-in failure
    */
   public final void handleSignInFailure(final ConnectionError connectionResult) {
      // If no updater is registered for this key, the failure is dropped without any report.
      final ClientConnection chartUpdater = (ClientConnection) manager.connections.get(key);
      if (chartUpdater != null) {
         // The rest must run on the manager's handler thread.
         AppUtils.checkHandlerThread(chartUpdater.manager.handler);
         SignInClient client = chartUpdater.client;
         // The client is disconnected before the failure is reported; String.valueOf prints "null"
         // for a null result.
         client.disconnect("onSignInFailed for " + client.getClass().getName() + " with " + String.valueOf(connectionResult));
         chartUpdater.handleConnectionFailure(connectionResult, null);
      }
   }
}
