package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Carries no payload; the message is the type code alone.
 */
public class DisconnectMessage extends Message
{
    public DisconnectMessage()
    {
    }

    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.Disconnect);
    }

    public static Message read(DataInput in) throws IOException
    {
        return new DisconnectMessage();
    }
}
