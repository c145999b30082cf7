package app.survey;

import android.util.Log;
import android.view.View;

import com.pelsavik.android.tss.TSSActivity;

import app.device.DeviceManager;

public final class ReadingTask implements Runnable {

    public final int kind;
    public final TSSActivity activity;

    public ReadingTask(TSSActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {// Reading refresh -> show in UI.
                // Every reading refresh resets the poll count.
                this.activity.pollCount = 0;
                if (this.activity.autoSelectNearest && this.activity.hasWindowFocus) {
                    TSSActivity tssActivity = this.activity;
                    if (DeviceManager.isVoltTabReady()) {
                        // These are floors only. For example, refreshInterval 10 gives 30 (20 when
                        // not ready), while 45 stays 45. They apply only with auto-select and
                        // window focus.
                        tssActivity.readingTimeout = Math.max(tssActivity.refreshInterval, 30);
                    } else {
                        tssActivity.readingTimeout = Math.max(tssActivity.refreshInterval, 20);
                    }
                }
                // Update the status icons while the status icon is not visible.
                if (this.activity.btImage.getVisibility() != View.VISIBLE) {
                    this.activity.updateStatusIcons(DeviceManager.activeType);
                }
                // Errors from showReading are logged at debug level and not rethrown.
                try {
                    // This is where the reading gets processed - see showReading()
                    TSSActivity.showReading(this.activity);
                } catch (Exception exception) {
                    Log.d(TSSActivity.logTag, "onNewReading error: " + exception.getMessage());
                }
            } break;
            default: {// Clear the location flag and show the GPS image.
                this.activity.hasLocation = false;
                this.activity.gpsImage.setVisibility(View.VISIBLE);
            } break;
        }
    }
}
