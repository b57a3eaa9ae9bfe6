/*
 * Reads unittypes.conf into a PropertyTree and turns each unit_type block into a UnitType
 * registered with the UnitManager. Each block gives a name, class, range, event handler and image
 * file, plus any number of action and property sub-blocks. StartServer runs this before
 * units.conf, so the types exist when units name them.
 */
package talderix.server.startup;

import talderix.server.core.UnitType;
import talderix.server.unitmanager.UnitManager;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

/**
 * Code to find <code>UnitType</code>s in <tt>unittypes.conf</tt>
 * 
 */


public abstract class UnitTypesConf {

	public static void parse (Reader in, UnitManager um)
		throws IOException, SyntaxErrorException, ParseErrorException {

		PropertyTree pt = new PropertyTree();
		// The whole stream is parsed here before any block is examined.
		pt.parseStream (in);
		
		Iterator iter = pt.getSubtreeList ("unit_type").iterator();
		
		while (iter.hasNext ()) {
		
			PropertyTree unit_type = (PropertyTree) iter.next();

			// create the type
			UnitType currentUnitType = new UnitType(unit_type.getSingleString("name"));
		
			// set the unit type's main class
			currentUnitType.setUnitClass(unit_type.getSingleString("class"));
			
			// set the unit type's range
			currentUnitType.setRange(unit_type.getSingleInt("range"));
			
			// set the unit type's event handler
			currentUnitType.setEventHandler(unit_type.getSingleString("event_handler"));
			
			// set the unit type's image (specified as a filename)
			String image = unit_type.getSingleString("image");

			// getImage looks the name up in the images folder of the game directory that
			// StartServer sets during startup, and returns the file's bytes.
			currentUnitType.setImageData(StartServer.getImage(image));

			// create the type's actions
			Iterator iter2 = unit_type.getSubtreeList ("action").iterator();
			
			while (iter2.hasNext ()) {
				PropertyTree action = (PropertyTree) iter2.next();
				String name = action.getSingleString("name");
				String className = action.getSingleString("class");
				String argumentType = action.getSingleString("argument");
				String description = action.getSingleString("description");

				currentUnitType.addAction (name, description, 
										   argumentType, className);
			}
			
			// initialize the types properties
			iter2 = unit_type.getSubtreeList ("property").iterator();
			while (iter2.hasNext()) {
				PropertyTree property = (PropertyTree) iter2.next();
				String name = property.getSingleString("name");
				String type = property.getSingleString("type");
				String oldType = currentUnitType.getPropertyType(name);
				// A repeated property name is accepted only with the same type; for example, INT
				// and then DOUBLE for one name fails here. This check runs before the type is
				// validated, so an unknown type on a repeated name reports the redefinition.
				if (oldType != null  &&  ! oldType.equals(type)) {
					throw new ParseErrorException("Property " + name + 
										 " cannot be redefined to type " +
										 type);
					}
				if (type.equals("STRING")) {
					currentUnitType.setProperty(name, 
					   property.getSingleString("value"));
				} else if (type.equals("INT")) {
					currentUnitType.setProperty(name, 
					   property.getSingleInt("value"));
				} else if (type.equals("DOUBLE")) {
					currentUnitType.setProperty(name, 
					   property.getSingleDouble("value"));
				} else {
					throw new ParseErrorException("Type must be STRING, " +
					                   "INT or DOUBLE.");
				}
				
			}

		   // The type is registered only after all its actions and properties are set; an
		   // exception in a later block leaves earlier types already registered.
		   um.addUnitType (currentUnitType);
		}
	}
}
