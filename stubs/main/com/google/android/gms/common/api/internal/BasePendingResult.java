// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package com.google.android.gms.common.api.internal;

import app.connect.ResultGuard;

import com.google.android.gms.common.api.Status;

/**
 * A result that arrives later. forceFailureUnlessReady fails it with the given status unless it is
 * already ready.
 */
public abstract class BasePendingResult {
   public static ResultGuard resultGuard = new ResultGuard();

   public abstract void forceFailureUnlessReady(Status status);
}
