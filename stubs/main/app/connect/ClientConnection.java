// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.connect;

import app.common.ConnectionError;
import app.signin.SignInClient;

/**
 * The per-client connection state a ConnectionManager keeps.
 */
public abstract class ClientConnection {
   public ConnectionManager manager;
   public SignInClient client;

   public abstract void handleConnectionFailure(ConnectionError connectionResult, Exception exception);
}
