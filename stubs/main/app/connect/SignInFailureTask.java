// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.connect;

import app.common.ConnectionError;

/**
 * Mode 0 hands a sign-in failure to SignInCallbacks on the manager's handler.
 */
public final class SignInFailureTask implements Runnable {
   public final Object owner;
   public final Object value;
   public final int mode;

   public SignInFailureTask(Object owner, Object value, int mode) {
      this.owner = owner;
      this.value = value;
      this.mode = mode;
   }

   @Override
   public final void run() {
      if (mode == 0)
         ((SignInCallbacks) owner).handleSignInFailure((ConnectionError) value);
   }
}
