// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.connect;

/**
 * A feature check identified by a number.
 */
public abstract class BaseFeature {
   public final int featureId;

   public BaseFeature(int featureId) {
      this.featureId = featureId;
   }
}
