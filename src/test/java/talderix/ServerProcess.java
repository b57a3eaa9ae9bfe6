package talderix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The server run as a child process, the way an operator runs it, in a working directory of its
 * own (it writes replayData.data there), with its prompt on a pipe.
 */
public class ServerProcess {
    public static final File GAME = new File("stubs/game").getAbsoluteFile();
    public static final String READY = "Server is ready and waiting for incoming connections";

    public final File dir;
    public final int port;
    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private final Writer prompt;

    public ServerProcess(File dir, int port, String... args) throws IOException {
        this.dir = dir;
        this.port = port;
        List command = new ArrayList();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(new File("target/classes").getAbsolutePath());
        command.add("talderix.server.startup.StartServer");
        for (int i = 0; i < args.length; i++) {
            command.add(args[i]);
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(dir);
        builder.redirectErrorStream(true);
        process = builder.start();
        prompt = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                char[] buf = new char[4096];
                for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                    output.append(buf, 0, n);
                }
            } catch (IOException e) {
                // the process has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The server on the example game, on a free port, in a new temporary directory. */
    public static ServerProcess start(String... extraArgs) throws IOException {
        int port = freePort();
        List args = new ArrayList();
        args.add("-gamedir");
        args.add(GAME.getPath());
        args.add("-port");
        args.add("" + port);
        for (int i = 0; i < extraArgs.length; i++) {
            args.add(extraArgs[i]);
        }
        ServerProcess server = new ServerProcess(newDir(), port, (String[]) args.toArray(new String[0]));
        server.awaitOutput(READY);
        return server;
    }

    public static File newDir() throws IOException {
        File dir = Files.createTempDirectory("talderix").toFile();
        dir.deleteOnExit();
        return dir;
    }

    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public String output() {
        return output.toString();
    }

    /** Waits until the output holds text, and fails the test if it does not within 20 s. */
    public void awaitOutput(String text) {
        awaitOutput(text, 0);
    }

    /** Waits until text appears after position from of the output; returns where it ends. */
    public int awaitOutput(String text, int from) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            int i = output.indexOf(text, from);
            if (i >= 0) {
                return i + text.length();
            }
            sleep(20);
        }
        throw new AssertionError("No \"" + text + "\" in the server's output:\n" + output);
    }

    /** Types a line at the prompt and returns the output position before its answer. */
    public int command(String line) throws IOException {
        int mark = output.length();
        prompt.write(line + "\n");
        prompt.flush();
        return mark;
    }

    /** Types a command and waits for its answer. */
    public int command(String line, String answer) throws IOException {
        return awaitOutput(answer, command(line));
    }

    public void closePrompt() throws IOException {
        prompt.close();
    }

    public int waitForExit() throws InterruptedException {
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The server did not exit:\n" + output);
        }
        return process.exitValue();
    }

    /** The server's threads as the JDK's jcmd prints them. */
    public String threads() throws IOException, InterruptedException {
        Process jcmd = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/jcmd").getPath(),
            "" + process.pid(), "Thread.print").redirectErrorStream(true).start();
        String dump = new String(jcmd.getInputStream().readAllBytes());
        jcmd.waitFor();
        return dump;
    }

    public void destroy() {
        process.destroyForcibly();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // ends anyway
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
