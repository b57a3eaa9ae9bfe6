package talderix.communication.server;

import talderix.communication.messages.Message;
import talderix.communication.messages.MessageQueue;
import talderix.server.core.Server;

/** 
 * Handles the incoming and outgoing actions and messages
 * of one client connection, each direction in its own thread.
 */
public class ClientConnectionHandler {
    private ClientConnection connection;
    private RoleConnection roleconnection;
    private DataOutputExchangeHandler DEHOutput;
    private DataInputExchangeHandler DEHInput;
    private Thread outputThread;
    private Thread inputThread;

    /**
     * Constructor... for each clienconnection there
     * has to be an instance of ClientConnectionhandler. 
     * It will generate 2 Threads: DataOutputExchangeHandler and 
     * DataInputExchangeHandler.
     */

    public ClientConnectionHandler(ClientConnection connection, Server server, 
    RoleConnection roleconnection) {
	// Remember the clientConnection
	this.connection = connection;
	this.roleconnection = roleconnection;
	
	// Generate the output-stuff
	DEHOutput = new DataOutputExchangeHandler(
	    new MessageQueue(), // empty messagequeue which can get used by the server-processing
	    connection,
	    server,
	    this
	);
	// Each direction gets its own thread. The output handler owns the queue that sendMessage
	// feeds.
	outputThread = new Thread(DEHOutput);
	
	// Generate the input-stuff
	DEHInput = new DataInputExchangeHandler(
	    connection,
	    server,
	    this,
	    DEHOutput
	);
	// The input handler is given a reference to the output handler as well as to the connection.
	inputThread = new Thread(DEHInput);
    }

    /**
     * Return the ClientConnection
     */
    public ClientConnection getClientConnection() {
	return connection;
    }
 
    /** 
     * Starts the input and output threads.
     */
    public void startThreads() { 
	// The threads are created in the constructor but start only here. Calling startThreads a
	// second time throws IllegalThreadStateException.
	inputThread.start(); 
	outputThread.start();
    }
    
    /**
     * Send a message.
     */
    public void sendMessage(Message m) {
	// Hands the message to the output handler's queue; the socket is written from the output
	// thread.
	DEHOutput.addMessageToQueue(m);
    }

    /**
     * Called when the connection to the client is lost;
     * removes this handler and stops both exchange handlers.
     */
    public void connectionLost(String role, int id) {
	// Removes this handler from its role before stopping the input handler and then the output
	// handler.
	roleconnection.remove(this);
	DEHInput.kill();
	DEHOutput.kill();
    }
}
