/*
 * Example game for the TALDERIX server, standing in for a real game: not part of the server.
 */
package examplegame;

import talderix.server.core.Action;
import talderix.server.core.ActionReturn;
import talderix.server.core.ActionReturnCompleted;
import talderix.server.core.ActionReturnError;
import talderix.server.core.Unit;

/**
 * UNIT action: throws the unit's one spear at the target, a "hit" of 5. The unit cannot strike
 * again.
 */
public class Strike extends Action {

    public ActionReturn checkPoint() {
	Unit target = getArgumentUnit();
	if (target == null || target.isDestroyed()) {
	    return new ActionReturnError("There is nothing to strike.");
	}
	sendEventToUnit(target, "hit", 5);
	getUnit().addBlockedAction("strike");
	return new ActionReturnCompleted(getUnit().getName() + " struck " + target.getName() + ".");
    }
}
