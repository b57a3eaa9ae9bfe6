/*
 * Server-side Client that turns game events into messages for connected players grouped by role.
 * The constructor builds one RoleConnection per role definition, fetches the map once and starts a
 * listener thread for new clients. Per-role event methods wrap their arguments in a Message and
 * hand it to that role's RoleConnection. gameOver, coffeeBreak and timeUpdate send one message to
 * every role. A role marked unique accepts a client only while none is connected to it, and a
 * shared role always accepts.
 */
package talderix.communication.server;

import talderix.communication.messages.AbortAllClientActionsMessage;
import talderix.communication.messages.ActionBlockedMessage;
import talderix.communication.messages.ActionCompletedMessage;
import talderix.communication.messages.ActionFailedMessage;
import talderix.communication.messages.CoffeeBreakMessage;
import talderix.communication.messages.GameOverMessage;
import talderix.communication.messages.MapPointInvisibleMessage;
import talderix.communication.messages.MapPointsInvisibleMessage;
import talderix.communication.messages.MapUpdateMessage;
import talderix.communication.messages.MapUpdatesMessage;
import talderix.communication.messages.Message;
import talderix.communication.messages.TimeUpdateMessage;
import talderix.communication.messages.UnitDeletedMessage;
import talderix.communication.messages.UnitDestroyedMessage;
import talderix.communication.messages.UnitMessageMessage;
import talderix.communication.messages.UnitPositionUpdateMessage;
import talderix.communication.messages.UnitPropertyUpdateMessage;
import talderix.communication.messages.UnitVisibleMessage;
import talderix.server.core.ActionDefinition;
import talderix.server.core.Client;
import talderix.server.core.ReferenceHolder;
import talderix.server.core.Server;
import talderix.server.visibility.Point;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Class to manage a connection to clients
 */
