package talderix;

import talderix.communication.messages.AcceptConnectionMessage;
import talderix.communication.messages.JoinAsRoleMessage;
import talderix.communication.messages.Message;
import talderix.communication.messages.StartGameMessage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's client over TCP, built from the message classes. A thread of its own reads every
 * message the server sends, and the test looks them up.
 */
public class GameClient {
    public interface Match {
        boolean matches(Message m);
    }

    private final Socket socket;
    private final DataOutputStream out;
    private final List received = new ArrayList();
    private volatile boolean closed = false;
    private int mark = 0;

    public GameClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    Message m = Message.read(in);
                    synchronized (received) {
                        received.add(m);
                    }
                }
            } catch (IOException e) {
                closed = true;
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Joins as role, starts the game and asks for the full state. */
    public static GameClient join(int port, String role) throws IOException {
        GameClient client = new GameClient(port);
        client.send(new JoinAsRoleMessage(role));
        client.await(AcceptConnectionMessage.class);
        client.send(new StartGameMessage());
        client.send(new StartGameMessage());
        return client;
    }

    public void send(Message m) throws IOException {
        m.write(out);
        out.flush();
    }

    /** Later awaits and lookups see only the messages that arrive from now on. */
    public void mark() {
        synchronized (received) {
            mark = received.size();
        }
    }

    /** The messages of the type received since the mark that match. */
    public List all(Class type, Match match) {
        List result = new ArrayList();
        synchronized (received) {
            for (int i = mark; i < received.size(); i++) {
                Message m = (Message) received.get(i);
                if (type.isInstance(m) && match.matches(m)) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    public Message await(Class type) {
        return await(type, m -> true);
    }

    /** The first message of the type since the mark that matches, waiting up to 15 s for it. */
    public Message await(Class type, Match match) {
        Message m = find(type, match, 15000);
        if (m == null) {
            throw new AssertionError("No matching " + type.getSimpleName() + " arrived; got " + names());
        }
        return m;
    }

    /** Like await, but gives null after millis. */
    public Message find(Class type, Match match, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            List found = all(type, match);
            if (!found.isEmpty()) {
                return (Message) found.get(0);
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            ServerProcess.sleep(20);
        }
    }

    /** True once the server has closed the connection. */
    public boolean isClosed() {
        return closed;
    }

    public void close() throws IOException {
        socket.close();
    }

    private String names() {
        StringBuffer names = new StringBuffer();
        synchronized (received) {
            for (int i = mark; i < received.size(); i++) {
                String name = received.get(i).getClass().getSimpleName();
                if (!name.equals("TimeUpdateMessage")) {
                    names.append(name).append(' ');
                }
            }
        }
        return names.toString();
    }
}
