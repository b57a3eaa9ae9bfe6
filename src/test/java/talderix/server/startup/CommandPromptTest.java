/*
 * Each test starts its own server, waits for the operator prompt, drives it through
 * ServerProcess.command and destroys the process afterwards. The command variant that takes
 * expected text returns an index into the output, which tests compare to check that one answer
 * came after another or to cut out the lines between them. Covered are name, description, help and
 * status, start, stop and speed, an unknown command, and shutdown by quit or by end of input,
 * including the first record of the replay log.
 */
package talderix.server.startup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import talderix.ServerProcess;
import talderix.communication.messages.Message;
import talderix.communication.messages.TimeUpdateMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 7-10: the operator's prompt.
 */
public class CommandPromptTest {
    private ServerProcess server;

    @Before
    public void startServer() throws Exception {
        server = ServerProcess.start();
        // Waiting for the "> " prompt keeps commands from being sent before the prompt reads them.
        server.awaitOutput("> ");
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    @Test
    public void nameDescriptionHelpAndStatus() throws Exception {
        server.command("name", "Meadow Fire (example game for the TALDERIX server)");
        server.command("description", "Two commanders, red and blue");
        // The last line of the help text is the marker, so the speed line must appear before it in
        // the output.
        int help = server.command("help", "stop         Stops the game time.");
        assertTrue(server.output().substring(0, help).contains("speed        Adjusts the speed"));
        int status = server.command("status", "Game time is stopped.");
        // The game time line is printed just before the stopped line, within 100 characters of
        // where that answer was found.
        assertTrue(server.output().lastIndexOf("Current game time is 0y0d0h0m0s (paused)") > status - 100);
    }

    @Test
    public void startStopAndSpeed() throws Exception {
        server.command("start");
        int running = server.command("status", "Game time is running at 10.00 s per second of real time.");
        server.command("speed 2");
        int faster = server.command("status", "(2.00 times faster than normal.)");
        // The second status answer lies further into the output, so it came after the first.
        assertTrue(faster > running);
        server.command("speed normal");
        int normal = server.command("status", "Game time is running at 10.00 s per second of real time.");
        ServerProcess.sleep(300);
        // Since the last "normal" status, nothing mentions a speed factor any more.
        assertFalse(server.output().substring(normal).contains("times"));
        server.command("speed x", "Error. The speed must either be \"normal\" or a number.");
        server.command("stop");
        server.command("status", "Game time is stopped.");
        // Stopped game time stays where it stopped.
        int first = server.command("status", "(paused)");
        ServerProcess.sleep(1200);
        int second = server.command("status", "(paused)");
        // Each substring runs from the last game time line before a "(paused)" answer up to that
        // answer; equal texts 1.2 s apart show stopped time does not move.
        String line1 = server.output().substring(server.output().lastIndexOf("Current game time", first), first);
        String line2 = server.output().substring(server.output().lastIndexOf("Current game time", second), second);
        assertEquals(line1, line2);
    }

    @Test
    public void unknownCommand() throws Exception {
        server.command("dance", "Unknown command. Type \"help\" for a list of available commands.");
    }

    @Test
    public void quitStopsTheWorkersClosesTheReplayLogAndExits() throws Exception {
        // Let the time ticker send something to record.
        ServerProcess.sleep(500);
        server.command("quit");
        assertEquals(0, server.waitForExit());
        String out = server.output();
        String[] stopped = {"Time ticker stopped", "Acts of God scheduler stopped", "Queue manager stopped",
            "Action processor stopped", "Clock stopped", "Shutting down the Java virtual machine."};
        for (int i = 0; i < stopped.length; i++) {
            // Each stop line is its own assertion message, so a failure names the worker that did
            // not report.
            assertTrue(stopped[i], out.contains(stopped[i]));
        }
        // The replay log holds what the roles received, such as the time updates.
        ObjectInputStream log = new ObjectInputStream(new FileInputStream(new File(server.dir, "replayData.data")));
        log.readDouble();
        log.readUTF();
        // The first record skips its game time and role and must hold a time update.
        assertTrue(Message.read(log) instanceof TimeUpdateMessage);
        log.close();
    }

    @Test
    public void theEndOfTheInputShutsTheServerDownLikeQuit() throws Exception {
        // Closing the prompt's input ends the server with status 0, the same as quit.
        server.closePrompt();
        assertEquals(0, server.waitForExit());
        assertTrue(server.output().contains("Clock stopped"));
    }
}
