package talderix.server.clock;

import talderix.server.core.ReferenceHolder;
import talderix.util.SignalRunnable;
import talderix.util.SignalThread;

/**
 * Pushes the current game time string to the VisibilityFilter until signal 1 or 2 arrives.
 */
public class TimeUpdate implements SignalRunnable {

    /**
     * Sends messages to the clients with game time strings.
     */
    public void run() {
        while(true) {
            // The interval is real time, so game speed and pauses do not change how often updates
            // go out.
            try {
                // Sleep between 50 and 100 ms
                ReferenceHolder.getClock().realSleep((1.0 + Math.random()) / 20.0);
            }
            catch(InterruptedException e) {
                // Nothing to do
            }

            // Ask whether there is any pending signal.
            switch (SignalThread.signalPending())
            {
                // Signals are handled the same way as in Clock.run().
                case 1:
                case 2:
                    return;
                case 4:
                    SignalThread.pauseHandler();
                    // fallthrough
                default:
                    SignalThread.clearSignal();
                    break;
            }

            // Also sent while paused; the string then ends with " (paused)".
            String timeString = ReferenceHolder.getTimeString().getGameTime();

            // Broadcast the time string to the roles that wants to
            // listen.
            ReferenceHolder.getVisibilityFilter().timeUpdate(timeString);
        }
    }

} // End of class TimeUpdate

///////////////////////////////////////////////////////////////////////////////
