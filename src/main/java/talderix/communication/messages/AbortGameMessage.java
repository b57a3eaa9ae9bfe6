/*
 * Message with no fields whose meaning lies wholly in the AbortGame code; write emits that single
 * int and read reads nothing further.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AbortGameMessage extends Message
{
    public AbortGameMessage()
    {

    }

    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.AbortGame);
    }

    public static Message read(DataInput in) throws IOException
    {
        return new AbortGameMessage();
    }
}
