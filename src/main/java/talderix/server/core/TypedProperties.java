/*
 * Stores named values in two parallel HashMaps keyed by name, one for the value and one for a type
 * tag, and every setter and remover updates both. The typed setters tag values DOUBLE, INT or
 * STRING. The typed getters return a value only when its tag matches and otherwise throw
 * NoSuchElementException. The java.util.Map methods work on the value map and use toString on keys
 * wherever they look up by name. Anything added through put is tagged UNDEFINED, so it can be read
 * only through get or getProperty.
 */
package talderix.server.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

// A Map for storing properties of different types.
public class TypedProperties implements Map {
    /**
     * Holds the values; the setters, removers, clear and loadProperties keep its keys equal to
     * those of propertyTypes.
     */
    private Map properties = new HashMap();
    private Map propertyTypes = new HashMap();
    public static final String TYPE_DOUBLE = "DOUBLE";
    public static final String TYPE_INT = "INT";
    public static final String TYPE_STRING = "STRING";
    public static final String TYPE_UNDEFINED = "UNDEFINED";

    public TypedProperties() {
	super();
    }

    public TypedProperties(TypedProperties other) {
	this();
	loadProperties(other);
    }

    public void setProperty(String name, double value) {
	setProperty(name, new Double(value), TYPE_DOUBLE);
    }

    public void setProperty(String name, int value) {
	setProperty(name, new Integer(value), TYPE_INT);
    }

    public void setProperty(String name, String value) {
	setProperty(name, value, TYPE_STRING);
    }

    public void setProperty(String name, Object value, String type) {
	// Null is rejected before either map is touched, so a failed call leaves both maps unchanged;
	// a repeated name replaces both the value and the tag.
	if (value == null) {
	    throw new NullPointerException("You can't add a null value!");
	}
	properties.put(name, value);
	propertyTypes.put(name, type);
    }

    public Object getProperty(String name) {
	return properties.get(name);
    }

    public String getPropertyType(String name) {
	return (String) propertyTypes.get(name);
    }

    public double getDoubleProperty(String name) {
	// Example: after setProperty("hp", 5) the tag is INT, so this throws NoSuchElementException
	// instead of widening the value to 5.0.
	return ((Double) getPropertyOfType(name, TYPE_DOUBLE)).doubleValue();
    }

    public int getIntProperty(String name) {
	return ((Integer) getPropertyOfType(name, TYPE_INT)).intValue();
    }


    public String getStringProperty(String name) {
	return (String) getPropertyOfType(name, TYPE_STRING);
    }

    public Object get(Object key) {
	// The key is converted with toString, so a null key throws NullPointerException; put and
	// remove do the same.
	return getProperty(key.toString());
    }

    public boolean isEmpty() {
	return properties.isEmpty();
    }

    public void loadProperties(TypedProperties other) {
	// Entries with the same name are overwritten by those of other, and names present only here
	// are kept.
	properties.putAll(other.properties);
	propertyTypes.putAll(other.propertyTypes);
    }

    public Object removeProperty(String name) {
	Object property = getProperty(name);
	properties.remove(name);
	propertyTypes.remove(name);
	return property;
    }

    public void clear() {
	properties.clear();
	propertyTypes.clear();
    }

    public boolean containsKey(Object key) {
	return properties.containsKey(key);
    }

    public boolean containsValue(Object value) {
	return properties.containsValue(value);
    }

    public Set entrySet() {
	return properties.entrySet();
    }

    public boolean equals(Object o) {
	if (o instanceof TypedProperties) {
	    TypedProperties other = (TypedProperties) o;
	    return (properties.equals(other.properties) &&
		    propertyTypes.equals(other.propertyTypes));
	} else {
	    return false;
	}
    }

    public int hashCode() {
	return properties.hashCode() ^ propertyTypes.hashCode();
    }

    public Set keySet() {
	return properties.keySet();
    }

    public Object put(Object key, Object value) {
	// Returns the previous value or null, and tags the new value UNDEFINED, so a later
	// getIntProperty on it throws even when it holds an Integer.
	String name = key.toString();
	Object ret = getProperty(name);
	setProperty(name, value, TYPE_UNDEFINED);
	return ret;
    }

    public void putAll(Map t) {
	Iterator iter = t.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    put(entry.getKey(), entry.getValue());
	}
    }

    public Object remove(Object key) {
	return removeProperty(key.toString());
    }

    public int size() {
	return properties.size();
    }

    public Collection values() {
	return properties.values();
    }

    private Object getPropertyOfType(String name, String type) {
	// A missing name yields a null tag, which equals never matches, so both absent and mistyped
	// names throw.
	String actualType = getPropertyType(name);
	if (type.equals(actualType)) {
	    return getProperty(name);
	} else {   
 	    throw new NoSuchElementException("There was no property named " + 
					     name + " of type " + type + ".");
	}
    }

}
