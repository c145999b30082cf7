// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.signin;

/**
 * The account access a sign-in grants.
 */
public interface SignInConnection {
}
