/*
 * Example game for the TALDERIX server, standing in for a real game: not part of the server.
 */
package examplegame;

import talderix.server.core.EventHandler;
import talderix.server.core.Unit;
import talderix.server.core.UnitEvent;

/**
 * A soaked walker is only told so. Any other event costs it as much health as the event's
 * factor, and a walker without health left is destroyed.
 */
public class WalkerHandler extends EventHandler {

    public void handleEvent(UnitEvent event, Unit unit) {
	if (event.getName().equals("soak")) {
	    sendUnitMessage(unit, unit.getName() + " is soaked.");
	    return;
	}
	int health = unit.getIntProperty("health") - event.getFactor();
	if (health <= 0) {
	    sendUnitMessage(unit, unit.getName() + " is destroyed.");
	    unit.markAsDestroyed();
	    return;
	}
	unit.setProperty("health", health);
	sendUnitMessage(unit, unit.getName() + " takes " + event.getFactor()
			+ " damage (" + event.getName() + ").");
    }
}
