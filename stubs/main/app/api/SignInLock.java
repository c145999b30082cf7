// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.api;

/**
 * The client a sign-in belongs to.
 */
public interface SignInLock {
}
