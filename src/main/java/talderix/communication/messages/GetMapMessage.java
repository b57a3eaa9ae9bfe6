/*
 * Message with no fields: only the GetMap code goes on the wire, and read builds an instance
 * without reading.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class GetMapMessage extends Message
{
    public GetMapMessage()
    {

    }

    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.GetMap);
    }

    public static Message read(DataInput in) throws IOException
    {
        return new GetMapMessage();
    }
}
