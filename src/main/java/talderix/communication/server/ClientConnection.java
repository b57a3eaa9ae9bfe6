/*
 * Holds one accepted client's socket, id and role name, and wraps the socket's streams in
 * 16384-byte buffered data streams. Readers and writers work through the two getters. Because
 * output is buffered, written bytes reach the socket only on flush or when the buffer fills.
 */
package talderix.communication.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A class to hold the connection data,
 * such as streams and socket 
 */
public class ClientConnection
{
    /* data sources and sinks */
    private Socket s;
    private BufferedOutputStream out;
    private BufferedInputStream in;
    private DataInputStream data_in;
    private DataOutputStream data_out;
    private int id;
    private String role; //the role this client plays

    public ClientConnection(Socket sock, String roleName, int clientId) throws
	IOException {
	super();

	s = sock;
	id = clientId;
	role = roleName;

	try
	{
	    in = new BufferedInputStream(s.getInputStream(), 16384);
	    // A failure from getInputStream or getOutputStream leaves the connection unusable, and the
	    // constructor passes the IOException on.
	    out= new BufferedOutputStream(s.getOutputStream(), 16384);		
	    data_in = new DataInputStream(in);
	    data_out= new DataOutputStream(out);		
	} catch(IOException ioe)
	{
	    throw ioe;
	}
    }


    public int getId() {
      return id;
    }

    public String getRole() {
      return role;
    }

    public DataOutputStream getDataOutputStream() {
      return data_out;
    }

    public DataInputStream getDataInputStream() {
      return data_in;
    }

}
