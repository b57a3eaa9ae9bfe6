/*
 * End-to-end tests of a player's client against the server on the example game. Each test gets its
 * own server child process from ServerProcess and connects to it with GameClient over TCP, one
 * client for each role. Game time stays paused until a test types "start" at the server's prompt;
 * "speed 0.2" slows it down so that an action is still running when the next message arrives. Each
 * test sends actions under ids it picks and then waits up to 15 s for the answering messages. The
 * client's mark() splits what arrived before an event from what arrived after it, so later lookups
 * count only the newer messages.
 */
package talderix.communication.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import talderix.GameClient;
import talderix.ServerProcess;
import talderix.client.Action;
import talderix.communication.messages.AbortActionMessage;
import talderix.communication.messages.AbortGameMessage;
import talderix.communication.messages.AcceptConnectionMessage;
import talderix.communication.messages.ActionBlockedMessage;
import talderix.communication.messages.ActionCompletedMessage;
import talderix.communication.messages.ActionFailedMessage;
import talderix.communication.messages.ActionOnPositionMessage;
import talderix.communication.messages.ActionOnUnitMessage;
import talderix.communication.messages.ActionOnVoidMessage;
import talderix.communication.messages.AvailableRolesMessage;
import talderix.communication.messages.GetAvailableRolesMessage;
import talderix.communication.messages.JoinAsRoleMessage;
import talderix.communication.messages.MapPointsInvisibleMessage;
import talderix.communication.messages.MapUpdateMessage;
import talderix.communication.messages.MapUpdatesMessage;
import talderix.communication.messages.StartGameMessage;
import talderix.communication.messages.TimeUpdateMessage;
import talderix.communication.messages.UnitDeletedMessage;
import talderix.communication.messages.UnitDestroyedMessage;
import talderix.communication.messages.UnitMessageMessage;
import talderix.communication.messages.UnitPositionUpdateMessage;
import talderix.communication.messages.UnitPropertyUpdateMessage;
import talderix.communication.messages.UnitVisibleMessage;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 15-22: a player's client in the game on the example game, whose units are Scout (0) and
 * Archer (1) of red, Ranger (2) and Sentry (3) of blue.
 */
public class GameTest {
    /**
     * The color of a cell flooded by douse, as the overseer receives it in a MapUpdateMessage.
     */
    static final Color WATER = new Color(30, 80, 200);

    private ServerProcess server;

    /**
     * A new server for each test, so every test starts from the example game's initial state and a
     * free port.
     */
    @Before
    public void startServer() throws Exception {
        server = ServerProcess.start();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /**
     * Waits for a UnitVisibleMessage about handle that arrived after the client's mark, or throws
     * AssertionError after 15 s.
     */
    static UnitVisibleMessage unit(GameClient client, int handle) {
        return (UnitVisibleMessage) client.await(UnitVisibleMessage.class, m -> ((UnitVisibleMessage) m).handle == handle);
    }

    /**
     * Reduces a message's set of Action objects to their type names, so that it can be compared
     * with set(...).
     */
    static Set types(Set actions) {
        Set types = new HashSet();
        for (Iterator it = actions.iterator(); it.hasNext(); ) {
            types.add(((Action) it.next()).getType());
        }
        return types;
    }

    /**
     * Matches on a substring, so the unit's message may carry more text than the expected words.
     */
    static void awaitMessage(GameClient client, int handle, String text) {
        client.await(UnitMessageMessage.class,
            m -> ((UnitMessageMessage) m).handle == handle && ((UnitMessageMessage) m).message.contains(text));
    }

    /**
     * The action id the client chose comes back in the message's handle field.
     */
    static void awaitFailed(GameClient client, long id) {
        client.await(ActionFailedMessage.class, m -> ((ActionFailedMessage) m).handle == id);
    }

    static void awaitCompleted(GameClient client, long id) {
        client.await(ActionCompletedMessage.class, m -> ((ActionCompletedMessage) m).handle == id);
    }

    /**
     * Counts the cells in a batch update, taking 11 entries of changes for each cell: a changes
     * array of length 33 gives 3 cells.
     */
    static int cells(MapUpdatesMessage m) {
        return m.changes.length / 11;
    }

    @Test
    public void startGameSendsTheFullStateTheRoleMaySee() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        UnitVisibleMessage scout = unit(red, 0);
        assertEquals("Scout", scout.name);
        assertEquals("walker", scout.type);
        assertEquals(2.5, scout.x, 0);
        assertEquals(set("move", "strike", "douse"), types(scout.unblockedActions));
        assertTrue(scout.blockedActions.isEmpty());
        assertEquals("10", scout.properties.get("health"));
        unit(red, 1);
        // The Archer sees the Sentry of blue, two cells away; the Ranger is out of sight.
        UnitVisibleMessage sentry = unit(red, 3);
        assertTrue(sentry.unblockedActions.isEmpty());
        // Red sees only part of the 16 by 12 map, so the batch must hold fewer than 192 cells. The
        // overseer's batch further down must hold all 192.
        MapUpdatesMessage seen = (MapUpdatesMessage) red.await(MapUpdatesMessage.class);
        assertTrue(cells(seen) > 10 && cells(seen) < 16 * 12);
        // Absence can only be checked over a window, here 500 ms after the visible units have
        // arrived.
        assertNull(red.find(UnitVisibleMessage.class, m -> ((UnitVisibleMessage) m).handle == 2, 500));

        GameClient overseer = GameClient.join(server.port, "overseer");
        for (int handle = 0; handle < 4; handle++) {
            unit(overseer, handle);
        }
        assertEquals(16 * 12, cells((MapUpdatesMessage) overseer.await(MapUpdatesMessage.class)));
    }

