package talderix.server.core;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the game server tells the clients of a role. Every method sends to the clients connected
 * in the given role, except timeUpdate, which goes to every role.
 */
public interface Client
{
    public void unitVisible(String role, int handle, String name, String type,
                            double x, double y, Set unblockedActions,
                            Set blockedActions, Map properties);

    public void unitInvisible(String role, int handle);

    public void unitDeleted(String role, int handle);

    public void unitMoved(String role, int handle, double newX, double newY);

    public void unitPropertyChanged(String role, int handle, String key, String newValue);

    public void unitActionBlocked(String role, int handle, ActionDefinition action,
                                  boolean isBlocked);

    public void automatonHasState(String role, int x, int y, Color color);

    /**
     * pointObjects holds talderix.server.visibility.Point objects, colors a Color for each.
     */
    public void automatonsHasState(String role, List pointObjects, List colors);

    public void automatonsInvisible(String role, List pointObjects);

    public void actionCompleted(String role, int actionHandle);

    public void actionFailed(String role, int actionHandle);

    public void unitMessage(String role, int unitHandle, String message);

    public void abortAllActions(String role, int unitHandle);

    public void timeUpdate(String time);
}
