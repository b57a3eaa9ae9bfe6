/*
 * Announces to a client that a unit has come into view, with its handle, name, type, position, two
 * action sets and a property map. The constructor turns any ActionDefinition in the sets into a
 * client-side Action, so write can treat every element as an Action. On the wire the fixed fields
 * come first, then each action set as a count followed by its entries, and last the properties as
 * a count and key/value text pairs. Read expects the type code already consumed and follows the
 * same order, so the two methods must be changed together.
 */
package talderix.communication.messages;

import talderix.client.Action;
import talderix.server.core.ActionDefinition;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UnitVisibleMessage extends Message {
    public int handle;
    public String name;
    public String type;
    public double x;
    public double y;
    /**
     * After construction both sets hold Action objects, and a null argument becomes an empty set.
     */
    public Set unblockedActions;
    public Set blockedActions;
    /**
     * Kept as given and not converted; write sends each value as its toString text, so read always
     * yields String values.
     */
    public Map properties;

    public UnitVisibleMessage(int handle, String name, String type, double x, double y, Set
	    unblockedActions, Set blockedActions, Map properties) {
	this.handle = handle;
	this.name = name;
	this.type = type;
	this.x = x;
	this.y = y;
	this.properties = properties;
	// convert Set of ActionDefinitions to Set of Actions
	this.unblockedActions = new HashSet();
	if(unblockedActions != null) {
	    Iterator iter = unblockedActions.iterator();
	    while(iter.hasNext()) this.unblockedActions.add(actionDefToAction(iter.next()));
	}
	this.blockedActions = new HashSet();
	if(blockedActions != null) {
	    Iterator iter = blockedActions.iterator();
	    while(iter.hasNext()) this.blockedActions.add(actionDefToAction(iter.next()));
	}
    }

    /**
     * Checks if given object
     * is an ActionDefinition instance
     * and creates and returns a new
     * talderix.client.Action class.
     * If given object is already an
     * Action class instance, than this
     * instance will be returned.
     *
     * @param obj A class instance.
     * @return The converted Action
     * instance.
     * @exception IllegalArgumentException
     * When corrupted ActionDefinition code
     * recognized.
     */
    private Action actionDefToAction(Object obj) {
	// Anything that is not an ActionDefinition is cast as it is, so an object of another type
	// fails with ClassCastException.
	if(obj instanceof ActionDefinition) {
	    ActionDefinition ad = (ActionDefinition) obj;
	    String atype = ad.getName();
	    String adesc = ad.getDescription();
	    boolean instant = ad.isInstantaneous();
	    // i gets the parameter kind, and an INSTANT_ form maps to the same kind as its plain form,
	    // so INSTANT_POINT gives POSITION just as POINT does; the instant flag comes only from
	    // isInstantaneous. Any other argument type throws IllegalArgumentException.
	    int i;

	    // parameter type: PIECE = unit, POSITION = point, VOID = void
	    if(ad.getArgumentType().equals("UNIT") || ad.getArgumentType().equals("INSTANT_UNIT")) {
		i = Action.PIECE;
	    } else if(ad.getArgumentType().equals("POINT") || ad.getArgumentType().equals("INSTANT_POINT")) {
		i = Action.POSITION;
	    } else if(ad.getArgumentType().equals("VOID") || ad.getArgumentType().equals("INSTANT_VOID")) {
		i = Action.VOID;
	    } else throw new IllegalArgumentException("Broken ActionDefinition!");

	    return new Action(atype, adesc, i, instant);
	} else {
	    return (Action) obj;
	}
    }

    public void write(DataOutput out) throws IOException {
	out.writeInt(MessageType.UnitVisible);
	out.writeInt(handle);
	// A null name goes out as an empty string, so the reader gets "" rather than null.
	if(name == null) {
	    out.writeUTF(new String());
	} else {
	    out.writeUTF(name);
	}
	// Unlike name, type has no null check, so a null type makes writeUTF fail.
	out.writeUTF(type);
	out.writeDouble(x);
	out.writeDouble(y);
	
	// Each action entry is two UTF strings, an int parameter kind and a boolean, and read takes
	// them in the same order. A null set is sent as zero entries.
	if(unblockedActions == null) out.writeInt(0);
	else {
	    out.writeInt(unblockedActions.size());
	    Iterator it = unblockedActions.iterator();
	    while(it.hasNext()) {
		Action action = (Action) it.next();
		out.writeUTF(action.getType());
		out.writeUTF(action.getName());
		out.writeInt(action.getParameterType());
		out.writeBoolean(action.isInstantaneous());
	    }
	}
	if(blockedActions == null) out.writeInt(0);
	else {
	    out.writeInt(blockedActions.size());
	    Iterator it = blockedActions.iterator();
	    while(it.hasNext()) {
		Action action = (Action) it.next();
		out.writeUTF(action.getType());
		out.writeUTF(action.getName());
		out.writeInt(action.getParameterType());
		out.writeBoolean(action.isInstantaneous());
	    }
	}
	// The count is the number of keys, and each value must be non-null because toString is called
	// on it.
	if(properties == null) out.writeInt(0);
	else {
	    out.writeInt(properties.keySet().size());
	    Iterator it = properties.keySet().iterator();
	    while(it.hasNext()) {
		String key = (String) it.next();
		out.writeUTF(key);
		out.writeUTF(properties.get(key).toString());
	    }
	}
    }

    /**
     * The counts read here drive the loops, so a count of zero or less reads no entries.
     */
    public static Message read(DataInput in) throws IOException {
	int handle = in.readInt();
	String name = in.readUTF();
	String type = in.readUTF();
	double x = in.readDouble();
	double y = in.readDouble();

	int unblockedActionsSize = in.readInt();
	Set unblockedActions = new HashSet();
	for(int i = 0; i < unblockedActionsSize; i++) {
	    String atype = in.readUTF();
	    String adesc = in.readUTF();
	    int paramType = in.readInt();
	    boolean instant = in.readBoolean();
	    unblockedActions.add(new Action(atype, adesc, paramType, instant));
	}

	int blockedActionsSize = in.readInt();
	Set blockedActions = new HashSet();
	for(int i = 0; i < blockedActionsSize; i++) {
	    String atype = in.readUTF();
	    String adesc = in.readUTF();
	    int paramType = in.readInt();
	    boolean instant = in.readBoolean();
	    blockedActions.add(new Action(atype, adesc, paramType, instant));
	}

	int propsSize = in.readInt();
	// TreeMap keeps the properties sorted by name on the receiving side.
	Map props = new TreeMap();
	for(int i = 0; i < propsSize; i++) {
	    String pname = in.readUTF();
	    String value = in.readUTF();
	    props.put(pname, value);
	}

	return new UnitVisibleMessage(handle, name, type, x, y, unblockedActions, blockedActions, props);
    }
}
