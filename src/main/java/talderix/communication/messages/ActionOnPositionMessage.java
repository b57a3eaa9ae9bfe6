/*
 * Requests an action aimed at a map position. After the type int, the wire form holds the action
 * ID, the piece handle, the action handle string and the X and Y coordinates as doubles. read must
 * take these in exactly that order, because DataInput carries no field markers and any mismatch
 * shifts every later field.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ActionOnPositionMessage extends ActionMessage
{
    private double x,y;
    
    public ActionOnPositionMessage(long id, int piece, String actionhandle, double x, double y)
    {
        // ActionMessage keeps the ID, piece handle and action handle, and write reads them back
        // through its getters.
        super(id, piece, actionhandle);
        this.x = x;
        this.y = y;
    }
    
    public double getX()
    {
        return x;
    }
    
    public double getY()
    {
        return y;
    }
    
    public void write(DataOutput out) throws IOException
    {
        /* Write message type. */
        out.writeInt(MessageType.ActionOnPosition);
        
        /* Write ActionID. */
        out.writeLong(getId());

        /* Write piecehandle. */
        out.writeInt(getHandle());

        /* Write actionhandle. */
        out.writeUTF(getActionHandle());

        /* Write X-coordinate. */
        out.writeDouble(getX());

        /* Write Y-coordinate. */
        out.writeDouble(getY());
    }

    public static Message read(DataInput in) throws IOException
    {
        /* Read ActionID. */
        long id = in.readLong();

        /* Read piecehandle. */
        int handle = in.readInt();

        /* Read actionhandle. */
        String actionHandle = in.readUTF();

        /* Read X-coordinate. */
        double x = in.readDouble();

        /* Read Y-coordinate. */
        double y = in.readDouble();

        return new ActionOnPositionMessage(id, handle, actionHandle, x, y);
    }
}
