/*
 * Payload-free message: write sends only the GetAvailableRoles code and read returns a new
 * instance without reading further.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Ask server for available roles for a client.
 */
public class GetAvailableRolesMessage extends Message
{
    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.GetAvailableRoles);
    }

    public static Message read(DataInput in) throws IOException
    {
        return new GetAvailableRolesMessage();
    }
}
