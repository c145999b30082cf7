/*
 * Runs one of three deferred actions chosen by action, each using value. It either tears down the
 * VoltTab link and reports a disconnect, starts an ActionProgressTask on the callbacks' activity,
 * or drops a cached calibration and reloads it in the background.
 */
package app.device;

import app.calibration.CalibrationDao;

public final class DelayedTask implements Runnable {
    public final int action;
    public final String value;

    public DelayedTask(String value, int action) {
        this.action = action;
        this.value = value;
    }

    public final void run() {
        switch (action) {
            case 0:
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
                if (DeviceManager.voltTabDevice != null) {
                    // The counter is reset before the link is terminated. Both objects are
                    // null-checked, so either one may be absent.
                    DeviceManager.voltTabDevice.counter.set(0);
                }
                if (DeviceManager.voltTabLink != null) {
                    DeviceManager.voltTabLink.terminateConnection();
                }
                DeviceManager.onDisconnected(value);
                return;
            case 1:
                new ActionProgressTask(DeviceManager.callbacks.getActivity(), value).execute(new Void[0]);
                return;
            default:
                // The cache entry is removed first, so the background load cannot reuse the old
                // entry.
                CalibrationDao.cache.remove(value);
                CalibrationDao.runInBackground(value, true);
                return;
        }
    }
}
