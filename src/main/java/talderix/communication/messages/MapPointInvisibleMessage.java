/*
 * Sends one map point's integer x and y after the type int; read takes the two ints in the same
 * order.
 */
package talderix.communication.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MapPointInvisibleMessage extends Message
{
    public int x, y;

    public MapPointInvisibleMessage(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.MapPointInvisible);
        out.writeInt(x);
        out.writeInt(y);
    }

    public static Message read(DataInput in) throws IOException
    {
        int x = in.readInt();
        int y = in.readInt();

        return new MapPointInvisibleMessage(x, y);
    }
}