    static Set set(String... names) {
        return new HashSet(Arrays.asList(names));
    }

    @Test
    public void timeUpdatesArriveSeveralTimesASecond() throws Exception {
        GameClient blue = GameClient.join(server.port, "blue");
        blue.await(TimeUpdateMessage.class);
        blue.mark();
        // The 1 s wait is measured in real time, and the clock is never started here, so each
        // update still reports paused time.
        ServerProcess.sleep(1000);
        assertTrue(blue.all(TimeUpdateMessage.class, m -> true).size() >= 5);
        assertTrue(((TimeUpdateMessage) blue.await(TimeUpdateMessage.class)).time.endsWith("(paused)"));
    }

    @Test
    public void moveSendsPositionsVisibilityChangesAndCompletion() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        GameClient blue = GameClient.join(server.port, "blue");
        unit(red, 0);
        unit(blue, 2);
        // The marks come before "start", so the counted position updates are only those of this
        // move.
        red.mark();
        blue.mark();
        server.command("start");
        red.send(new ActionOnPositionMessage(7, 0, "move", 7.5, 3.5));
        awaitCompleted(red, 7);
        awaitMessage(red, 0, "Scout arrived.");
        List moves = red.all(UnitPositionUpdateMessage.class, m -> ((UnitPositionUpdateMessage) m).handle == 0);
        // The move is reported in at least five steps, and the last step lands exactly on the
        // target.
        assertTrue(moves.size() >= 5);
        UnitPositionUpdateMessage last = (UnitPositionUpdateMessage) moves.get(moves.size() - 1);
        assertEquals(7.5, last.x, 1e-9);
        assertEquals(3.5, last.y, 1e-9);
        assertTrue(((MapPointsInvisibleMessage) red.await(MapPointsInvisibleMessage.class)).invisible.length > 0);
        assertTrue(cells((MapUpdatesMessage) red.await(MapUpdatesMessage.class)) > 0);
        // Arrived two cells from the Ranger, red sees it and blue sees the Scout.
        unit(red, 2);
        assertEquals(7.5, unit(blue, 0).x, 1e-9);

        // Walking away, each loses sight of the other's unit.
        red.send(new ActionOnPositionMessage(9, 0, "move", 4.5, 2.5));
        red.await(UnitDeletedMessage.class, m -> ((UnitDeletedMessage) m).handle == 2);
        blue.await(UnitDeletedMessage.class, m -> ((UnitDeletedMessage) m).handle == 0);
        awaitCompleted(red, 9);

