/*
 * Nine shared runnables, one per kind, created once in the static block. Each run reads or writes
 * static state on DeviceManager and OnOffGpsSync. The kinds cover a blocking waveform capture,
 * connection-lost and connection-result callbacks, starting VoltTab polling, a no-op, and delayed
 * clearing of the two OnOffGpsSync thread-started flags.
 */
package app.device;

import app.math.OnOffGpsSync;
import app.math.SignalLatch;

/**
 * Runnable whose behavior is selected by kind.
 */
public final class TaskRunner implements Runnable {
    public static final TaskRunner clearThreadOneTask;
    public static final TaskRunner clearThreadTwoTask;
    public static final TaskRunner connectFailedTask;
    public static final TaskRunner connectedTask;
    public static final TaskRunner waveformCaptureTask;
    public static final TaskRunner readingsStartedTask;
    public static final TaskRunner readingsFailedTask;
    public static final TaskRunner pollTask;
    public static final TaskRunner toggleTask;
    public final int kind;

    public TaskRunner(int kind) {
        this.kind = kind;
    }

    public final void run() {
        int previousRate;

        switch (kind) {
            case 0:
                // The waveform capture suppresses GPS sync, raises the rate level to 4 and starts
                // readings. It then blocks until the waveform latch is signalled, and finally
                // stops readings and restores the suppression flag and the previous rate level.
                // Because it waits with no timeout, it must not run on the UI thread.
                OnOffGpsSync.suppressed = true;
                previousRate = DeviceManager.getRateLevel();
                DeviceManager.setRateLevel(4);
                OnOffGpsSync.haveGpsSync = false;
                DeviceManager.startReadings(false);
                SignalLatch signalLatch = OnOffGpsSync.getInstance().waveformLatch;
                Object signalLock = signalLatch.lock;
                synchronized (signalLock) {
                    // The flag is cleared before waiting, so a signal left over from an earlier
                    // capture does not end this wait, and it is cleared again afterwards. The loop
                    // re-checks the flag, so spurious wakeups and interrupts keep it waiting.
                    signalLatch.signalledFlag = false;
                    while (!signalLatch.signalledFlag) {
                        try {
                            signalLatch.lock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    signalLatch.signalledFlag = false;
                }
                DeviceManager.stopReadings();
                OnOffGpsSync.suppressed = false;
                DeviceManager.setRateLevel(previousRate);
                return;
            case 1:
            // Kinds 1 and 2 behave the same.
            case 2:
                DeviceManager.callbacks.onConnectionLost();
                return;
            case 3:
                DeviceManager.voltTabDevice.startPolling();
                return;
            case 4:
                // Cases 4 and 5 both mark the action aborted. They differ only in the flag passed
                // to onConnectionResult.
                DeviceManager.actionAborted = true;
                DeviceManager.callbacks.onConnectionResult(DeviceManager.activeType, true);
                return;
            case 5:
                DeviceManager.actionAborted = true;
                DeviceManager.callbacks.onConnectionResult(DeviceManager.activeType, false);
                return;
            case 6:
                return;
            case 7:
                try {
                    // Kinds 7 and 8 wait 250 ms, then clear the thread-two or the thread-one
                    // started flag.
                    Thread.sleep(250);
                } catch (Exception e) {
                }
                OnOffGpsSync.threadTwoStarted = false;
                return;
            default:
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
                OnOffGpsSync.threadOneStarted = false;
                return;
        }
    }

    static {
        // Each constant's kind selects its case in run. For example, connectedTask is kind 4 and
        // reports success, while connectFailedTask is kind 5 and reports failure.
        waveformCaptureTask = new TaskRunner(0);
        readingsStartedTask = new TaskRunner(1);
        readingsFailedTask = new TaskRunner(2);
        pollTask = new TaskRunner(3);
        connectedTask = new TaskRunner(4);
        connectFailedTask = new TaskRunner(5);
        toggleTask = new TaskRunner(6);
        clearThreadTwoTask = new TaskRunner(7);
        clearThreadOneTask = new TaskRunner(8);
    }
}
