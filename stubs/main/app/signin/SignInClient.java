// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.signin;

/**
 * A connected client that can be disconnected with a reason.
 */
public interface SignInClient {
   void disconnect(String reason);
}
