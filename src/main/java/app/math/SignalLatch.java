/*
 * A one-shot signal: signal sets signalledFlag while holding lock and wakes every thread waiting
 * on lock. Every kind takes the same path in the constructor and in signal. A waiter should check
 * the flag under the same lock, because a notify sent before the wait is otherwise missed.
 */
package app.math;

public final class SignalLatch
{
    public final Object lock;
    public final int kind;
    /**
     * Nothing here resets it, so once set it stays true.
     */
    public boolean signalledFlag;

    public SignalLatch(int i)
    {
        kind = i;
        switch (kind)
        {
        default:
            lock = new Object();
            break;

        case 1:
            lock = new Object();
            break;
        }
        signalledFlag = false;
    }

    public final void signal() {
        switch (kind) {
		case 0:
            synchronized(lock)
            {
                signalledFlag = true;
                lock.notifyAll();
            }
            break;
		default:
            synchronized(lock)
            {
                signalledFlag = true;
                lock.notifyAll();
            }
        }
    }
}
