// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.api;

/**
 * The result an API call delivers.
 */
public interface TaskResult {
}
