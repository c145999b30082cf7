/*
 * Opens the private SharedPreferences file named google_sdk_flags each time it is called.
 */
package app.prefs;

import android.content.Context;

import java.util.concurrent.Callable;

public final class SdkFlagsCallable implements Callable {

	public final Context context;

	public SdkFlagsCallable(Context context) {
		this.context = context;
	}

	@Override
	public final Object call() {
		return this.context.getSharedPreferences("google_sdk_flags", 0);
	}
}
