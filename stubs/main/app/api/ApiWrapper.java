// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.api;

/**
 * An API a client connects to.
 */
public final class ApiWrapper {
}
