// STAND-IN: Play services is not on the class path; this holds only what app/connect calls.
package app.common;

/**
 * A named API feature with its version.
 */
public final class Feature {
   public final String name;
   public final long version;

   public Feature(String name, long version) {
      this.name = name;
      this.version = version;
   }
}
