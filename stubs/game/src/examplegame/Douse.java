/*
 * Example game for the TALDERIX server, standing in for a real game: not part of the server.
 */
package examplegame;

import talderix.server.core.Action;
import talderix.server.core.ActionReturn;
import talderix.server.core.ActionReturnCompleted;

/**
 * INSTANT_VOID action: pours water on the unit's cell, which floods it.
 */
public class Douse extends Action {

    public ActionReturn checkPoint() {
	sendEventToAutomaton(getUnit().getIntX(), getUnit().getIntY(), "flood", 1);
	return new ActionReturnCompleted(getUnit().getName() + " pours water.");
    }
}
