/*
 * Example game for the TALDERIX server, standing in for a real game: not part of the server.
 */
package examplegame;

import talderix.server.core.Action;
import talderix.server.core.ActionReturn;
import talderix.server.core.ActionReturnCompleted;
import talderix.server.core.ActionReturnError;
import talderix.server.core.ActionReturnRequeue;
import talderix.server.core.Unit;

/**
 * POINT action: walks the unit to the target, one cell per game second.
 */
public class Move extends Action {

    public ActionReturn checkPoint() {
	double x = getArgumentX();
	double y = getArgumentY();
	if (isOutsideMap(x, y)) {
	    return new ActionReturnError("Cannot walk off the map.");
	}
	Unit unit = getUnit();
	double dx = x - unit.getX();
	double dy = y - unit.getY();
	double distance = Math.sqrt(dx * dx + dy * dy);
	if (distance <= 1.0) {
	    unit.setPosition(x, y);
	    return new ActionReturnCompleted(unit.getName() + " arrived.");
	}
	unit.setPosition(unit.getX() + dx / distance, unit.getY() + dy / distance);
	return new ActionReturnRequeue(1.0, null);
    }
}
