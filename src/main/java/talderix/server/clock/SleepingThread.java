package talderix.server.clock;

// An instance of this class represents a sleeping thread and the time
// at which it should be woken up (measured in game time).
public class SleepingThread implements Comparable {

    /* ---------------- Public members ---------------- */

    // The thread
    public Thread thread;

    // The game time at which this thread should be woken up
    public double wakeupTime;

    /* ---------------- Public constructors ---------------- */

    public SleepingThread(Thread thread, double wakeupTime) {
        this.thread=thread;
        this.wakeupTime=wakeupTime;
    }

    /* ---------------- Public exported methods ---------------- */

    public boolean equals(Object other) {
        // Equality matches compareTo() so that TreeSet.remove() finds an entry. Entries with the
        // same wakeup time and the same thread hash code count as equal.
        return compareTo(other)==0;
    }

    /**
     * Compares two SleepingThread objects so that they can
     * participate in a TreeSet.
     *
     * @param other The other SleepingThread object that we compare
     * ourself with.
     */
    public int compareTo(Object other) {
        if (!(other instanceof SleepingThread))
            throw new ClassCastException
                ("Cannot compare a SleepingThread with another object!");

        SleepingThread st = (SleepingThread) other;

        // Earlier wakeup times sort first, so sleepers.first() is always the next thread due.
        // Equal times fall back to the threads' hash codes.
        if (wakeupTime < st.wakeupTime)
            return -1;
        else if (wakeupTime > st.wakeupTime)
            return 1;
        else {
            // Use the hash code of the threads as tie breaker for
            // equal wakeup times.
            return thread.hashCode() - st.thread.hashCode();
        }
    }

    public String toString() {
        return thread + " " + wakeupTime;
    }
}
