package talderix.server.qmanager;

import org.junit.Test;
import talderix.GameClient;
import talderix.ServerProcess;
import talderix.communication.messages.MapUpdateMessage;
import talderix.communication.messages.Message;
import talderix.communication.messages.UnitMessageMessage;
import talderix.communication.messages.UnitPropertyUpdateMessage;
import talderix.communication.messages.UnitVisibleMessage;

import java.awt.Color;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 23-25 seen from clients: the act of god at game time 60 sets the meadow (cells 6-8 x 4-6)
 * on fire at (7,5), where blue's Ranger stands; the fire spreads through the grass and burns out
 * to ash.
 */
public class WorldTest {
    static final Color FIRE = new Color(230, 60, 20), ASH = new Color(90, 90, 90);

    static GameClient.Match cell(int x, int y, Color color) {
        return m -> ((MapUpdateMessage) m).x == x && ((MapUpdateMessage) m).y == y && ((MapUpdateMessage) m).color.equals(color);
    }

    static int index(List messages, Message m) {
        return messages.indexOf(m);
    }

    @Test
    public void anActOfGodFiresAtItsTimeAndTheFireSpreadsInGameTime() throws Exception {
        ServerProcess server = ServerProcess.start();
        try {
            GameClient blue = GameClient.join(server.port, "blue");
            GameClient red = GameClient.join(server.port, "red");
            GameClient overseer = GameClient.join(server.port, "overseer");
            blue.await(UnitVisibleMessage.class);
            red.await(UnitVisibleMessage.class);
            overseer.await(UnitVisibleMessage.class);
            // Nothing happens while game time is stopped.
            assertNull(overseer.find(MapUpdateMessage.class, m -> true, 500));
            server.command("speed 5");
            long started = System.currentTimeMillis();
            server.command("start");

            blue.await(MapUpdateMessage.class, cell(7, 5, FIRE));
            // 60 game seconds at 50 per real second.
            assertTrue(System.currentTimeMillis() - started > 900);
            blue.await(UnitPropertyUpdateMessage.class, m -> ((UnitPropertyUpdateMessage) m).handle == 2
                && ((UnitPropertyUpdateMessage) m).newValue.equals("9"));
            blue.await(UnitMessageMessage.class, m -> ((UnitMessageMessage) m).message.equals("Ranger takes 1 damage (burn)."));

            // The overseer sees every cell of the meadow catch fire, after (7,5), and burn out.
            for (int x = 6; x <= 8; x++) {
                for (int y = 4; y <= 6; y++) {
                    overseer.await(MapUpdateMessage.class, cell(x, y, ASH));
                }
            }
            List updates = overseer.all(MapUpdateMessage.class, m -> true);
            assertEquals(18, updates.size());
            Message first = overseer.await(MapUpdateMessage.class, cell(7, 5, FIRE));
            Message spread = overseer.await(MapUpdateMessage.class, cell(6, 4, FIRE));
            assertTrue(index(updates, first) < index(updates, spread));
            assertTrue(index(updates, spread) < index(updates, overseer.await(MapUpdateMessage.class, cell(6, 4, ASH))));

            // Red's Archer at (5,7) sees (6,6) but not (7,5).
            red.await(MapUpdateMessage.class, cell(6, 6, ASH));
            assertTrue(red.all(MapUpdateMessage.class, cell(7, 5, FIRE)).isEmpty());
        } finally {
            server.destroy();
        }
    }
}
