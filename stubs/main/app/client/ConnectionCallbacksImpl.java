// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.client;

/**
 * A client's connection callbacks, used as part of a ClientKey.
 */
public final class ConnectionCallbacksImpl {
}
