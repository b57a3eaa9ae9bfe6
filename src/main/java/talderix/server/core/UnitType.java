/*
 * Describes one kind of unit: its name, image bytes, vision range, default properties, event
 * handler, unit class and a table of named action definitions. setRange precomputes, for each row
 * within range, the horizontal span a unit can see. Unit.canSeeAutomatonAtPosition reads these
 * spans through getVisionStart and getVisionStop. setEventHandler, setUnitClass and addAction load
 * classes by name through the game class loader and instantiate each once to check its type. They
 * wrap reflection failures in RuntimeException.
 */
package talderix.server.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class UnitType {
    String name;
    byte[] imageData;
    EventHandler eventHandler;
    Class unitClass;
    int range;
    double rangeSquare;
    int[] visionStart;
    int[] visionStop;
    HashMap actionDefs;
    /**
     * Default properties that Unit.setUnitType copies into each unit of this type.
     */
    private TypedProperties properties;

    public UnitType(String _name) {
	name = _name;
	actionDefs = new HashMap();
	properties = new TypedProperties();
	eventHandler = null;
	unitClass = null;
	imageData = null;
    }

    public void setImageData(byte[] _imageData) {
	imageData = _imageData;
    }

// Calculate the matrices for visibility
    public void setRange(int _range) {
	range = _range;
	// Minimal optimization: Squares!
	rangeSquare = range*range; 
	// The row index is the vertical offset plus range, so offsets -range..range map to indices
	// 0..2*range.
	visionStart = new int[2*range+1];
	visionStop = new int[2*range+1];
	for (int i = 0; i < visionStart.length; i++) {
	    // These sentinels let setRow keep the smallest start and the largest stop from the first
	    // write on.
	    visionStart[i] = Integer.MAX_VALUE;
	    visionStop[i] = Integer.MIN_VALUE;
	}
	// Midpoint circle algorithm.
	int xc = 0;
	// The circle's center is row range in array coordinates and column 0 relative to the unit.
	int yc = range;
	int r = range;
	int x = 0;
	int y = r;
	// Midpoint decision value. Each pass fills four rows symmetrically from the octant point
	// (x,y). Example for range 2: the first pass fills rows 2, 2, 4 and 0, then p becomes 5 and x
	// becomes 1. The second pass fills rows 3, 1, 4 and 0, then p becomes 11, x becomes 2 and y
	// becomes 1, and the loop ends. Rows 0 and 4 span [-1,1] and rows 1 to 3 span [-2,2]. Range 0
	// gives a single row, [0,0].
	int p = 3 - 2*r;
	while (x <= y) {
	    setRow(xc-y, xc+y, yc+x); 
	    setRow(xc-y, xc+y, yc-x); 
	    setRow(xc-x, xc+x, yc+y); 
	    setRow(xc-x, xc+x, yc-y); 
	    if (p < 0) {
		// The post-increments use the old x and y in the update before stepping them.
		p += 4*x++ + 6; 
	    } else {
		p += 4*(x++ - y--) + 10; 
	    }
	}
    }

    public void setEventHandler(String evtHandlerClassName) {
	try {
	    Class cl = Class.forName(evtHandlerClassName, true, 
				     ReferenceHolder.getGameClassLoader());
	    // Requires an accessible no-argument constructor, and this instance becomes the type's
	    // handler.
	    Object o = cl.newInstance();
	    if (o instanceof EventHandler) {
		eventHandler = (EventHandler) o;
	    } else {
		throw new IllegalArgumentException("Not an EventHandler subclass!");
	    }
	} catch (ClassNotFoundException e) {
	    throw new RuntimeException("Class not found\n" +
				       e.getMessage());
	} catch (IllegalAccessException e) {
	    throw new RuntimeException("Not allowed to instanciate class\n" +
				       e.getMessage());
	} catch (InstantiationException e) {
	    throw new RuntimeException("Couldn't instanciate class\n" +
				       e.getMessage());
	}
    }

    public void setUnitClass(String unitClassName) {
	try {
	    Class cl = Class.forName(unitClassName, true, 
				     ReferenceHolder.getGameClassLoader());
	    // The instance is made only to check its type and is then dropped; only the class is kept.
	    Object o = cl.newInstance();
	    if (o instanceof Unit) {
		unitClass = cl;
	    } else {
		throw new IllegalArgumentException("Not a Unit subclass!");
	    }
	} catch (ClassNotFoundException e) {
	    throw new RuntimeException("Class not found\n" +
				       e.getMessage());
	} catch (IllegalAccessException e) {
	    throw new RuntimeException("Not allowed to instanciate class\n" +
				       e.getMessage());
	} catch (InstantiationException e) {
	    throw new RuntimeException("Couldn't instanciate class\n" +
				       e.getMessage());
	}
    }

    public void setProperty(String name, double value) {
	properties.setProperty(name, value);
    }

    public void setProperty(String name, int value) {
	properties.setProperty(name, value);
    }

    public void setProperty(String name, String value) {
	properties.setProperty(name, value);
    }

    public String getName() {
	return name;
    }

    public byte[] getImageData() {
	return imageData;
    }

    public int getRange() {
	return range;
    }

    public double getRangeSquare() {
	return rangeSquare;
    }

    public int[] getVisionStart() {
	// Returns the array itself, which each call to setRange replaces.
	return visionStart;
    }

    public int[] getVisionStop() {
	return visionStop;
    }

    public EventHandler getEventHandler() {
	return eventHandler;
    }

    public Class getUnitClass() {
	return unitClass;
    }

    public Set getActionNames() {
	return actionDefs.keySet();
    }

    public Collection getActionDefinitions() {
	return actionDefs.values();
    }

    /**
     * Returns null for an unknown name; the accessors below throw NullPointerException in that
     * case.
     */
    public ActionDefinition getActionDefinition(String actionName) {
	return (ActionDefinition) actionDefs.get(actionName);
    }

    public boolean isActionInstantaneous(String actionName) {
	return ((ActionDefinition) actionDefs.
		get(actionName)).isInstantaneous();
    }

    public Class getActionClass(String actionName) {
	return ((ActionDefinition) actionDefs.
		get(actionName)).getActionClass();
    }

    public String getActionDescription(String actionName) {
	return ((ActionDefinition) actionDefs.
		get(actionName)).getDescription();
    }

    public String getActionArgumentType(String actionName) {
	return ((ActionDefinition) actionDefs.
		get(actionName)).getArgumentType();
    }

    public TypedProperties getProperties() {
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

    public void addAction(String name, String description, 
			  String argumentType, String actionHandlerClassName) {
	// Duplicate names are rejected before any class is loaded.
	if (actionDefs.containsKey(name)) {
	    throw new IllegalArgumentException("Duplicate definition of action " +
					       name + " found.");
	}

	try {
	    Class cl = Class.forName(actionHandlerClassName, true, 
				     ReferenceHolder.getGameClassLoader());
	    Object o = cl.newInstance();
	    if (!(o instanceof Action)) {
		throw new IllegalArgumentException("Not a subclass of Action");
	    }
	    // The checking instance is discarded; the definition stores the class.
	    ActionDefinition actionDef = new ActionDefinition(name, cl, 
							      description, argumentType);
	    actionDefs.put(name, actionDef);
	} catch (ClassNotFoundException e) {
	    throw new RuntimeException("Class not found\n" +
				       e.getMessage());
	} catch (IllegalAccessException e) {
	    throw new RuntimeException("Not allowed to instanciate class\n" +
				       e.getMessage());
	} catch (InstantiationException e) {
	    throw new RuntimeException("Couldn't instanciate class\n" +
				       e.getMessage());
	}
    }

// Helper method for visibility initialization
    private void setRow(int start, int stop, int y) {
	// Here y is an array row index, and the row keeps the widest span written to it.
	if (visionStart[y] > start) {
	    visionStart[y] = start;
	}
	if (visionStop[y] < stop) {
	    visionStop[y] = stop;
	}
    }
    
}
