/*
 * Runnable that writes one battery level, fixed at construction, to the activity's battery text
 * and icon when run.
 */
package status;

import com.mcmiller.sitesurvey.R;
import com.pelsavik.android.tss.TSSActivity;

/** Shows the meter's battery level (percent) in the main screen's battery icon and text. */
public final class BatteryUpdater implements Runnable {

	public final TSSActivity activity;
	public final int level;
	public final int kind;

	public BatteryUpdater(TSSActivity activity, int level, int kind) {
		this.activity = activity;
		this.level = level;
		this.kind = kind;
	}

	@Override
	public final void run() {
		activity.batteryText.setText(level + "%");
		// Above 50 gives the full icon, 21 to 50 the half icon and 20 or less the low icon, so 82
		// shows full and 20 shows low.
		activity.batteryImage.setImageResource(level > 50 ? R.drawable.battery_full
				: level > 20 ? R.drawable.battery_half : R.drawable.battery_low);
	}
}
