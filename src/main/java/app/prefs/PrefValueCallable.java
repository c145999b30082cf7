/*
 * Reads one typed value from SharedPreferences when called, so the read can be deferred or run on
 * another thread.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

public final class PrefValueCallable implements Callable {
   public final int type;
   public final SharedPreferences preferences;
   public final String key;
   public final Object defaultValue;

   public PrefValueCallable(SharedPreferences preferences, String key, Object defaultValue, int type) {
      this.type = type;
      this.preferences = preferences;
      this.key = key;
      this.defaultValue = defaultValue;
   }

   @Override
   public final Object call() {
      // Type 0 reads a boolean, 1 an int, 2 a long, and any other type a String. defaultValue must
      // match the type: a wrong type throws ClassCastException, and a null default for types 0 to
      // 2 throws NullPointerException on unboxing.
      switch(this.type) {
         case 0:
            return this.preferences.getBoolean(this.key, (Boolean)this.defaultValue);
         case 1:
            return this.preferences.getInt(this.key, (Integer)this.defaultValue);
         case 2:
            return this.preferences.getLong(this.key, (Long)this.defaultValue);
         default:
            return this.preferences.getString(this.key, (String)this.defaultValue);
      }
   }
}