public class ClientAmbassador implements Client 
 {
    /* This is a hash table of RoleConnection objects */
    private Hashtable roles;
    /**
     * Private copy of the definitions in their given order; acceptRole and rolesLeft scan it to
     * find a role's uniqueness.
     */
    private Vector roledefs;
    private Server server;
    /**
     * Fetched once in the constructor, and getMap hands out this same array reference on every
     * call.
     */
    private byte[] initialMapRGB;
    private Dimension mapSize;


    /**
     * creates a client ambassador for the given server and listens
     * for new clients on the given port
     * @throws IOException if the port cannot be listened on
     */
    public ClientAmbassador(Vector roleDefinitions, Server server, int port) throws IOException {
	super();
	this.server = server;
	this.roledefs = new Vector(roleDefinitions);
	// Keyed by role name; if two definitions share a name, put keeps only the later
	// RoleConnection.
	this.roles = new Hashtable(roledefs.size());
	for(int i = 0; i < roledefs.size(); i++) {
	    RoleDefinition roleDef = (RoleDefinition)(roledefs.get(i));
	    roles.put(roleDef.role(), new RoleConnection(roleDef.role(), server));
	}

	// Fetched before the listener starts, so a client that connects at once already finds the map
	// and its size set.
	initialMapRGB = server.getMap();
	mapSize = server.getMapSize();
	try
	{
	    // The listener runs on its own thread. If it cannot be created, the constructor logs and
	    // passes the error on, as no client could ever connect.
	    NewClientListener ncl = new NewClientListener(this, port);
	    Thread t = new Thread(ncl);
	    t.start();
	} catch (IOException ioe)
	{
	    ReferenceHolder.err.println("ClientAmbassador(): Could not create NewClientListener");
	    throw ioe;
	}

    }

    /** 
     * returns the number of clients connected in given Role
     */
    public int getNumberOfClients(String role) {
	// Returns -1 for an unknown role, which keeps it apart from a known role with zero clients.
	if(roles.containsKey(role)) {
	    return ((RoleConnection)(roles.get(role))).getNumberOfClients();
	}
	else
	    return -1;
    }

    /** 
     * returns the number of clients connected to all Roles 
     */
    public int getNumberOfClients() {
	// Sums the client counts over all roles; with no roles it is 0.
	int r = 0;
	for(Enumeration e = roles.elements(); e.hasMoreElements(); ) {
	    r += (((RoleConnection)(e.nextElement()))).getNumberOfClients();
	}
	return r;
    }

    /** 
     * returns the first available id of given role
     */
    public int getAvailableId(String role) {
	// The role must be a defined one, because Hashtable.get gives null for an unknown key and the
	// call then throws NullPointerException. The per-role send methods below rely on the same
	// rule.
	return ((RoleConnection)(roles.get(role))).getAvailableId();
    }
    
    /** 
     * returns the size of the automaton
     */
    public Dimension getMapSize() {
	return mapSize;
    }

    /** 
     * returns the initial RGB representation of the map 
     */
    public byte[] getMap() {
	return initialMapRGB;
    }

    /** 
     * returns the server's mapping from unit types to their icons
     */
    public Map getUnitTypeIcons() {
	return server.getUnitTypeIcons();
    }

    /** 
     * adds a client 
     */
    public void addClient(ClientConnection c) {
	((RoleConnection)(roles.get(c.getRole()))).add(c);
    }

    /** 
     * Returns true if role still available
     */
    public boolean acceptRole(String role) {
	// Returns false for an unknown role. A unique role is available only while its count is 0, so
	// a second client for it is refused.
	if(!roles.containsKey(role))
	    return false;
	else {
	    for(int i = 0; i < roledefs.size(); i++) {
		if(role.equals(((RoleDefinition)(roledefs.get(i))).role())) {
		    if(((RoleDefinition)(roledefs.get(i))).isUnique())
			return ((RoleConnection)(roles.get(role))).getNumberOfClients() == 0;
		    else
			return true;
		    
		}
	    }
	    return false;
	}
    }

    /**
     * Joins each role's text with no separator, in the Hashtable's enumeration order.
     */
    public String whoIsConnected() {
	String clients = "";
	Enumeration elmts = roles.elements();
	while(elmts.hasMoreElements()) {
	    clients += ((RoleConnection)(elmts.nextElement())).whoIsConnected();
	}
	return clients;
    }

    /** 
     * Returns a set of roles that were described by the server and
     * which are still available
     */
    public Set rolesLeft() {
	// Collects each defined role that acceptRole still allows; the set merges any repeated role
	// names.
	Set possible = new HashSet();
	for(int i = 0; i < roledefs.size(); i++) {
	    if(acceptRole(((RoleDefinition)(roledefs.get(i))).role())) {
		possible.add(((RoleDefinition)(roledefs.get(i))).role());
	    }
	}
	return possible;
    }

    /**
     * Does nothing here. Removing a single client goes through
     * ClientConnectionHandler.connectionLost, which calls RoleConnection.remove.
     */
    public void connectionLost(String role, int id) { }

    /**
     * Sends the message as it is to the clients of the role, as the replay of a recorded game
     * needs.
     */
    public void sendMessage(String role, Message m) {
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }
    
    public void unitVisible(String role, int handle, String name, String type, double x, double y, Set unblockedActions, Set blockedActions, Map properties) {
	// The message constructor converts any ActionDefinition in the two sets into an Action before
	// the message is queued.
	Message m = new UnitVisibleMessage(handle, name, type, x, y, unblockedActions, blockedActions, properties);
	RoleConnection roleCon = ((RoleConnection)(roles.get(role)));
	roleCon.sendMessage(m);
    }

    public void unitInvisible(String role, int handle) {
	// A unit leaving view is sent as a UnitDeletedMessage, while unitDeleted below sends a
	// UnitDestroyedMessage, so clients can tell the two cases apart.
	Message m = new UnitDeletedMessage(handle);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }
    
    public void unitDeleted(String role, int handle) {
	Message m = new UnitDestroyedMessage(handle);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void unitMoved(String role, int handle, double newX, double newY) {
	Message m = new UnitPositionUpdateMessage(handle,newX,newY);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void unitPropertyChanged(String role, int handle, String key, String newValue) {
	Message m = new UnitPropertyUpdateMessage(handle,key,newValue);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void unitActionBlocked(String role, int handle, ActionDefinition action, boolean isBlocked) {
	ReferenceHolder.debug.println("unitActionBlocked(" + role + ", " + handle + ", " + action + ", " + isBlocked + ")");
	Message m = new ActionBlockedMessage(handle,
		action.getName(), action.getDescription(), action.getArgumentType(), isBlocked);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void automatonHasState(String role, int x, int y, Color color) {
	Message m = new MapUpdateMessage(x,y,color);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }
    
    public void automatonInvisible(String role, int x, int y) {
	Message m = new MapPointInvisibleMessage(x,y);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void actionCompleted(String role, int actionHandle) {
	Message m = new ActionCompletedMessage(actionHandle);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void actionFailed(String role, int actionHandle) {
	Message m = new ActionFailedMessage(actionHandle);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void automatonsHasState(String role, List pointObjects, List colors) {
	// Packs 11 bytes per point: x as 4 big-endian bytes, y as 4, then the red, green and blue
	// bytes of the colour with alpha dropped. For example, point (2, 258) with colour 0xFF102030
	// becomes 00 00 00 02 00 00 01 02 10 20 30.
	byte [] changes = new byte[11*pointObjects.size()];
	Iterator it = pointObjects.iterator();
	// Colours are paired with points by position, so colors needs at least as many entries as
	// pointObjects or colIt.next() throws; any extra colours are ignored.
	Iterator colIt = colors.iterator();
	int i = 0;
	while(it.hasNext()) {
	    Point p = (Point)(it.next());
	    int col = ((Color) colIt.next()).getRGB();
	    changes[i*11+0] = (byte)(p.x >> 24);
	    changes[i*11+1] = (byte)(p.x >> 16);
	    changes[i*11+2] = (byte)(p.x >> 8);
	    changes[i*11+3] = (byte)(p.x >> 0);
	    changes[i*11+4] = (byte)(p.y >> 24);
	    changes[i*11+5] = (byte)(p.y >> 16);
	    changes[i*11+6] = (byte)(p.y >> 8);
	    changes[i*11+7] = (byte)(p.y >> 0);
	    changes[i*11+8] = (byte)(col >> 16);
	    changes[i*11+9] = (byte)(col >> 8);
	    changes[i*11+10] = (byte)(col >> 0);
	    i++;
	}
	MapUpdatesMessage m = new MapUpdatesMessage(changes);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void automatonsInvisible(String role, List pointObjects) {
	// Same layout without colour, 8 bytes per point; an empty list still sends a message with a
	// zero-length array.
	byte [] changes = new byte[8*pointObjects.size()];
	Iterator it = pointObjects.iterator();
	int i = 0;
	while(it.hasNext()) {
	    Point p = (Point)(it.next());
	    changes[i*8+0] = (byte)(p.x >> 24);
	    changes[i*8+1] = (byte)(p.x >> 16);
	    changes[i*8+2] = (byte)(p.x >> 8);
	    changes[i*8+3] = (byte)(p.x >> 0);
	    changes[i*8+4] = (byte)(p.y >> 24);
	    changes[i*8+5] = (byte)(p.y >> 16);
	    changes[i*8+6] = (byte)(p.y >> 8);
	    changes[i*8+7] = (byte)(p.y >> 0);
	    i++;
	}
	MapPointsInvisibleMessage m = new MapPointsInvisibleMessage(changes);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void unitMessage(String role, int unitHandle, String message) {
	UnitMessageMessage m = new UnitMessageMessage(unitHandle, message);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void abortAllActions(String role, int unitHandle) {
	AbortAllClientActionsMessage m = new AbortAllClientActionsMessage(unitHandle);
	((RoleConnection)(roles.get(role))).sendMessage(m);
    }

    public void gameOver(String winner) {
	// One message object goes to the RoleConnection of every role, whether or not any client is
	// connected to it.
	GameOverMessage m = new GameOverMessage(winner);

	for (Iterator it = roles.values().iterator(); it.hasNext(); ) {
	    ((RoleConnection) it.next()).sendMessage(m);
	}
    }

	public void coffeeBreak(String message) {
		CoffeeBreakMessage m = new CoffeeBreakMessage(message);

		for (Iterator it = roles.values().iterator(); it.hasNext(); ) {
			((RoleConnection) it.next()).sendMessage(m);
		}
	}

	public void timeUpdate(String time) {
		Iterator iter = roles.values().iterator();
		TimeUpdateMessage m = new TimeUpdateMessage(time);
		
		while(iter.hasNext()) {
			((RoleConnection) iter.next()).sendMessage(m);
		}
	}

 }
