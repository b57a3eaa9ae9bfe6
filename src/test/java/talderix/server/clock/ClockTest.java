/*
 * Drives a Clock directly; the constructor takes the start game time, two speeds that are equal in
 * these tests, and whether the clock starts frozen. One test checks that freezing and speed
 * changes never make game time jump. Another checks that a thread blocked in gameSleep wakes only
 * once game time reaches its target. The last checks how game seconds are formatted.
 */
package talderix.server.clock;

import org.junit.Test;
import talderix.server.core.ReferenceHolder;
import talderix.util.NullWriter;

import java.io.PrintWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Game time: stopped, restarted and sped up without jumps, and the waits in game time that
 * the workers rest on.
 */
public class ClockTest {

    @Test
    public void freezeAndSpeedKeepGameTimeContinuous() throws Exception {
        Clock clock = new Clock(100, 10, 10, true);
        assertEquals(100, clock.gameTimeNow(), 0);
        Thread.sleep(200);
        assertEquals(100, clock.gameTimeNow(), 0);
        // Unfrozen at 10 game seconds per real second, 200 ms should add about 2; the bounds leave
        // room for scheduling delays.
        clock.freeze(false);
        Thread.sleep(200);
        double running = clock.gameTimeNow();
        assertTrue(running > 101 && running < 120);
        // Changing speed keeps the current game time, to within one second.
        clock.setSpeed(20);
        assertEquals(running, clock.gameTimeNow(), 1);
        // A negative speed is clamped to 1.0e-6.
        clock.setSpeed(-5);
        assertEquals(1.0e-6, clock.getSpeed(), 0);
        clock.setNormalSpeed();
        assertEquals(10, clock.getSpeed(), 0);
        clock.freeze(true);
        double stopped = clock.gameTimeNow();
        Thread.sleep(100);
        assertEquals(stopped, clock.gameTimeNow(), 0);
    }

    @Test
    public void gameSleepWakesAtItsGameTimeAndNotWhileStopped() throws Exception {
        ReferenceHolder.debug = new PrintWriter(new NullWriter());
        // Starts at game time 0, frozen; once unfrozen at speed 10, gameSleep(5) needs 0.5 real
        // seconds, hence the 450 ms lower bound below.
        final Clock clock = new Clock(0, 10, 10, true);
        clock.start();
        // An array so the lambda can hand back the time it woke at.
        final double[] wokeAt = {-1};
        Thread sleeper = new Thread(() -> {
            try {
                clock.gameSleep(5);
                wokeAt[0] = clock.gameTimeNow();
            } catch (InterruptedException e) {
                // fails below
            }
        });
        try {
            sleeper.start();
            sleeper.join(300);
            // Still asleep after 300 ms, because game time is frozen.
            assertTrue(sleeper.isAlive());
            long started = System.currentTimeMillis();
            clock.freeze(false);
            sleeper.join(5000);
            assertTrue(wokeAt[0] >= 5 && wokeAt[0] < 8);
            assertTrue(System.currentTimeMillis() - started >= 450);
        } finally {
            clock.sendSignal(2);
            clock.join(5000);
        }
    }

    @Test
    public void timeStringsCountYearsDaysHoursMinutesAndSeconds() {
        // 90061 = 86400 + 3600 + 60 + 1, one each of day, hour, minute and second.
        assertEquals("0y1d1h1m1s", TimeString.getTimeString(90061, false));
        // 29.6 seconds shows as 30, so seconds are rounded, and true adds the paused suffix.
        assertEquals("1y0d0h0m30s (paused)", TimeString.getTimeString(365 * 86400 + 29.6, true));
    }
}
