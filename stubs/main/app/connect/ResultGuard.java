// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.connect;

/**
 * Guards the release of a pending result.
 */
public final class ResultGuard {
}
