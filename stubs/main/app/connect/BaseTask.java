// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.connect;

/**
 * Base of the API call tasks.
 */
public abstract class BaseTask {
}
