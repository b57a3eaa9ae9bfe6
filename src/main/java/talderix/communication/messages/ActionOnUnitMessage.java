/*
 * Requests that one piece act on another. After the type int, the wire form holds the action ID as
 * a long, the acting piece's handle as an int, the action handle as a UTF string and the target
 * piece's handle as an int.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ActionOnUnitMessage extends ActionMessage
{
    /**
     * Handle of the piece the action targets; the acting piece's handle is kept in ActionMessage.
     */
    private int targetpiece;
    
    public ActionOnUnitMessage(long id, int exe_piece, String actionhandle, int targetpiece)
    {
        super(id, exe_piece, actionhandle);
        this.targetpiece = targetpiece;
    }

    public int getTargetHandle()
    {
        return targetpiece;
    }

    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.ActionOnUnit);
        
        /* write ActionID */
        out.writeLong(getId());

        /* Write piecehandle. */
        out.writeInt(getHandle());

        /* Write actionhandle. */
        out.writeUTF(getActionHandle());

        /* Write unithandle. */
        out.writeInt(getTargetHandle());

    }

    public static Message read(DataInput in) throws IOException
    {
        /* read ActionID */
        long id = in.readLong();
        
        /* Read piecehandle. */
        int handle = in.readInt();

        /* Read actionhandle. */
        String actionHandle = in.readUTF();

        /* Read unithandle. */
        int targethandle = in.readInt();

        return new ActionOnUnitMessage(id, handle, actionHandle, targethandle);
    }
}
