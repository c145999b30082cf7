// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.signin;

import app.common.ConnectionError;

/**
 * Told when a sign-in fails.
 */
public interface SignInListener {
   void onConnectionFailed(ConnectionError connectionResult);
}
