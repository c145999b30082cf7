// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.common;

/**
 * The result of a failed connection: an error code.
 */
public final class ConnectionError {
   public final int errorCode;

   public ConnectionError(int errorCode) {
      this.errorCode = errorCode;
   }

   @Override
   public final String toString() {
      return "ConnectionError{" + errorCode + "}";
   }
}
