package talderix.util;

/**
 * A Runnable that is run by a {@link SignalThread} and reads its signals through
 * SignalThread.signalPending(): 1 and 2 ask it to end, 3 to continue and 4 to pause, which
 * SignalThread.pauseHandler() serves.
 *
 */
public interface SignalRunnable extends Runnable {
}