        // Action ids need not increase: id 8 comes after id 9. This move asks the Archer to walk
        // off the map, so it fails.
        red.send(new ActionOnPositionMessage(8, 1, "move", 20, 3));
        awaitFailed(red, 8);
        awaitMessage(red, 1, "Cannot walk off the map.");
    }

    @Test
    public void actionsQueuedAtTheSameGameTimeAllRun() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        GameClient blue = GameClient.join(server.port, "blue");
        unit(red, 0);
        unit(blue, 2);
        // While game time stands still both moves are queued for the same moment; the ids make
        // the roles' hash codes plus the ids equal.
        long redId = 2914250;
        // redId is a long, so the sum is worked out in long arithmetic. Moving terms around gives
        // blueId + "blue".hashCode() == redId + "red".hashCode().
        long blueId = redId + "red".hashCode() - "blue".hashCode();
        red.send(new ActionOnPositionMessage(redId, 0, "move", 3.0, 2.5));
        blue.send(new ActionOnPositionMessage(blueId, 2, "move", 7.5, 6.0));
        // Gives both messages time to reach the server while game time is still frozen. Both moves
        // are then queued at the same moment, and both must complete.
        ServerProcess.sleep(300);
        server.command("start");
        awaitCompleted(red, redId);
        awaitCompleted(blue, blueId);
    }

    @Test
    public void instantaneousActionRunsAtOnceBesideARunningMove() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        GameClient overseer = GameClient.join(server.port, "overseer");
        unit(red, 1);
        // At a fifth of normal speed the move toward (5.5, 0.5) is still running when the douse
        // arrives.
        server.command("speed 0.2");
        server.command("start");
        red.send(new ActionOnPositionMessage(1, 1, "move", 5.5, 0.5));
        red.await(UnitPositionUpdateMessage.class, m -> ((UnitPositionUpdateMessage) m).handle == 1);
        red.send(new ActionOnVoidMessage(2, 1, "douse"));
        awaitMessage(red, 1, "Archer pours water.");
        MapUpdateMessage flood = (MapUpdateMessage) overseer.await(MapUpdateMessage.class);
        assertEquals(WATER, flood.color);
        assertEquals(5, flood.x);
        // The flood is on column 5, the Archer's column, at a row above 7.
        assertTrue(flood.y < 7);
        awaitMessage(red, 1, "Archer is soaked.");
        // No mark was set after joining, so these lookups cover the whole connection. By the time
        // the soaked message arrives, neither the douse nor the move has completed or failed. The
        // move completes only afterwards.
        assertTrue(red.all(ActionCompletedMessage.class, m -> true).isEmpty());
        assertTrue(red.all(ActionFailedMessage.class, m -> true).isEmpty());
        awaitCompleted(red, 1);
    }

    @Test
    public void abortActionStopsARunningAction() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        unit(red, 1);
        server.command("speed 0.2");
        server.command("start");
        red.send(new ActionOnPositionMessage(4, 1, "move", 5.5, 0.5));
        red.await(UnitPositionUpdateMessage.class, m -> ((UnitPositionUpdateMessage) m).handle == 1);
        // The abort names the action by the id given when the move was sent.
        red.send(new AbortActionMessage(4));
        awaitFailed(red, 4);
        awaitMessage(red, 1, "Action aborted!");
        red.mark();
        // After the abort, 1.2 s of real time passes with no further step and no completion for
        // the stopped move.
        ServerProcess.sleep(1200);
        assertTrue(red.all(UnitPositionUpdateMessage.class, m -> true).isEmpty());
        assertTrue(red.all(ActionCompletedMessage.class, m -> true).isEmpty());
    }

    @Test
    public void rejectedActionsFailWithTheReasonAndKeepTheConnection() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        unit(red, 0);
        server.command("speed 0.2");
        server.command("start");

        // Unit 2 belongs to blue, so red's move of it is refused, and the reason goes to unit 2's
        // observers.
        red.send(new ActionOnPositionMessage(1, 2, "move", 7.5, 7.5));
        awaitFailed(red, 1);
        awaitMessage(red, 2, "You are not allowed to control this unit.");

        red.send(new ActionOnVoidMessage(2, 0, "fly"));
        awaitFailed(red, 2);
        awaitMessage(red, 0, "This action is not defined for this unit.");

        // A long move keeps the Scout busy, so the strike sent next is refused because the unit is
        // already acting.
        red.send(new ActionOnPositionMessage(3, 0, "move", 2.5, 10.5));
        red.await(UnitPositionUpdateMessage.class, m -> ((UnitPositionUpdateMessage) m).handle == 0);
        red.send(new ActionOnUnitMessage(4, 0, "strike", 2));
        awaitFailed(red, 4);
        awaitMessage(red, 0, "This unit is busy carrying out another action.");

        red.send(new ActionOnUnitMessage(5, 1, "strike", 2));
        awaitCompleted(red, 5);
        red.send(new ActionOnUnitMessage(6, 1, "strike", 3));
        awaitFailed(red, 6);
        awaitMessage(red, 1, "This unit is not able to execute this action.");

        // Still connected: the move goes on to its end.
        awaitCompleted(red, 3);
    }

    @Test
    public void strikeReachesTheTargetsEventHandlerAndDestroysAUnit() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        GameClient blue = GameClient.join(server.port, "blue");
        GameClient overseer = GameClient.join(server.port, "overseer");
        // Every role must have its full state before the clock starts, so the checks below see
        // only what the strikes cause.
        unit(red, 3);
        unit(blue, 3);
        unit(overseer, 3);
        server.command("start");

        red.send(new ActionOnUnitMessage(1, 0, "strike", 2));
        awaitCompleted(red, 1);
        ActionBlockedMessage blocked = (ActionBlockedMessage) red.await(ActionBlockedMessage.class);
        assertEquals(0, blocked.handle);
        assertEquals("strike", blocked.name);
        assertTrue(blocked.isBlocked);
        // The Ranger's health falls to 5. Only blue, its owner, is awaited for this change.
        UnitPropertyUpdateMessage health = (UnitPropertyUpdateMessage) blue.await(UnitPropertyUpdateMessage.class);
        assertEquals(2, health.handle);
        assertEquals("health", health.key);
        assertEquals("5", health.newValue);
        awaitMessage(blue, 2, "Ranger takes 5 damage (hit).");

        // The Sentry has 5 health left: the Archer's strike destroys it.
        red.send(new ActionOnUnitMessage(2, 1, "strike", 3));
        awaitCompleted(red, 2);
        GameClient[] saw = {red, blue, overseer};
        for (int i = 0; i < saw.length; i++) {
            // All three roles learn of the destruction, the overseer included.
            saw[i].await(UnitDestroyedMessage.class, m -> ((UnitDestroyedMessage) m).handle == 3);
        }
        // A destroyed unit can no longer act.
        blue.send(new ActionOnPositionMessage(3, 3, "move", 5.5, 6.0));
        awaitFailed(blue, 3);

        // A new full state shows the blocked action.
        red.mark();
        // A second StartGameMessage brings a new full state. The mark before it keeps the state
        // from joining out of these lookups.
        red.send(new StartGameMessage());
        UnitVisibleMessage scout = unit(red, 0);
        assertEquals(set("move", "douse"), types(scout.unblockedActions));
        assertEquals("strike", ((Action) scout.blockedActions.iterator().next()).getType());
        // The destroyed Sentry is left out of the new full state.
        assertNull(red.find(UnitVisibleMessage.class, m -> ((UnitVisibleMessage) m).handle == 3, 500));
    }

    @Test
    public void abortGameOrALostConnectionFreesTheRole() throws Exception {
        GameClient red = GameClient.join(server.port, "red");
        red.await(TimeUpdateMessage.class);
        // After this message the role must become free again, which awaitRoleFree polls for on a
        // second connection.
        red.send(new AbortGameMessage());
        GameClient again = new GameClient(server.port);
        awaitRoleFree(again, "red");
        again.send(new JoinAsRoleMessage("red"));
        again.await(AcceptConnectionMessage.class);
        again.send(new StartGameMessage());
        again.await(TimeUpdateMessage.class);
        // The first client gets nothing more.
        red.mark();
        ServerProcess.sleep(500);
        // The aborted client receives no time updates during the 500 ms of real time.
        assertTrue(red.all(TimeUpdateMessage.class, m -> true).isEmpty());

        again.close();
        // Closing the socket without any message must also free the role.
        awaitRoleFree(new GameClient(server.port), "red");
        // Neither client leaves a thread behind that waits to send.
        for (int i = 0; server.threads().contains("DataOutputExchangeHandler.run"); i++) {
            assertTrue("an output thread is left", i < 50);
            ServerProcess.sleep(100);
        }
    }

    /** Asks for the available roles until role is among them. */
    static void awaitRoleFree(GameClient client, String role) throws Exception {
        for (int i = 0; i < 50; i++) {
            // The mark before each request makes the await below see only the reply to this
            // request, not an older list of roles.
            client.mark();
            client.send(new GetAvailableRolesMessage());
            if (((AvailableRolesMessage) client.await(AvailableRolesMessage.class)).roles.contains(role)) {
                return;
            }
            ServerProcess.sleep(100);
        }
        throw new AssertionError(role + " was not freed");
    }
}
