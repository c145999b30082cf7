package app.device;

import androidx.lifecycle.ViewModel;

import app.math.OnOffGpsSync;

public abstract class BaseScreen extends ViewModel {
    public int pendingMode;
    public boolean active;
    public int state = 2;
    public String title;

    public BaseScreen() {
        active = false;
    }

    // GPS sync is suppressed only while active at rate level 0.
    public final void setActive(boolean active) {
        this.active = active;
        // The rate level is read at call time. A later rate change leaves suppressed as it is
        // until setActive runs again.
        OnOffGpsSync.suppressed = active && DeviceManager.getRateLevel() == 0;
    }
}
