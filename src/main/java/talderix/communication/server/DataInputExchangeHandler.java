package talderix.communication.server;

import talderix.communication.messages.AbortActionMessage;
import talderix.communication.messages.AbortGameMessage;
import talderix.communication.messages.ActionOnPositionMessage;
import talderix.communication.messages.ActionOnUnitMessage;
import talderix.communication.messages.ActionOnVoidMessage;
import talderix.communication.messages.Message;
import talderix.communication.messages.PingReplyMessage;
import talderix.communication.messages.StartGameMessage;
import talderix.server.core.Server;

/**
 * This class handles an open connection to a client. All incoming messages will be 
 * read from inside this class and handled inside this class. The execution of this
 * class will be handled inside a thread.
 *
 */
public class DataInputExchangeHandler implements Runnable {
	/**
	 * The ClientConnection, to which this DataInputExchangeHandler belongs.
	 */
	private ClientConnection connection;
	
	/**
	 * The instance of the main server, which will receive all the commands
	 */
	private Server server;
	
	/**
	 * The ClientConnectionHandler, which started this instance.
	 */
	private ClientConnectionHandler i_am_working_for;
	
	/**
	 * A boolean value, indicating whether the handler shall disconnect
	 */
	private boolean disconnect;
	
	/**
	 * The corresponding DataOutputExchangeHandler is used for synching ping
	 * replies
	 */
	private DataOutputExchangeHandler DEHOutput;
	
	/**
	 * Constructs a new handler object inside a ClientConnection. This class
	 * will run inside a thread.
	 * 
	 * @param cc
	 * @param se
	 * @param cch
	 * @param outputDEH
	 */
	public DataInputExchangeHandler(ClientConnection cc, Server se, ClientConnectionHandler cch,
			DataOutputExchangeHandler outputDEH){
		connection = cc;
		server = se;
		i_am_working_for = cch;
		disconnect = false;
		DEHOutput = outputDEH;
	}
	
	/**
	 * The main loop, reads messages from the client, and tells the server
	 * to execute the given commands.
	 */
	public void run() {
		// The flag is only checked between messages, so kill() takes effect after the next message
		// has been read and handled.
		while (!disconnect){
			try {
				// try reading a message from the client
				Message m = Message.read(connection.getDataInputStream());
				handleMessage(m);
			} catch (Exception e) {
				// Any failure while reading, including a closed stream, reports the connection as
				// lost and ends this thread without looking at the flag.
				abortGame();
				return;
			}
			// give a chance for other threads to jump in
			Thread.yield();
		}
	}
	
	/**
	 * Handles a received message m
	 * 
	 * @param m
	 */
	private void handleMessage(Message m){
		try {
			// For every action the role comes from this connection, not from the message, so a
			// client acts only under the role it joined with.
			if (m instanceof PingReplyMessage) {
				// acknowledge the Ping Reply
				acknowledgePingReply();
			} else
			if (m instanceof AbortGameMessage){
				// the user wants to disconnect
				abortGame();
			} else		
			if (m instanceof ActionOnVoidMessage) {
				// somebody issued an action on void
				ActionOnVoidMessage am = (ActionOnVoidMessage) m;
				server.actionOnVoid(connection.getRole(), am.getId(), 
						am.getHandle(), am.getActionHandle());
			} else
			if (m instanceof ActionOnUnitMessage){
				// somebody issued an action on a unit
				ActionOnUnitMessage am = (ActionOnUnitMessage) m;
				server.actionOnUnit(connection.getRole(), am.getId(),
						am.getHandle(), am.getActionHandle(), am.getTargetHandle());
			} else
			if (m instanceof ActionOnPositionMessage){
				// somebody issued an action on a position
				ActionOnPositionMessage am = (ActionOnPositionMessage) m;
				server.actionOnPosition(connection.getRole(), am.getId(),
						am.getHandle(), am.getActionHandle(), am.getX(), am.getY());
			} else
			if (m instanceof AbortActionMessage){
				// somebody aborted an action
				AbortActionMessage am = (AbortActionMessage) m;
				server.abortAction(connection.getRole(), am.getId());
			} else
			if (m instanceof StartGameMessage){
				// the client wants to fully start the game.
				server.resendAllData(connection.getRole());
			} else {
				// wrong message
				throw new Exception("Wrong message!");
			}
		} catch (Exception e) {
			// An unknown message or a failing server call reports the connection lost, but the
			// read loop keeps going; it stops only when kill() sets the flag or a read fails.
			e.printStackTrace(System.out);
			abortGame();
		}
	}
	
	/**
	 * Notifies the connected thread about the ping reply
	 *
	 */
	private void acknowledgePingReply() throws Exception {
		// Every thread waiting in the output handler's ping wait is released; the reply carries no
		// data, so any reply ends all pending waits.
		synchronized (DEHOutput.pingSyncObject) {
			DEHOutput.pingSyncObject.notifyAll();
		}
	}
	
	/**
	 * Reports the lost connection of this client to the ClientConnectionHandler
	 *
	 */
	public void abortGame() {
		// Role and id are both passed because one role can hold several clients that differ only
		// by id.
		i_am_working_for.connectionLost(connection.getRole(), connection.getId());
	}
	
	/**
	 * Stops the handler as soon as possible
	 *
	 */
	public void kill() {
		disconnect = true;
	}
}
