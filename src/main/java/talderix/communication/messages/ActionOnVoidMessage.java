/*
 * Requests an action that takes no argument, sending after the type int only the action ID, the
 * piece handle and the action handle string.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ActionOnVoidMessage extends ActionMessage
{
    /**
     * The type argument becomes the action handle string, not the message type code.
     */
    public ActionOnVoidMessage(long id, int unit, String type)
    {
        super(id, unit, type);
    }

    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.ActionOnVoid);

        /* write actionID */
        out.writeLong(getId());
        
        /* Write piecehandle. */
        out.writeInt(getHandle());

        /* Write actionhandle. */
        out.writeUTF(getActionHandle());
    }

    public static Message read(DataInput in) throws IOException
    {
        // Message.read already consumed the type int, so the ID comes first here.
        long id = in.readLong();
        
        /* Read piecehandle. */
        int handle = in.readInt();

        /* Read actionhandle. */
        String actionHandle = in.readUTF();

        return new ActionOnVoidMessage(id, handle, actionHandle);
    }
}
