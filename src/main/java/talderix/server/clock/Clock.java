package talderix.server.clock;

import talderix.server.core.ReferenceHolder;
import talderix.util.SignalThread;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.TreeSet;

///////////////////////////////////////////////////////////////////////////////

public class Clock extends SignalThread {

    // The offset, measured in seconds, between game time and
    // real time scaled by the speed.
    private double zeroTime;

    // A saved System.currentTimeMillis() taken when the clock was
    // created. realTimeNow() measures from this point.
    private long zeroRealTime = System.currentTimeMillis();

    // The speed
    private double speed;

    // The normal game speed
    private double normalSpeed;

    // true if the game is paused.
    private boolean isFrozen;

    // When this game is frozen, this stores the time at which it was frozen.
    private double currentTime;

    // A list of the threads waiting for something to happen.
    private TreeSet sleepers;

    // A list of the threads that this clock has told to interrupt.
    private HashSet interrupted;

    // The smallest allowed speed.
    private static final double MIN_SPEED = 1.0e-6;

    ////////////////////////////////////////////////////////////////

    public Clock(double startTime, double speed, double normalSpeed, boolean isFrozen) {
        // Names the thread that runs the loop in run().
        super("Game Clock");

        // Zero or negative speed would break realTime(), which divides by speed, so it is refused
        // here; setSpeed() clamps instead of throwing.
        if (speed <= 0.0)
            throw new IllegalArgumentException
                ("Speed of game time must be positive!");

        this.speed = speed;
        this.normalSpeed=normalSpeed;
        // Chosen so that gameTime(realTimeNow()) equals startTime right now: startTime 100, speed
        // 2, real time 0.5 gives zeroTime 99, and 99 + 2 * 0.5 = 100.
        this.zeroTime = startTime - speed * realTimeNow();
        this.currentTime = startTime;
        this.isFrozen = isFrozen;

        sleepers = new TreeSet();
        interrupted = new HashSet();
    }

    ////////////////////////////////////////////////////////////////

    public void setNormalSpeed() {
        setSpeed(getNormalSpeed());
    }

    public void setSpeed(double speed) {
        // Clamping keeps speed at 1.0e-6 or more, so realTime() never divides by zero or a
        // negative number.
        speed = Math.max(speed, MIN_SPEED);

        // Game time is read with the old speed so the rebase below keeps it continuous: at game
        // time 50, real time 10, new speed 3 gives zeroTime 20, and 20 + 3 * 10 = 50.
        double currentGameTime = gameTimeNow();

        synchronized(this) {
            this.speed = speed;
            this.zeroTime = currentGameTime - speed * realTimeNow();
        }

        // Interrupt the thread so that it starts sleeping using the
        // new speed.
        interrupt();
    }

    public double getSpeed() {
        double speed;
        synchronized(this) { speed = this.speed; }
        return speed;
    }

    public double getNormalSpeed() {
        double normalSpeed;
        synchronized(this) { normalSpeed = this.normalSpeed; }
        return normalSpeed;
    }

    public boolean isFrozen() {
        boolean isFrozen;
        synchronized(this) { isFrozen = this.isFrozen; }
        return isFrozen;
    }

    /**
     * Converts an absolute time measured in seconds in the game time
     * system into the corresponding time in the real time system. The
     * time is the number of seconds since this time system started.
     */
    public double realTime(double gameTime) {
        // Frozen game time has no real-time counterpart. run() only calls this after checking
        // isFrozen().
        if (isFrozen())
            throw new ArithmeticException
                ("Cannot convert game time to real time while game time "
                 + "is frozen!");

        double time;
        synchronized(this) {
            // Inverse of gameTime(): game time 56 with zeroTime 20 and speed 3 gives real time 12.
            time = (gameTime - zeroTime) / speed;
        }
        return time;
    }

    public double realTimeNow() {
        // Seconds since this clock was created, in whole-millisecond steps.
        return (System.currentTimeMillis() - zeroRealTime) / 1000.0;
    }

