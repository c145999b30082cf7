package app.device;

import com.pelsavik.android.mcmlibs.controls.MCMToggleButton;

import app.math.OnOffGpsSync;
import app.math.SignalLatch;

/**
 * Runnable whose behavior is selected by kind.
 */
public final class TaskRunner implements Runnable {
    public static final TaskRunner clearFTask;
    public static final TaskRunner clearGTask;
    public static final TaskRunner disableTask;
    public static final TaskRunner enableTask;
    public static final TaskRunner reconnectTask;
    public static final TaskRunner refreshTask;
    public static final TaskRunner retryTask;
    public static final TaskRunner stopTask;
    public static final TaskRunner toggleTask;
    public final int kind;

    public TaskRunner(int kind2) {
        this.kind = kind2;
    }

    public final void run() {
        int previousRate;

        // The kind selects the action, and each shared instance below fixes one kind. Behaviour
        // follows the kind number, not the field name.
        switch (kind) {
            case 0:
                boolean actionAborted = DeviceManager.actionAborted;
                // Case 0 blocks the calling thread. GPS sync stays suppressed and the rate stays
                // at level 4 while readings run, until the latch is signalled.
                OnOffGpsSync.suppressed = true;
                previousRate = DeviceManager.getRateLevel();
                DeviceManager.setRateLevel(4);
                OnOffGpsSync.haveGpsSync = false;
                DeviceManager.startReadings(false);
                SignalLatch signalLatch = OnOffGpsSync.getInstance().waveformLatch;
                Object signalLock = signalLatch.lock;
                synchronized (signalLock) {
                    // Clearing the flag before waiting means only a signal from now on ends the
                    // wait. It is cleared again afterwards for the next waiter.
                    signalLatch.signalledFlag = false;
                    // The loop absorbs spurious wakeups. Interrupts are swallowed, so only a
                    // signal ends the wait.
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
                // Restores the rate level that was read before it was forced to 4.
                DeviceManager.setRateLevel(previousRate);
                return;
            case 1:
            case 2:
                String type = DeviceManager.activeType;
                DeviceManager.callbacks.onConnectionLost();
                return;
            case 3:
                DeviceManager.voltTabDevice.startPolling();
                return;
            case 4:
                // Cases 4 and 5 both mark the action aborted. They differ only in the flag passed
                // to onDeviceDisconnected.
                DeviceManager.actionAborted = true;
                DeviceManager.callbacks.onDeviceDisconnected(DeviceManager.activeType, true);
                return;
            case 5:
                DeviceManager.actionAborted = true;
                DeviceManager.callbacks.onDeviceDisconnected(DeviceManager.activeType, false);
                return;
            case 6:
                int detectedLevel = MCMToggleButton.defaultState;
                return;
            case 7:
                String[] strArr = OnOffGpsSync.NO_STRINGS;
                try {
                    // Cases 7 and default each wait 250 ms before clearing their thread-started
                    // flag.
                    Thread.sleep(250);
                } catch (Exception e) {
                }
                OnOffGpsSync.threadTwoStarted = false;
                return;
            default:
                String[] strArr2 = OnOffGpsSync.NO_STRINGS;
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
                OnOffGpsSync.threadOneStarted = false;
                return;
        }
    }

    static {
        TaskRunner reconnectAction = new TaskRunner(0);
        reconnectTask = reconnectAction;
        TaskRunner refreshDeviceList = new TaskRunner(1);
        refreshTask = refreshDeviceList;
        TaskRunner retryConnection = new TaskRunner(2);
        retryTask = retryConnection;
        TaskRunner stopAction = new TaskRunner(3);
        stopTask = stopAction;
        TaskRunner enableAction = new TaskRunner(4);
        enableTask = enableAction;
        TaskRunner disableAction = new TaskRunner(5);
        disableTask = disableAction;
        TaskRunner toggleAction = new TaskRunner(6);
        toggleTask = toggleAction;
        TaskRunner clearGlobal = new TaskRunner(7);
        clearGTask = clearGlobal;
        TaskRunner clearFlag = new TaskRunner(8);
        clearFTask = clearFlag;
    }
}
