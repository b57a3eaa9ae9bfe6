/*
 * Runs a real QManager on its own SignalThread over a 5x5 map of Probe automata. A proxy
 * visibility filter and a Recorder event handler write what reaches them into lists that the tests
 * compare. Each test seeds a cell through send, which sets the AutomatonReturn that cell's Probe
 * will give and queues an event whose factor becomes the cell's new state. The lists fill from the
 * queue thread, so tests poll them with await and copy them under their lock before sorting.
 */
package talderix.server.qmanager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import talderix.server.actionprocessor.ActionProcessor;
import talderix.server.automaton.Automaton;
import talderix.server.automaton.AutomatonEvent;
import talderix.server.automaton.AutomatonMap;
import talderix.server.automaton.AutomatonReturn;
import talderix.server.automaton.AutomatonReturnNoAction;
import talderix.server.automaton.AutomatonReturnQueueNeighbours;
import talderix.server.automaton.AutomatonReturnQueueSelective;
import talderix.server.automaton.AutomatonReturnQueueSelf;
import talderix.server.automaton.AutomatonReturnQueueSelfAndNeighbours;
import talderix.server.clock.Clock;
import talderix.server.core.EventHandler;
import talderix.server.core.ReferenceHolder;
import talderix.server.core.Unit;
import talderix.server.core.UnitEvent;
import talderix.server.core.UnitType;
import talderix.server.unitmanager.UnitManager;
import talderix.server.visibility.VisibilityFilter;
import talderix.util.NullWriter;
import talderix.util.SignalThread;

import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The queue manager on a 5x5 map of test automata, with the game clock running at 1000 game
 * seconds per real second.
 */
public class QManagerTest {

    /** Takes the event's factor as its state, and records its updates. */
    public static class Probe extends Automaton {
        /**
         * Returned by the next handleEvent; send sets it before the event is queued.
         */
        AutomatonReturn next;
        /**
         * Static and shared by all 25 cells, so setUp clears it before each test.
         */
        static final List updates = Collections.synchronizedList(new ArrayList());
        /**
         * Neighbour states from the most recent update, indexed as the comment in the first test
         * describes.
         */
        static int[][] lastNeighbours;

        /**
         * Uses the state as a grey colour, so the red value the filter reports equals the state.
         */
        protected void setState(int newState) {
            super.setState(newState);
            setCurrentColor(newState, newState, newState);
        }

        public UnitEvent getUnitEventForCurrentState(String stateName) {
            return null;
        }

        public AutomatonReturn handleEvent(AutomatonEvent event) {
            setState(event.getFactor());
            return next;
        }

        public AutomatonReturn update(int[][] neighbours) {
            lastNeighbours = neighbours;
            updates.add(x + "," + y);
            return new AutomatonReturnNoAction();
        }
    }

    public static class ProbeUnit extends Unit {
    }

    /**
     * Records each unit event as name, factor and the handle of the receiving unit.
     */
    public static class Recorder extends EventHandler {
        static final List events = Collections.synchronizedList(new ArrayList());

        public void handleEvent(UnitEvent event, Unit unit) {
            events.add(event.getName() + " " + event.getFactor() + " to " + unit.getHandle());
        }
    }

    /**
     * Calls of updateAutomatonState as "x,y red"; the proxy records no other filter method.
     */
    private final List reported = Collections.synchronizedList(new ArrayList());
    private Clock clock;
    private QManager qManager;
    private SignalThread thread;

    @Before
    public void setUp() {
        ReferenceHolder.log = new PrintWriter(new NullWriter());
        ReferenceHolder.debug = ReferenceHolder.log;
        ReferenceHolder.err = ReferenceHolder.log;
        // Starts at game time 0, not frozen, at 1000 game seconds per real second, so d game
        // seconds pass in about d ms.
        clock = new Clock(0, 1000, 1000, false);
        ReferenceHolder.setClock(clock);
        clock.start();
        ReferenceHolder.setAutomatonMap(new AutomatonMap(Probe.class, 5, 5, new StringReader("0000000000000000000000000")));
        ReferenceHolder.setVisibilityFilter((VisibilityFilter) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {VisibilityFilter.class}, (proxy, method, args) -> {
                if (method.getName().equals("updateAutomatonState")) {
                    reported.add(args[0] + "," + args[1] + " " + ((java.awt.Color) args[2]).getRed());
                }
                // Every filter method, recorded or not, returns null.
                return null;
            }));
        ReferenceHolder.setActionProcessor(new ActionProcessor());
        ReferenceHolder.setGameClassLoader(getClass().getClassLoader());
        UnitManager um = new UnitManager(new HashSet(Arrays.asList("red")), new HashSet());
        ReferenceHolder.setUnitManager(um);
        UnitType type = new UnitType("probe");
        type.setUnitClass(ProbeUnit.class.getName());
        type.setEventHandler(Recorder.class.getName());
        type.setRange(1);
        um.addUnitType(type);
        // One probe unit of range 1 at (2.5, 2.5), which lies in cell 2,2; the unit event test
        // relies on this.
        Unit unit = um.createUnit("probe");
        unit.setUnitType("probe");
        unit.setPosition(2.5, 2.5);
        um.initializeUnitPosition(unit);

