/*
 * Checks that acts of god fire by game time and never while game time is stopped. The clock starts
 * frozen at 0 and runs at 100 game seconds per real second. A stub QManager records each event
 * name with its cell instead of queueing it. Three acts are added, two of them sharing time 20,
 * and the test waits up to five seconds for all three to arrive.
 */
package talderix.server.actsofgod;

import org.junit.Test;
import talderix.server.automaton.AutomatonEvent;
import talderix.server.clock.Clock;
import talderix.server.core.ReferenceHolder;
import talderix.server.qmanager.QManager;
import talderix.util.NullWriter;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The acts of god fire in game time order, each at its cell; acts at the same time all fire.
 */
public class ActsOfGodTest {

    @Test
    public void actsFireInTimeOrderAndNoneIsLostAtTheSameTime() throws Exception {
        // Synchronized because the acts thread appends while the test thread reads.
        final List fired = Collections.synchronizedList(new ArrayList());
        ReferenceHolder.log = new PrintWriter(new NullWriter());
        ReferenceHolder.debug = ReferenceHolder.log;
        Clock clock = new Clock(0, 100, 100, true);
        ReferenceHolder.setClock(clock);
        ReferenceHolder.setQManager(new QManager() {
            public void addEventToQueue(AutomatonEvent event, int x, int y) {
                fired.add(event.getEventName() + " " + x + "," + y);
            }
        });
        clock.start();
        ActsOfGod acts = new ActsOfGod();
        // late sits at (1.5, 1.5), reported as cell 1,1; its last argument 50 puts it after rain
        // and wind at 20, about half a real second after unfreezing.
        acts.addAct("late", 1, 1.5, 1.5, 50);
        acts.addAct("rain", 1, 2, 3, 20);
        acts.addAct("wind", 2, 4, 5, 20);
        acts.start();
        try {
            Thread.sleep(300);
            assertTrue("fired while game time was stopped", fired.isEmpty());
            clock.freeze(false);
            long end = System.currentTimeMillis() + 5000;
            while (fired.size() < 3 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            // rain and wind share time 20 and fire in the order they were added.
            assertEquals(Arrays.asList("rain 2,3", "wind 4,5", "late 1,1"), fired);
        } finally {
            // Stops both threads even when an assertion failed, so they do not run on into later
            // tests.
            acts.sendSignal(2);
            clock.sendSignal(2);
            acts.join(5000);
            clock.join(5000);
        }
    }
}