    public double gameTime(double realTime) {
        synchronized(this) {
            // isFrozen() locks this again, which Java monitors allow. While frozen, every real
            // time maps to the saved currentTime.
            if (isFrozen()) return currentTime;
            return zeroTime + speed * realTime;
        }
    }

    public double gameTimeNow() {
        return gameTime(realTimeNow());
    }

    ////////////////////////////////////////////////////////////////

    public void realSleep(double time) throws InterruptedException {
        // Real seconds, unaffected by speed or freezing.
        Thread.sleep(Math.round(1000.0 * time));
    }

    public void realWait(Object obj, double time)
            throws InterruptedException {
        // At least 1 ms, because wait(0) would wait with no timeout. The caller must hold obj's
        // monitor.
        obj.wait(Math.max(1, Math.round(1000.0 * time)));
    }

    public void gameSleep(double time) throws InterruptedException {
        // No other code can notify this private object, so only an interrupt ends the wait.
        Object godot = new Object();

        synchronized(godot) {
            gameWait(godot, time);
        }
    }

    public void gameWait(Object obj, double time)
            throws InterruptedException {
        ReferenceHolder.debug.println(Thread.currentThread ()+" waits on "+obj+" for at most "+time+" seconds.");

        // Calculate the wanted wakeup time, measured in game time
        ReferenceHolder.debug.println("Calculating wakeup time.");
        // The wakeup time is stored in game time, so later speed changes and pauses move the real
        // moment it fires.
        double wakeupTime = gameTimeNow() + time;

        // Enter this thread in the list of sleepers
        ReferenceHolder.debug.println("Adding thread to list.");
        SleepingThread st = new SleepingThread(Thread.currentThread(),
                                               wakeupTime);
        synchronized(sleepers) {
            sleepers.add(st);
            // The clock thread may be in a long sleep computed before this earlier sleeper
            // existed.
            interrupt();        // Wake the clock thread up
        }


        // Start waiting
        ReferenceHolder.debug.println("Start waiting.");
        try {
            // No timeout: the clock thread ends this wait by interrupting. A notify on obj returns
            // normally and reaches the removal below.
            obj.wait();
        }
        catch(InterruptedException e) {
            // The clock thread adds to 'interrupted' and interrupts while holding this same lock,
            // so its entry is always visible by the time this block runs. 'sleepers' is taken
            // first, in the clock thread's order, so the two never wait on each other.
            synchronized(sleepers) {
            synchronized(interrupted) {

                // If the clock thread didn't interrupt us, then
                // somebody from outside interrupted the thread and
                // we'll rethrow the exception in order to mimic the
                // behaviour of Object.wait()
                if (!interrupted.contains(st)) {

                    // Remove the thread from the list
                    synchronized(sleepers) { sleepers.remove(st); }
                    // Resets the stack trace to this point before rethrowing.
                    e.fillInStackTrace();
                    throw e;
                }

                /*
                  Otherwise the clock thread woke us up, so we clear
                  the interrupted flag of this thread and remove
                  ourself from the 'interrupted' list.
                 */
                Thread.interrupted();
                // Removing the entry keeps 'interrupted' from growing with every wakeup.
                interrupted.remove(st);
            }
            }
        }

        // Remove this thread from the list of sleepers
        ReferenceHolder.debug.println("Removing thread to list.");
        // Needed after a notify, when the entry is still queued. After a clock wakeup the entry is
        // already gone, and removing it again has no effect. A clock wakeup that came just after a
        // notify left an entry in 'interrupted' and the interrupt flag set; both are cleared, so
        // the next wait is not ended at once.
        synchronized(sleepers) {
            sleepers.remove(st);
            synchronized(interrupted) {
                if (interrupted.remove(st)) Thread.interrupted();
            }
        }
        ReferenceHolder.debug.println("Leaving gameWait().");
        return;
    }

