package talderix.communication.server;

import talderix.communication.messages.AcceptConnectionMessage;
import talderix.communication.messages.AvailableRolesMessage;
import talderix.communication.messages.DisconnectMessage;
import talderix.communication.messages.GetAvailableRolesMessage;
import talderix.communication.messages.GetMapMessage;
import talderix.communication.messages.JoinAsRoleMessage;
import talderix.communication.messages.MapMessage;
import talderix.communication.messages.Message;
import talderix.communication.messages.RejectConnectionMessage;
import talderix.communication.messages.StartGameMessage;
import talderix.server.core.ReferenceHolder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** This class listens on a certain TCP-port, for new clients to
 *  connect to the server.
 *
 */

class NewClientListener implements Runnable {
	/** DataInputStream for reading from the socket */
	private DataInputStream data_in;
	
	/** DataOutputStream for writing to the socket */
	private DataOutputStream data_out;
	
	/** The ClientAmbassador, which started this thread */
	private ClientAmbassador started_by;
	
	/** The ServerSocket */
	private ServerSocket server;
	
	/** Milliseconds a new client has to send its first handshake message */
	private static final int FIRST_MESSAGE_TIMEOUT = 10000;
	
	/**
	 * 
	 * @param s The ClientAmbassador, which created this thread
	 * @param port The TCP port
	 * @throws IOException The Exception gets raised, when the server socket cannot
	 * be created--i.e. when the Server cannot be started.
	 */
	public NewClientListener(ClientAmbassador s, int port) throws IOException{
		started_by = s;
		// Create the ServerSocket
		try {
			// The socket is bound here so a port that cannot be used fails construction instead of
			// the listener thread.
			server = new ServerSocket(port);
		} catch (IOException e){
			ReferenceHolder.err.println("NewClientListener(): Could not create " +
					"ServerSocket");
			// The exception is passed on after logging, so the caller knows the server cannot
			// start.
			throw e;
		}
	}
	
	/**
	 * Clients are served one at a time: the next accept runs only after the current handshake has
	 * ended, so a slow handshake holds back every other new client.
	 */
	public void run(){
		while (true){
			Socket s = null;
			// role is reset for each connection and set only once the ambassador accepts a
			// requested role.
			String role = null;
			try {
				// we are looking for new clients.
				s = accept();
				// no client was accepted, so there is no handshake to run
				if (s == null) {
					continue;
				}
				// A client that sends nothing at all is dropped after the timeout, so it does not
				// hold back the next one.
				s.setSoTimeout(FIRST_MESSAGE_TIMEOUT);
				
				// we are trying to receive the role from the client
				boolean handshake = true;
				while (handshake){
					// wait until the client sends us the next message
					data_out.flush();
					// Replies below are written without their own flush; flushing before each read
					// sends what the previous round wrote.
					Message m = Message.read(data_in);
					s.setSoTimeout(0);
					
					// the user wants to disconnect during the handshake	
					if (m instanceof DisconnectMessage) {
						// stop listening
						handshake = false;
						close(s);
					} else
					// the client wants a list of available roles
		            if (m instanceof GetAvailableRolesMessage) {
		            	// create a available roles message
		            	Message reply = new AvailableRolesMessage(started_by.rolesLeft());
		            	// send the reply
		            	reply.write(data_out);
		            } else 	    
					if (m instanceof JoinAsRoleMessage) {
		            	// the client chooses its role
		            	String requested = ((JoinAsRoleMessage) m).role;
		            	// try to connect, and keep the role only if it was accepted
		            	if (connectToGame(s, requested)) {
		            		// A rejected join leaves role unchanged, so the client may ask again;
		            		// a later accepted join replaces the earlier value here.
		            		role = requested;
		            	}
					} else
					// the client wants to get the map
					if (m instanceof GetMapMessage){
						// create a MapMessage message
						Message response = new MapMessage(started_by.getMapSize(), 
								started_by.getMap(), started_by.getUnitTypeIcons());
						// send the map
						response.write(data_out);
					} else
					// the client wants to Start the game
					if (m instanceof StartGameMessage){
						// a game can only be started with an accepted role
						if (role == null) {
							// A start request before any accepted join drops the client through
							// the catch below.
							throw new Exception("Wrong message!");
						}
						// hands the connection over to the ClientAmbassador
						startGame(s, role);
						// exit the handshake
						handshake = false;
					} else {
						// wrong message
						throw new Exception("Wrong message!");
					}
				}
			} catch (Exception e) {
				// the client broke the connection, so don't create a connectionhandler
				close(s);
			}
		}
	}
	
	/** 
	 * this method will accept new clients to the server, and 
	 * opens the streams for the connection handshake.
	 */
	public Socket accept() {
		Socket s = null;
		try {
			// The stream fields are overwritten on each accept; the previous client's handshake
			// has always ended by then because run handles one client at a time.
			s = server.accept();
			// getting the streams
			data_in = new DataInputStream(s.getInputStream());
			data_out = new DataOutputStream(s.getOutputStream());
			return s;
		} catch (Exception e) {
			// a socket whose streams could not be opened is closed
			close(s);
		}
		return null;
	}
	
	/**
	 * Closes the socket of a client that leaves without a game, if there is one.
	 */
	private static void close(Socket s) {
		if (s == null) {
			return;
		}
		try {
			s.close();
		} catch (IOException e) {
			// the socket is gone either way
		}
	}
	
	/**
	 * Connecting the new client to the game
	 * @return true on a successful connection, false otherwise
	 */
	private boolean connectToGame(Socket s, String role) throws Exception {
		// if the ClientAmbassador accepts the role,
		// then send an AcceptConnectionMessage.
		if (started_by.acceptRole(role)){
			// The reply stays in the buffer until the next pass of the handshake loop flushes it.
			Message m = new AcceptConnectionMessage();
			m.write(data_out);
			return true;
		} else {
			Message m = new RejectConnectionMessage();
			m.write(data_out);
			return false;
		}
	}
	
	/**
	 * Starts after the client sends an StartGameMessage.
	 * Creates a ClientConnection and adds it to the ClientAmbassador.
	 * 
	 * @param s
	 * @param role
	 */
	private void startGame(Socket s, String role){
		// After this call the socket belongs to the new ClientConnection; this listener no longer
		// reads from it.
		try {
			// get an available ID for this role
			int id = started_by.getAvailableId(role);
			// create a new ClientConnection
			ClientConnection c = new ClientConnection(s, role, id);
			// add this client to the ClientAmbassador
			started_by.addClient(c);
		} catch (Exception e){
			// nobody would serve the client, so its socket is closed
			ReferenceHolder.err.println("NewClientListener: could not add a client of role " + role + ": " + e);
			close(s);
		}
	}
}
