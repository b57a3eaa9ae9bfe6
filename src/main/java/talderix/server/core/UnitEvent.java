/*
 * Holds an event name and factor, plus an id from a class-wide counter, so ids follow creation
 * order starting at 0.
 */
package talderix.server.core;

public class UnitEvent {
    private int eventId;
    private int factor;
    private String name;
    private static int idCounter = 0;
    
    public UnitEvent(String _name, int _factor) {
	name = _name;
	factor = _factor;
	eventId = idCounter++;
    }

    public String getName() {
	return name;
    }

    public int getFactor() {
	return factor;
    }

    public int getEventId() {
	return eventId;
    }
}
