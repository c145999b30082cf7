// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.api;

/**
 * Receives an API call's result.
 */
public interface ResultListener {
}
