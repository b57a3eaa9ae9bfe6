/*
 * Lists the roles a client may join as; the wire form is the type int, a role count, then one UTF
 * string per role.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The set of roles a client can join as.
 */
public class AvailableRolesMessage extends Message
{
    public Set roles;
    
    public AvailableRolesMessage(Set roleNames)
    {
        roles = roleNames;
    }
    
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.AvailableRoles);
        out.writeInt(roles.size());
        
        // Every element must be a String, or the cast throws ClassCastException partway through
        // writing.
        for(Iterator iter = roles.iterator(); iter.hasNext();)
            out.writeUTF((String)iter.next());
    }
    
    public static Message read(DataInput in) throws IOException
    {
        int numRoles = in.readInt();
        if(numRoles < 0)
            throw new IOException("Invalid number of roles: " + numRoles);
        // A HashSet keeps no order, so roles can come back in a different order than they were
        // sent.
        Set roles = new HashSet();
        
        for(int i=0; i < numRoles; i++)
            roles.add(in.readUTF());
        
        return new AvailableRolesMessage(roles);
    }
}