        // Cleared before the queue thread starts, so no entries from an earlier test remain.
        Probe.updates.clear();
        Recorder.events.clear();
        qManager = new QManager();
        ReferenceHolder.setQManager(qManager);
        thread = new SignalThread(qManager, "Queue Manager");
        thread.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Signal 2 and the join must end the queue thread, as the final assertion checks.
        thread.sendSignal(2);
        thread.join(5000);
        clock.sendSignal(2);
        clock.join(5000);
        assertTrue(!thread.isAlive());
    }

    /**
     * Sets the return value first, since handleEvent hands it back as soon as the queue processes
     * the event.
     */
    private void send(int x, int y, int state, AutomatonReturn ret) {
        ((Probe) ReferenceHolder.getAutomatonMap().getAutomaton(x, y)).next = ret;
        qManager.addEventToQueue(new AutomatonEvent("set", state), x, y);
    }

    /**
     * Polls up to five seconds for size entries, failing with the list's contents, then waits 100
     * ms more so that late surplus entries break the exact equality checks that follow.
     */
    private static void await(List list, int size) {
        long end = System.currentTimeMillis() + 5000;
        while (list.size() < size) {
            assertTrue("only " + list, System.currentTimeMillis() < end);
            sleep(5);
        }
        sleep(100);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static List sorted(List list) {
        List copy;
        // A synchronizedList has to be locked by hand while it is copied.
        synchronized (list) {
            copy = new ArrayList(list);
        }
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void anEventChangesItsCellAndQueueSelfUpdatesItFromItsNeighbours() {
        // 3,2 asks for nothing further; 2,2 asks for its own update after being set to 4.
        send(3, 2, 7, new AutomatonReturnNoAction());
        send(2, 2, 4, new AutomatonReturnQueueSelf(50));
        await(Probe.updates, 1);
        // Both state changes are reported in queue order, and only 2,2 is updated.
        assertEquals(Arrays.asList("3,2 7", "2,2 4"), reported);
        assertEquals(Arrays.asList("2,2"), Probe.updates);
        // [i][j] is the cell (x-1+i, y-1+j).
        assertEquals(4, Probe.lastNeighbours[1][1]);
        // [2][1] is (3,2), set to 7; [1][2] is (2,3), still 0.
        assertEquals(7, Probe.lastNeighbours[2][1]);
        assertEquals(0, Probe.lastNeighbours[1][2]);
    }

    @Test
    public void anUnchangedCellIsNotReported() {
        // Setting 1,1 to 0 leaves its state unchanged, so nothing is reported even though the
        // update still runs.
        send(1, 1, 0, new AutomatonReturnQueueSelf(1));
        await(Probe.updates, 1);
        assertTrue(reported.isEmpty());
    }

    @Test
    public void queueNeighboursUpdatesTheNeighboursOnTheMap() {
        // The corner 0,0 has only three neighbours on the map; the five positions off the map get
        // no update.
        send(0, 0, 1, new AutomatonReturnQueueNeighbours(1));
        await(Probe.updates, 3);
        assertEquals(Arrays.asList("0,1", "1,0", "1,1"), sorted(Probe.updates));
    }

    @Test
    public void queueSelfAndNeighboursUpdatesTheWholeWindow() {
        send(2, 2, 1, new AutomatonReturnQueueSelfAndNeighbours(20, 1));
        await(Probe.updates, 9);
        assertEquals(Arrays.asList("1,1", "1,2", "1,3", "2,1", "2,2", "2,3", "3,1", "3,2", "3,3"), sorted(Probe.updates));
        // The neighbours come first.
        assertEquals("2,2", Probe.updates.get(8));
    }

    @Test
    public void queueSelectiveUpdatesEachCellAfterItsOwnTime() {
        double[][] times = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // times[i][j] falls from 100 at [0][0] to 20 at [2][2]; with the centre at 1,1,
                // entry [i][j] is cell (i,j).
                times[i][j] = 100 - 10 * (3 * i + j);
            }
        }
        send(1, 1, 1, new AutomatonReturnQueueSelective(times));
        await(Probe.updates, 9);
        // Smallest time first: [2][2]=20 gives 2,2, then [2][1]=30 gives 2,1, down to [0][0]=100,
        // which comes last.
        assertEquals(Arrays.asList("2,2", "2,1", "2,0", "1,2", "1,1", "1,0", "0,2", "0,1", "0,0"), Probe.updates);
    }

    @Test
    public void theUnitEventReachesTheUnitsOnTheCell() {
        // Only 2,2 holds the unit, so only the second event, with factor 3, reaches it; the unit's
        // handle is 0.
        send(3, 3, 1, new AutomatonReturnNoAction(new UnitEvent("burn", 2)));
        send(2, 2, 1, new AutomatonReturnNoAction(new UnitEvent("burn", 3)));
        await(Recorder.events, 1);
        assertEquals(Arrays.asList("burn 3 to 0"), Recorder.events);
    }

    @Test
    public void nothingComesDueWhileGameTimeIsStopped() {
        clock.freeze(true);
        // The event itself is still handled and reported while frozen; only its timed self update
        // waits for game time.
        send(2, 2, 1, new AutomatonReturnQueueSelf(1));
        await(reported, 1);
        sleep(300);
        assertTrue(Probe.updates.isEmpty());
        // Unfreezing lets the pending update come due.
        clock.freeze(false);
        await(Probe.updates, 1);
    }
}
