/*
 * Asks for one running action, identified by its long ID, to be aborted; on the wire it is the
 * type int followed by that ID.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AbortActionMessage extends ActionMessage
{
    public AbortActionMessage(long actionID)
    {
        // Only the ID is written, so after read getHandle returns 0 and getActionHandle an empty
        // string.
        super(actionID, 0, "");
    }

    public void write(DataOutput out) throws IOException
    {
        /* Write message type */
        out.writeInt(MessageType.AbortAction);

        /* Write actionID */
        out.writeLong(getId());
    }

    public static Message read(DataInput in) throws IOException
    {
        /* Read actionID */
        long actionID = in.readLong();

        return new AbortActionMessage(actionID);
    }
}
