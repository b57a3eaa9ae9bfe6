package talderix.communication.server;

import talderix.communication.messages.Message;
import talderix.server.core.ReferenceHolder;
import talderix.server.core.Server;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A RoleConnection represents all client connections of a certain role.
 * 
 *
 */
public class RoleConnection {
	/** A Vector of ClientConnectionHandler instances connecting to the client thats 
	 * represented through this RoleConnection. */
	private Vector clients = new Vector();
	
	/** The name of the role as a string */
	private String role_name;
	
	/** The server instance, which uses this RoleConnection to deliver messages. */
	private Server server;
	
	/**
	 * Constructs a RoleConnection with the given role
	 * 
	 * @param role String denoting the role.
	 */
	public RoleConnection(String role, Server server){
		role_name = new String(role);
		this.server = server;
	}
	
	public int getNumberOfClients(){
		return clients.size();
	}
	
	/**
	 * Finds an id, which is not already in use
	 * 
	 * @return an available id
	 */
	public int getAvailableId(){
		// Returns the lowest id from 0 to 999 not held by a current client, so ids of removed
		// clients are reused, and -1 once all 1000 are taken. Example: with ids 0, 1 and 3 in use,
		// 2 is returned.

		// create an array of booleans, which will keep track of
		// all available ids
		boolean available[] = new boolean[1000];
		// set all IDs to available
		for (int i = 0; i < 1000; i++){
			available[i] = true;
		}
		// set all used IDs to unavailable
		for (int i = 0; i < clients.size(); i++){
			// get an ID and mark it unavailable
			available[((ClientConnectionHandler) clients.get(i)).getClientConnection().getId()] = false;
		}

		// find the first free ID in the array
		for (int i = 0; i < 1000; i++){
			if (available[i]){
				return i;
			}
		}
		// no ID available
		return -1;
	}
	
	/**
	 * Adds a new connection to the RoleConnection
	 * 
	 * @param c
	 */
	public void add(ClientConnection c){
		// The handler is stored before its threads start, so it is already counted and reachable
		// by sendMessage when they run.
		ClientConnectionHandler cH = new ClientConnectionHandler(c, server, this);
		clients.add(cH);
		cH.startThreads();
	}
	
	/**
	 * Selects a client from the RoleConnection and removes it
	 * 
	 * @param c the ClientConnectionHandler of the client, which shall be removed
	 */
	public void remove(ClientConnectionHandler c){
		// Removing a handler that is not in the list changes nothing.
		clients.remove(c);
	}
	
	/**
	 * Returns a string containing informations about all connected clients in 
	 * the RoleConnection
	 * 
	 * @return String with information, ending with a white space
	 */
	public String whoIsConnected(){
		String c = "";
		for (int i = 0; i < clients.size(); i++){
			ClientConnection cc = 
				((ClientConnectionHandler) clients.get(i)).getClientConnection();
			// add information
			c += cc.getRole() + Integer.toString(cc.getId()) + " ";
		}
		// Example: role "a" with ids 0 and 2 gives "a0 a2 ".
		return c;
	}
	
	/**
	 * Sends the given message m to all clients of this role
	 * @param m the Message to be send.
	 */
	public void sendMessage(Message m){
		// Every message a role receives goes to the replay log too, with its game time and the
		// role's name; one record at a time, since several threads send.
		ObjectOutputStream replayLog = ReferenceHolder.getReplayLog();
		if (replayLog != null){
			synchronized (replayLog){
				try {
					replayLog.writeDouble(ReferenceHolder.getClock().gameTimeNow());
					replayLog.writeUTF(role_name);
					m.write(replayLog);
					replayLog.flush();
				} catch (IOException e){
					ReferenceHolder.log.println("RoleConnection: could not write the replay log: " + e);
				}
			}
		}
		// Every client of the role gets the same Message instance. The loop runs over a copy, so a
		// client that removes itself meanwhile neither shifts the others nor ends it.
		Object[] handlers = clients.toArray();
		for (int i = 0; i < handlers.length; i++){
			((ClientConnectionHandler) handlers[i]).sendMessage(m);
		}
	}

}
