// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.api;

/**
 * A queued API call.
 */
public interface PendingTask {
   void execute();
}
