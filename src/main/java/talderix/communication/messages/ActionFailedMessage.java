/*
 * Reports that the action with the given long handle failed; it carries only the type int and the
 * eight-byte handle.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ActionFailedMessage extends Message
{
    public long handle;
    
    public ActionFailedMessage(long handle) 
    {
        this.handle = handle;
    }
    
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.ActionFailed);
        out.writeLong(handle);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        long handle = in.readLong();
        return new ActionFailedMessage(handle);
    }
}
