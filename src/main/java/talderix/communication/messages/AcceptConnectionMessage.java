/*
 * Message with no fields whose meaning lies wholly in the AcceptConnection code; write emits that
 * int and read consumes no more bytes.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AcceptConnectionMessage extends Message
{
    public AcceptConnectionMessage()
    {
        
    }
    
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.AcceptConnection);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        return new AcceptConnectionMessage();
    }
}
