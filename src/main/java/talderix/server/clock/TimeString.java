package talderix.server.clock;

/**
 * This class converts the time in the server's game time to time
 * strings with various format. In this way, every class can format
 * the game time in the same way, just by calling one of the methods
 * in this class.
 */

public class TimeString {

    // The game clock that keeps track of the game time.
    private Clock clock;

    private static final long SECS_PER_MINUTE = 60;
    private static final long SECS_PER_HOUR   = SECS_PER_MINUTE * 60;
    private static final long SECS_PER_DAY    = SECS_PER_HOUR * 24;
    /**
     * A year counts as exactly 365 days, with no leap years.
     */
    private static final long SECS_PER_YEAR   = SECS_PER_DAY * 365;


    //////////////////////////////////////////////////////////////


    public TimeString(Clock clock) {
        this.clock = clock;
    }

    /**
     * Returns a string that represents the game time in the game
     * time system. The string is formatted as years, days, hours,
     * minutes and seconds.
     */
    public String getGameTime() {
        // Adds " (paused)" when the clock is frozen.
        return getTimeString(clock.gameTimeNow(), clock.isFrozen());
    }

    public String getRealTime() {
        // Real time never pauses, so the paused tag is never added.
        return getTimeString(clock.realTimeNow(), false);
    }

    public static String getBasicTimeUnit() {

        // The current implementation represents all times with the
        // number of seconds, so a basic time unit is a second.
        return "s";
    }

    ////////////////////////////////////////////////////////////////

    public static String getTimeString(double seconds, boolean isFrozen) {
        long years, days, hours, minutes;

        // Rounded to whole seconds first, so that 59.7 seconds carry into the minute: 0y0d0h1m0s.
        seconds = Math.round(seconds);
        // Each unit takes the floor and passes the remainder on: 90061 seconds gives 0y1d1h1m1s.
        years     = Math.round(Math.floor(seconds / SECS_PER_YEAR));
        seconds  -= years * (double) SECS_PER_YEAR;
        days      = Math.round(Math.floor(seconds / SECS_PER_DAY));
        seconds  -= days * (double) SECS_PER_DAY;
        hours     = Math.round(Math.floor(seconds / SECS_PER_HOUR));
        seconds  -= hours * (double) SECS_PER_HOUR;
        minutes   = Math.round(Math.floor(seconds / SECS_PER_MINUTE));
        seconds  -= minutes * (double) SECS_PER_MINUTE;

        // The leftover seconds are whole; rounding them prints them without a fraction.
        return
            "" + years + "y" + days + "d"
            + hours + "h" + minutes + "m" +
            Math.round(seconds) + "s" + (isFrozen ? " (paused)" : "");
    }

} // End of class TimeString

///////////////////////////////////////////////////////////////////////////////
