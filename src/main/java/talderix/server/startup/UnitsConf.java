/*
 * Reads units.conf into a PropertyTree and builds one unit per unit block through the UnitManager,
 * setting its type name, name, optional commander, observers, typed properties and starting
 * position. It relies on unittypes.conf being parsed first, since each unit is created from a type
 * name.
 */
package talderix.server.startup;

import talderix.server.core.Unit;
import talderix.server.unitmanager.UnitManager;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;

/**
 * Code to find <code>Units</code>s in <tt>units.conf</tt>
 * 
 */


public abstract class UnitsConf {
	
	public static void parse (Reader in, UnitManager um)
		throws IOException, SyntaxErrorException, ParseErrorException{

		PropertyTree pt = new PropertyTree();
		pt.parseStream (in);
		
		Iterator iter = pt.getSubtreeList ("unit").iterator();
		
		while (iter.hasNext ()) {
			PropertyTree unit = (PropertyTree) iter.next();
		
			String type = unit.getSingleString ("type");
		
			// createUnit receives the type name from the block, and the same name is then stored
			// on the unit.
			Unit currentUnit = um.createUnit(type);

			currentUnit.setUnitType(type);
		
			// set the unit's name
			currentUnit.setName(unit.getSingleString("name"));
		
			// find the unit's commander
		
			List command = unit.getStringList ("command");

			// command may be left out or given once; two or more entries fail, and with none no
			// commander is set.
			if (command.size() > 1) {
				throw new ParseErrorException 
					("More than one commander specified!");
			}
			if (command.size() == 1) {
				currentUnit.setCommander((String) command.get(0));
			} 
			
			// set the unit's observers
		
			List observe = unit.getStringList ("observe");

			Iterator iter2 = observe.iterator();
			while (iter2.hasNext()) {

				currentUnit.addObserver((String) iter2.next());
			}
			
			iter2 = unit.getSubtreeList ("property").iterator();
			while (iter2.hasNext()) {
				PropertyTree property = (PropertyTree) iter2.next();
				String name = property.getSingleString("name");
				String propertyType = property.getSingleString("type");
				String oldType = currentUnit.getPropertyType(name);
				// As in unit types, a repeated property name must keep its type, and this is
				// checked before STRING, INT or DOUBLE is validated.
				if (oldType != null  &&  ! oldType.equals(propertyType)) {
					throw new ParseErrorException("Property " + name + 
										 " cannot be redefined to type " +
										 propertyType);
					}
				if (propertyType.equals("STRING")) {
					currentUnit.setProperty(name, 
					   property.getSingleString("value"));
				} else if (propertyType.equals("INT")) {
					currentUnit.setProperty(name, 
					   property.getSingleInt("value"));
				} else if (propertyType.equals("DOUBLE")) {
					currentUnit.setProperty(name, 
					   property.getSingleDouble("value"));
				} else {
					throw new ParseErrorException("Type must be STRING, " +
					                   "INT or DOUBLE.");
				}
				
			}
		
			//set the unit's initial position
			
			double x = unit.getSingleDouble("init_x");
			double y = unit.getSingleDouble("init_y");
			
			currentUnit.setPosition(x, y);
			
			// Runs after setPosition, so the UnitManager gets the unit with its configured init_x
			// and init_y.
			um.initializeUnitPosition(currentUnit);
			
		}
	}
}
