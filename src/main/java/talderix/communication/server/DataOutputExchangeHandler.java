package talderix.communication.server;

import talderix.communication.messages.Message;
import talderix.communication.messages.MessageQueue;
import talderix.communication.messages.MessageType;
import talderix.server.core.Server;

/**
 * The DataOutputExchangeHandler class handles the messages sent from 
 * a server to a client. Additionally, the DataOutputExchangeHandler
 * can ping the client, to detect whether a connection has been lost or not.
 */

public class DataOutputExchangeHandler implements Runnable {
	
	/**
	 * The Messages, which shall be sent to the client.
	 */
	private MessageQueue messages_to_send;
	
	/**
	 * The ClientConnection, to which the messages_to_send shall be send.
	 */
	private ClientConnection connection;
	
	/**
	 * The corresponding server
	 */
	private Server server;
	
	/**
	 * i_am_working_for contains a reference to the ClientConnectionHandler,
	 * to which this connection belongs.
	 */
	private ClientConnectionHandler i_am_working_for;
	
	/**
	 * If true, then the handler shall terminate as soon as possible.
	 */
	private boolean disconnect;
	
	/**
	 * The syncobject for synchronizing the ping reply
	 */
    public Boolean pingSyncObject;
	
	/**
	 * Constructs a new handler object inside a ClientConnection. This class
	 * will run inside a thread.
	 * 
	 * @param q Queue of messages, which shall be send to the client 
	 * @param cc
	 * @param se
	 * @param cch
	 */
	public DataOutputExchangeHandler(MessageQueue q, ClientConnection cc, Server se,
			ClientConnectionHandler cch){
		messages_to_send = q;
		connection = cc;
		server = se;
		i_am_working_for = cch;
		disconnect = false;
        // Ping waits and ping replies lock on this one object, so it must remain the same instance
        // for the handler's whole life.
        pingSyncObject = new Boolean(true); 
	}
	
	/**
	 * Adds a message to the queue of messages, which will be send to the client.
	 * 
	 * @param message
	 */
	public void addMessageToQueue(Message message){
		// Adding and notifying under the queue's lock keeps the sender from missing the wake-up
		// between its empty check and its wait.
		synchronized(messages_to_send){
			messages_to_send.add(message);
			// tell the sender, that it can wake up again.
			messages_to_send.notifyAll();
		}
	}
	
	/**
	 * The main run method, sends data to the client
	 */
	public void run() {
		while (!disconnect){
			try {
				Message m = null;
				synchronized (messages_to_send) {
					// if the messages_to_send-Queue is empty, then wait, unless kill came first
					if (messages_to_send.isEmpty() && !disconnect){
						messages_to_send.wait();
					}
					// The message is taken under the lock but written outside it, so adding to the
					// queue never waits on the network.
					m = messages_to_send.get();
				}
				// A null taken from the queue is skipped instead of being sent.
				if (m != null){
					sendMessage(m);
				}
				
				// be nice
				Thread.yield();
			} catch (Exception e) {
				// Any write failure reports the connection lost and ends this thread.
				e.printStackTrace(System.out);
				i_am_working_for.connectionLost(
						connection.getRole(),
						connection.getId()
				);
				return;
			}
		}
	}
	
	/**
	 * Aborts the game, and informs the ClientConnectionHandler.
	 *
	 */
	public void abortGame(){
		i_am_working_for.connectionLost(
				connection.getRole(),
				connection.getId());
	}
	
	/**
	 * Stops the handler as soon as possible
	 *
	 */
	public void kill(){
		// Set and notified under the queue's lock, so a sender waiting on an empty queue wakes up
		// and ends.
		synchronized (messages_to_send){
			disconnect = true;
			messages_to_send.notifyAll();
		}
	}
	
	/**
	 * Sends a waiting message through the data stream
	 * 
	 * @param m
	 */
	private void sendMessage(Message m) throws Exception {
		// write message into the stream
		m.write(connection.getDataOutputStream());
		// flush the stream to send it through the network
		connection.getDataOutputStream().flush();
		
	}
	
	/**
	 * Pings the client and waits for its reply.
	 * 
	 * @throws Exception
	 */
	private void ping() throws Exception {
		// send the ping signal
		connection.getDataOutputStream().writeInt(MessageType.Ping);
		// The flush is needed before waiting, since the client cannot answer a ping still held in
		// the buffer.
		connection.getDataOutputStream().flush();
		
		// wait until a PingReply Message has been received
        synchronized (pingSyncObject) {
            // Blocks until the input handler receives a PingReplyMessage and calls notifyAll on
            // this same object.
            pingSyncObject.wait();
        }
	}
}
