/*
 * Names a piece by its int handle for aborting all client actions; the wire form is the type int,
 * then that handle.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AbortAllClientActionsMessage extends Message
{
    private int pieceHandle;
    
    public AbortAllClientActionsMessage(int pieceHandle)
    {
        this.pieceHandle = pieceHandle;
    }
    
    public int getPieceHandle()
    {
        return pieceHandle;
    }
    
    public void write(DataOutput out) throws IOException
    {
        /* Write message type */
        out.writeInt(MessageType.AbortAllClientActions);
        
        /* Write handle */
        out.writeInt(pieceHandle);
    }
    
    public static Message read(DataInput in) throws IOException
    {
        /* Read pieceHandle */
        int pieceHandle = in.readInt();
        
        return new AbortAllClientActionsMessage(pieceHandle);
    }
}
