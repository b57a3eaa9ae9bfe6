package talderix.server.visibility;

import talderix.server.core.Action;
import talderix.server.core.ActionDefinition;
import talderix.server.core.Unit;

import java.awt.Color;

/**
 *  Passes what happens in the game on to the roles that may know of it.
 */
public interface VisibilityFilter {

  /**
   * The automaton at (x,y) has the new color c.
   */
  public void updateAutomatonState(int x, int y, Color c);

  public void updateUnitPosition(Unit unit, double oldX, double oldY, double newX, double newY);

  public void deleteUnit(Unit unit, double lastKnownX, double lastKnownY);

  /**
   * Sends role everything it may see, as a newly started client needs.
   */
  public void resendAllData(String role);

  public void actionBlocked(Unit unit, ActionDefinition action, boolean isBlocked);

  public void actionCompleted(Action action, boolean wasSuccessful);

  public void unitPropertyChanged(Unit unit, String key, String newValue);

  public void actionRejected(String role, int actionHandle);

  public void roleMessage(String role, Unit unit, String message);

  public void unitMessage(Unit unit, String message);

  public void abortAllActions(Unit unit);

  public void timeUpdate(String time);
}
