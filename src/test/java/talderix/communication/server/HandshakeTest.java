/*
 * Starts a fresh server process before each test and destroys it after, then drives the new-client
 * handshake through GameClient connections on its port. The two helpers mark the client, send one
 * request and block in await for a reply of the wanted class, which the tests then check by type
 * or contents. The tests cover the offered roles, joining a role, the map reply and starting the
 * game. They also cover how the listener drops clients that start too early, disconnect or stay
 * silent, and then serves the next one.
 */
package talderix.communication.server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import talderix.GameClient;
import talderix.ServerProcess;
import talderix.communication.messages.AcceptConnectionMessage;
import talderix.communication.messages.AvailableRolesMessage;
import talderix.communication.messages.DisconnectMessage;
import talderix.communication.messages.GetAvailableRolesMessage;
import talderix.communication.messages.GetMapMessage;
import talderix.communication.messages.JoinAsRoleMessage;
import talderix.communication.messages.MapMessage;
import talderix.communication.messages.Message;
import talderix.communication.messages.RejectConnectionMessage;
import talderix.communication.messages.StartGameMessage;
import talderix.communication.messages.TimeUpdateMessage;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 11-14: the handshake of a new client (NewClientListener).
 */
public class HandshakeTest {
    private ServerProcess server;

    @Before
    public void startServer() throws Exception {
        server = ServerProcess.start();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    /**
     * Returns the roles the server offers right now; the cast relies on await having been asked
     * for AvailableRolesMessage.
     */
    private AvailableRolesMessage roles(GameClient client) throws Exception {
        client.mark();
        client.send(new GetAvailableRolesMessage());
        return (AvailableRolesMessage) client.await(AvailableRolesMessage.class);
    }

    /**
     * Awaits any Message, so the caller tells acceptance from rejection by the class of the reply.
     */
    private Message join(GameClient client, String role) throws Exception {
        client.mark();
        client.send(new JoinAsRoleMessage(role));
        return client.await(Message.class);
    }

    @Test
    public void availableRolesLeaveOutAStartedCommander() throws Exception {
        GameClient first = new GameClient(server.port);
        // With no one joined yet, all three roles are offered.
        assertEquals(new HashSet(Arrays.asList("red", "blue", "overseer")), roles(first).roles);
        assertTrue(join(first, "red") instanceof AcceptConnectionMessage);
        // Once the first client has joined red and started, red drops out of what a new client is
        // offered.
        first.send(new StartGameMessage());

        GameClient second = new GameClient(server.port);
        assertEquals(new HashSet(Arrays.asList("blue", "overseer")), roles(second).roles);
        // The gods_eye role commands no unit and stays open to more clients.
        assertTrue(join(second, "overseer") instanceof AcceptConnectionMessage);
        // Even after a client has started as overseer, a third client is still offered overseer.
        second.send(new StartGameMessage());
        GameClient third = new GameClient(server.port);
        assertTrue(roles(third).roles.contains("overseer"));
    }

    @Test
    public void joinAcceptsAFreeRoleAndRejectsAnUnknownOrTakenOne() throws Exception {
        GameClient first = new GameClient(server.port);
        // An unknown role is rejected, and the same connection can still join blue afterwards.
        assertTrue(join(first, "nobody") instanceof RejectConnectionMessage);
        assertTrue(join(first, "blue") instanceof AcceptConnectionMessage);
        first.send(new StartGameMessage());

        GameClient second = new GameClient(server.port);
        // blue is held by the started first client, so the second client is turned away.
        assertTrue(join(second, "blue") instanceof RejectConnectionMessage);
        // A rejected client may ask again.
        assertTrue(join(second, "red") instanceof AcceptConnectionMessage);
    }

    @Test
    public void getMapAnswersSizeColoursAndIcons() throws Exception {
        GameClient client = new GameClient(server.port);
        client.send(new GetMapMessage());
        MapMessage map = (MapMessage) client.await(MapMessage.class);
        // The map is 16 by 12 cells, so mapRGB holds 16 * 12 * 3 = 576 bytes.
        assertEquals(16, map.size.width);
        assertEquals(12, map.size.height);
        assertEquals(16 * 12 * 3, map.mapRGB.length);
        // Row by row, three bytes a cell: sand at (0,0), grass at (7,5), water at (13,9).
        assertArrayEquals(new byte[] {(byte) 230, (byte) 210, (byte) 140}, Arrays.copyOfRange(map.mapRGB, 0, 3));
        // Cell (x, y) starts at byte (y * 16 + x) * 3; for grass at (7,5) that is 87 * 3 = 261.
        int grass = (5 * 16 + 7) * 3;
        assertArrayEquals(new byte[] {40, (byte) 160, 40}, Arrays.copyOfRange(map.mapRGB, grass, grass + 3));
        // Water at (13,9) starts at (9 * 16 + 13) * 3 = 157 * 3 = 471.
        int water = (9 * 16 + 13) * 3;
        assertArrayEquals(new byte[] {30, 80, (byte) 200}, Arrays.copyOfRange(map.mapRGB, water, water + 3));
        // Exactly one icon, keyed walker, of which only the first two bytes are checked.
        assertEquals(1, map.icons.size());
        byte[] icon = (byte[]) map.icons.get("walker");
        assertEquals((byte) 0x89, icon[0]);
        assertEquals('P', icon[1]);
    }

    @Test
    public void startGameHandsAJoinedConnectionToTheGame() throws Exception {
        GameClient client = new GameClient(server.port);
        join(client, "red");
        client.mark();
        client.send(new StartGameMessage());
        // After a join, starting the game makes the server send TimeUpdateMessage to this client.
        assertNotNull(client.await(TimeUpdateMessage.class));
    }

    @Test
    public void startGameBeforeAJoinDropsTheConnectionAndDisconnectEndsTheHandshake() throws Exception {
        GameClient early = new GameClient(server.port);
        // A start before any join gets no answer to the next request within a second, and the
        // connection ends up closed.
        early.send(new StartGameMessage());
        early.send(new GetAvailableRolesMessage());
        assertNull(early.find(Message.class, m -> true, 1000));
        assertTrue(early.isClosed());

        GameClient leaving = new GameClient(server.port);
        roles(leaving);
        // After a disconnect the server answers nothing more on that connection and closes it.
        leaving.send(new DisconnectMessage());
        leaving.mark();
        leaving.send(new GetAvailableRolesMessage());
        assertNull(leaving.find(Message.class, m -> true, 1000));
        assertTrue(leaving.isClosed());

        // The listener serves the next client.
        assertEquals(3, roles(new GameClient(server.port)).roles.size());
    }

    @Test
    public void aClientThatSendsNothingIsDroppedAndTheNextOneServed() throws Exception {
        // The silent client connects first, yet the second client still gets its three roles and
        // the silent one is found closed, so the listener does not stay blocked on it.
        GameClient silent = new GameClient(server.port);
        assertEquals(3, roles(new GameClient(server.port)).roles.size());
        assertTrue(silent.isClosed());
    }
}
