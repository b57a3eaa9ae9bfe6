/*
 * Records a short game on one server process, reads the recording back directly as a run of game
 * time, role and message records, then starts a second server from that file and checks that a
 * client joining as red gets the recorded messages in order and not before their game times. A
 * second test checks that naming a replay file that does not exist makes the process exit with
 * status 1 and report the abort.
 */
package talderix.server.replaymanager;

import org.junit.Test;
import talderix.GameClient;
import talderix.ServerProcess;
import talderix.communication.messages.ActionCompletedMessage;
import talderix.communication.messages.ActionOnPositionMessage;
import talderix.communication.messages.ActionOnVoidMessage;
import talderix.communication.messages.MapUpdateMessage;
import talderix.communication.messages.Message;
import talderix.communication.messages.UnitMessageMessage;
import talderix.communication.messages.UnitPositionUpdateMessage;
import talderix.communication.messages.UnitVisibleMessage;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 26-27: a game is recorded to replayData.data, and a second server replays it.
 */
public class ReplayTest {

    @Test
    public void aRecordedGameIsReplayedAtItsGameTimes() throws Exception {
        // Record: red moves its Scout two cells, from game time 10 on, and the Archer douses.
        ServerProcess recorder = ServerProcess.start();
        GameClient red = GameClient.join(recorder.port, "red");
        // Waiting for a visible unit means the role has been served its units before game time
        // starts, so the unit messages are recorded at time zero.
        red.await(UnitVisibleMessage.class);
        recorder.command("start");
        // At normal speed, which the prompt reports as 10 game seconds per real second, one real
        // second puts the move order near game time 10.
        ServerProcess.sleep(1000);
        // Target (4.5, 2.5); the replay below sees the Scout, handle 0, first at x 3.5 and then at
        // 4.5, one cell per step as Move walks.
        red.send(new ActionOnPositionMessage(1, 0, "move", 4.5, 2.5));
        red.send(new ActionOnVoidMessage(2, 1, "douse"));
        // Waiting for the completion and for the map update from the douse makes both part of the
        // log before the recorder quits.
        red.await(ActionCompletedMessage.class);
        red.await(MapUpdateMessage.class);
        recorder.command("quit");
        // Status 0 shows a regular quit, after which the replay log is closed and complete.
        assertEquals(0, recorder.waitForExit());

        File log = new File(recorder.dir, "replayData.data");
        List recorded = new ArrayList();
        double moveTime = -1;
        // Each record is a double game time, a UTF role name and then a message in the Message
        // format; the file has no count or end marker, so reading stops at EOFException.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(log)));
        try {
            while (true) {
                double time = in.readDouble();
                String role = in.readUTF();
                Message m = Message.read(in);
                // Time updates are skipped for red, leaving the game messages that the assertions
                // below look for.
                if (role.equals("red") && !m.getClass().getSimpleName().equals("TimeUpdateMessage")) {
                    recorded.add(m.getClass().getSimpleName());
                }
                // Takes the game time of the first position update written for any role.
                if (m instanceof UnitPositionUpdateMessage && moveTime < 0) {
                    moveTime = time;
                }
            }
        } catch (EOFException e) {
            in.close();
        }
        assertTrue(recorded.contains("UnitVisibleMessage"));
        assertTrue(recorded.contains("UnitPositionUpdateMessage"));
        assertTrue(recorded.contains("MapUpdateMessage"));
        assertTrue(recorded.contains("ActionCompletedMessage"));
        assertTrue(recorded.contains("UnitMessageMessage"));
        assertTrue("moved at " + moveTime, moveTime >= 8);

        // Replay: the client of red gets the same messages once game time passes their times.
        ServerProcess replay = ServerProcess.start("-replay", log.getPath());
        try {
            GameClient watcher = GameClient.join(replay.port, "red");
            watcher.await(UnitVisibleMessage.class);
            assertNull(watcher.find(UnitPositionUpdateMessage.class, m -> true, 500));
            long started = System.currentTimeMillis();
            replay.command("start");
            UnitPositionUpdateMessage first = (UnitPositionUpdateMessage) watcher.await(UnitPositionUpdateMessage.class);
            // Game time t is reached after t * 100 ms at normal speed; with moveTime 10.0 the
            // update must arrive at least 1000 - 200 = 800 ms after start, 200 ms being the
            // allowed slack.
            assertTrue(System.currentTimeMillis() - started >= (long) (moveTime * 100) - 200);
            assertEquals(0, first.handle);
            assertEquals(3.5, first.x, 1e-9);
            watcher.await(UnitPositionUpdateMessage.class, m -> ((UnitPositionUpdateMessage) m).x == 4.5);
            watcher.await(ActionCompletedMessage.class, m -> ((ActionCompletedMessage) m).handle == 1);
            watcher.await(UnitMessageMessage.class, m -> ((UnitMessageMessage) m).message.equals("Scout arrived."));
            watcher.await(UnitMessageMessage.class, m -> ((UnitMessageMessage) m).message.equals("Archer pours water."));
            // The flood lands on the Archer's cell, (5,7), since Douse floods the cell of the unit
            // that pours.
            MapUpdateMessage flood = (MapUpdateMessage) watcher.await(MapUpdateMessage.class);
            assertEquals(5, flood.x);
            assertEquals(7, flood.y);
        } finally {
            replay.destroy();
        }
    }

    @Test
    public void aMissingReplayFileAbortsTheStart() throws Exception {
        // Built directly, so nothing waits for a ready server; the relative replay path names no
        // file in the fresh directory.
        ServerProcess server = new ServerProcess(ServerProcess.newDir(), ServerProcess.freePort(),
            "-gamedir", ServerProcess.GAME.getPath(), "-port", "" + ServerProcess.freePort(), "-replay", "missing.data");
        assertEquals(1, server.waitForExit());
        assertTrue(server.output().contains("Server aborted."));
    }
}
