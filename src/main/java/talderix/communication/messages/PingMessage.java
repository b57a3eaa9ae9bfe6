/*
 * Message with no payload, identified only by the Ping code; write sends four bytes and read reads
 * no more.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PingMessage extends Message
{
    public PingMessage()
    {
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.Ping);
    }

    public static Message read(DataInput in) throws IOException
    {
        return new PingMessage();
    }
}
