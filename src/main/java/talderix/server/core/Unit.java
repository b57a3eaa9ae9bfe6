/*
 * A unit keeps a position, a type, a commander, a set of observer roles and its own
 * TypedProperties, which setUnitType seeds from the UnitType. It also records which properties and
 * blocked actions changed since the last reset. The property setters write through to the
 * properties and put a string form into updatedProperties. addBlockedAction and
 * removeBlockedAction mark the action name in updatedActions, and the two reset methods clear
 * these records. setUnitType must run before canSeeAutomatonAtPosition, toString or printWriteMe,
 * because they read unitType. Equality, hashing and ordering depend only on the handle.
 */
package talderix.server.core;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class Unit implements Comparable {
    protected int handle;
    protected Action activeAction;
    protected String name;
    protected String type;
    protected UnitType unitType;
    protected boolean isDestroyed = false;
    protected String commander;
    protected HashSet observers = new HashSet();
    protected double x;
    protected double y;
    /**
     * Truncated copies of x and y that setPosition keeps in step, used for grid visibility tests.
     */
    protected int intX;
    protected int intY;
    protected TypedProperties properties = new TypedProperties();
    /**
     * Maps each property name set since the last resetUpdatedProperties to the string form of its
     * value.
     */
    protected HashMap updatedProperties = new HashMap();
    protected HashSet blockedActions = new HashSet();
    /**
     * Action names whose blocked state changed since the last resetUpdatedActions.
     */
    protected HashSet updatedActions = new HashSet();


// Setters 

    public void setName(String _name) {
	name = _name;
    }

    public void setUnitType(String _type) {
	type = _type;
	unitType = ReferenceHolder.getUnitManager().getUnitType(type);
	// Copies the type's properties into this unit, overwriting entries of the same name and
	// keeping the others; this copy is not recorded in updatedProperties.
	properties.loadProperties(unitType.getProperties());
    }

    public void setHandle(int _handle) {
	handle = _handle;
    }
	
    public void setPosition(double _x, double _y) {
	x = _x;
	y = _y;
	// The cast truncates toward zero: 3.7 becomes 3 and -0.5 becomes 0.
	intX = (int) x;
	intY = (int) y;
    }

    public void setCommander(String _commander) {
	commander = _commander;
	// Through addObserver, the commander also becomes an observer that is reported to the unit
	// manager.
	addObserver(_commander);
    }

    public void setActiveAction(Action action) {
	activeAction = action;
    }

    public void setProperty(String name, double value) {
	properties.setProperty(name, value);
	// Records the string form of the value, for example 2.5 becomes "2.5".
	updatedProperties.put(name, "" + value); 
    }

    public void setProperty(String name, int value) {
	properties.setProperty(name, value);
	updatedProperties.put(name, "" + value); 
    }

    public void setProperty(String name, String value) {
	properties.setProperty(name, value);
	updatedProperties.put(name, value); 
    }

// Getters 

    public String getName() {
	return name;
    }

    public UnitType getUnitType() {
	return unitType;
    }

    public int getHandle() {
	return handle;
    }

    public double getX() {
	return x;
    }

    public double getY() {
	return y;
    }

    public int getIntX() {
	return intX;
    }

    public int getIntY() {
	return intY;
    }

    public String getCommander() {
	return commander;
    }

    public Action getActiveAction() {
	return activeAction;
    }

    public boolean isObserver(String role) {
	return observers.contains(role);
    }

    public Set getObservers() {
	return observers;
    }

    public Map getProperties() {
	return properties;
    }

    public Object getProperty(String name) {
	return properties.getProperty(name);
    }

    public String getPropertyType(String name) {
	return properties.getPropertyType(name);
    }

    public double getDoubleProperty(String name) {
	return properties.getDoubleProperty(name);
    }

    public int getIntProperty(String name) {
	return properties.getIntProperty(name);
    }


    public String getStringProperty(String name) {
	return properties.getStringProperty(name);
    }

    public HashMap getUpdatedProperties() {
	return updatedProperties;
    }

    public Set getUpdatedActions() {
	return updatedActions;
    }
    
    public Set getBlockedActions() {
	return blockedActions;
    }

    public boolean isDestroyed() {
	return isDestroyed;
    }

//  Misc utility methods

    public void addObserver(String role) {
	observers.add(role);
	ReferenceHolder.getUnitManager().reportObserverForUnit(role, this);
    }

    public boolean removeObserver(String role) {
	return observers.remove(role);
    }

    public void resetUpdatedProperties() {
	updatedProperties.clear();
    }

    public void resetUpdatedActions() {
	updatedActions.clear();
    }

    public void addBlockedAction(String actionName) {
	blockedActions.add(actionName);
	updatedActions.add(actionName);
    }

    public void removeBlockedAction(String actionName) {
	blockedActions.remove(actionName);
	// The name is marked as changed even if it was not blocked.
	updatedActions.add(actionName);
    }

    public boolean canSeeAutomatonAtPosition(int _x, int _y) {
	int range = unitType.getRange();
	// The bounding box test comes first, which also keeps yIndex within 0..2*range for the vision
	// arrays.
	if (_x < intX - range || _x > intX + range || 
	    _y < intY - range || _y > intY + range)
	    return false;
	// Example: with range 2 at (10,10), the rows span offsets [-1,1], [-2,2], [-2,2], [-2,2],
	// [-1,1]. For (11,12), yIndex is 4 and the span is 9..11, so the position is visible. (12,12)
	// is not.
	int yIndex = range + (_y - intY);
	int xStart = unitType.getVisionStart()[yIndex] + intX;
	int xStop = unitType.getVisionStop()[yIndex] + intX;
	if (xStart <= _x && _x <= xStop)
	    return true;
	return false;
    }

    public void markAsDestroyed() {
	isDestroyed = true;
    }

    protected void sendUnitMessage(String message) {
	ReferenceHolder.getVisibilityFilter().unitMessage(this, message);
    }

    public void abortAllActions() {
	Action action = getActiveAction();
	// With no active action there is nothing to abort.
	if (action == null) {
	    return;
	}
	// The visibility filter is told first, then the action processor aborts the active action
	// under the commander's name.
	ReferenceHolder.getVisibilityFilter().abortAllActions(this);
	ReferenceHolder.getActionProcessor().abortAction(getCommander(), 
							 action.getActionHandle());
    }

    public boolean equals(Object o) {
	if (!(o instanceof Unit)) {
	    return false;
	} else {
	    return handle == ((Unit) o).getHandle();
	}
    }

    public int compareTo(Object o) {
	// Any non-Unit compares as -1; units are ordered by handle, ascending.
	if (!(o instanceof Unit)) {
	    return -1;
	} else {
	    return (new Integer(handle)).compareTo(new Integer(((Unit) o).getHandle()));
	}
    }
    
    public int hashCode() {
	// Consistent with equals, which compares only handles.
	return (new Integer(handle)).hashCode();
    }

    public String toString() {
	return "Unit name     : " + getName() + "\n" +
	    "Unit type     : " + getUnitType().getName() + "\n" +
	    "Unit handle   : " + getHandle() + "\n" +
	    "Unit destroyed: " + isDestroyed() + "\n" +
	    "Position      : (" + getIntX() + ", " + getIntY() + ")";
    }

    public void printWriteMe(PrintWriter out) {
	out.println("Unit name     : " + getName());
	out.println("Unit type     : " + getUnitType().getName());
	out.println("Unit handle   : " + getHandle());
	out.println("Unit destroyed: " + isDestroyed());
	out.println("Position      : (" + getIntX() + ", " + getIntY() + ")");
    }
}
