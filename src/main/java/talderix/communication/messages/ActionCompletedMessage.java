/*
 * Reports that the action with the given long handle completed; the wire form is the type int
 * followed by that handle as an eight-byte long.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ActionCompletedMessage extends Message
{
    public long handle;
    
    public ActionCompletedMessage(long handle) 
    {
        this.handle = handle;
    }
    
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.ActionCompleted);
        out.writeLong(handle);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        long handle = in.readLong();
        return new ActionCompletedMessage(handle);
    }
}
