/*
 * Carries one role name as a UTF string after the type int; read consumes that string and wraps it
 * in a new message.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Specify in which role to connect to a map.
 */
public class JoinAsRoleMessage extends Message
{
    public String role;
    
    public JoinAsRoleMessage(String r)
    {
        role = r;
    }
    
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.JoinAsRole);
        out.writeUTF(role);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        // The type int was already taken by Message.read.
        String role = in.readUTF();
        
        return new JoinAsRoleMessage(role);
    }
}
