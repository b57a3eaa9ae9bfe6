/*
 * Carries a length-prefixed block of change bytes after the type int and passes it along without
 * interpreting it.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MapUpdatesMessage extends Message
{
    public byte[] changes;

    public MapUpdatesMessage(byte[] changes)
    {
        this.changes = changes;
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.MapUpdates);
        out.writeInt(changes.length);
        out.write(changes);
    }

    public static Message read(DataInput in) throws IOException
    {
        int numBytes = in.readInt();
        // Negative lengths raise IOException before any array is allocated; readFully then waits
        // for exactly that many bytes or throws EOFException.
        if(numBytes < 0)
            throw new IOException("Invalid data size: " + numBytes);
        byte[] changes = new byte[numBytes];
        in.readFully(changes);

        return new MapUpdatesMessage(changes);
    }
}
