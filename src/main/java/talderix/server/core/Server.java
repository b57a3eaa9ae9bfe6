package talderix.server.core;

import java.awt.Dimension;
import java.util.Map;

/**
 * What the communication layer asks of the game server: the map for the handshake, and the
 * actions and requests of the clients in the game.
 */
public interface Server
{
    public Dimension getMapSize();

    public byte [] getMap();

    /**
     * Unit type names mapped to their image bytes.
     */
    public Map getUnitTypeIcons();

    public void actionOnVoid(String fromRole, long actionId,
                             int unitHandle, String action);

    public void actionOnUnit(String fromRole, long actionId,
                             int unitHandle, String action,
                             int argUnitHandle);

    public void actionOnPosition(String fromRole, long actionId,
                                 int unitHandle, String action,
                                 double xPos, double yPos);

    public void abortAction(String fromRole, long actionId);

    /**
     * Sends the role the full state it may see.
     */
    public void resendAllData(String role);
}
