// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package com.google.android.gms.common.api;

/**
 * A result status; RESULT_TIMEOUT is the timeout status (code 15).
 */
public final class Status {
   public static final Status RESULT_TIMEOUT = new Status(15);

   public final int statusCode;

   public Status(int statusCode) {
      this.statusCode = statusCode;
   }
}
