/*
 * Sends one map point's x and y plus its color, packed into a single int by Color.getRGB.
 */
package talderix.communication.messages;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MapUpdateMessage extends Message
{
    public int x, y;
    public Color color;

    public MapUpdateMessage(int x, int y, Color c)
    {
        this.x = x;
        this.y = y;
        color = c;
    }

    public void write(DataOutput out) throws IOException
    {
        out.writeInt(MessageType.MapUpdate);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(color.getRGB());
    }

    public static Message read(DataInput in) throws IOException
    {
        int x = in.readInt();
        int y = in.readInt();
        // new Color(int) fixes alpha at 255, so whatever alpha the sender's color had, the
        // receiver gets an opaque color with the same RGB.
        Color c = new Color(in.readInt());

        return new MapUpdateMessage(x, y, c);
    }
}
