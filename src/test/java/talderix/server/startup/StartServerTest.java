/*
 * Starts the server process with different command lines and with altered copies of the example
 * game, then checks its printed startup steps, the port it listens on, where log and debug output
 * go, the help and version texts, and the exit status of games that are broken. gameWith builds
 * each copy with one text replaced in one conf file, assertRoles asks a running server for its
 * roles over a fresh connection, and assertAborts expects a given status together with the abort
 * line.
 */
package talderix.server.startup;

import org.junit.Test;
import talderix.GameClient;
import talderix.ServerProcess;
import talderix.communication.messages.AvailableRolesMessage;
import talderix.communication.messages.GetAvailableRolesMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1-6: the program and its command line.
 */
public class StartServerTest {

    /** A copy of the example game whose conf file name has the given text in place of from. */
    static File gameWith(String confFile, String from, String to) throws IOException {
        File copy = ServerProcess.newDir();
        Path source = ServerProcess.GAME.toPath();
        // The cast lets the for-each loop walk the Stream; Files.walk yields the root first and
        // each directory before its contents, so each target directory exists before files are
        // copied into it.
        for (Path p : (Iterable<Path>) Files.walk(source)::iterator) {
            // The relative path is resolved as a string, so a path from the source file system
            // resolves against the copy.
            Path target = copy.toPath().resolve(source.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // A null conf file gives an unchanged copy, which the broken-game test uses before
        // deleting units.conf.
        if (confFile != null) {
            Path conf = copy.toPath().resolve("conf/" + confFile);
            String text = new String(Files.readAllBytes(conf), "UTF-8");
            // Without this check a mistyped text would go unreplaced and the test would run the
            // unchanged game.
            assertTrue(from + " not in " + confFile, text.contains(from));
            // String.replace changes every occurrence of the text, not only the first.
            Files.write(conf, text.replace(from, to).getBytes("UTF-8"));
        }
        return copy;
    }

    static void assertRoles(int port) throws IOException {
        // This client only asks for roles and joins none.
        GameClient client = new GameClient(port);
        client.send(new GetAvailableRolesMessage());
        AvailableRolesMessage roles = (AvailableRolesMessage) client.await(AvailableRolesMessage.class);
        assertTrue(roles.roles.contains("red"));
        client.close();
    }

    @Test
    public void startLoadsTheGameAndListensOnTheConfiguredPort() throws Exception {
        int port = ServerProcess.freePort();
        // The free port goes into global.conf and no -port option is given, so the server can only
        // take its port from the conf file.
        File game = gameWith("global.conf", "port = 4711;", "port = " + port + ";");
        ServerProcess server = new ServerProcess(ServerProcess.newDir(), port, "-gamedir", game.getPath());
        try {
            server.awaitOutput(ServerProcess.READY);
            String out = server.output();
            String[] steps = {"Parsing global.conf", "Parsing roles.conf", "Parsing unittypes.conf",
                "Parsing units.conf", "Parsing actsofgod.conf", "Starting the clock",
                "Starting action processor", "Starting queue manager", "Starting Acts of God scheduler",
                "Starting time ticker", "Referee started."};
            // Each step is checked for presence only, not for its order.
            for (int i = 0; i < steps.length; i++) {
                assertTrue(steps[i], out.contains(steps[i]));
            }
            server.awaitOutput("Game time is stopped.");
            assertRoles(port);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void withoutGamedirTheDirectoryIsAskedOnStandardInput() throws Exception {
        int port = ServerProcess.freePort();
        ServerProcess server = new ServerProcess(ServerProcess.newDir(), port, "-port", "" + port);
        try {
            server.awaitOutput("Please enter the main directory of a game: ");
            // The path is padded with spaces on both sides, which the server must trim to find the
            // game.
            server.command("  " + ServerProcess.GAME.getPath() + " ");
            server.awaitOutput(ServerProcess.READY);
            // The name command answering shows the game named in the conf files is loaded.
            server.command("name", "Meadow Fire");
        } finally {
            server.destroy();
        }
    }

    @Test
    public void portOptionOverridesGlobalConf() throws Exception {
        ServerProcess server = ServerProcess.start();
        try {
            assertTrue(server.output().contains("Attaching communication server to port " + server.port + "."));
            assertRoles(server.port);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void logAndDebugGoWhereTheOptionsSay() throws Exception {
        ServerProcess quiet = ServerProcess.start();
        try {
            assertTrue(quiet.output().contains("Log output will be discarded."));
            assertTrue(quiet.output().contains("Debug output will be discarded."));
            // With debug output discarded, the clock loop's debug line never reaches standard
            // output.
            assertFalse(quiet.output().contains("Entering clock loop."));
        } finally {
            quiet.destroy();
        }

        File log = new File(ServerProcess.newDir(), "server.log");
        ServerProcess server = ServerProcess.start("-log", log.getPath(), "-debug", "OUT");
        try {
            assertTrue(server.output().contains("Log output redirected to " + log.getPath() + "."));
            assertTrue(server.output().contains("Debug output redirected to STDOUT."));
            server.awaitOutput("Entering clock loop.");
            // The act of god at game time 60 is logged when it fires.
            server.command("speed 10");
            server.command("start");
            long end = System.currentTimeMillis() + 15000;
            // The log file is polled every 50 ms, for up to 15 s, until it exists and names the
            // act of god.
            while (!(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Act of God 'ignite' effected."))) {
                assertTrue("nothing logged", System.currentTimeMillis() < end);
                ServerProcess.sleep(50);
            }
        } finally {
            server.destroy();
        }
    }

    @Test
    public void helpAndVersionPrintAndExit() throws Exception {
        String[] helps = {"-help", "--help", "-?"};
        for (int i = 0; i < helps.length; i++) {
            // Port 0 is passed since these options print their text and exit with status 0.
            ServerProcess help = new ServerProcess(ServerProcess.newDir(), 0, helps[i]);
            assertEquals(0, help.waitForExit());
            assertTrue(help.output().contains("Supported command line arguments are"));
            assertTrue(help.output().contains("-gamedir [directory]"));
        }
        ServerProcess version = new ServerProcess(ServerProcess.newDir(), 0, "-version");
        assertEquals(0, version.waitForExit());
        assertTrue(version.output().contains("TALDERIX version 1.0.0"));
    }

    static void assertAborts(File game, int status) throws Exception {
        ServerProcess server = new ServerProcess(ServerProcess.newDir(), 0, "-gamedir", game.getPath());
        // The server output is the assertion message, so a wrong status shows what was printed.
        assertEquals(server.output(), status, server.waitForExit());
        assertTrue(server.output().contains("Server aborted."));
    }

    @Test
    public void brokenGamesAbortWithTheirStatus() throws Exception {
        File noUnits = gameWith(null, null, null);
        assertTrue(new File(noUnits, "conf/units.conf").delete());
        // A missing conf file aborts with status 1.
        assertAborts(noUnits, 1);
        // A map class that cannot be loaded is reported as an I/O error.
        assertAborts(gameWith("global.conf", "class = examplegame.Land;", "class = examplegame.Nowhere;"), 2);
        // Statuses 3 cover lookup errors in global.conf: height missing, height defined twice, and
        // a port that is not an integer.
        assertAborts(gameWith("global.conf", "height = 12;", ""), 3);
        assertAborts(gameWith("global.conf", "height = 12;", "height = 12; height = 13;"), 3);
        assertAborts(gameWith("global.conf", "port = 4711;", "port = many;"), 3);
        // Two roles without a comma between them are a syntax error in roles.conf, status 4.
        assertAborts(gameWith("roles.conf", "role = red, blue;", "role = red blue;"), 4);
    }
}