    /**
     * Stops or starts game time. If the given boolean value is true,
     * game time will be paused, otherwise it will run normally. If
     * the time was already frozen/unfrozen then this is safely
     * ignored and nothing happens.
     */
    public void freeze(boolean freeze) {
        synchronized(this) {
            // Read before isFrozen changes. When freezing, this is the running time. When
            // unfreezing, it is the saved currentTime, so time resumes from the paused value.
            double currentGameTime = gameTimeNow();

            // If the game is now to be frozen then save the current
            // game time
            if (freeze)
                currentTime = currentGameTime;

            // Otherwise unfreeze the clock and calculate the correct
            // zero time for the clock thread.
            else
                zeroTime = currentGameTime - speed * realTimeNow();

            // Set last, so the gameTimeNow() call above still saw the old state.
            this.isFrozen = freeze;
        }

        // Wake the clock thread up
        interrupt();
    }

    public void run() {
        // This game clock runs indefinitely.
        ReferenceHolder.debug.println("Entering clock loop.");

        while(true) {
            // Ask whether there is any pending signal.
            ReferenceHolder.debug.println("Checking signals.");
            // Codes 1 and 2 end the thread. Code 4 calls pauseHandler() and then also clears the
            // signal. Any other code is only cleared.
            switch (signalPending())
            {
                case 1:
                case 2:
                    return;
                case 4:
                    pauseHandler();
                    // fallthrough

                default:
                    clearSignal();
                    break;
            }

            // Examine the first thread in `sleepers'.
            ReferenceHolder.debug.println("Finding earliest thread.");
            SleepingThread first;

            synchronized(sleepers) {
                ReferenceHolder.debug.println (sleepers);
                first = null;
            }

            try {
                synchronized(sleepers) {
                    // TreeSet.first() throws on an empty set, which leaves first null.
                    first = (SleepingThread) sleepers.first();
                }
            }
            catch(NoSuchElementException e) {
                // Nothing to do
            }

            // If there is a thread in sleepers that is about to
            // wake up, then remove it from the list of sleepers,
            // add it to the list of threads that this clock has
            // interrupted, so that the waiting thread knows that the
            // clock woke it up, and interrupt it.
            ReferenceHolder.debug.println("Should I wake it up?");
            // While frozen, gameTimeNow() returns the saved time, so no sleeper becomes due during
            // a pause.
            if (first != null
                    && first.wakeupTime <= gameTimeNow()) {
                synchronized(sleepers) {
                    synchronized(interrupted) {
                        // The entry is added to 'interrupted' before interrupting, both under its
                        // lock, so gameWait() sees it as a clock wakeup.
                        sleepers.remove(first);
                        interrupted.add(first);
                        first.thread.interrupt();
                    }
                    // Several sleepers may be due at once, so the loop checks again without
                    // sleeping.
                    continue;           // Re-examine `sleepers'.
                }
            }



            // Otherwise, compute how long we sleep.
            ReferenceHolder.debug.println("No, don't wake it. Sleep.");
            long sleepTime;
            // The clock sleeps until interrupted. setSpeed(), freeze() and gameWait() each
            // interrupt it, so it recomputes this value.
            // Checked and converted under this clock's lock, which freeze() takes too, so the game
            // cannot be paused in between.
            synchronized(this) {
                if (isFrozen() || first == null)
                    sleepTime = Long.MAX_VALUE;     // Sleep for ever
                else {
                    // This branch runs only while not frozen, so realTime() does not throw here.
                    double realWakeupTime = realTime(first.wakeupTime);
                    double realSleepTime = realWakeupTime - realTimeNow();
                    sleepTime = Math.round(1000.0 * realSleepTime);
                }
            }

            // Go to sleep until it is time to wake up the next sleeper.
            try {
                // The sleep time is negative if the wakeup moment already passed, so it is clamped
                // to 0.
                Thread.sleep(Math.max(0, sleepTime));
            }
            catch(InterruptedException e) {
                // Nothing to do
            }
        }
    }

} // End of the Clock class

///////////////////////////////////////////////////////////////////////////////
