package talderix.util;

/**
 * A thread that can receive continue, stop, or pause signals asynchronously.
 * Signals are interpreted by the {@link SignalRunnable}.
 *
 */
public class SignalThread extends Thread implements SignalRunnable {
  // only the lowest-numbered pending signal is kept
  private int pendingSignal = Integer.MAX_VALUE;

  public SignalThread() {
    super();
  }
  public SignalThread(SignalRunnable target) {
    super(target);
  }
  public SignalThread(SignalRunnable target, String name) {
    super(target, name);
  }
  public SignalThread(String name) {
    super(name);
  }
  public SignalThread(ThreadGroup group, SignalRunnable target) {
    super(group, target);
  }
  public SignalThread(ThreadGroup group, SignalRunnable target, String name) {
    super(group, target, name);
  }
  public SignalThread(ThreadGroup group, String name) {
    super(group, name);
  }

  /**
   * Record the signal and interrupt the thread.  If a signal is already
   * pending, the lower-numbered of the two is kept.
   * @param signal The new signal.
   */
  public void sendSignal(int signal) {
    // Keeping the minimum means a later, higher-numbered signal never replaces a pending lower
    // one; MAX_VALUE means none is pending.
    synchronized (this) {
      pendingSignal = Math.min(pendingSignal,signal);
    }
    // The interrupt wakes a sleeping or waiting thread so that it reads the signal now.
    interrupt();
  }
  /**
   * @return The current thread as a SignalThread.
   * @exception ClassCastException if the current thread is not a SignalThread.
   * */
  public static SignalThread current() throws ClassCastException {
    return (SignalThread)currentThread();
  }
  /**
   * Returns the pending signal to the current thread, if the current thread is
   * a SignalThread.
   * @see SignalRunnable
   */
  public static int signalPending() {
    try {
      SignalThread current = current();
      synchronized (current) {
        return current.pendingSignal;
      }
    } catch (ClassCastException ccEx) {
      // Threads that are not SignalThreads never carry a signal.
      return Integer.MAX_VALUE;
    }
  }
  /**
   * Clear this thread's signal, if it is current.
   */
  public static void clearSignal() {
    SignalThread current;
    try {
      current = current();
    } catch (ClassCastException ccEx) {
      // Not a SignalThread, so there is nothing to clear.
      return;
    }
    synchronized (current) {
      current.pendingSignal = Integer.MAX_VALUE;
    }
  }
  
  /**
   * A typical pause handler with some jitter in the sleep interval.  Sleeps
   * for between one and two minutes at a time while the pause signal (4) is
   * pending, then clears a pending continue signal (3).  It is static so that
   * it can be called from anywhere, and not just classes that extend
   * SignalThread.
   */
  public static void pauseHandler() {
    // The interrupt from sendSignal ends a sleep early, so a new signal is seen at once. Example:
    // Math.random() = 0.5 gives round(60000 * 1.5) = 90000 ms.
    while (signalPending() == 4) {
      try {
        Thread.sleep(Math.round(60000 * (Math.random() + 1)));
      } catch (InterruptedException intEx) {
        // this is how we break out of the loop
      }
    }
    // Only a continue signal is consumed here; any other pending signal is left for the caller.
    if (signalPending() == 3)
      clearSignal();
  }
}
