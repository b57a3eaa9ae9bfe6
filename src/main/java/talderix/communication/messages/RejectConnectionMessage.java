/*
 * Message with no fields whose meaning lies wholly in the RejectConnection code; write emits only
 * that int and read returns a new instance without reading.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class RejectConnectionMessage extends Message
{
    public RejectConnectionMessage()
    {
        
    }
    
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.RejectConnection);
    }

    public static Message read(DataInput in) throws IOException
    {
        return new RejectConnectionMessage();
    }
}
